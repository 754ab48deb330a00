package oz.scheduler.cp.message;

/**
 * Base of the requests sent to the scheduler.
 */
public abstract class OZSCHDRequestAbstract extends OZSCHDMessage {
}
