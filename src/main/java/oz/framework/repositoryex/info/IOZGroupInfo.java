package oz.framework.repositoryex.info;

/**
 * A group of the repository; its id is its full path.
 */
public interface IOZGroupInfo {
    String getGroupID();
    String getGroupName();
    String getDesc();
    String getParentGroupID();
    String[] getGroupAdmins();
    int getPerm();
}
