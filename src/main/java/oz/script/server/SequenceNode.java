/*
 * Evaluates every child node in order, left to right; an exception from one child stops the rest.
 */
package oz.script.server;

public class SequenceNode  extends ScriptNode{
	public SequenceNode(ScriptContext scriptContext, int line){
		super(scriptContext,line);
	}
	
	public void evaluate() throws ScriptExecutionException {
		int length= getChildCount();
		for(int i=0; i< length; i++) getChild(i).evaluate();
	}
}
