package oz.udl;

import java.util.ArrayList;

/**
 * A stored procedure run, as the user defined log records it.
 */
public interface OZProcedureLogTarget {
    String getDBAlias();

    String getDataSetName();

    String getProcedureName();

    /** The procedure's parameters (OZProcedureParameter). */
    ArrayList getParameterList();

    long getProcedureExecuteTime();

    /** "true", or "false:" and the error. */
    String getProcedureState();

    String getIPAddress();
}
