package oz.scheduler.udl.impl;

import oz.scheduler.udl.OZSchedulerUDLTarget;
import oz.util.SortProperties;

/**
 * A request from the HTML5 viewer, as traced to the user defined logger.
 */
public class TraceRequest implements OZSchedulerUDLTarget {
    /** The UDL text the request carried. */
    public String udl;
    /** The request, e.g. "GetPage". */
    public String command;
    public SortProperties properties;
}
