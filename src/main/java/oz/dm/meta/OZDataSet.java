package oz.dm.meta;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.h2.tools.SimpleResultSet;
import org.xml.sax.AttributeList;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.util.StringUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * A data set of a data module, as its ODI element describes it (NAME, QUERYTIMEOUT in seconds,
 * IGNOREQUERYERROR), with its fields and the database it reads.
 */
public class OZDataSet {
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.meta.DataSet");
    private String name;
    private OZDataModule dataModule;
    private int queryTimeout;
    private boolean ignoreQueryError;
    protected OZDBMS dataStore;
    /** The statement of the last query. */
    protected Statement stmt;
    protected OZField[] dataFields = new OZField[0];
    protected OZField[] calcFields = new OZField[0];
    /** The fields of the current fetch, dropped when the data set closes. */
    protected Vector _dataFlds;
    protected Vector _calcFlds;

    public void setAttr(AttributeList atts) {
        name = atts.getValue("NAME");
        queryTimeout = StringUtil.toIntOrDefault(atts.getValue("QUERYTIMEOUT"), 0);
        ignoreQueryError = "true".equalsIgnoreCase(atts.getValue("IGNOREQUERYERROR"));
    }

    public String getName() {
        return name;
    }

    public OZDataModule getDataModule() {
        return dataModule;
    }

    void setDataModule(OZDataModule dataModule) {
        this.dataModule = dataModule;
    }

    public OZDBMS getDataStore() {
        return dataStore;
    }

    public void setDataStore(OZDBMS dataStore) {
        this.dataStore = dataStore;
    }

    public void setDataFields(OZField[] fields) {
        dataFields = fields;
    }

    public OZField[] getDataFields() {
        return dataFields;
    }

    /** The data field of the name, or null. */
    public OZField getField(String fieldName) {
        for (OZField field : dataFields)
            if (field.getFieldName().equals(fieldName))
                return field;
        return null;
    }

    public int getQueryTimeout() {
        return queryTimeout;
    }

    public boolean getIgnoreQueryError() {
        return ignoreQueryError;
    }

    /** The result of a query whose error is ignored: no rows. */
    public ResultSet getArrResultSet() {
        return new SimpleResultSet();
    }

    public void releaseResultSet(ResultSet rs) {
        if (rs == null)
            return;
        try {
            rs.close();
        } catch (SQLException e) {
            cat.warn("<" + name + "> Fail to close ResultSet", e);
        }
    }
}
