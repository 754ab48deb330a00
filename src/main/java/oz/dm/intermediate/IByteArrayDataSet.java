package oz.dm.intermediate;

import com.forcs.jdbc.OZResultSet;
import com.forcs.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

import oz.dm.stream.DMOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.policy.IUserSecurityDataField;
import oz.server.ResourceManager;
import oz.util.FileCopyUtils;
import oz.util.FallbackClassFactory;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Serializes column values to a DMOutputStream under the "ByteArraySet" protocol, with one binary
 * layout per SQL type.
 */
public final class IByteArrayDataSet extends IDataSet
{
	/**
	 * Shared by all instances. It is set lazily on the first DST adjustment.
	 */
	private static java.lang.reflect.Method getOffsetsMethod = null;
	public final static String			PROTOCOL_NAME		= "ByteArraySet";

	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.intermediate.IByteArrayDataSet");

	private static String dataBindEncoding = "";
	private static String imageFormat = "";
	private static boolean securityConvertEnabled = false;
	private static IUserSecurityDataField securityDataField = null;
	
	static {
		// Any failure reading the settings leaves encoding and image format null and turns
		// security conversion off. With no ResourceManager they stay empty and off.
		try {
			if(ResourceManager.getInstance() != null)
			{
				dataBindEncoding = ResourceManager.getInstance().getDataBindInfoManager().getDataBindEncoding();
				imageFormat = ResourceManager.getInstance().getDataBindInfoManager().getImageFormat();
				if(ResourceManager.getInstance().getSecurityPolicyManagerEx().dataFieldSecurityEnabled){
					securityConvertEnabled = true;
					securityDataField = ResourceManager.getInstance().getSecurityPolicyManagerEx().dataFieldSecurity;
				}
			}
		} catch (Throwable err) {
			dataBindEncoding = null;
			imageFormat = null;
			securityConvertEnabled = false;
			securityDataField = null;
		}
	}


	public int GetDataSetType() {
		return 1;
	}

	public String GetProtocolName() {
		return PROTOCOL_NAME;
	}
	
	public Object fillData(Object obj, String colName, int colType, boolean convert) throws SQLException, IOException {
		return fillDataRealTime(oStream, obj, colName, colType, convert);
	}
	
