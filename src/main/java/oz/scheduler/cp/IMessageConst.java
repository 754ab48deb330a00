package oz.scheduler.cp;

/**
 * Constants of the scheduler's wire protocol.
 */
public interface IMessageConst {
    /** Written after the class name at the head of every message. */
    String PROTOCOL_VERSION = "7.0";
}
