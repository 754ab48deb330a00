package oz.scheduler.udl;

/**
 * What the scheduler hands to a user defined logger (UDL) to trace. A logger tells the kinds
 * apart with instanceof: OZExecuteTarget when a task starts, OZEndTarget when it ends, and the
 * plain trace records in oz.scheduler.udl.impl.
 */
public interface OZSchedulerUDLTarget {
}