	/**
	 * Writes one already-fetched value in its column type's layout. NULL is marked per type: a
	 * true flag for most types, Integer.MIN_VALUE for TINYINT and SMALLINT, Long.MIN_VALUE for
	 * date types, int 0 for binary, and an empty string for NUMERIC.
	 */
	public Object fillDataRealTime(DMOutputStream out, Object obj, String colName, int colType, boolean convert) throws SQLException, IOException
	{
		long temp_l = 0;
		Object obj_org = obj;
		
		// Security conversion runs before the type switch, so the converted value is what gets
		// parsed. If it returns null, the type's null encoding is written.
		if(securityConvertEnabled && convert){
			obj = securityDataField.convert(cat, request, ozconn, obj, colName, colType);
		}
		
		switch (colType)
		{
			case java.sql.Types.BIT:
				boolean bool = false;
				// Only the exact string "true" gives true. "TRUE" or "1" write false.
				if(obj.toString().equals("true"))	bool = true;
				out.writeBoolean(bool);
				obj = new Boolean(bool);
				break;
				
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
				{
					int smallInt = 0;
					// a null value is sent as Integer.MIN_VALUE
					if(obj == null)
					{
						out.writeInt(Integer.MIN_VALUE);
						return obj;
					}
				
					try
					{
						// Unparseable text is written as 0, not as NULL.
						smallInt = Integer.parseInt(obj.toString());
					}catch(Exception ee){}

					out.writeInt(smallInt);
					obj = new Integer(smallInt);
				}
				break;
				
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.BINARY:
				if(obj == null)
				{
					out.writeInt(0);
					return obj;					
				}
				// In this overload, binary values are their toString() encoded as UTF-8 bytes.
				ByteArrayInputStream a_bais = new ByteArrayInputStream(obj.toString().getBytes("UTF8"));
			
				DumpStream(out, -1, a_bais);
				// Binary and CLOB values return null, not the data.
				obj = null;
				break;
				
			case java.sql.Types.BLOB:
				if(obj == null)
				{
					out.writeInt(0);
					return obj;					
				}
				a_bais = new ByteArrayInputStream(obj.toString().getBytes("UTF8"));
			
				DumpStream(out, -1, a_bais);
				obj = null;
				break;
				
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.CHAR:
				String s = obj == null ? null : obj.toString();
				if(s == null)
				{
					out.writeBoolean(true);
					return obj;					
				}
				else
				{
					s = encode(s);
					out.writeBoolean(false);
					out.writeUTF2(s);
				}
				
				obj = s;
				break;
			
			case java.sql.Types.DOUBLE:
			case java.sql.Types.FLOAT:
				if(obj == null)
				{
					out.writeBoolean(true);
					return obj;					
				}
				double   d = 0;
				try
				{
					// Unparseable text is written as a non-null 0.0.
					d = Double.valueOf(obj.toString()).doubleValue();					
				}catch(Exception ee){}

				out.writeBoolean(false);
				out.writeDouble(d);
				obj = new Double(d);
				break;
			
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
				if(obj == null)
				{
					// NUMERIC has no flag. An empty string marks NULL.
					out.writeUTF2("");
					return obj;
				}
			
				String s1 = obj.toString().trim();
				s1 = getNumericDecimalValue(s1);
				
				out.writeUTF2(s1);
				obj = s1;
				break;
			
			case java.sql.Types.REAL:
				if(obj == null)
				{
					out.writeBoolean(true);
					return obj;					
				}
				// There is no catch here, unlike INTEGER. A NumberFormatException propagates
				// before anything is written for this value.
				float f = Float.valueOf(obj.toString()).floatValue();					
			
				out.writeBoolean(false);
				out.writeFloat(f);
				obj = new Float(f);
				break;
			
			case java.sql.Types.INTEGER:
				int i = 0;
				if(obj == null)
				{
					out.writeBoolean(true);
					return obj;					
				}
			
				try
				{
					i = Integer.parseInt(obj.toString());					
				}catch(Exception ee){}

				out.writeBoolean(false);
				out.writeInt(i);
				obj = new Integer(i);
				break;
			case java.sql.Types.BIGINT:
				if(obj == null)
				{
					out.writeBoolean(true);
					return obj;					
				}
				// As with REAL, a parse failure propagates before the flag is written.
				long l = Long.parseLong(obj.toString());
			
				out.writeBoolean(false);
				out.writeLong(l);
				obj = new Long(l);
				break;
			case java.sql.Types.DATE:
				if(obj == null)
				{
					out.writeLong(Long.MIN_VALUE);
					return obj;					
				}
			
				if(obj instanceof Date)
				{
					temp_l = ((java.util.Date)obj).getTime();
					obj = new java.sql.Date(temp_l);
				}
				else
				{
					try{
						// If parsing throws, temp_l stays 0, so 0 is written and the original text
						// is returned.
						obj = new java.sql.Date(Date.parse(obj.toString()));
						if(obj==null)
							obj = obj_org;
						else
							temp_l = ((java.sql.Date)obj).getTime();
					}
					catch(Exception ex)
					{
						cat.debug("can't convert '" + obj.toString() + "' to Timestamp", ex);
					}
				}
				out.writeLong(temp_l);
				// Returns the text form of the converted value, not the epoch milliseconds
				// written.
				obj = obj.toString();
				break;
			case java.sql.Types.TIME:
				if(obj == null)
				{
					out.writeLong(Long.MIN_VALUE);
					return obj;					
				}
			
				if(obj instanceof Date)
				{
					temp_l = ((java.util.Date)obj).getTime();
					obj = new Time(temp_l);
				}
				else
				{
					try{
						obj = new Time(Date.parse(obj.toString()));
						if(obj==null)
							obj = obj_org;
						else
							temp_l = ((Time)obj).getTime();
					}
					catch(Exception ex)
					{
						cat.debug("can't convert '" + obj.toString() + "' to Timestamp", ex);
					}
				}
				out.writeLong(temp_l);
				obj = obj.toString();
				break;
			case java.sql.Types.TIMESTAMP:
				if(obj == null)
				{
					out.writeLong(Long.MIN_VALUE);
					return obj;					
				}
			
				if(obj instanceof Date)
				{
					temp_l = ((java.util.Date)obj).getTime();
					obj = new Timestamp(temp_l);
				}
				else
				{
					try{
						obj = new Timestamp(Date.parse(obj.toString()));
						if(obj==null)
							obj = obj_org;
						else
							temp_l = ((Timestamp)obj).getTime();
					}
					catch(Exception ex)
					{
						cat.debug("can't convert '" + obj.toString() + "' to Timestamp", ex);
					}
				}
				out.writeLong(temp_l);
				obj = obj.toString();
				break;
			case java.sql.Types.CLOB:
				if(obj == null)
				{
					out.writeBoolean(true);
					return obj;					
				}
			
				// The length is in chars, not bytes.
				int len = obj.toString().length();
				CharArrayReader a_car = new CharArrayReader(obj.toString().toCharArray());
				
				DumpReader(out, len, a_car);
				obj = null;
				break;
			default:
				if(obj == null)
				{
					out.writeBoolean(true);
					return obj;					
				}
				String text = obj.toString();
			
				text = encode(text);
				out.writeBoolean(false);
				out.writeUTF2(text);
				
				obj = text;
		}
		
		return obj;
	}	
	
