package oz.util;

/**
 * Creates objects from class names that may or may not be on the class path.
 */
public class ReflectionUtil {
    /**
     * Creates an instance of the first of the named classes that can be loaded, with its public
     * no-argument constructor. Throws the last failure when none can be.
     */
    public static Object newInstance(String... classNames) throws Exception {
        Exception failure = new ClassNotFoundException(String.join(", ", classNames));
        for (String className : classNames) {
            try {
                return Class.forName(className).getConstructor().newInstance();
            } catch (Exception e) {
                failure = e;
            }
        }
        throw failure;
    }
}
