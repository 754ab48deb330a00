package oz.framework.monitor;

/**
 * A request being served, as the handler monitor lists it.
 */
public interface MonitorableService {
}
