/*
 * Builds one info line per stored-procedure run from an OZProcedureLogTarget and writes it to the
 * UDL logger: client address in brackets, DB alias, data set, procedure with its parameters, run
 * time in ms and state. The enabled flag is read once from the server configuration; logProcedure
 * does not consult it.
 */
package oz.framework.udl;

import com.forcs.log4oz.OZLog;

import oz.dm.meta.OZProcedureParameter;
import oz.framework.log.OZLogManager;
import oz.udl.OZProcedureLogTarget;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The user defined log of the report server (OZ_UDL.Active of server.properties): one line a
 * stored procedure run, in the log "UDL".
 */
public class UDLManager {
    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".UDL");
    public final boolean enabled;

    public UDLManager(SortProperties serverConfig) {
        // Only the text true, in any letter case, turns logging on; any other value leaves it off.
        enabled = "true".equalsIgnoreCase(serverConfig.getProperty("OZ_UDL.Active"));
    }

    public void logProcedure(OZProcedureLogTarget target) {
        StringBuilder params = new StringBuilder();
        // Each parameter is cast to OZProcedureParameter and joined as name=value, with ', '
        // before every pair but the first; e.g. a=1 and b=2 give a=1, b=2.
        for (Object param : target.getParameterList())
            params.append(params.length() == 0 ? "" : ", ").append(((OZProcedureParameter) param).getName()).append('=')
                    .append(((OZProcedureParameter) param).getValue());
        log.info("[" + target.getIPAddress() + "] " + target.getDBAlias() + " " + target.getDataSetName() + " " + target.getProcedureName() + "("
                + params + ") " + target.getProcedureExecuteTime() + "ms " + target.getProcedureState());
    }
}
