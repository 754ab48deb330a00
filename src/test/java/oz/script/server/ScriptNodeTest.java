/*
 * Evaluates script-engine nodes directly against a single ScriptContext. The helpers build
 * SymbolReference nodes, register declared ones in context.localSymbols, and wrap plain values as
 * nodes that push onto context.stack. An AssignmentNode takes the target reference and the value
 * as children, and evaluate() stores the converted value in the registered symbol. The tests check
 * the conversions by declared type, error messages prefixed with context.scriptName, and how
 * qualified references read source arguments, globals, data set fields and module parameters.
 */
package oz.script.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

import oz.dm.hc.HCDataSet;

public class ScriptNodeTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own context.
     */
    private final ScriptContext context = new ScriptContext();

    /**
     * Registers the symbol under its name with a type code and a starting value. Assignments and
     * reads then find it by that name in localSymbols.
     */
    private SymbolReference declare(String name, int dataType, Object value) {
        SymbolReference symbol = new SymbolReference(context, 1, "#");
        symbol.symbol = name;
        symbol.dataType = dataType;
        symbol.value = value;
        context.localSymbols.put(name, symbol);
        return symbol;
    }

    /**
     * Carries only the name and is not registered. It is used as an assignment target or as a read
     * that is resolved at evaluation.
     */
    private SymbolReference reference(String name) {
        SymbolReference symbol = new SymbolReference(context, 1, "#");
        symbol.symbol = name;
        return symbol;
    }

    /**
     * Integers get a real IntegerLiteralNode. Any other object gets an anonymous node whose
     * evaluate() only pushes it, so strings, booleans, Dates and NullValue can be fed in without a
     * literal class of their own.
     */
    private ScriptNode literal(final Object value) {
        if (value instanceof Integer) {
            IntegerLiteralNode node = new IntegerLiteralNode(context, 1);
            node.value = (Integer) value;
            return node;
        }
        return new ScriptNode(context, 1) {
            public void evaluate() {
                context.stack.push(value);
            }
        };
    }

    /** Runs "name = value" and answers the symbol's new value. */
    private Object assign(String name, Object value) throws ScriptExecutionException {
        // The target goes in as the first child and the value as the second.
        AssignmentNode assignment = new AssignmentNode(context, 1);
        assignment.addChild(reference(name));
        assignment.addChild(literal(value));
        assignment.evaluate();
        // Reads the stored value back from the registered symbol rather than from the stack.
        return ((SymbolReference) context.localSymbols.get(name)).value;
    }

    /**
     * fail() throws before the return, so the null is never returned. Only a
     * ScriptExecutionException yields a message.
     */
    private String assignError(String name, Object value) {
        try {
            assign(name, value);
            fail(name + " = " + value);
            return null;
        } catch (ScriptExecutionException e) {
            return e.getMessage();
        }
    }

    @Test
    public void assignmentsConvertToTheDeclaredType() throws Exception {
        context.scriptName = "s";
        declare("i", 2, 0);
        declare("b", 1, false);
        declare("d", 53, 0.0);
        declare("t", 4, "");
        assertEquals(5, assign("i", 5));
        // Decimal text is cut off rather than rounded, so "3.9" becomes 3.
        assertEquals("decimal text is truncated", 3, assign("i", "3.9"));
        assertEquals(1, assign("i", Boolean.TRUE));
        // The number 2 becomes TRUE, but the text "1" becomes FALSE on the next line, so text is
        // not read as a number for a boolean.
        assertEquals(Boolean.TRUE, assign("b", 2));
        assertEquals(Boolean.FALSE, assign("b", "1"));
        assertEquals(1.0, assign("d", Boolean.TRUE));
        assertEquals("7", assign("t", 7));

        // Each child leaves its value on the stack in order, so the last child's value is popped
        // first: "7" comes off before 1.
        SequenceNode sequence = new SequenceNode(context, 1);
        sequence.addChild(literal(1));
        sequence.addChild(reference("t"));
        sequence.evaluate();
        assertEquals("7", context.stack.pop());
        assertEquals(1, context.stack.pop());
    }

    @Test
    public void assignmentsReportTypeErrors() throws Exception {
        context.scriptName = "s";
        declare("i", 2, 0);
        declare("d", 3, 0.0);
        declare("b", 1, false);
        declare("day", 5, null);
        // Each message starts with the scriptName "s" and a colon, as set above.
        assertTrue(assignError("i", "abc").startsWith("s:string is not a INT type number representation"));
        assertEquals("each conversion keeps its own message", "s:illegal type conversion 'Date' to DOUBLE", assignError("d", new java.util.Date()));
        assertEquals("s: 'null' value assignment is illegal", assignError("b", new NullValue()));
        assertEquals("s:illegal type conversion 'string' to Date.", assignError("day", "2027-01-01"));
        // An unknown name fails as an assignment target, and with a different message when it is
        // read below.
        assertTrue(assignError("nothing", 1).startsWith("s:undefied L-value symbol : nothing"));
        try {
            reference("nothing").evaluate();
            fail();
        } catch (ScriptExecutionException e) {
            assertEquals("s: undefied symbol: 'nothing'", e.getMessage());
        }
    }

    @Test
    public void symbolsReadArgumentsGlobalsAndFields() throws Exception {
        // sourceFields and sourceValues are parallel arrays, so the argument named price reads the
        // second value, 2.5.
        context.sourceFields = new String[] { "qty", "price" };
        context.sourceValues = new Object[] { 4, 2.5 };
        SymbolReference argument = reference("#@ARG_S_price#");
        argument.qualified = true;
        argument.evaluate();
        assertEquals(2.5, context.stack.pop());
        // The message shows that this name asks for a source value that the two-element arrays do
        // not have.
        SymbolReference tooFar = reference("#@ARG_SV3#");
        tooFar.qualified = true;
        try {
            tooFar.evaluate();
            fail();
        } catch (ScriptExecutionException e) {
            assertTrue(e.getMessage().startsWith("number of source values"));
        }

        GlobalSymbolReference global = new GlobalSymbolReference(context, 1, "#");
        global.symbol = "g";
        global.value = "shared";
        context.globalSymbols.put("g", global);
        global.evaluate();
        assertEquals("shared", context.stack.pop());

        // In-memory HSQLDB database. The second row is NULL in every column. The data set is built
        // before the try block closes the statement and connection, and all reads below come after
        // that.
        try (Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:script", "SA", ""); Statement stmt = db.createStatement()) {
            stmt.executeUpdate("CREATE TABLE sales (amount INT, note VARCHAR(10), paid BIT(1))");
            stmt.executeUpdate("INSERT INTO sales VALUES (10, 'a', B'1'), (NULL, NULL, NULL)");
            context.dataSet = new HCDataSet("sales", stmt.executeQuery("SELECT * FROM sales"));
        }
        SymbolReference amount = reference("amount");
        amount.qualified = true;
        // HSQLDB reports unquoted column names in upper case, hence AMOUNT.
        amount.fieldName = "AMOUNT";
        amount.evaluate();
        assertEquals(10, context.stack.pop());
        // Moves to the all-NULL second row. There the INT column reads 0 and the BIT column reads
        // FALSE.
        context.dataSet.next();
        amount.evaluate();
        assertEquals("SQL NULL reads as 0", 0, context.stack.pop());
        SymbolReference paid = reference("paid");
        paid.qualified = true;
        paid.fieldName = "PAID";
        paid.evaluate();
        assertEquals("a BIT's SQL NULL reads as false", Boolean.FALSE, context.stack.pop());

        // a calculated field, run by the script engine for each row up to the current one
        context.dataSet.addCalculatedField("twice", Types.INTEGER, "!AMOUNT");
        SymbolReference twice = reference("twice");
        twice.qualified = true;
        twice.fieldName = "twice";
        // On the current NULL row the calculated field also reads 0.
        twice.evaluate();
        assertEquals(0, context.stack.pop());

        // The module holds the parameter month as the text "12", which the reference reads back as
        // the number 12. A name the module does not have fails with the missing-parameter message.
        context.dataModule = oz.dm.ProcedureDataSetTest.module("month", "12");
        SymbolReference param = reference("OZParam.month");
        param.qualified = true;
        param.tableName = "OZParam";
        param.fieldName = "month";
        param.evaluate();
        assertEquals(12, context.stack.pop());
        param.fieldName = "year";
        try {
            param.evaluate();
            fail();
        } catch (ScriptExecutionException e) {
            assertTrue(e.getMessage().startsWith("ODI Parameter 'year' is missing."));
        }
    }
}
