package oz.script.server;

/**
 * A script failed while running, at a line and column; the kind is 2 for a symbol or type error
 * and 3 for a data error.
 */
public class ScriptExecutionException extends Exception {
    private final int line;
    private final int column;
    private final int kind;

    public ScriptExecutionException(int line, int column, int kind, String message) {
        super(message);
        this.line = line;
        this.column = column;
        this.kind = kind;
    }

    public int getLine() {
        return line;
    }

    public int getKind() {
        return kind;
    }
}
