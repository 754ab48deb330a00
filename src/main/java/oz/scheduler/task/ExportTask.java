package oz.scheduler.task;

import java.util.Hashtable;
import java.util.Vector;

import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.util.StringUtil;

/**
 * A task that exports (task.type=export) or prints (task.type=print) its report. Viewer
 * properties come from viewer.* keys: "viewer.key" for the main report (group ""), and
 * "viewer.childN.key" for its bound report childN.
 */
public class ExportTask extends ScheduledTask {
    public Vector exportItems = new Vector();
    /** Group keys in order: "" first, then the child groups. */
    public Vector groupKeys = new Vector();
    /** Group key to its viewer properties. */
    public Hashtable groupProperties = new Hashtable();
    /** Option key of an item to "true" when the viewer saves all of it in one file. */
    public Hashtable saveAllOptions = new Hashtable();

    public void setProperties(SortProperties props) throws SchedulerException {
        Vector keys = props.propertyNames();
        exportItems = new Vector();
        groupKeys = new Vector();
        groupProperties = new Hashtable();
        saveAllOptions = new Hashtable();
        groupKeys.add("");
        groupProperties.put("", new SortProperties());
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.elementAt(i);
            if (!key.startsWith("viewer."))
                continue;
            String name = key.substring(7);
            String group = "";
            int dot = name.indexOf('.');
            if (name.startsWith("child") && dot > 5) {
                group = name.substring(0, dot);
                name = name.substring(dot + 1);
            }
            if (!groupProperties.containsKey(group)) {
                groupKeys.add(group);
                groupProperties.put(group, new SortProperties());
            }
            ((SortProperties) groupProperties.get(group)).setProperty(name, props.getProperty(key));
            if (group.equals(""))
                text.append(name).append('=').append(props.getProperty(key)).append('\n');
        }
        propertyText = text.toString();
        String[] names = StringUtil.splitToStrings(props.getProperty("export.items", ""), ",; ");
        for (int i = 0; i < names.length; i++) {
            String prefix = "export." + names[i] + ".";
            ExportItem item = new ExportItem();
            item.init(names[i], props.getProperty(prefix + "format", names[i].substring(names[i].lastIndexOf('.') + 1)));
            item.fileName = props.getProperty(prefix + "filename", taskId.substring(0, taskId.lastIndexOf('.')) + "." + item.format);
            item.path = props.getProperty(prefix + "path", "");
            for (int k = 0; k < keys.size(); k++) {
                String key = (String) keys.elementAt(k);
                if (key.startsWith(prefix + "option."))
                    item.options.append(key.substring(prefix.length() + 7)).append('=').append(props.getProperty(key)).append('\n');
            }
            saveAllOptions.put(item.optionKey, props.getProperty(prefix + "saveall", "false"));
            exportItems.add(item);
            applyExportItem(names[i], item);
        }
        super.setProperties(props);
    }

    public boolean isPrint() {
        return "print".equalsIgnoreCase(exportMap.getProperty("task.type"));
    }

    /** The viewer settings an export of the group starts with, one per line. */
    public static String getExportHeader(String groupKey) {
        if (!groupKey.equals(""))
            return "";
        return "applet.mode=export\napplet.useprogressbar=false\napplet.allowmultiframe=true\nexport.mode=silent\n"
                + "export.confirmsave=false\nviewer.errorcommand=true\napplet.showerrormessage=false\n";
    }

    /** The viewer settings a print of the group starts with, one per line. */
    public static String getPrintHeader(String groupKey) {
        if (!groupKey.equals(""))
            return "";
        return "applet.mode=print\napplet.useprogressbar=false\nprint.mode=silent\nviewer.errorcommand=true\n"
                + "applet.showerrormessage=false\n";
    }

    /** A value as the viewer gets it: %SCH_HOME% stands for the scheduler's home. */
    public String convertValue(String groupKey, String key, String value) {
        return PropertiesManager.replaceSCHHOME(value);
    }

    /** Puts the item's options into its group's viewer properties, which a run writes to the viewer. */
    public void applyExportItem(String name, ExportItem item) {
        int dot = name.indexOf('.');
        String group = dot > 0 && name.startsWith("child") ? name.substring(0, dot) : "";
        SortProperties props = (SortProperties) groupProperties.get(group);
        String[] lines = StringUtil.splitToStrings(item.options.toString(), "\n");
        for (int i = 0; props != null && i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0)
                props.setProperty(lines[i].substring(0, eq), lines[i].substring(eq + 1));
        }
    }
}
