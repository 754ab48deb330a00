/*
 * Evaluates only its first child and passes on whatever that child pushes or throws.
 */
package oz.script.server;

public class WrapperNode  extends ScriptNode{

	public WrapperNode(ScriptContext scriptContext, int line){
		super(scriptContext,line);
	}

	public void evaluate() throws ScriptExecutionException {
		getChild(0).evaluate();
	}
}
