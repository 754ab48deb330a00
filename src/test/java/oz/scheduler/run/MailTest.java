/*
 * Sends scheduler mails to a SubEtha SMTP server on loopback and records what arrives. A scheduler
 * home started once for the class points SMTPServer at that server, with one retry and a "[OZ] "
 * subject prefix. Tests run tasks synchronously and check that a finished task mails its export
 * and a failed one notifies its sender. They also check that a refused mail is queued and sent by
 * the next mailer run, and that mail works over SSL with a self-signed key.
 */
package oz.scheduler.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;

import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerHome;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.svgviewer.StatusMailer;
import oz.scheduler.task.ParsedTask;
import oz.util.SortProperties;

/** Mails of finished and failed tasks, through a local SMTP server on loopback. */
public class MailTest {
    /**
     * Filled by the server's handler threads, so a concurrent list is used; each entry is the
     * recipient line followed by the raw message text.
     */
    static final List<String> received = new CopyOnWriteArrayList<String>();
    /**
     * While positive, each incoming message is refused; a count of 1 refuses exactly one message.
     */
    static final AtomicInteger refusals = new AtomicInteger();
    private static SMTPServer smtp;
    private static SchedulerHome home;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server pick a free port, read back with getPortAllocated once it has
        // started.
        smtp = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()).messageHandler(MailTest::receive).build();
        smtp.start();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        home = new SchedulerHome("SchedulerPort", String.valueOf(port), "SMTPServer", "127.0.0.1", "SMTPServerPort",
                String.valueOf(smtp.getPortAllocated()), "MailFrom", "scheduler@localhost", "ErrorNotifyToSender", "true",
                "MailSendRetryCount", "1", "MailSendRetryPeriodTime", "0", "PrefixSubjectMessage", "[OZ] ");
        home.start();
    }

    private static void receive(MessageContext context, String from, String to, byte[] data) throws RejectException {
        // getAndDecrement reads before lowering: with 1, the first mail sees 1 and is refused, the
        // count drops to 0, and the next mail sees 0 and is accepted.
        if (refusals.getAndDecrement() > 0)
            throw new RejectException(554, "not now");
        received.add("to:" + to + "\n" + new String(data, java.nio.charset.StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stop() throws Exception {
        SchedulerHome.stop();
        smtp.stop();
    }

    @Before
    public void clear() {
        // State is static and shared by all tests, so it is reset before each one.
        received.clear();
        refusals.set(0);
    }

    /**
     * The thread's run is called directly, so the task and its mail finish on the test thread
     * before the assertions read the received list.
     */
    private static void run(String name, String... lines) throws Exception {
        ParsedTask task = ParsedTask.load(home.task(name, lines));
        assertEquals(1, task.checkStatus());
        new TaskExecuteThread(task).run();
    }

    @Test
    public void aFinishedTaskMailsItsFiles() throws Exception {
        // The subject gets the PrefixSubjectMessage prefix, and the attachment is named after the
        // task file with the pdf extension.
        run("mailed.task", "schedule.start=2020-01-01 00:00", "viewer.connection.reportname=/r.ozr", "export.items=pdf",
                "mail.to=boss@localhost", "mail.subject=Daily", "mail.attach=true");
        assertEquals(1, received.size());
        String mail = received.get(0);
        assertTrue(mail.startsWith("to:boss@localhost"));
        assertTrue(mail.contains("Subject: [OZ] Daily"));
        assertTrue(mail.contains("filename=mailed.pdf"));
    }

    @Test
    public void aFailureIsNoticedToTheSender() throws Exception {
        // No report name is given, so the export fails; with ErrorNotifyToSender on, the single
        // mail goes to task.sender and not to mail.to.
        run("failed.task", "schedule.start=2020-01-01 00:00", "export.items=pdf", "task.sender=owner@localhost",
                "mail.to=boss@localhost");
        assertEquals(1, received.size());
        assertTrue(received.get(0).startsWith("to:owner@localhost"));
        assertTrue(received.get(0).contains("Fail Step    : Creating Export files."));
    }

    @Test
    public void aRefusedMailIsSentAgainByTheNextMailerRun() throws Exception {
        // With one refusal, send returns false and keeps the mail queued; the next StatusMailer
        // run delivers it and empties the queue.
        refusals.set(1);
        StatusMailer.Mail mail = new StatusMailer.Mail();
        mail.to = "boss@localhost";
        mail.subject = "retry";
        assertFalse(StatusMailer.send(OZLogManager.getLogger("test"), mail));
        assertEquals(1, StatusMailer.getQueuedCount());
        new StatusMailer(OZLogManager.getLogger("test")).run();
        assertEquals(0, StatusMailer.getQueuedCount());
        assertEquals(1, received.size());
    }

    @Test
    public void aMailReachesAnSmtpServerOverSsl() throws Exception {
        File keys = new File(home.dir, "smtp.p12");
        // keytool writes a self-signed RSA key pair into a PKCS12 store; the test requires exit
        // code 0.
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass",
                "secret").start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers are built from the same store, so a client using this context accepts
        // the server's own certificate.
        trustManagers.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        SMTPServer secure = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()).serverSocketFactory(ssl)
                .messageHandler(MailTest::receive).build();
        secure.start();
        // The default SSL context and the settings are saved first and restored in finally, so
        // later tests use plain SMTP again.
        SSLContext plain = SSLContext.getDefault();
        SortProperties settings = PropertiesManager.getProperties();
        SSLContext.setDefault(ssl); // the client trusts the server's own certificate
        try {
            SortProperties change = PropertiesManager.getProperties();
            change.setProperty("EnableSSL", "true");
            change.setProperty("SMTPServerPort", String.valueOf(secure.getPortAllocated()));
            PropertiesManager.setProperties(change);
            StatusMailer.Mail mail = new StatusMailer.Mail();
            mail.to = "boss@localhost";
            mail.subject = "secure";
            assertTrue(StatusMailer.send(OZLogManager.getLogger("test"), mail));
            assertEquals(1, received.size());
        } finally {
            SSLContext.setDefault(plain);
            PropertiesManager.setProperties(settings);
            secure.stop();
        }
    }
}
