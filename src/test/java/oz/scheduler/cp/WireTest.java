/*
 * Checks the scheduler's message wire format and its TCP daemon. The first test pushes three
 * responses through send and receive over an in-memory buffer: holiday groups, a property set and
 * an exported file. It then checks that each comes back intact. The second test starts the daemon
 * on a free loopback port and sends a request type that has no handler. It expects the client to
 * get an IOException naming that type, with its socket closed. The daemon is then stopped and
 * joined in a finally block.
 */
package oz.scheduler.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;

import oz.framework.svgviewer.SchedulerInfo;
import oz.scheduler.SchedulerHome;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDMessage;
import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.scheduler.cp.message.OZSCHDResponseSVGViewer;
import oz.scheduler.cp.message.OZSCHDResponseTaskHoliday;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.scheduler.main.PropertiesManager;
import oz.util.OZMap;
import oz.util.SortProperties;

public class WireTest {

    /**
     * Writes the message into a byte buffer with send, then reads it back with receive from a
     * stream over those same bytes, so the codec is exercised with no socket involved.
     */
    private static OZSCHDMessage roundTrip(OZSCHDMessage message) throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OZSCHDMessage.send(wire, message);
        return OZSCHDMessage.receive(new ByteArrayInputStream(wire.toByteArray()));
    }

    @Test
    public void responsesComeBackAsTheyWereSent() throws Exception {
        OZSCHDResponseTaskHoliday holidays = new OZSCHDResponseTaskHoliday();
        holidays.setType(62);
        TaskHolidayGroupInfo group = new TaskHolidayGroupInfo("Company");
        group.getHolidays().add(new TaskHolidayInfo("Founding", "03-02"));
        OZMap groups = new OZMap();
        groups.put(group.getName(), group);
        holidays.setTaskHolidayGroupInfoList(groups);
        OZSCHDResponseTaskHoliday holidaysBack = (OZSCHDResponseTaskHoliday) roundTrip(holidays);
        // The group map is keyed by group name, so the group sent under "Company" is looked up by
        // that same name after the trip.
        TaskHolidayGroupInfo groupBack = (TaskHolidayGroupInfo) holidaysBack.getTaskHolidayGroupInfoList().get("Company");
        assertEquals("03-02", groupBack.getHolidays().get(0).getDate());

        OZSCHDResponseSVGViewer props = new OZSCHDResponseSVGViewer();
        props.setType(119);
        SortProperties sent = new SortProperties();
        // The value carries the @SEP@ marker; the assertion below checks it comes back unchanged
        // rather than being split or altered on the wire.
        sent.setProperty("global.processorid", "p@SEP@1");
        props.setProperty(sent);
        assertEquals("p@SEP@1", ((OZSCHDResponseSVGViewer) roundTrip(props)).getProperty().getProperty("global.processorid"));

        // A real file is needed because the response is given only the file's path; after the
        // round trip its bytes are read from the response's own stream, not from disk.
        File export = File.createTempFile("export", ".pdf");
        Files.write(export.toPath(), "%PDF-data".getBytes("ISO-8859-1"));
        OZSCHDResponseSVGViewer file = new OZSCHDResponseSVGViewer();
        file.setType(118);
        Hashtable content = new Hashtable();
        content.put("result", "true");
        content.put("file", export.getPath());
        content.put("fileName", "report.pdf");
        file.setContent2(content);
        OZSCHDResponseSVGViewer fileBack = (OZSCHDResponseSVGViewer) roundTrip(file);
        assertEquals("report.pdf", fileBack.getExportFileName());
        // The file arrives as an int length followed by exactly that many bytes, so readFully
        // fills the array; for "%PDF-data" the length is 9.
        byte[] data = new byte[fileBack.getInputStream().readInt()];
        fileBack.getInputStream().readFully(data);
        assertEquals("%PDF-data", new String(data, "ISO-8859-1"));
    }

    /** A request no handler knows. */
    public static class Unknown extends OZSCHDRequestAbstract {
        /**
         * The class name set here is what the daemon looks up a handler for, and the refusal
         * message below must quote it.
         */
        public Unknown() {
            setClassName(Unknown.class.getName());
        }
    }

    @Test
    public void theDaemonAnswersOverLoopbackAndRefusesWhatItCannotHandle() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; closing the socket right away leaves
        // that port for the daemon to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The home is loaded with that port, and the assertion checks PropertiesManager reports it
        // before the daemon reads it.
        new SchedulerHome("SchedulerPort", String.valueOf(port)).load();
        assertEquals(port, PropertiesManager.getSchedulerPortNo());
        SchedulerTCPDaemon daemon = new SchedulerTCPDaemon(OZHandlerManage.getInstance());
        daemon.start();
        try {
            SCHDTCPChannel channel = new SCHDTCPChannel(new SchedulerInfo("127.0.0.1", port, "local"));
            Socket socket = null;
            // The daemon listens on its own thread, so connecting is retried up to 50 times, 100
            // ms apart, while it is not yet accepting.
            for (int i = 0; i < 50 && socket == null; i++) {
                try {
                    socket = channel.connect(2000);
                } catch (oz.scheduler.SchedulerException notYet) {
                    Thread.sleep(100);
                }
            }
            channel.sendMessage(socket, new Unknown());
            try {
                // The daemon's refusal surfaces on the client as an IOException from
                // receiveMessage carrying its "No handler for" text.
                channel.receiveMessage(socket);
                fail("refused");
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("No handler for " + Unknown.class.getName()));
            }
            assertTrue(socket.isClosed());
        } finally {
            // stop(false) ends the daemon; join waits up to 10 seconds so the final check sees a
            // finished thread.
            daemon.stop(false);
            daemon.join(10000);
        }
        assertEquals(false, daemon.isAlive());
    }
}
