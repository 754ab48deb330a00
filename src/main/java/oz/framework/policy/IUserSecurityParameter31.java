/*
 * Lets a plug-in rewrite a report request's parameters without a database connection: init takes
 * its setting, and convertParam returns the parameters to use in place of those given.
 */
package oz.framework.policy;

import com.forcs.log4oz.OZLog;

import javax.servlet.http.HttpServletRequest;

import oz.dm.Parameter;

/**
 * A parameter security plug-in without a database.
 */
public interface IUserSecurityParameter31 {
    void init(OZLog log, String initParam) throws Exception;

    Parameter[] convertParam(OZLog log, HttpServletRequest request, Parameter[] parameters) throws Exception;

    void release() throws Exception;
}
