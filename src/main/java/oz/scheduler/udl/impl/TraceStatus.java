package oz.scheduler.udl.impl;

import oz.scheduler.udl.OZSchedulerUDLTarget;
import oz.util.SortProperties;

/**
 * The answer to a status check of the HTML5 viewer, as traced to the user defined logger.
 */
public class TraceStatus implements OZSchedulerUDLTarget {
    public String udl;
    /** The check, e.g. "CheckStatus". */
    public String command;
    /** "true" or "false". */
    public String result;
    public SortProperties properties;
    public String message;
}
