/*
 * Writes an HTML5 viewer request after the base class name and version, and reads it back in the
 * same order. The wire order is: the type, then eleven strings, then hashCode, then docCnt, then
 * the ozds and params lists, then a properties block. The eleven strings come from two arrays, one
 * in read and one in write, and those arrays must list the fields in the same order. readList and
 * writeList share the list framing: a count, then that many strings.
 */
package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.SortProperties;

/**
 * A request of the HTML5 viewer front end; type (110 to 130) selects the call, answered by
 * OZSCHDResponseSVGViewer of the same type. All fields go on the wire, unset ones as null.
 */
public class OZSCHDRequestSVGViewer extends OZSCHDRequestAbstract {
    private int type;
    private String alias;
    private String jsonString;
    private int hashCode;
    private String processorID;
    private String token;
    private String exportToken;
    private String charSet;
    private int docCnt;
    /**
     * The lists start empty, so a new message that never had them set returns arrays rather than
     * null.
     */
    private String[] ozds = new String[0];
    private String[] params = new String[0];
    private String requestURI;
    private String docindex;
    private String pagenum;
    private String htmlStatus;
    private String fileName;
    private SortProperties property;

    public OZSCHDRequestSVGViewer() {
        setClassName("oz.scheduler.cp.message.OZSCHDRequestSVGViewer");
    }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getJsonString() { return jsonString; }
    public void setJsonString(String jsonString) { this.jsonString = jsonString; }
    /** The seed the viewer's token is bound with (the session id's hash), 0 for none. */
    public int getHashCode() { return hashCode; }
    public void setHashCode(int hashCode) { this.hashCode = hashCode; }
    public String getProcessorID() { return processorID; }
    public void setProcessorID(String processorID) { this.processorID = processorID; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getExportToken() { return exportToken; }
    public void setExportToken(String exportToken) { this.exportToken = exportToken; }
    public String getCharSet() { return charSet; }
    public void setCharSet(String charSet) { this.charSet = charSet; }
    public int getDocCnt() { return docCnt; }
    public void setDocCnt(int docCnt) { this.docCnt = docCnt; }
    public String[] getOZDS() { return ozds; }
    public void setOZDS(String[] ozds) { this.ozds = ozds; }
    /** Per document, a JSON list of parameter names and values. */
    public String[] getParmas() { return params; }
    public void setParmas(String[] params) { this.params = params; }
    public String getRequestURI() { return requestURI; }
    public void setRequestURI(String requestURI) { this.requestURI = requestURI; }
    public String getDocindex() { return docindex; }
    public void setDocindex(String docindex) { this.docindex = docindex; }
    public String getPagenum() { return pagenum; }
    public void setPagenum(String pagenum) { this.pagenum = pagenum; }
    public String getHtmlStatus() { return htmlStatus; }
    public void setHtmlStatus(String htmlStatus) { this.htmlStatus = htmlStatus; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    /** The html5svgviewer.properties settings of a type 120 request. */
    public SortProperties getProperty() { return property; }
    public void setProperty(SortProperties property) { this.property = property; }

    public void read(OZDataInputStream in, int inSize) throws IOException {
        super.read(in, inSize);
        type = in.readInt();
        // Slot 0 is alias and slot 10 is fileName, matching the text array in write. If the two
        // orders differ, every later string lands in the wrong field with no error.
        String[] text = new String[11];
        for (int i = 0; i < text.length; i++)
            text[i] = in.readString();
        alias = text[0]; jsonString = text[1]; processorID = text[2]; token = text[3]; exportToken = text[4];
        charSet = text[5]; requestURI = text[6]; docindex = text[7]; pagenum = text[8]; htmlStatus = text[9];
        fileName = text[10];
        // The two ints follow all eleven strings, just as write emits them.
        hashCode = in.readInt();
        docCnt = in.readInt();
        // readList always builds an array from the count. So after a read these lists are never
        // null, even when the sender's list was null and went out as count 0.
        ozds = readList(in);
        params = readList(in);
        // Gives null when the sender's property was null, which writeProperties encodes as count
        // -1.
        property = readProperties(in);
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        out.writeInt(type);
        // This array fixes the wire layout of the strings; read's slot assignments depend on its
        // order.
        String[] text = { alias, jsonString, processorID, token, exportToken, charSet, requestURI, docindex, pagenum,
                htmlStatus, fileName };
        for (String s : text)
            out.writeString(s);
        out.writeInt(hashCode);
        out.writeInt(docCnt);
        writeList(out, ozds);
        writeList(out, params);
        writeProperties(out, property);
    }

    /**
     * The array length comes straight from the count, so a negative count makes the allocation
     * throw NegativeArraySizeException.
     */
    private static String[] readList(OZDataInputStream in) throws IOException {
        String[] list = new String[in.readInt()];
        for (int i = 0; i < list.length; i++)
            list[i] = in.readString();
        return list;
    }

    private static void writeList(OZDataOutputStream out, String[] list) throws IOException {
        // A null list is written as count 0 with no strings; for example, {"a","b"} is written as
        // 2, "a", "b".
        out.writeInt(list == null ? 0 : list.length);
        for (int i = 0; list != null && i < list.length; i++)
            out.writeString(list[i]);
    }
}
