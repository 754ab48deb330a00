package oz.framework.cp.message.repository;

/**
 * Repository commands of the report server protocol.
 */
public interface OZRepositoryConst {
    int LOGIN = 176;
    int LOGOUT = 177;
    String REPOSITORY_PACKAGE = "oz.framework.cp.message.repository";
}
