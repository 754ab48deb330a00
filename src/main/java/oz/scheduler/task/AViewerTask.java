package oz.scheduler.task;

import java.util.Hashtable;
import java.util.Vector;

import oz.util.SortProperties;

/**
 * A task that exports through the AViewer (task.type=aviewer). Viewer properties of a group
 * whose key starts with "aviewer." are handed to the converter as its arguments.
 */
public class AViewerTask extends ExportTask {
    /** Converter argument name to value. */
    public Hashtable convertArgs = new Hashtable();

    public AViewerTask() {
        type = 6;
    }

    public Vector getExportItems() {
        return exportItems;
    }

    /** Moves the group's "aviewer.*" properties to the converter arguments. */
    public void prepareGroup(String groupKey) {
        SortProperties props = (SortProperties) groupProperties.get(groupKey);
        Vector names = props.propertyNames();
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            if (name.startsWith("aviewer.")) {
                convertArgs.put(name.substring(8), props.getProperty(name));
                props.put(name, null);
            }
        }
    }
}
