package oz.scheduler.task;

import java.util.Vector;

import oz.dm.Parameter;

/**
 * A task that makes a PDF of its report with the report parameters in its file
 * (report.param.[FORM].name for the form, report.param.odiName.name for a data source).
 */
public class PdfTask extends ExportTask {
    public Parameter[] getParameters() {
        Vector names = exportMap.propertyNames();
        Vector params = new Vector();
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            if (name.startsWith("report.param."))
                params.add(new Parameter(name.substring(13), exportMap.getProperty(name)));
        }
        return (Parameter[]) params.toArray(new Parameter[params.size()]);
    }

    /** "true" when the report reads the data the report server keeps for it. */
    public String getUseScheduledData() {
        return exportMap.getProperty("report.usescheduleddata", "false");
    }

    /** The report server of the task; keepAlive is not used, each call connects anew. */
    public ServerConnection getServerConnection(boolean keepAlive) {
        return new ServerConnection(serverInfo);
    }
}
