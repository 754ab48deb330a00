package oz.framework.cp.message;

/**
 * Commands of the report server protocol (see ProtocolHandler) outside the repository.
 */
public interface OZFrameworkConst {
    /** The data sources (ODI) a report reads. */
    int ODI_LIST = 38;
    String FRAMEWORK_PACKAGE = "oz.framework.cp.message";
}
