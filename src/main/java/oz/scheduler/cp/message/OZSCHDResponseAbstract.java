package oz.scheduler.cp.message;

/**
 * Base of the scheduler's replies.
 */
public abstract class OZSCHDResponseAbstract extends OZSCHDMessage {
}
