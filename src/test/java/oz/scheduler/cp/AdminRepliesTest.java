package oz.scheduler.cp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.svgviewer.SchedulerInfo;
import oz.scheduler.SchedulerHome;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.scheduler.cp.message.OZSCHDRequestConfig;
import oz.scheduler.cp.message.OZSCHDRequestInfo;
import oz.scheduler.cp.message.OZSCHDRequestTaskInfo;
import oz.scheduler.cp.message.OZSCHDResponseAbstract;
import oz.scheduler.cp.message.OZSCHDResponseConfig;
import oz.scheduler.cp.message.OZSCHDResponseServerInfo;
import oz.scheduler.cp.message.OZSCHDResponseTaskHoliday;
import oz.scheduler.cp.message.OZSCHDResponseTaskInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.system2.LicenseManager;
import oz.util.SortProperties;

/** Administration requests over loopback to a scheduler running behind the licence check. */
public class AdminRepliesTest {
    private static SchedulerHome home;
    private static SCHDTCPChannel channel;

    @BeforeClass
    public static void start() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        home = new SchedulerHome("SchedulerPort", String.valueOf(port), "TaskHoliday", "true", "SMTPUserID", "");
        home.task("a.task", "task.group=Sales", "schedule.start=2999-01-01 00:00");
        home.task("b.task", "task.group=Stock", "schedule.start=2999-01-01 00:00");
        home.task("c.task", "task.group=Old", "schedule.start=2999-01-01 00:00");
        home.task("old.ozs", "legacy");
        home.task("bad.task", "schedule.start=2999-01-01 00:00", "export.txt.path=C:\\users\\reports"); // left out
        home.file("ScheduledTask/daily_sales.task").delete();
        home.start();
        channel = new SCHDTCPChannel(new SchedulerInfo("127.0.0.1", port, "local"));
    }

    @AfterClass
    public static void stop() throws Exception {
        SchedulerHome.stop();
    }

    private static OZSCHDResponseAbstract ask(OZSCHDRequestAbstract request) throws Exception {
        for (int i = 0; i < 50; i++) {
            try {
                Socket socket = channel.connect(5000);
                channel.sendMessage(socket, request);
                return channel.receiveMessage(socket);
            } catch (oz.scheduler.SchedulerException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("no scheduler");
    }

    private static OZSCHDResponseTaskInfo tasks(int type, String group) throws Exception {
        OZSCHDRequestTaskInfo request = new OZSCHDRequestTaskInfo();
        request.setType(type);
        request.setTaskGroupName(group);
        return (OZSCHDResponseTaskInfo) ask(request);
    }

    @Test
    public void taskRepliesCarryWhatTheStoreHolds() throws Exception {
        assertEquals(3, tasks(24, null).getTaskList().length);
        assertEquals("b.task", tasks(94, "Stock").getTaskList()[0].taskId);
        assertEquals("Sales", tasks(92, null).getTaskGroupInfoList().getGroups().get(0).getName());
        assertEquals("task1.task", tasks(23, null).getTaskId());
        assertArrayEquals(new String[] { "old.ozs" }, tasks(52, null).getOldOZSList());
        try {
            tasks(91, "Nobody");
            fail("unknown group");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("No task group 'Nobody'"));
        }
    }

    @Test
    public void movingTasksChangesTheirGroupInStoreAndFile() throws Exception {
        OZSCHDRequestTaskInfo move = new OZSCHDRequestTaskInfo();
        move.setType(97);
        move.setTaskGroupName("Old");
        move.setNewGroupName("Archive");
        OZSCHDResponseTaskInfo moved = (OZSCHDResponseTaskInfo) ask(move);
        assertArrayEquals(new String[] { "c.task" }, moved.getTaskIDList());
        assertEquals("Archive", moved.getNewTaskGroupName());
        assertEquals("c.task", tasks(94, "Archive").getTaskList()[0].taskId);
        assertTrue(new String(Files.readAllBytes(home.file("ScheduledTask/c.task").toPath())).contains("task.group=Archive"));
        try {
            tasks(91, "Old");
            fail("the emptied group is dropped");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("No task group 'Old'"));
        }
    }

    @Test
    public void holidaysServerInfoAndConfiguration() throws Exception {
        OZSCHDRequestInfo holidays = new OZSCHDRequestInfo();
        holidays.setType(61);
        TaskHolidayInfo newYear = (TaskHolidayInfo) ((OZSCHDResponseTaskHoliday) ask(holidays)).getTaskHolidayInfoList().get("NewYear");
        assertEquals("01-01", newYear.getDate());

        OZSCHDRequestInfo server = new OZSCHDRequestInfo();
        server.setType(121);
        OZSCHDResponseServerInfo reply = (OZSCHDResponseServerInfo) ask(server);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        reply.write(new OZDataOutputStream(bytes));
        OZDataInputStream in = new OZDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        in.readString();
        in.readString();
        assertEquals(121, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals("1/1", in.readString());
        assertEquals(LicenseManager.getLocalHostName(), in.readString());

        SortProperties change = ((OZSCHDResponseConfig) ask(new OZSCHDRequestConfig())).getProperties();
        assertEquals("an empty SMTP user is answered as it is set", "", change.getProperty("SMTPUserID"));
        change.setProperty("ViewerTimeout", "5");
        change.setProperty("MailSendRetryPeriodTime", "soon");
        OZSCHDRequestConfig set = new OZSCHDRequestConfig();
        set.setProperties(change);
        SortProperties answer = ((OZSCHDResponseConfig) ask(set)).getProperties();
        assertEquals("5", answer.getProperty("ViewerTimeout"));
        assertEquals("a period that is no number keeps the one set", "30", answer.getProperty("MailSendRetryPeriodTime"));
        assertEquals("5", ((OZSCHDResponseConfig) ask(new OZSCHDRequestConfig())).getProperties().getProperty("ViewerTimeout"));
        assertTrue(new String(Files.readAllBytes(home.file("conf/scheduler_server.properties").toPath())).contains("ViewerTimeout=5"));
    }

    @Test
    public void aRefusedConfigurationSetLeavesTheSettingsAsTheyWere() throws Exception {
        SortProperties before = ((OZSCHDResponseConfig) ask(new OZSCHDRequestConfig())).getProperties();
        SortProperties change = ((OZSCHDResponseConfig) ask(new OZSCHDRequestConfig())).getProperties();
        change.setProperty("SchedulerPort", "abc");
        change.setProperty("TempRepositoryFilePath", "%SCH_HOME%/Temp3");
        OZSCHDRequestConfig set = new OZSCHDRequestConfig();
        set.setProperties(change);
        try {
            ask(set);
            fail("a bad port is refused");
        } catch (IOException expected) {
        }
        SortProperties after = ((OZSCHDResponseConfig) ask(new OZSCHDRequestConfig())).getProperties();
        assertEquals(before.getProperty("SchedulerPort"), after.getProperty("SchedulerPort"));
        assertEquals(before.getProperty("TempRepositoryFilePath"), after.getProperty("TempRepositoryFilePath"));
        set.setProperties(after);
        assertEquals(before.getProperty("SchedulerPort"), ((OZSCHDResponseConfig) ask(set)).getProperties().getProperty("SchedulerPort"));
    }

    @Test
    public void refusedViewerSettingsLeaveTheirFileAsItWas() throws Exception {
        byte[] before = Files.readAllBytes(home.file("conf/html5svgviewer.properties").toPath());
        oz.scheduler.cp.message.OZSCHDRequestSVGViewer set = new oz.scheduler.cp.message.OZSCHDRequestSVGViewer();
        set.setType(120);
        SortProperties settings = new SortProperties();
        settings.setProperty("html5SVGViewerRepositoryFilePath", "%SCH_HOME%/SVGViewerRepository");
        settings.setProperty("deleteFileTime", "soon");
        settings.setProperty("html5SVGServerURL", "");
        set.setProperty(settings);
        try {
            ask(set);
            fail("the delete time is no number");
        } catch (IOException expected) {
        }
        assertArrayEquals(before, Files.readAllBytes(home.file("conf/html5svgviewer.properties").toPath()));
    }

    @Test
    public void aConnectionClosedBeforeAMessageIsAQuietClose() throws Exception {
        channel.connect(5000).close();
        Thread.sleep(500);
        String log = new String(Files.readAllBytes(home.file("log/OZScheduler.log").toPath()));
        assertFalse(log, log.contains("EOFException") || log.contains("Fail to answer client"));
    }

    @Test
    public void theDataSourcesOfAReportComeFromTheReportServer() throws Exception {
        oz.server.TcpServer server = oz.framework.repositoryex.BuiltInRepository.serveReport("admin38", "sales", "daily.ozr", "odi.odinames=orders\n");
        try {
            oz.scheduler.ServerInfo reportServer = new oz.scheduler.ServerInfo();
            reportServer.setIsDaemon(true);
            reportServer.setIP("127.0.0.1");
            reportServer.setPortNo(oz.server.PathProperties.getInstance().getPortNo());
            reportServer.setID("admin");
            reportServer.setPWD("secret");
            OZSCHDRequestTaskInfo request = new OZSCHDRequestTaskInfo();
            request.setType(38);
            request.setServer(reportServer);
            request.setCategory("/sales");
            request.setReportFile("daily.ozr");
            assertEquals("orders", ((OZSCHDResponseTaskInfo) ask(request)).getODIList()[0].name);
            request.setReportFile("missing.ozr");
            try {
                ask(request);
                fail("no such report");
            } catch (IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("missing.ozr"));
            }
        } finally {
            server.restart();
            oz.framework.repositoryex.BuiltInRepository.close();
        }
    }
}
