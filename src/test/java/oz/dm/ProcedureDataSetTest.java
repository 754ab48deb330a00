/*
 * Exercises OZProcedureDataSet against stored procedures in the database of the pool alias
 * "repository". procedures() creates an orders table with three rows and four procedures once for
 * the class. module and member assemble a data module by hand: an OZParam data set holds the
 * client parameter, and procedure data sets carry the NAME, MULTIINDEX, MULTISETNAME,
 * PROCEDURENAME and PROCEDURETYPE attributes. Most tests then call init, getResultSet and close in
 * that order, and check the rows returned or the OZBindException code and message.
 */
package oz.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.helpers.AttributeListImpl;

import oz.dm.meta.OZDBMS;
import oz.dm.meta.OZDataModuleImpl;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;
import oz.dm.meta.OZProcedureDataSet;
import oz.dm.meta.OZProcedureParameter;
import oz.framework.db.OZConnection;
import oz.server.OZHome;
import oz.server.ResourceManager;

public class ProcedureDataSetTest {
    @BeforeClass
    public static void procedures() throws Exception {
        OZHome.get();
        OZConnection conn = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias("repository").getConnection();
        try (Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS and the DELETE let an existing orders table be reused. The three rows
            // have amounts 10, 30 and 50.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS orders (id INT, amount INT)");
            stmt.executeUpdate("DELETE FROM orders");
            stmt.executeUpdate("INSERT INTO orders VALUES (1, 10), (2, 30), (3, 50)");
            // doubled sets total to twice its input, so least=25 gives 50 and label gives
            // "doubled".
            stmt.executeUpdate("CREATE PROCEDURE doubled(IN amount INT, OUT total INT, OUT label VARCHAR(20)) "
                    + "BEGIN ATOMIC SET total = amount * 2; SET label = 'doubled'; END");
            // big_orders returns the ids whose amount is at least lo; with 25 these are ids 2 and
            // 3, in that order.
            stmt.executeUpdate("CREATE PROCEDURE big_orders(IN lo INT) READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC "
                    + "DECLARE c CURSOR WITH RETURN FOR SELECT id FROM orders WHERE amount >= lo ORDER BY id; OPEN c; END");
            // Two cursors are opened: s yields id 1 (amount 10 < 20), and b yields id 3 (amount 50
            // > 40).
            stmt.executeUpdate("CREATE PROCEDURE small_and_big() READS SQL DATA DYNAMIC RESULT SETS 2 BEGIN ATOMIC "
                    + "DECLARE s CURSOR WITH RETURN FOR SELECT id FROM orders WHERE amount < 20; "
                    + "DECLARE b CURSOR WITH RETURN FOR SELECT id FROM orders WHERE amount > 40; OPEN s; OPEN b; END");
            stmt.executeUpdate("CREATE PROCEDURE echoed(IN x FLOAT, OUT y FLOAT) BEGIN ATOMIC SET y = x; END");
        } finally {
            // The connection is returned to the same pool in the finally block, even if a
            // statement fails.
            ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias("repository").releaseConnection(conn);
        }
    }

    /** A data module whose client gave an integer parameter (the OZParam data set). */
    public static OZDataModuleImpl module(String parameter, String value) {
        OZDataModuleImpl module = new OZDataModuleImpl("orders.odi", "127.0.0.1", 0, false);
        OZDataSet params = new OZDataSet();
        AttributeListImpl paramAtts = new AttributeListImpl();
        paramAtts.addAttribute("NAME", "CDATA", "OZParam");
        params.setAttr(paramAtts);
        // The client's value is kept as text on an INTEGER field, which "#OZParam.least#" later
        // refers to.
        OZField field = new OZField(parameter, Types.INTEGER, false);
        field.setSessionValue(value);
        params.setDataFields(new OZField[] { field });
        module.addDataSet(params);
        return module;
    }

    /** A data module whose client gave the parameter least=25, with one procedure data set. */
    private static OZProcedureDataSet dataSet(String procedure, OZProcedureParameter... parameters) {
        // Index 0 names the data set after the procedure itself.
        OZProcedureDataSet dataSet = member(module("least", "25"), procedure, 0, "repository");
        for (OZProcedureParameter parameter : parameters)
            dataSet.addParameter(parameter);
        return dataSet;
    }

    /** A procedure data set of the module on the pool alias: the index-th of the group "results". */
    private static OZProcedureDataSet member(OZDataModuleImpl module, String procedure, int index, String alias) {
        OZProcedureDataSet dataSet = new OZProcedureDataSet();
        AttributeListImpl atts = new AttributeListImpl();
        // Later members get the index appended, so index 1 of small_and_big is named
        // "small_and_big1". Every member shares the group "results".
        atts.addAttribute("NAME", "CDATA", index == 0 ? procedure : procedure + index);
        atts.addAttribute("MULTIINDEX", "CDATA", String.valueOf(index));
        atts.addAttribute("MULTISETNAME", "CDATA", "results");
        atts.addAttribute("PROCEDURENAME", "CDATA", procedure);
        atts.addAttribute("PROCEDURETYPE", "CDATA", "1");
        dataSet.setAttr(atts);
        // OZDBMS ties the data set to the pool alias; anUnknownPoolAliasIsABindError passes
        // "nowhere" here.
        dataSet.setDataStore(new OZDBMS(module, alias, null, null));
        module.addDataSet(dataSet);
        return dataSet;
    }

