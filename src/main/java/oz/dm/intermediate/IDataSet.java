package oz.dm.intermediate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import oz.dm.stream.DMOutputStream;
import oz.framework.db.OZConnection;
import oz.util.FileCopyUtils;
import oz.util.StringUtil;

/**
 * Writes the column values of a data set to its client's stream. Text is converted from the
 * database's character set (decodeSet) to the client's (encodeSet) when they differ; with bytes
 * set, text columns are read as bytes and decoded from decodeSet. Binary values are written as an
 * int byte count and the bytes (0 for none), long text as a false null flag and writeUTF2.
 */
public abstract class IDataSet {
    protected DMOutputStream oStream;
    /** The client's request, handed to the data field security plug-in. */
    protected HttpServletRequest request;
    protected OZConnection ozconn;
    private String decodeSet;
    private String encodeSet;
    private boolean bytes;

    public void init(DMOutputStream out, HttpServletRequest request, OZConnection connection, String decodeSet, String encodeSet,
            boolean bytes) {
        this.oStream = out;
        this.request = request;
        this.ozconn = connection;
        this.decodeSet = decodeSet;
        this.encodeSet = encodeSet;
        this.bytes = bytes;
    }

    /** Whether text columns are read as bytes. */
    protected boolean getBytes() {
        return bytes;
    }

    /** Whether text needs no conversion. */
    protected boolean getNeedNotEncode() {
        return StringUtil.isEmpty(decodeSet) || StringUtil.isEmpty(encodeSet) || decodeSet.equalsIgnoreCase(encodeSet);
    }

    protected String encode(String text) {
        return getNeedNotEncode() ? text : StringUtil.convertEncoding(text, decodeSet, encodeSet);
    }

    protected String encode(byte[] text) throws UnsupportedEncodingException {
        return new String(text, decodeSet);
    }

    /** Numeric text in plain decimal notation ("1.5E+3" is "1500"); text that is no number stays. */
    protected String getNumericDecimalValue(String number) {
        try {
            return new BigDecimal(number).toPlainString();
        } catch (NumberFormatException e) {
            return number;
        }
    }

    /** Writes the stream's bytes (the length given is only a hint); no stream writes 0. */
    protected void DumpStream(DMOutputStream out, int length, InputStream in) throws IOException {
        if (in == null) {
            out.writeInt(0);
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.max(length, 32));
        FileCopyUtils.copy(in, data);
        out.writeInt(data.size());
        data.writeTo(out);
    }

    /** Writes the reader's text (the length given is only a hint). */
    protected void DumpReader(DMOutputStream out, long length, Reader in) throws IOException {
        StringWriter text = new StringWriter((int) Math.min(Math.max(length, 16), 1 << 20));
        in.transferTo(text);
        out.writeBoolean(false);
        out.writeUTF2(text.toString());
    }

    /** Writes the text to the data set's own stream. */
    protected void DumpReader(String text) throws IOException {
        oStream.writeBoolean(false);
        oStream.writeUTF2(text);
    }
}
