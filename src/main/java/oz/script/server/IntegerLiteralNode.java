/*
 * Pushes its integer constant, boxed as an Integer, onto the context stack when evaluated.
 */
package oz.script.server;

public class IntegerLiteralNode  extends ScriptNode{
	int value;

	public IntegerLiteralNode(ScriptContext scriptContext, int line){
		super(scriptContext,line);
	}

	public void evaluate(){
		context.stack.push(new Integer(value));
	}
}
