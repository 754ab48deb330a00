package oz.framework.policy;

import com.forcs.log4oz.OZLog;

import javax.servlet.http.HttpServletRequest;

import oz.dm.Parameter;
import oz.framework.db.OZConnection;

/**
 * A parameter security plug-in (odiparam_usersecurity.Class) that may read a database
 * (getOZDBAlias): it can change the parameters of a report request before they are used.
 */
public interface IUserSecurityParameter {
    String getOZDBAlias();

    void init(OZLog log, OZConnection connection, String initParam) throws Exception;

    Parameter[] convertParam(OZLog log, HttpServletRequest request, OZConnection connection, Parameter[] parameters) throws Exception;

    void release() throws Exception;
}