    @Test
    public void outputParametersBecomeOneRow() throws Exception {
        // "#OZParam.least#" takes the value 25 from the OZParam data set. The two parameters that
        // follow come back as the columns of a single row.
        OZProcedureDataSet dataSet = dataSet("doubled", new OZProcedureParameter("amount", 1, Types.INTEGER, "INTEGER", "#OZParam.least#", false),
                new OZProcedureParameter("total", 2, Types.INTEGER, "INTEGER", null, true),
                new OZProcedureParameter("label", 2, Types.VARCHAR, "VARCHAR", null, true));
        dataSet.init();
        ResultSet rs = dataSet.getResultSet();
        assertTrue(rs.next());
        assertEquals(50, rs.getInt("total"));
        assertEquals("doubled", rs.getString("label"));
        // Column 2 is label, and its type name is the one the parameter declares.
        assertEquals("VARCHAR", rs.getMetaData().getColumnTypeName(2));
        assertFalse(rs.next());
        dataSet.close();
    }

    @Test
    public void theProcedureResultSetIsReturned() throws Exception {
        // The result set parameter is listed before the input, yet lo still receives 25, so rows 2
        // and 3 come back.
        OZProcedureDataSet dataSet = dataSet("big_orders", new OZProcedureParameter("rows", 4, Types.OTHER, "RESULTSET", null, true),
                new OZProcedureParameter("lo", 1, Types.INTEGER, "INTEGER", "#OZParam.least#", false));
        dataSet.init();
        ResultSet rs = dataSet.getResultSet();
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        assertFalse(rs.next());
        // The result set is released before the data set is closed.
        dataSet.releaseResultSet(rs);
        dataSet.close();
    }

    @Test
    public void parametersTakeThePlaceholdersTheCallHas() throws Exception {
        // with a RECORD type only inputs and cursors have a placeholder
        OZProcedureDataSet rows = dataSet("big_orders", new OZProcedureParameter("rows", 4, Types.OTHER, "RESULTSET", null, true),
                new OZProcedureParameter("lo", 1, Types.INTEGER, "INTEGER", "#OZParam.least#", false),
                new OZProcedureParameter("detail", 2, Types.OTHER, "RECORD", null, false));
        // The RECORD parameter "detail" takes no placeholder, so the call keeps big_orders' single
        // argument and still starts at id 2.
        rows.init();
        ResultSet rs = rows.getResultSet();
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        rows.releaseResultSet(rs);
        rows.close();

        OZProcedureDataSet echo = dataSet("echoed", new OZProcedureParameter("x", 1, Types.FLOAT, "FLOAT", "0.1", false),
                new OZProcedureParameter("y", 2, Types.FLOAT, "FLOAT", null, true));
        // The assertion uses zero delta: a float 0.1 widened to double would be 0.10000000149, so
        // the value must be bound and read as a double.
        echo.init();
        rs = echo.getResultSet();
        assertTrue(rs.next());
        assertEquals("a FLOAT is a double", 0.1, rs.getDouble("y"), 0);
        echo.close();
    }

    @Test
    public void aFailingCallIsABindError() throws Exception {
        OZProcedureDataSet dataSet = dataSet("no_such_procedure");
        // init succeeds; the missing procedure shows only when getResultSet runs the call.
        dataSet.init();
        try {
            dataSet.getResultSet();
            fail("no procedure");
        } catch (OZBindException e) {
            assertEquals(10102007, e.getErrorCode());
            // The message begins with the data set's name.
            assertTrue(e.getMessage(), e.getMessage().startsWith("no_such_procedure: Fail to get OZProcedureResultSet"));
        }
    }

    @Test
    public void aGroupChildGetsTheProceduresNextResultSet() throws Exception {
        OZDataModuleImpl module = module("least", "25");
        OZProcedureDataSet host = member(module, "small_and_big", 0, "repository");
        // Only the host declares the result set parameter; the child has none of its own.
        host.addParameter(new OZProcedureParameter("rows", 4, Types.OTHER, "RESULTSET", null, true));
        OZProcedureDataSet child = member(module, "small_and_big", 1, "repository");
        host.init();
        ResultSet small = host.getResultSet();
        assertTrue(small.next());
        assertEquals(1, small.getInt(1));
        // The child is initialised after the host has run the call, and it reads the second
        // cursor, which holds only id 3.
        child.init();
        ResultSet big = child.getResultSet();
        assertTrue(big.next());
        assertEquals(3, big.getInt(1));
        assertFalse(big.next());
        // Only the host is closed here.
        host.close();
    }

    @Test
    public void anUnknownPoolAliasIsABindError() throws Exception {
        try {
            // init alone fails for an unknown alias, and the message quotes the alias.
            member(module("least", "25"), "doubled", 0, "nowhere").init();
            fail("no pool");
        } catch (OZBindException e) {
            assertEquals(10102001, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("'nowhere'"));
        }
    }
}
