/*
 * Stand-in for com.forcs.jdbc.OZResultSet, the outside JDBC wrapper the data sets read rows
 * through, which cannot be had here: it hands each call on to the java.sql.ResultSet it wraps.
 * Only the members this product calls.
 */
package com.forcs.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public class OZResultSet {
    private final ResultSet rs;

    public OZResultSet(ResultSet rs) {
        this.rs = rs;
    }

    public boolean wasNull() throws SQLException { return rs.wasNull(); }
    public boolean getBoolean(String column) throws SQLException { return rs.getBoolean(column); }
    public int getInt(String column) throws SQLException { return rs.getInt(column); }
    public long getLong(String column) throws SQLException { return rs.getLong(column); }
    public float getFloat(String column) throws SQLException { return rs.getFloat(column); }
    public double getDouble(String column) throws SQLException { return rs.getDouble(column); }
    public String getString(String column) throws SQLException { return rs.getString(column); }
    public byte[] getBytes(String column) throws SQLException { return rs.getBytes(column); }
    public Date getDate(String column) throws SQLException { return rs.getDate(column); }
    public Time getTime(String column) throws SQLException { return rs.getTime(column); }
    public Timestamp getTimestamp(String column) throws SQLException { return rs.getTimestamp(column); }
    public InputStream getBinaryStream(String column) throws SQLException { return rs.getBinaryStream(column); }
    public Reader getCharacterStream(String column) throws SQLException { return rs.getCharacterStream(column); }
    public Blob getBlob(String column) throws SQLException { return rs.getBlob(column); }
    public Clob getClob(String column) throws SQLException { return rs.getClob(column); }
}
