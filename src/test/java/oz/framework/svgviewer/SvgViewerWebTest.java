/*
 * Drives the HTML5 viewer end to end. A scheduler is started on a free port, the viewer's list
 * names it sch1 beside a_dead, whose port nothing listens on, and the servlet runs in Jetty.
 * Requests are POSTs to /oz carrying the command and token in the query string and JSON in the
 * body. The helpers post, json and made send these requests, unpack gzip replies and poll until a
 * report is made. The tests cover viewing, export and page images, tokens inside an HTTP session,
 * a failing request, and a print of several documents.
 */
package oz.framework.svgviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.server.Server;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oz.scheduler.SchedulerHome;
import oz.server.OZHome;
import oz.server.ResourceManager;

/** The HTML5 viewer's calls over HTTP through OZServlet in Jetty to a scheduler behind the licence check. */
public class SvgViewerWebTest {
    private static Server jetty;
    private static int web;

    @BeforeClass
    public static void start() throws Exception {
        // Each port comes from a socket bound to port 0 and closed right away. Nothing is started
        // on deadPort, so a_dead refuses connections.
        int schedulerPort;
        try (ServerSocket free = new ServerSocket(0)) {
            schedulerPort = free.getLocalPort();
        }
        int deadPort;
        try (ServerSocket free = new ServerSocket(0)) {
            deadPort = free.getLocalPort();
        }
        new SchedulerHome("SchedulerPort", String.valueOf(schedulerPort)).start();
        File conf = new File(OZHome.get(), "conf");
        Files.write(new File(conf, "schedulerforhtml5svgviewer.properties").toPath(), ("a_dead.scheduler_ip=127.0.0.1\n"
                + "a_dead.scheduler_port=" + deadPort + "\nsch1.scheduler_ip=127.0.0.1\nsch1.scheduler_port=" + schedulerPort + "\n").getBytes());
        // Active health checking lets the manager notice that a_dead is down; reload makes it read
        // the two files just written.
        Files.write(new File(conf, "html5svgviewer_health.properties").toPath(), "healthcheck.active=true\n".getBytes());
        ResourceManager.getInstance().getSVGViewerManager().reload();
        jetty = OZHome.servlet();
        web = OZHome.port(jetty);
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        SchedulerHome.stop();
    }

