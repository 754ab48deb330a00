package oz.framework.policy;

import com.forcs.log4oz.OZLog;

import oz.framework.db.OZConnection;

/**
 * A data field security plug-in (datafield_usersecurity.Class).
 */
public interface IUserSecurityDataField {
    String getOZDBAlias();

    void init(OZLog log, OZConnection connection, String initParam) throws Exception;
}
