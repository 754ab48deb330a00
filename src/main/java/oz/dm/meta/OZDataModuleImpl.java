/*
 * Holds a data module's settings, fixed when it is built, and its data sets keyed by name.
 * addDataSet links each set back to this module, so a set's own lookups, such as a multi data set
 * finding its group, go through this module.
 */
package oz.dm.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * A data module opened for a client's request.
 */
public class OZDataModuleImpl implements OZDataModule {
    public HttpServletRequest http_request;
    public HttpServlet http_servlet;
    private final String odiFilename;
    private final String clientIP;
    private final int fetchUnit;
    private final boolean qdExecute;
    /**
     * A LinkedHashMap keeps the order sets were added. Adding a second set under the same name
     * replaces the first one but keeps its place in that order.
     */
    private final LinkedHashMap<String, OZDataSet> dataSets = new LinkedHashMap<String, OZDataSet>();

    public OZDataModuleImpl(String odiFilename, String clientIP, int fetchUnit, boolean qdExecute) {
        this.odiFilename = odiFilename;
        this.clientIP = clientIP;
        this.fetchUnit = fetchUnit;
        this.qdExecute = qdExecute;
    }

    /** Adds a data set (its name set by setAttr) to the module. */
    public void addDataSet(OZDataSet dataSet) {
        dataSet.setDataModule(this);
        dataSets.put(dataSet.getName(), dataSet);
    }

    public OZDataSet getDataSet(String name) {
        return dataSets.get(name);
    }

    public List<OZDataSet> getDataSets() {
        // Returns a new list each call, so callers that change it leave the module's sets
        // untouched.
        return new ArrayList<OZDataSet>(dataSets.values());
    }

    public int getFetchUnit() {
        return fetchUnit;
    }

    public String getODIFilename() {
        return odiFilename;
    }

    public boolean getIsQDExecute() {
        return qdExecute;
    }

    public String getClientIP() {
        return clientIP;
    }
}