    private static byte[] post(String query, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + web + "/oz?" + query).openConnection();
        // The reply is unpacked with GZIPInputStream only when the server reports that it used
        // gzip.
        http.setRequestProperty("Accept-Encoding", "gzip");
        if (body != null) {
            http.setDoOutput(true);
            // not a form, so the servlet's parameter lookup leaves the body to the service
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // Any status other than 200 fails the test here, before the body is read.
        assertEquals(200, http.getResponseCode());
        try (InputStream in = "gzip".equals(http.getContentEncoding()) ? new GZIPInputStream(http.getInputStream()) : http.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    private static JSONObject json(String query, String body) throws Exception {
        return (JSONObject) new JSONParser().parse(new String(post(query, body), "UTF-8"));
    }

    /** Waits until the report of the token is made; its token as a query parameter. */
    private static String made(String token) throws Exception {
        String q = "token=" + URLEncoder.encode(token, "UTF-8");
        JSONObject status = null;
        // Polls checkStatus up to 100 times, 100 ms apart, which is about ten seconds, until
        // total_complete is true; the assertion after the loop fails if it never was.
        for (int i = 0; i < 100; i++) {
            status = json("checkStatus&" + q, "{\"docinfo\":[{\"index\":0,\"init\":false,\"complete\":false}]}");
            if (Boolean.TRUE.equals(status.get("total_complete")))
                break;
            Thread.sleep(100);
        }
        assertEquals(Boolean.TRUE, status.get("total_complete"));
        return q;
    }

    /** The first page as MHT and the image it shows, fetched by its URL. */
    private static void pageImageIsShown(String q) throws Exception {
        String page = new String(post("getMHTPage&" + q, "{\"docindex\":0,\"pagenum\":1}"), "UTF-8");
        // Takes the first src attribute in the page, the image's URL, and fetches it directly.
        int src = page.indexOf("src=\"") + 5;
        HttpURLConnection image = (HttpURLConnection) new URL(page.substring(src, page.indexOf('"', src))).openConnection();
        assertEquals(200, image.getResponseCode());
        assertEquals("image/jpeg", image.getContentType());
        // 0xFF is the first byte of a JPEG file.
        assertEquals(0xFF, image.getInputStream().read());
    }

    @Test
    public void aReportIsViewedAndDownloadedThroughTheServlet() throws Exception {
        JSONObject frame = json("newFrame", "{\"connection.reportname\":\"/sales/daily.ozr\"}");
        String token = (String) frame.get("token");
        // The token ends with @SEP@ and the alias of the scheduler that holds the report.
        assertTrue(frame.toString(), token.endsWith("@SEP@sch1"));
        // the next pick in turn is the dead scheduler, which is passed over
        assertTrue(((String) json("newFrame", "{\"connection.reportname\":\"/x.ozr\"}").get("token")).endsWith("@SEP@sch1"));
        String q = made(token);

        String svg = new String(post("getPage&" + q, "{\"docindex\":0,\"pagenum\":1}"), "UTF-8");
        assertTrue(svg, svg.startsWith("<svg") && svg.contains("/sales/daily.ozr"));

        String exportToken = (String) json("requestExport&" + q, "{}").get("token");
        // Polls checkExport with the same limits as made, stopping once complete is true.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(json("checkExport&" + q, "{\"token\":\"" + exportToken + "\"}").get("complete")); i++)
            Thread.sleep(100);
        byte[] pdf = post("getExport&" + q + "&exporttoken=" + exportToken, null);
        // Decoding as ISO-8859-1 maps each byte to one character, so the PDF header can be
        // matched.
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF-"));

        pageImageIsShown(q);
    }

    @Test
    public void inAnHttpSessionTokensAreBoundToItAndPageImagesStillShow() throws Exception {
        // The cookie manager sends any session cookie set by /session with every later request, so
        // the token belongs to that session.
        java.net.CookieHandler.setDefault(new java.net.CookieManager());
        try {
            new URL("http://127.0.0.1:" + web + "/session").openStream().close();
            String token = (String) json("newFrame", "{\"connection.reportname\":\"/sales/daily.ozr\"}").get("token");
            assertTrue(token, !token.contains("@SEP@"));
            pageImageIsShown(made(token));
        } finally {
            // Cleared in finally so the other tests run without cookies.
            java.net.CookieHandler.setDefault(null);
        }
    }

    @Test
    public void aRequestThatFailsIsNoLongerServed() throws Exception {
        // A stale token makes getPage fail with 500, after which HandlerMonitor must count no
        // active handlers.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + web + "/oz?getPage&token=stale").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.getOutputStream().write("{}".getBytes());
        assertEquals(500, http.getResponseCode());
        assertEquals(0, oz.framework.monitor.HandlerMonitor.getInstance().getActiveCount());
    }

    @Test
    public void aSchedulerPrintHoldsEachDocument() throws Exception {
        // Each document is sent as ozdN, the Base64 of its content, and paramN, a JSON array of
        // parameters, with doc.cnt giving their number; for example, doc 1 carries
        // connection.args1 set to month=3.
        String documents = "&doc.cnt=2";
        String[][] docs = { { "sales of march", "[\"connection.args1\",\"month=3\"]" }, { "stock of march", "[]" } };
        for (int i = 0; i < docs.length; i++)
            documents += "&ozd" + (i + 1) + "=" + URLEncoder.encode(Base64.getEncoder().encodeToString(docs[i][0].getBytes("UTF-8")), "UTF-8")
                    + "&param" + (i + 1) + "=" + URLEncoder.encode(docs[i][1], "UTF-8");
        String q = "token=" + URLEncoder.encode((String) json("requestSchedulerPrint" + documents, null).get("token"), "UTF-8");
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(json("checkSchedulerPrint&" + q, null).get("complete")); i++)
            Thread.sleep(100);
        String pdf = new String(post("getSchedulerPrint&" + q, null), "ISO-8859-1");
        // The PDF text must list each document's content, plus the first document's month=3
        // argument, in the order they were sent.
        assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("(sales of march) '\n(month=3) '\n(stock of march) '"));
    }
}