	/**
	 * Copies raw bytes into oStream with no null flag or length framing.
	 */
	public void fillDataForShadowORG(byte[] aByte,int bt_pos,int bt_size) throws IOException {
		oStream.write(aByte,bt_pos,bt_size);
	}		

	public Object fillData(OZResultSet rs, String colName, int colType, boolean convert) throws SQLException, IOException
	{
		return fillDataRealTime(oStream, rs, colName, colType, convert);
	}
	
	/**
	 * Writes one column from the current row. wasNull is checked after each getter. Security
	 * conversion runs only on non-null values, and where it is wrapped in a try a failure keeps
	 * the original value and logs a warning.
	 */
	public Object fillDataRealTime(DMOutputStream out, OZResultSet rs, String colName, int colType, boolean convert) throws SQLException, IOException
	{
		switch (colType)
		{
			case java.sql.Types.BIT:
				// BIT has no null marker. An SQL NULL is written as false.
				boolean bool = rs.getBoolean(colName);
				out.writeBoolean(bool);
				return (Object)(new Boolean(bool));
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
				{
					int smallInt = rs.getInt(colName);
					// a null value is sent as Integer.MIN_VALUE
					if (rs.wasNull()){
						out.writeInt(Integer.MIN_VALUE);
						return null;
					}
					if(convert && securityConvertEnabled)
						try{
							// The converter must return an Integer. A ClassCastException is caught
							// and the value is left unconverted.
							smallInt = ((Integer)securityDataField.convert(cat, request, ozconn, new Integer(smallInt), colName, colType)).intValue();
						}catch(Exception e){
							cat.warn(e.getMessage());
						}
					out.writeInt(smallInt);
					return new Integer(smallInt);
				}
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.BINARY:
				DataInputStream bais	= null;
				try
				{
					bais = new DataInputStream(rs.getBinaryStream(colName));
					if(rs.wasNull())
					{
						DumpStream(out, -1, null);
					}
					else
					{
                        short id1 = 0, id2 = 0;
                        boolean headerRead = false;
                        ByteArrayOutputStream baos	= null;
						DataOutputStream dos = null;
						// The first four bytes are read as two big-endian shorts only when image
						// conversion is on and the bind encoding differs from the image format.
						// Otherwise id1 and id2 stay 0 and the data passes through unchanged. A
						// stream shorter than four bytes throws EOFException, which the outer
						// catch writes as a null stream.
						if (FallbackClassFactory.convertImageFormat && !dataBindEncoding.equalsIgnoreCase(imageFormat)) {
							headerRead = true;
                            id1 = bais.readShort();
                            id2 = bais.readShort();
						}

						// BMP ("BM") and little-endian TIFF ("II*\0") data is re-encoded through ImageIO
						if(id1 != 0x424D && !(id1 == 0x4949 && id2 == 0x2A00)){
							if(convert && securityConvertEnabled) {
								baos	= new ByteArrayOutputStream();
								dos = new DataOutputStream(baos);
								// When the header shorts have been consumed, they are written back
								// ahead of the rest, so the converter sees the full payload.
								if(!headerRead) {
									FileCopyUtils.copy(bais, dos);
								} else {
									dos.writeShort(id1);
									dos.writeShort(id2);
									dos.flush();
									FileCopyUtils.copy(bais, dos);
									dos.flush();
									bais.close();
								}
								ByteArrayInputStream baosTMP = null;
								try {
									baosTMP	= new ByteArrayInputStream(baos.toByteArray());
									DumpStream(out, 1, (InputStream)securityDataField.convert(cat, request, ozconn, baosTMP, colName, colType));
								} catch (Exception e) {
									cat.warn(e.getMessage());
									// written as a null stream, so the columns after it stay in place
									DumpStream(out, -1, null);
								} finally {
									dos.close();
									baos.close();
									FileCopyUtils.closeQuietly(baosTMP);
								}
							} else {
								if (headerRead) {
									baos	= new ByteArrayOutputStream();
									dos = new DataOutputStream(baos);
									dos.writeShort(id1);
									dos.writeShort(id2);
									dos.flush();
									FileCopyUtils.copy(bais, dos);
									dos.flush();
									bais.close();
									ByteArrayInputStream baisTMP = new ByteArrayInputStream(baos.toByteArray());
									dos.close();
									baos.close();
									DumpStream(out, 1, baisTMP);
								} else {
									DumpStream(out, -1, bais);
								}
								try {
									// Only this pass-through path returns a value, read again as a
									// string. The security and image paths fall through and return
									// null.
									return rs.getString(colName);
								} catch (Exception e) {
									return null;
								}
							}
						} else {
							try{
								ByteArrayInputStream baisTMP	= null;
								baos	= new ByteArrayOutputStream();
								dos = new DataOutputStream(baos);
								dos.writeShort(id1);
								dos.writeShort(id2);
								dos.flush();
								FileCopyUtils.copy(bais, dos);
								dos.flush();
								bais.close();
								baisTMP	= new ByteArrayInputStream(baos.toByteArray());
								dos.close();
								baos.close();
								// ImageIO is reached by reflection. Any Throwable, including an
								// unreadable image or a missing class, falls back to writing the
								// column's raw bytes, read again from the result set.
								Class clazz = Class.forName("javax.imageio.ImageIO");
								Method readerMtd = clazz.getDeclaredMethod("read", new Class[]{InputStream.class});
								java.awt.image.BufferedImage bi = (java.awt.image.BufferedImage)readerMtd.invoke(clazz, new Object[]{baisTMP});
								
								// TIFF is first redrawn as TYPE_INT_RGB before it is written in
								// imageFormat.
								if(id1 == 0x4949 && id2 == 0x2A00){
									bi = convert(bi, java.awt.image.BufferedImage.TYPE_INT_RGB);
								}
								
								ByteArrayOutputStream baosImage = new ByteArrayOutputStream();
								Method writerMtd = clazz.getDeclaredMethod("write", new Class[]{java.awt.image.RenderedImage.class, String.class, java.io.OutputStream.class});
								writerMtd.invoke(clazz, new Object[]{bi, imageFormat, baosImage});
								DumpStream(out, -1, new ByteArrayInputStream(baosImage.toByteArray()));
							} catch(Throwable e){
								cat.warn(e.getMessage());
								DumpStream(out, -1, rs.getBinaryStream(colName));
							}
						}
					}
				}
				catch(Exception e)
				{
					// Any failure is written as a null stream, and the result is null.
					bais		= null;
					DumpStream(out, -1, bais);
					cat.debug(e.getMessage(), e);
				}
				break;
			case java.sql.Types.BLOB:
				InputStream ist	= null;
				try
				{
					Blob blob = rs.getBlob(colName);
					// A null Blob that is not SQL NULL is read as a binary stream, and available()
					// supplies the length.
					if(blob == null){
						if(rs.wasNull()){
							out.writeInt(0);
						} else {
							ist = rs.getBinaryStream(colName);
							DumpStream(out, ist.available(), ist);
						}
					} else {
                        short id1 = 0, id2 = 0;
                        boolean headerRead = false;
                        ByteArrayOutputStream baos	= null;
						DataOutputStream dos = null;
						ist	= new DataInputStream(blob.getBinaryStream());
						if (FallbackClassFactory.convertImageFormat && !dataBindEncoding.equalsIgnoreCase(imageFormat)) {
							headerRead = true;
                            id1 = ((DataInputStream)ist).readShort();
                            id2 = ((DataInputStream)ist).readShort();
						}

						// BMP ("BM") and little-endian TIFF ("II*\0") data is re-encoded through ImageIO
						if(id1 != 0x424D && !(id1 == 0x4949 && id2 == 0x2A00)){
							if(convert && securityConvertEnabled) {
								baos	= new ByteArrayOutputStream();
								dos = new DataOutputStream(baos);
								if(!headerRead) {
									FileCopyUtils.copy(ist, dos);
								} else {
									dos.writeShort(id1);
									dos.writeShort(id2);
									dos.flush();
									FileCopyUtils.copy(ist, dos);
									dos.flush();
									ist.close();
								}
								ByteArrayInputStream baosTMP = null;
								try {
									baosTMP	= new ByteArrayInputStream(baos.toByteArray());
									DumpStream(out, 1, (InputStream)securityDataField.convert(cat, request, ozconn, baosTMP, colName, colType));
								} catch (Exception e) {
									// If the security conversion fails, a 0 length is written, the
									// same as for a null value.
									out.writeInt(0);
									cat.warn(e.getMessage());
								} finally {
									dos.close();
									ist.close();
									FileCopyUtils.closeQuietly(baosTMP);
								}
							} else {
								if (headerRead) {
									baos	= new ByteArrayOutputStream();
									dos = new DataOutputStream(baos);
									dos.writeShort(id1);
									dos.writeShort(id2);
									dos.flush();
									FileCopyUtils.copy(ist, dos);
									dos.flush();
									ist.close();
									ByteArrayInputStream baisTMP = new ByteArrayInputStream(baos.toByteArray());
									dos.close();
									baos.close();
									DumpStream(out, 1, baisTMP);
								} else {
									DumpStream(out, 1, ist);
								}
							}
						} else {
							try{
								ByteArrayInputStream baisTMP	= null;
								baos	= new ByteArrayOutputStream();
								dos = new DataOutputStream(baos);
								dos.writeShort(id1);
								dos.writeShort(id2);
								dos.flush();
								FileCopyUtils.copy(ist, dos);
								dos.flush();
								ist.close();
								baisTMP	= new ByteArrayInputStream(baos.toByteArray());
								dos.close();
								baos.close();
								Class clazz = Class.forName("javax.imageio.ImageIO");
								Method readerMtd = clazz.getDeclaredMethod("read", new Class[]{InputStream.class});
								java.awt.image.BufferedImage bi = (java.awt.image.BufferedImage)readerMtd.invoke(clazz, new Object[]{baisTMP});
								
								if(id1 == 0x4949 && id2 == 0x2A00){
									bi = convert(bi, java.awt.image.BufferedImage.TYPE_INT_RGB);
								}
							
								ByteArrayOutputStream baosImage = new ByteArrayOutputStream();
								Method writerMtd = clazz.getDeclaredMethod("write", new Class[]{java.awt.image.RenderedImage.class, String.class, java.io.OutputStream.class});
								writerMtd.invoke(clazz, new Object[]{bi, imageFormat, baosImage});
								DumpStream(out, 1, new ByteArrayInputStream(baosImage.toByteArray()));
								baosImage.close();
							} catch(Throwable e){
								cat.warn(e.getMessage());
								ist = blob.getBinaryStream();
								// The fallback rereads the blob and narrows blob.length() to int
								// for the length argument.
								DumpStream(out, (int)blob.length(), ist);
							}
						}
					}
				}
				catch(Exception e)
				{
					// Any failure in this branch writes an int 0, which is indistinguishable from
					// NULL.
					out.writeInt(0);
					cat.debug(e.getMessage(), e);
				}
				break;
				
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.CHAR:

				{				
					// With raw bytes enabled, decoding is left to encode(byte[]). Conversion runs
					// after encode, so it sees decoded text.
					if(getBytes() && !getNeedNotEncode())
					{
						byte[] b = rs.getBytes(colName);
						if (b != null && !rs.wasNull()){
							String s = encode( b );
							if(convert && securityConvertEnabled)
								s = securityDataField.convert(cat, request, ozconn, s, colName, colType).toString();
							out.writeBoolean(false);
							out.writeUTF2(s);
							return s;				
						}else{
							out.writeBoolean(true);
						}
					}
					else
					{
						String s = rs.getString(colName);
						if (s != null && !rs.wasNull() ){
							s = encode( s );
							if(convert && securityConvertEnabled)
								s = securityDataField.convert(cat, request, ozconn, s, colName, colType).toString();
							out.writeBoolean(false);
							out.writeUTF2(s);
							return s;
						}else{
							out.writeBoolean(true);
						}
					}
				}
				
				break;
			
			case java.sql.Types.DOUBLE:
			case java.sql.Types.FLOAT:
				double d = rs.getDouble(colName);
				if (rs.wasNull()){
					out.writeBoolean(true);
					return null;
				}
				if(convert && securityConvertEnabled)
					try{
						d = ((Double)securityDataField.convert(cat, request, ozconn, new Double(d), colName, colType)).doubleValue();
					}catch(Exception e){
						cat.warn(e.getMessage());
					}
				out.writeBoolean(false);
				out.writeDouble(d);
				return new Double(d);
				
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
				{
					// Conversion runs before trimming and getNumericDecimalValue, so their result
					// is what is written.
					String s = rs.getString(colName);
					if (s != null && !rs.wasNull() ){
						if(convert && securityConvertEnabled)
							try{
								s = securityDataField.convert(cat, request, ozconn, new String(s), colName, colType).toString();
							}catch(Exception e){
								cat.warn(e.getMessage());
							}
					}else{
						out.writeUTF2("");
						return null;
					}
				
					s	= s.trim();
					s = getNumericDecimalValue(s);
					
					out.writeUTF2(s);
					return s;
				}
				
			case java.sql.Types.REAL:
				float f = rs.getFloat(colName);
				if (rs.wasNull()){
					out.writeBoolean(true);
					return null;
				}
				if(convert && securityConvertEnabled)
					try{
						f = ((Float)securityDataField.convert(cat, request, ozconn, new Float(f), colName, colType)).floatValue();
					}catch(Exception e){
						cat.warn(e.getMessage());
					}
				out.writeBoolean(false);
				out.writeFloat(f);
				return new Float(f);
				
			case java.sql.Types.INTEGER:
				int i = rs.getInt(colName);
				if (rs.wasNull()){
					out.writeBoolean(true);
					return null;
				}
				if(convert && securityConvertEnabled)
					try{
						i = ((Integer)securityDataField.convert(cat, request, ozconn, new Integer(i), colName, colType)).intValue();
					}catch(Exception e){
						cat.warn(e.getMessage());
					}
				out.writeBoolean(false);
				out.writeInt(i);
				return new Integer(i);
			case java.sql.Types.BIGINT:
				long l = rs.getLong(colName);
				if (rs.wasNull()){
					out.writeBoolean(true);
					return null;
				}
				if(convert && securityConvertEnabled)
					try{
						l = ((Long)securityDataField.convert(cat, request, ozconn, new Long(l), colName, colType)).longValue();
					}catch(Exception e){
						cat.warn(e.getMessage());
					}
				out.writeBoolean(false);
				out.writeLong(l);
				return new Long(l);
			case java.sql.Types.DATE:
				
				Date date	= rs.getDate(colName);
				if (date != null && !rs.wasNull()) {
					long time	= date.getTime();
					if(convert && securityConvertEnabled)
						try{
							// The converter receives and must return epoch milliseconds as a Long.
							time = ((Long)securityDataField.convert(cat, request, ozconn, new Long(time), colName, colType)).longValue();
						}catch(Exception e){
							cat.warn(e.getMessage());
						}
					// adds the daylight saving offset of the default time zone
					if(FallbackClassFactory.applyDstOffset) {
			            try {
			            	TimeZone tz = TimeZone.getDefault();
			    			int[] offsets = new int[2];
			            	// The method is looked up once, from the class of the first default
			            	// zone seen, and is then shared by every instance and by the DATE,
			            	// TIME and TIMESTAMP branches.
			            	if(getOffsetsMethod == null)
			            		getOffsetsMethod = tz.getClass().getMethod("getOffsets", new Class[]{Long.TYPE, int[].class});
			            	getOffsetsMethod.invoke(tz, new Object[]{new Long(time), offsets});
			            	time	+= offsets[1];
			            } catch (Exception e) {}
					}
					out.writeLong(time);
					// Returns the Date as read. The DST and conversion adjustments affect only the
					// written long.
					return date;
				}else{
					out.writeLong(Long.MIN_VALUE);
					return null;
				}
			case java.sql.Types.TIME:
				date	= rs.getTime(colName);
				if (date != null && !rs.wasNull()) {
					long time	= date.getTime();
					if(convert && securityConvertEnabled)
						try{
							time = ((Long)securityDataField.convert(cat, request, ozconn, new Long(time), colName, colType)).longValue();
						}catch(Exception e){
							cat.warn(e.getMessage());
						}
					if(FallbackClassFactory.applyDstOffset) {
			            try {
			            	TimeZone tz = TimeZone.getDefault();
			    			int[] offsets = new int[2];
			            	if(getOffsetsMethod == null)
			            		getOffsetsMethod = tz.getClass().getMethod("getOffsets", new Class[]{Long.TYPE, int[].class});
			            	getOffsetsMethod.invoke(tz, new Object[]{new Long(time), offsets});
			            	time	+= offsets[1];
			            } catch (Exception e) {}
					}
					out.writeLong(time);
					return date;
				}else{
					out.writeLong(Long.MIN_VALUE);
					return null;
				}
			case java.sql.Types.TIMESTAMP:
				
				Timestamp ts	= rs.getTimestamp(colName);
				if (ts != null && !rs.wasNull()) {
					long time	= ts.getTime();
					if(convert && securityConvertEnabled)
						try{
							time = ((Long)securityDataField.convert(cat, request, ozconn, new Long(time), colName, colType)).longValue();
						}catch(Exception e){
							cat.warn(e.getMessage());
						}
					if(FallbackClassFactory.applyDstOffset) {
			            try {
			            	TimeZone tz = TimeZone.getDefault();
			    			int[] offsets = new int[2];
			            	if(getOffsetsMethod == null)
			            		getOffsetsMethod = tz.getClass().getMethod("getOffsets", new Class[]{Long.TYPE, int[].class});
			            	getOffsetsMethod.invoke(tz, new Object[]{new Long(time), offsets});
			            	time	+= offsets[1];
			            } catch (Exception e) {}
					}
					// The milliseconds from getNanos are added only when the time falls on a whole
					// second, so they are not counted twice. For example, 12:00:00.250 read back
					// as ...000 ms gains 250000000/1000000 = 250 ms, while a time already ending
					// in 250 ms is left unchanged.
					if(time%1000 == 0) {
						time	+= ts.getNanos()/1000000;
					}
					out.writeLong(time);
					return ts;
				}else{
					out.writeLong(Long.MIN_VALUE);
					return null;
				}
			case java.sql.Types.CLOB:
				Reader txtR	= null;
				int theCntN	= 0;
				try
				{
					// A null Clob that is not SQL NULL is read fully in 4096-char chunks and
					// written with the one-argument DumpReader, which does not take out.
					Clob clob = rs.getClob(colName);
					if(clob == null){
						if(rs.wasNull()){
							out.writeBoolean(true);
						} else {
							txtR = rs.getCharacterStream(colName);
							char[] i_ch_bf = new char[4096];
							StringBuffer sb = new StringBuffer();
							while((theCntN = txtR.read(i_ch_bf)) != -1)
								sb.append(i_ch_bf, 0, theCntN);
							txtR.close();
							DumpReader(sb.toString());
							return null;
						}
					} else {
						if(convert && securityConvertEnabled){
							ByteArrayOutputStream baos	= new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							// The converter receives the CLOB's ASCII byte stream, not its
							// characters.
							FileCopyUtils.copy(clob.getAsciiStream(), dos);
							dos.flush();
							ByteArrayInputStream baisTMP = null;
							try {
								baisTMP	= new ByteArrayInputStream(baos.toByteArray());
								InputStream converted = (InputStream)securityDataField.convert(cat, request, ozconn, baisTMP, colName, colType);
								// the text's null flag, then its byte count and bytes as writeUTF2 lays them out
								out.writeBoolean(false);
								DumpStream(out, 1, converted);
							} catch (Exception e) {
								cat.warn(e.getMessage());
								out.writeBoolean(true);
							} finally {
								dos.close();
								FileCopyUtils.closeQuietly(baisTMP);
							}
						} else {
							DumpReader(out, clob.length(), clob.getCharacterStream());
						}
					}
				}
				catch(Exception e)
				{
					// Any failure writes the null flag.
					out.writeBoolean(true);
					cat.debug(e.getMessage(), e);
				}
				break;
			default:
				{				
					if(getBytes() && !getNeedNotEncode())
					{
						byte[] b = rs.getBytes(colName);
						if (b != null && !rs.wasNull()){
							String s = encode( b );
							if(convert && securityConvertEnabled)
								s = securityDataField.convert(cat, request, ozconn, s, colName, colType).toString();
							out.writeBoolean(false);
							out.writeUTF2(s);
							return s;						
						}else{
							out.writeBoolean(true);
						}
					}
					else
					{					
						String s = rs.getString(colName);
						if (s != null && !rs.wasNull() ){
							s = encode( s );
							if(convert && securityConvertEnabled)
								s = securityDataField.convert(cat, request, ozconn, s, colName, colType).toString();
							out.writeBoolean(false);
							out.writeUTF2(s);
							return s;
						}else{
							out.writeBoolean(true);
						}
					}
				}
				break;
		}
		return null;
	}

	/**
	 * Redraws src at the same size into a new image of bufImgType. With TYPE_INT_RGB, any alpha is
	 * dropped.
	 */
	public java.awt.image.BufferedImage convert(java.awt.image.BufferedImage src, int bufImgType) {
	        java.awt.image.BufferedImage img= 
	             new java.awt.image.BufferedImage(src.getWidth(), src.getHeight(), bufImgType);
	        java.awt.Graphics g= img.createGraphics();
	        g.drawImage(src, 0, 0, null);
	        g.dispose();
	        return img;
	 }

	/**
	 * Public wrapper that exposes encode unchanged.
	 */
	public String encode2(String s) {
		return encode(s);
	}

}
