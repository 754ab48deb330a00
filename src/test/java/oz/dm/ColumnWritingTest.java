/*
 * Checks the bytes that IByteArrayDataSet's fillDataRealTime writes to a DMOutputStream for each
 * SQL column type. The helper written creates an in-memory HSQLDB table with one column per
 * COLUMNS entry and inserts the given rows. It then calls fillDataRealTime through reflection for
 * every column of every row, passing the matching JDBC type from TYPES. Each test reads the bytes
 * back with a DataInputStream in column order and finishes by checking that the stream is
 * exhausted. The last test switches on a data field security plug-in whose conversion always
 * fails, and loads a fresh copy of the data set class.
 */
package oz.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

import javax.servlet.http.HttpServletRequest;

import com.forcs.jdbc.OZResultSet;
import com.forcs.log4oz.OZLog;

import oz.dm.intermediate.IByteArrayDataSet;
import oz.dm.intermediate.IDataSet;
import oz.dm.stream.DMOutputStream;
import oz.framework.db.OZConnection;
import oz.framework.policy.IUserSecurityDataField;
import oz.framework.policy.SecurityPolicy;
import oz.server.OZHome;
import oz.server.ResourceManager;

public class ColumnWritingTest {
    /**
     * COLUMNS and TYPES are parallel arrays: TYPES[i] is the type code passed for column
     * COLUMNS[i][0], so both must keep the same length and order. BOOLEAN is written as Types.BIT
     * and DECIMAL as Types.NUMERIC.
     */
    private static final String[][] COLUMNS = { { "B", "BOOLEAN" }, { "S", "SMALLINT" }, { "I", "INTEGER" }, { "L", "BIGINT" },
            { "D", "DOUBLE" }, { "N", "DECIMAL(10,2)" }, { "V", "VARCHAR(20)" }, { "DT", "DATE" }, { "TS", "TIMESTAMP" },
            { "BIN", "VARBINARY(8)" }, { "C", "CLOB" } };
    private static final int[] TYPES = { Types.BIT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.NUMERIC, Types.VARCHAR,
            Types.DATE, Types.TIMESTAMP, Types.VARBINARY, Types.CLOB };

    /** Writes every column of each row as the data set sends it. */
    private static DataInputStream written(String... rows) throws Exception {
        // The ordinary class is used and the security conversion is left off.
        return written(IByteArrayDataSet.class, false, rows);
    }

    /** Writes every column of each row as a data set of the class sends it, with or without the security conversion. */
    private static DataInputStream written(Class<?> type, boolean convert, String... rows) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DMOutputStream out = new DMOutputStream(bytes);
        // Reflection is used because the class may come from another class loader. IDataSet is
        // still loaded by the parent loader, so this cast holds for either copy of the data set
        // class.
        IDataSet dataSet = (IDataSet) type.getConstructor().newInstance();
        Method fill = type.getMethod("fillDataRealTime", DMOutputStream.class, OZResultSet.class, String.class, int.class, boolean.class);
        // init is given the same stream that the columns are written to, and it runs before any
        // column is filled.
        dataSet.init(out, null, null, null, null, false);
        // A nanoTime suffix gives each call a database name of its own, so the CREATE TABLE below
        // never meets a table t left by an earlier call.
        try (Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:columns" + System.nanoTime(), "SA", "");
                Statement stmt = db.createStatement()) {
            StringBuilder ddl = new StringBuilder();
            for (String[] column : COLUMNS)
                ddl.append(ddl.length() == 0 ? "" : ", ").append(column[0]).append(' ').append(column[1]);
            stmt.executeUpdate("CREATE TABLE t (" + ddl + ")");
            for (String row : rows)
                stmt.executeUpdate("INSERT INTO t VALUES(" + row + ")");
            ResultSet rs = stmt.executeQuery("SELECT * FROM t");
            while (rs.next())
                for (int i = 0; i < COLUMNS.length; i++)
                    fill.invoke(dataSet, out, new OZResultSet(rs), COLUMNS[i][0], TYPES[i], convert);
        }
        // The stream is flushed so that buffered output is included in the bytes read back.
        out.flush();
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * Reads a 4-byte length followed by that many UTF-8 bytes; for example, "hello" is the int 5
     * followed by 5 bytes.
     */
    private static String utf2(DataInputStream in) throws Exception {
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        return new String(text, "UTF-8");
    }

