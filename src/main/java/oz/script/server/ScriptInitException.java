package oz.script.server;

/**
 * A script could not be read.
 */
public class ScriptInitException extends Exception {
    public ScriptInitException(String message) {
        super(message);
    }
}
