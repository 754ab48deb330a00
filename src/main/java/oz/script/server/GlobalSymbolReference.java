/*
 * Reads a global script variable: evaluate looks the symbol up in the context's globalSymbols
 * table and pushes the stored entry's value, failing when the name is undefined.
 */
package oz.script.server;

public class GlobalSymbolReference extends SymbolReference {
	String globalName;


	public GlobalSymbolReference(int line, String prefix){
		super(line,prefix);
	}

	public GlobalSymbolReference(ScriptContext scriptContext, int line, String prefix){
		super(scriptContext, line, prefix);
	}
	public void evaluate() throws ScriptExecutionException {
		SymbolReference symRef= (GlobalSymbolReference) context.globalSymbols.get(symbol);
		if(symRef==null){
			throw new ScriptExecutionException(line, column,
				2,
				context.scriptName+":undefined global symbol : "+symbol);
		}
		context.stack.push(symRef.value);
	}
}
