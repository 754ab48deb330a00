package oz.framework.policy;

import com.forcs.log4oz.OZLog;

import javax.servlet.http.HttpServletRequest;

import oz.framework.db.OZConnection;

/**
 * A data field security plug-in (datafield_usersecurity.Class).
 */
public interface IUserSecurityDataField {
    String getOZDBAlias();

    void init(OZLog log, OZConnection connection, String initParam) throws Exception;

    /**
     * The value of a field as the client may see it (e.g. decrypted or masked); the request and
     * connection are null when a script reads the field.
     */
    Object convert(OZLog log, HttpServletRequest request, OZConnection connection, Object value, String fieldName, int fieldType);
}
