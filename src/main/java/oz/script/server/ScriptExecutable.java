package oz.script.server;

/**
 * A statement of a script: it runs for its effect.
 */
public interface ScriptExecutable {
    void evaluate() throws ScriptExecutionException;
}
