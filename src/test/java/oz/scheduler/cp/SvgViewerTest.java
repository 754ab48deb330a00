package oz.scheduler.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.GZIPInputStream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oz.framework.svgviewer.SchedulerInfo;
import oz.scheduler.SchedulerHome;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestSVGViewer;
import oz.scheduler.cp.message.OZSCHDResponseSVGViewer;

/** The HTML5 viewer's calls (types 110-130) over loopback to a scheduler behind the licence check. */
public class SvgViewerTest {
    private static SCHDTCPChannel channel;

    @BeforeClass
    public static void start() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new SchedulerHome("SchedulerPort", String.valueOf(port)).start();
        channel = new SCHDTCPChannel(new SchedulerInfo("127.0.0.1", port, "sch1"));
    }

    @AfterClass
    public static void stop() throws Exception {
        SchedulerHome.stop();
    }

    private static OZSCHDRequestSVGViewer request(int type, String token, String json) {
        OZSCHDRequestSVGViewer request = new OZSCHDRequestSVGViewer();
        request.setType(type);
        request.setToken(token);
        request.setJsonString(json);
        request.setAlias("sch1");
        request.setProcessorID("proc1");
        return request;
    }

    private static JSONObject json(OZSCHDRequestSVGViewer request) throws Exception {
        Socket socket = channel.connect(5000);
        channel.sendMessage(socket, request);
        return (JSONObject) new JSONParser().parse(((OZSCHDResponseSVGViewer) channel.receiveMessage(socket)).getJsonString());
    }

    /** A reply with a file: its result, then (when there is a file) the file's length and bytes. */
    private static byte[] file(OZSCHDRequestSVGViewer request, String[] result) throws Exception {
        Socket socket = channel.connect(5000);
        channel.sendMessage(socket, request);
        OZSCHDResponseSVGViewer response = (OZSCHDResponseSVGViewer) channel.receiveMessageNotClose(socket);
        result[0] = response.getResult();
        result[1] = response.getErrMsg() != null ? response.getErrMsg() : response.getExportFileName();
        byte[] data = new byte[0];
        if ("true".equals(result[0])) {
            data = new byte[response.getInputStream().readInt()];
            response.getInputStream().readFully(data);
        }
        socket.close();
        return data;
    }

    private static JSONObject waitFor(OZSCHDRequestSVGViewer request, String key) throws Exception {
        JSONObject answer = null;
        for (int i = 0; i < 100; i++) {
            answer = json(request);
            if (Boolean.TRUE.equals(answer.get(key)))
                return answer;
            Thread.sleep(100);
        }
        throw new AssertionError("never " + key + ": " + answer);
    }

    @Test
    public void aReportIsFramedPagedAndExported() throws Exception {
        JSONObject frame = json(request(110, null, "{\"connection.reportname\":\"/sales/daily.ozr\",\"connection.args1\":\"dept=42\","
                + "\"viewer.childcount\":\"1\",\"child1.connection.reportname\":\"/sales/detail.ozr\"}"));
        assertEquals(0L, frame.get("errcode"));
        String[] token = ((String) frame.get("token")).split("@SEP@");
        assertEquals("sch1", token[1]);
        String job = token[0];

        OZSCHDRequestSVGViewer check = request(111, job, "{\"docinfo\":[{\"index\":0,\"init\":false,\"complete\":false}]}");
        waitFor(check, "total_complete");
        JSONObject status = json(check);
        JSONObject doc = (JSONObject) ((java.util.List) status.get("docinfo")).get(0);
        assertEquals(Boolean.TRUE, doc.get("complete"));
        assertEquals(1L, ((Number) doc.get("pagecnt")).longValue());

        String[] result = new String[2];
        byte[] page = file(request(112, job, "{\"docindex\":0,\"pagenum\":1}"), result);
        assertEquals("true", result[0]);
        String svg = new String(new GZIPInputStream(new ByteArrayInputStream(page)).readAllBytes(), "UTF-8");
        assertTrue(svg, svg.startsWith("<svg") && svg.contains("/sales/daily.ozr dept=42"));

        // a page that can't be made leaves no start marker, for which the next request would wait
        OZSCHDRequestSVGViewer mht = request(128, job, "{\"docindex\":5,\"pagenum\":1}");
        mht.setRequestURI("http://127.0.0.1/oz?getIMAGE&token=" + job);
        file(mht, result);
        assertEquals("false", result[0]);
        assertFalse(new java.io.File(oz.scheduler.main.PropertiesManager.getSVGViewerRepositoryPath(), job + "/html_end/5-1/viewer_start.mark").exists());

        // one parameter pair is a parameter too
        String xlsToken = (String) json(request(113, job, "{\"param\":[\"export.format\",\"xls\"]}")).get("token");
        waitFor(request(114, job, "{\"token\":\"" + xlsToken + "\"}"), "complete");
        OZSCHDRequestSVGViewer getXls = request(115, job, null);
        getXls.setExportToken(xlsToken);
        file(getXls, result);
        assertEquals("daily.xls", result[1]);

        // an export shows the frame's parameters and its own request's
        String exportToken = (String) json(request(113, job, "{\"param\":[\"export.format\",\"pdf\",\"connection.args2\",\"region=north\"]}")).get("token");
        waitFor(request(114, job, "{\"token\":\"" + exportToken + "\"}"), "complete");
        OZSCHDRequestSVGViewer get = request(115, job, null);
        get.setExportToken(exportToken);
        String pdf = new String(file(get, result), "ISO-8859-1");
        assertEquals("true", result[0]);
        assertEquals("daily.pdf", result[1]);
        assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("(report=/sales/daily.ozr) '\n(dept=42) '\n(region=north) '"));

        String printToken = (String) json(request(116, job, "{\"docindex\":1,\"param\":[\"connection.args1\",\"copies=2\",\"connection.args2\",\"tray=A\"]}")).get("token");
        waitFor(request(117, job, "{\"token\":\"" + printToken + "\"}"), "complete");
        get = request(118, job, null);
        get.setExportToken(printToken);
        pdf = new String(file(get, result), "ISO-8859-1");
        assertEquals("true", result[0]);
        assertTrue(pdf, pdf.contains("(report=/sales/detail.ozr) '\n(copies=2) '\n(tray=A) '"));
    }

    @Test
    public void anExpiredTokenIsAnsweredAsExpired() throws Exception {
        String[] result = new String[2];
        file(request(112, "gone", "{\"docindex\":0,\"pagenum\":1}"), result);
        assertEquals("false", result[0]);
        assertTrue(result[1], result[1].contains("gone is expired."));
        assertEquals(20705002L, json(request(111, "gone", "{\"docinfo\":[]}")).get("errcode"));
    }
}
