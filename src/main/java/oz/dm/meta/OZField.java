package oz.dm.meta;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import oz.dm.OZBindException;
import oz.framework.errorcode.OZErrorCode;

/**
 * A field of a data set as the data module defines it: name, java.sql.Types code, whether the
 * data field security plug-in decrypts it, and the value the client's session gave it
 * (parameters of the OZParam set; dates as yyyy-mm-dd, times as hh:mm:ss).
 */
public class OZField {
    private final String fieldName;
    private final int fieldType;
    private final boolean decrypt;
    private String sessionValue;

    public OZField(String fieldName, int fieldType, boolean decrypt) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.decrypt = decrypt;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getFieldType() {
        return fieldType;
    }

    public boolean IsDecrypt() {
        return decrypt;
    }

    public void setSessionValue(String value) {
        sessionValue = value;
    }

    public String getStringFromSession() throws OZBindException {
        if (sessionValue == null)
            throw new OZBindException(OZErrorCode.MDUL_DM_RDB_CONNECTION_BY_ALIAS, "The session gave no value to '" + fieldName + "'", null);
        return sessionValue;
    }

    private boolean blank() {
        return sessionValue == null || sessionValue.trim().length() == 0;
    }

    public Time getTimeFromSession() {
        return blank() ? null : Time.valueOf(sessionValue.trim());
    }

    public Date getDateFromSession() {
        return blank() ? null : Date.valueOf(sessionValue.trim());
    }

    public Timestamp getTimestampFromSession() {
        return blank() ? null : Timestamp.valueOf(sessionValue.trim());
    }
}
