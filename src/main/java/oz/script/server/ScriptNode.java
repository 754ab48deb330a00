package oz.script.server;

import java.util.Vector;

/**
 * A node of a parsed script: it evaluates its children and leaves its value on the context's stack.
 */
public abstract class ScriptNode {
    protected ScriptContext context;
    protected int line;
    protected int column;
    private final Vector<ScriptNode> children = new Vector<ScriptNode>();

    public ScriptNode(int line) {
        this.line = line;
    }

    public ScriptNode(ScriptContext context, int line) {
        this(line);
        this.context = context;
    }

    public abstract void evaluate() throws ScriptExecutionException;

    /** Adds a child as the parser reads it. */
    public void addChild(ScriptNode child) {
        children.add(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public ScriptNode getChild(int index) {
        return children.get(index);
    }
}
