/*
 * Stand-in for the script language engine (oz.script.server.ScriptInterpreter), which cannot be
 * had here. It reads only the simplest calculated-field script, "!" and one operand: a field of
 * the data set ("!AMOUNT", or "!SET.FIELD" of another data set of the module), an integer
 * ("!42") or a quoted string ("!'text'"). Running it evaluates that operand on the current row
 * with the product's own script nodes.
 */
package oz.script.server;

import oz.dm.hc.HCDataSet;
import oz.dm.meta.OZDataModule;

public class ScriptInterpreter {
    public final ScriptContext context = new ScriptContext();
    private final String code;
    private ScriptNode root;
    private Object result;

    public ScriptInterpreter(OZDataModule dataModule, HCDataSet dataSet, String scriptName, String code) {
        context.dataModule = dataModule;
        context.dataSet = dataSet;
        context.scriptName = scriptName;
        this.code = code;
    }

    public void init() throws ScriptInitException {
        String operand = code.startsWith("!") ? code.substring(1).trim() : "";
        if (operand.length() == 0)
            throw new ScriptInitException(context.scriptName + ": no operand in '" + code + "'");
        if (operand.matches("-?\\d+")) {
            IntegerLiteralNode literal = new IntegerLiteralNode(context, 1);
            literal.value = Integer.parseInt(operand);
            root = literal;
        } else if (operand.length() > 1 && operand.startsWith("'") && operand.endsWith("'")) {
            final String text = operand.substring(1, operand.length() - 1);
            root = new ScriptNode(context, 1) {
                public void evaluate() {
                    context.stack.push(text);
                }
            };
        } else if (operand.matches("[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)?")) {
            SymbolReference field = new SymbolReference(context, 1, "");
            int dot = operand.indexOf('.');
            field.qualified = true;
            field.symbol = operand;
            field.tableName = dot < 0 ? null : operand.substring(0, dot);
            field.fieldName = operand.substring(dot + 1);
            root = field;
        } else {
            throw new ScriptInitException(context.scriptName + ": the stand-in engine reads no '" + operand + "'");
        }
    }

    public void run() throws ScriptExecutionException {
        root.evaluate();
        result = context.stack.pop();
    }

    public Object getResult() {
        return result;
    }
}
