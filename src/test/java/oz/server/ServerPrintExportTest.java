/*
 * Starts a single Jetty with OZServlet for the whole class and sends GET requests to /oz. The
 * first query word names the command, doc.cnt gives the number of documents, and each document is
 * a numbered ozd/param pair. The tests then check the status, headers and body: a PDF for print, a
 * ZIP for export, and error codes for bad requests.
 */
package oz.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Server print and export through OZServlet in Jetty on loopback. */
public class ServerPrintExportTest {
    private static Server jetty;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        OZHome.get();
        jetty = OZHome.servlet();
        port = OZHome.port(jetty);
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
    }

    /**
     * The data is Base64 of UTF-8 and then URL-encoded, because Base64 can contain +, / and =. For
     * example, doc(2, "x", "[]") gives "&ozd2=eA%3D%3D&param2=%5B%5D". params is an array of
     * alternating names and values.
     */
    private static String doc(int n, String data, String params) throws Exception {
        return "&ozd" + n + "=" + URLEncoder.encode(Base64.getEncoder().encodeToString(data.getBytes("UTF-8")), "UTF-8")
                + "&param" + n + "=" + URLEncoder.encode(params, "UTF-8");
    }

    private static HttpURLConnection get(String query) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/oz?" + query).openConnection();
    }

    private static byte[] body(HttpURLConnection http) throws Exception {
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void printAnswersOnePdfOfTheDocuments() throws Exception {
        // Only the last part "sales.PDF" of export.filename is expected in the header. export.path
        // is not.
        HttpURLConnection http = get("serverPrint&doc.cnt=2"
                + doc(1, "sales of march", "[\"export.filename\",\"archive/sales.PDF\",\"export.path\",\"/tmp/elsewhere/\",\"connection.args1\",\"month=3\"]")
                + doc(2, "stock of march", "[]"));
        assertEquals(200, http.getResponseCode());
        assertEquals("application/pdf", http.getContentType());
        assertTrue(http.getHeaderField("Content-Disposition").contains("filename=sales.PDF"));
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
        String pdf = new String(body(http), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("sales of march") && pdf.contains("stock of march")
                && pdf.contains("month=3"));
    }

    @Test
    public void exportOfTwoDocumentsAnswersAZipOfBoth() throws Exception {
        // The second document has no file name and is expected in the archive as sales_1.pdf, next
        // to the first one's sales.pdf. The archive itself is named sales.zip.
        HttpURLConnection http = get("serverExport&doc.cnt=2"
                + doc(1, "sales", "[\"export.format\",\"PDF\",\"export.filename\",\"archive/sales.pdf\",\"export.path\",\"/tmp/elsewhere/\"]") + doc(2, "stock", "[]"));
        assertEquals(200, http.getResponseCode());
        assertTrue(http.getHeaderField("Content-Disposition").contains("filename=sales.zip"));
        // A TreeSet sorts the names, so the order of entries in the ZIP does not matter.
        TreeSet<String> names = new TreeSet<String>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body(http)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
                names.add(entry.getName());
        }
        assertEquals("[sales.pdf, sales_1.pdf]", names.toString());
    }

    @Test
    public void aRequestWithoutDocCntIsRefused() throws Exception {
        // A print without doc.cnt gives 500. An unknown command gives 400.
        assertEquals(500, get("serverPrint").getResponseCode());
        assertEquals(400, get("nothing").getResponseCode());
    }
}
