/*
 * Executes an assignment statement. The right-hand child is evaluated onto the context stack and
 * popped. The left-hand child must be a symbol reference, and the stored entry with that name in
 * the global or local table receives the value, converted to the entry's dataType. Codes 1/51,
 * 2/52, 3/53, 4/54 and 5/55 select boolean, integer, double, string and Date conversion, and any
 * other code leaves the stored value unchanged. Conversion failures raise ScriptExecutionException
 * with this node's line and column, and any other runtime error in the conversion is rewrapped
 * with a message chosen by the target type.
 */
package oz.script.server;

import java.util.Date;
import java.util.Hashtable;

public class AssignmentNode extends ScriptNode implements ScriptExecutable{
	public AssignmentNode(ScriptContext scriptContext, int line){
		super(scriptContext,line);
	}

	/**
	 * Gives a short type name for error messages and for the null checks below; a NullValue maps
	 * to "null", and any class not listed, such as Long, maps to "unknown".
	 */
	String typeNameOf(Object o){
		if(o instanceof Integer) return "int";
		if((o instanceof Boolean))return "bool";
		if(o instanceof Double)return "double";
		if(o instanceof String)return "string";
		if(o instanceof Date)return "Date";
		if(o instanceof NullValue)return "null";
		return "unknown";
	}
	public void evaluate() throws ScriptExecutionException{
		// The right-hand side runs first and is expected to leave its result on top of the shared
		// stack for the pop; the left-hand child is only inspected, never evaluated.
		getChild(1).evaluate();
		Object value= context.stack.pop();
		SymbolReference symRef;
		try{
			// Child 0 is the target, and any node other than a SymbolReference is reported as an
			// illegal context.
			symRef= (SymbolReference) getChild(0);
		}catch(ClassCastException e1){
			throw new ScriptExecutionException(line, column,
				2,
				context.scriptName+":illegal context error occured while type casting: "+value+"");
		}
		String symbol=symRef.symbol;
		Hashtable symTab;
		// The class of the target node, not its name, picks the table: a GlobalSymbolReference
		// writes to globalSymbols, and any other SymbolReference writes to localSymbols.
		if(symRef instanceof GlobalSymbolReference){
			symTab=context.globalSymbols;
		}else{
			symTab=context.localSymbols;
		}
		// symRef is replaced by the declared entry from the table, so the dataType and value used
		// below belong to that stored entry, not to the parse-tree node; an undeclared name is an
		// error.
		if(null== (symRef=(SymbolReference) symTab.get(symbol))){
			throw new ScriptExecutionException(line, column,
				2,
				context.scriptName+":undefied L-value symbol : "+symbol+"["+value+"]");
		}
	try{
		switch(symRef.dataType){
			case 1:
			case 51: // bool
				if(value instanceof Boolean){
					symRef.value=value;
				}else if(value instanceof Integer){
					// Numbers convert by truthiness: 0 and 0.0 give false and any other value
					// gives true, so 5 gives true.
					symRef.value=new Boolean(((Integer)value).intValue()!=0);
				}else if(value instanceof Double){
					symRef.value=new Boolean(((Double)value).doubleValue()!=0.0d);
				}else if (value instanceof String){
					// Boolean(String) yields true only for "true" in any letter case, so "yes" or
					// "1" give false.
					symRef.value=new Boolean((String)value);
				}else if (typeNameOf(value).equals("null")){
					throw new ScriptExecutionException(line, column,
						2,
						context.scriptName+": 'null' value assignment is illegal");
				}else{
					throw new ScriptExecutionException(line, column,
						2,
						context.scriptName+": illegal type conversion "+"'"+typeNameOf(value)+"' to BOOL");
				}
				break;
			case 2:
			case 52: // int
				if(value instanceof Boolean){
					symRef.value=((Boolean)value).booleanValue()?new Integer(1):new Integer(0);
				}else if(value instanceof Integer){
					symRef.value=value;
				}else if(value instanceof Double){
					// Double to int truncates toward zero: 3.9 gives 3 and -2.9 gives -2.
					symRef.value=new Integer(((Double)value).intValue());
				}else if(value instanceof String){
					try{
						// A decimal string fails parseInt and falls back to a double parse, so
						// "12.7" stores 12; a non-numeric string throws again, and the outer
						// handler turns that into the INT message.
						symRef.value=new Integer(Integer.parseInt((String)value));
					}catch(NumberFormatException nf){
						symRef.value=new Integer(Double.valueOf((String)value).intValue());
					}
				}else{
					// NullValue has no separate message in this branch and is reported as an
					// illegal 'null' to INT conversion.
					throw new ScriptExecutionException(line, column,
						2,
						context.scriptName+":illegal type conversion "+"'"+typeNameOf(value)+"' to INT");
				}
				break;
			case 3:
			case 53: // double
				if(value instanceof Boolean){
					symRef.value=((Boolean)value).booleanValue()? new Double(1.0d) : new Double(0.0d);
				}else if(value instanceof Integer){
					symRef.value=new Double(((Integer)value).doubleValue());
				}else if(value instanceof Double){
					symRef.value=value;
				}else if(value instanceof String){
					// A non-numeric string throws NumberFormatException here, and the outer catch
					// turns it into the DOUBLE message.
					symRef.value=new Double(Double.valueOf((String)value).doubleValue());
				}else if (typeNameOf(value).equals("null")){
					throw new ScriptExecutionException(line, column,
						2,
						context.scriptName+": 'null' value assignment is illegal");
				}else{
					throw new ScriptExecutionException(line, column,
						2,
						context.scriptName+":illegal type conversion "+"'"+typeNameOf(value)+"' to DOUBLE");
				}
				break;
			case 4:
			case 54: // string
				// A Date is stored through Date.toString, so its text follows the JVM default time
				// zone.
				if(value instanceof Integer)
					symRef.value=new String(String.valueOf(((Integer)value).intValue()));
				else if (value instanceof Double)
					symRef.value=new String(((Double)value).toString());
				else if (value instanceof String)
					symRef.value=value;
				else if (value instanceof Boolean)
					symRef.value=((Boolean)value).booleanValue()?
						new String("true"):new String("false");
                                else if (value instanceof Date)
                                        symRef.value=((Date)value).toString();
				else if (typeNameOf(value).equals("null")){
					throw new ScriptExecutionException(line, column,
						2,
						context.scriptName+": 'null' value assignment is illegal");
				}else{
					throw new ScriptExecutionException(line, column,
						2,
						context.scriptName+":illegal type conversion "+"'"+typeNameOf(value)+"' to STRING");
				}
				break;
			case 5:
			case 55: // Date
						if(value instanceof Date){
								// A new Date with the same time is stored, so later changes to the
								// source object do not reach the variable.
								symRef.value=new Date(((Date)value).getTime());
								// The break sits inside the if because both other branches throw,
								// so control never falls into default.
								break;
						}else if (typeNameOf(value).equals("null")){
					// only a Date can be assigned to a Date (java.sql.Date inherits java.util.Date)
							throw new ScriptExecutionException(line, column,
									2,
									context.scriptName+": 'null' value assignment is illegal");
						}else{
							throw new ScriptExecutionException(line, column,
									2,
									context.scriptName+":illegal type conversion "+"'"+typeNameOf(value)+"' to Date.");
						}
			// Unknown type codes, including the default 0, store nothing and leave the old value
			// in place.
			default: break;
			}
			// Puts the same entry back under the same key; its value was already changed in place
			// on symRef.
			symTab.put(symbol,symRef);
		}catch(Throwable ex){
			// The ScriptExecutionExceptions thrown above keep their message; any other exception
			// from the conversion block gets one chosen from the declared type.
			if (ex instanceof ScriptExecutionException) throw (ScriptExecutionException) ex;
			// Switches on the stored entry's type to pick a message; for INT and DOUBLE the
			// typical trigger is a string such as "abc" that does not parse.
			switch(symRef.dataType){
				case 2:
				case 52:
					throw new ScriptExecutionException(line, column,
												   2,
						context.scriptName+":string is not a INT type number representation "+
						"or excess the representaion limit.\n"+
						"sym: ["+ symbol +"] <= val: ["+ value + "]");
				case 3:
				case 53:
					throw new ScriptExecutionException(line, column,
												   2,
						context.scriptName+":string is not a DOUBLE type number representation "+
						"or excess the representaion limit.\n"+
						"sym: ["+ symbol +"] <= val :["+ value + "]");
				default:
					// Other unexpected errors are printed to standard output before being
					// replaced, because the new exception does not carry the cause.
					System.out.println(ex);
					throw new ScriptExecutionException(line, column,
												   2,
						context.scriptName+": unknown error occured while type casting: "+
						"sym: ["+ symbol +"] <= val: ["+ value + "]");
			}
		}

	}
}