    @Test
    public void eachSqlTypeHasItsLayout() throws Exception {
        DataInputStream in = written("TRUE, 7, 42, 9000000000, 2.5, 12.30, 'hello', DATE '2027-01-31', TIMESTAMP '2027-01-31 12:00:00.250', "
                + "X'0102', 'long text'");
        // BIT is a bare boolean, and SMALLINT is a bare int with no flag.
        assertTrue(in.readBoolean());
        assertEquals(7, in.readInt());
        // From INTEGER onward, a false boolean before the value is the not-null flag.
        assertFalse(in.readBoolean());
        assertEquals(42, in.readInt());
        assertFalse(in.readBoolean());
        assertEquals(9000000000L, in.readLong());
        assertFalse(in.readBoolean());
        assertEquals(2.5, in.readDouble(), 0);
        // NUMERIC is written as text with its scale kept, so 12.30 stays "12.30" and has no flag.
        assertEquals("12.30", utf2(in));
        assertFalse(in.readBoolean());
        assertEquals("hello", utf2(in));
        // DATE and TIMESTAMP are plain longs holding the milliseconds that java.sql valueOf
        // computes in the default time zone.
        assertEquals(java.sql.Date.valueOf("2027-01-31").getTime(), in.readLong());
        assertEquals(java.sql.Timestamp.valueOf("2027-01-31 12:00:00.250").getTime(), in.readLong());
        // VARBINARY is an int byte count followed by the bytes, so X'0102' gives 2, then 1, then
        // 2.
        assertEquals(2, in.readInt());
        assertArrayEquals(new byte[] { 1, 2 }, new byte[] { in.readByte(), in.readByte() });
        assertFalse(in.readBoolean());
        assertEquals("long text", utf2(in));
        // A read of -1 proves that nothing follows the CLOB text.
        assertEquals(-1, in.read());
    }

    @Test
    public void nullsAreMarkedPerType() throws Exception {
        DataInputStream in = written("NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL");
        assertFalse("BIT has no null marker", in.readBoolean());
        // SMALLINT has no flag, so NULL is written as Integer.MIN_VALUE in the value slot.
        assertEquals(Integer.MIN_VALUE, in.readInt());
        // For INTEGER, BIGINT and DOUBLE, NULL is a true flag with no value after it.
        assertTrue(in.readBoolean());
        assertTrue(in.readBoolean());
        assertTrue(in.readBoolean());
        assertEquals("NUMERIC marks NULL with empty text", "", utf2(in));
        assertTrue(in.readBoolean());
        // DATE and TIMESTAMP have no flag either; NULL is written as Long.MIN_VALUE.
        assertEquals(Long.MIN_VALUE, in.readLong());
        assertEquals(Long.MIN_VALUE, in.readLong());
        // A NULL VARBINARY is a zero length with no bytes after it.
        assertEquals(0, in.readInt());
        assertTrue(in.readBoolean());
        assertEquals(-1, in.read());
    }

    /** A data field security plug-in that has no key for any field. */
    public static class NoKey implements IUserSecurityDataField {
        public String getOZDBAlias() {
            return "repository";
        }

        public void init(OZLog log, OZConnection connection, String initParam) {
        }

        public Object convert(OZLog log, HttpServletRequest request, OZConnection connection, Object value, String fieldName, int fieldType) {
            throw new IllegalStateException("no key for " + fieldName);
        }
    }

    @Test
    public void aFailedSecurityConversionWritesTheColumnAsNull() throws Exception {
        OZHome.get();
        SecurityPolicy policy = ResourceManager.getInstance().getSecurityPolicyManagerEx();
        // The shared policy's two fields are saved here and restored in the finally block, so that
        // later tests see the policy unchanged.
        boolean enabled = policy.dataFieldSecurityEnabled;
        IUserSecurityDataField plugin = policy.dataFieldSecurity;
        policy.dataFieldSecurityEnabled = true;
        policy.dataFieldSecurity = new NoKey();
        try {
            // the data set reads the policy when its class loads, as in a server started with this policy
            ClassLoader server = new ClassLoader(ColumnWritingTest.class.getClassLoader()) {
                // Only names beginning with IByteArrayDataSet's full name, which includes its
                // nested classes, are defined here from the parent's .class bytes. Every other
                // class comes from the parent, so IDataSet, DMOutputStream and OZResultSet keep
                // matching types.
                protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (!name.startsWith(IByteArrayDataSet.class.getName()))
                        return super.loadClass(name, resolve);
                    // Defining the same name twice in one loader would throw LinkageError, so a
                    // class already defined here is returned instead.
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null)
                        return loaded;
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] code = in.readAllBytes();
                        return defineClass(name, code, 0, code.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            };
            DataInputStream in = written(server.loadClass(IByteArrayDataSet.class.getName()), true,
                    "NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, X'0102', 'long text'");
            // The NULL columns read exactly as in nullsAreMarkedPerType; the failed conversion
            // shows only in the two non-null columns at the end.
            assertFalse(in.readBoolean());
            assertEquals(Integer.MIN_VALUE, in.readInt());
            assertTrue(in.readBoolean());
            assertTrue(in.readBoolean());
            assertTrue(in.readBoolean());
            assertEquals("", utf2(in));
            assertTrue(in.readBoolean());
            assertEquals(Long.MIN_VALUE, in.readLong());
            assertEquals(Long.MIN_VALUE, in.readLong());
            assertEquals("binary written as a null stream", 0, in.readInt());
            assertTrue("text written with its null flag", in.readBoolean());
            assertEquals(-1, in.read());
        } finally {
            // The original values are put back even when an assertion fails.
            policy.dataFieldSecurityEnabled = enabled;
            policy.dataFieldSecurity = plugin;
        }
    }
}
