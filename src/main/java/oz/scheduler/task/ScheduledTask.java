package oz.scheduler.task;

import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.util.StringUtil;

/**
 * A task that runs a report through the viewer.
 */
public class ScheduledTask extends ParsedTask {
    /** 6 for an AViewer task. */
    public int type;
    /** The user defined extract hook (ude.name, a name of OZ_UDE.*.classname), or null. */
    public Object userDefinedExecute;
    public String userDefinedParam;
    /** Minutes a viewer run may take; 0 takes ViewerTimeout. */
    public int viewerTimeout;
    public int retryCount;
    public boolean copyToRepository;
    public boolean liveConnect;
    /** The viewer properties of the main report, "key=value" lines. */
    public String propertyText = "";
    /** Whether setProperties went through. */
    public boolean initialized;

    public void setProperties(SortProperties props) throws SchedulerException {
        super.setProperties(props);
        viewerTimeout = StringUtil.toIntOrDefault(props.getProperty("viewer.timeout"), 0);
        retryCount = StringUtil.toIntOrDefault(props.getProperty("retry.count"), 0);
        copyToRepository = StringUtil.toBoolean(props.getProperty("repository.copy", "true"));
        liveConnect = StringUtil.toBoolean(props.getProperty("live.connect"));
        userDefinedParam = props.getProperty("ude.param", "");
        String udeName = props.getProperty("ude.name");
        if (!StringUtil.isEmpty(udeName)) {
            String className = (String) PropertiesManager.getUDEClass().get(udeName);
            if (className == null)
                throw new SchedulerException(20501003, "[" + taskId + "] UDE '" + udeName + "' is not configured (OZ_UDE." + udeName + ".classname)");
            try {
                userDefinedExecute = Class.forName(className).getConstructor().newInstance();
            } catch (Exception e) {
                throw new SchedulerException("[" + taskId + "] UDE class " + className + " can't be created", e);
            }
        }
        initialized = true;
    }

    public String getCategoryName() {
        return exportMap.getProperty("report.category", "/");
    }

    public String getReportFileName() {
        return exportMap.getProperty("report.file", "");
    }
}
