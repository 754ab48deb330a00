package oz.framework.policy;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.server.PolicyException;

/**
 * The policy of a bare stand-alone server: it serves the designer on this machine only (loopback)
 * and has no user accounts, so every user and password is accepted.
 */
public class BareStandAloneSecurityPolicy extends SecurityPolicy {
    public BareStandAloneSecurityPolicy(String configPath) throws PolicyException {
        super(configPath);
    }

    public boolean checkUserPassword(Object repConn, Environment env) throws OZCPException {
        return true;
    }

    public boolean checkAdmin(Object repConn, Environment env) throws OZCPException {
        return true;
    }
}
