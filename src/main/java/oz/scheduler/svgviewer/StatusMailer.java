/*
 * Sends a mail synchronously by building a new JavaMail session and message from the current
 * configuration on every attempt. A failed attempt raises the mail's attempt count and, while
 * retries are left, puts the same Mail object in a static queue with the time it becomes due. run
 * takes the due mails out of that queue and passes them back through send, which may queue them
 * again. The queue is shared by every StatusMailer and every caller of send.
 */
package oz.scheduler.svgviewer;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import oz.scheduler.main.PropertiesManager;

/**
 * Sends the scheduler's mails through the SMTP server of the configuration. A mail that can't be
 * sent waits in a queue and is tried again every MailSendRetryPeriodTime seconds, up to
 * MailSendRetryCount times; each run of a StatusMailer sends what is due.
 */
public class StatusMailer implements Runnable {
    /** One mail: addresses separated by ',' or ';'. */
    public static class Mail {
        public String to;
        public String cc;
        public String subject;
        public String body;
        public File[] attachments = new File[0];
        /**
         * Failed sends so far; with MailSendRetryCount 2, failures one and two queue the mail and
         * the third (attempts 3 > 2) is logged as an error and dropped, so a mail gets three tries
         * in all.
         */
        int attempts;
        /**
         * Epoch milliseconds before which run skips the mail; 0 until the first failure.
         */
        long nextTry;
    }

    /**
     * Static, so a mail queued by any caller is retried by whichever StatusMailer runs next.
     */
    private static final Vector<Mail> retryQueue = new Vector<Mail>();
    private final OZLog logger;

    public StatusMailer(OZLog logger) {
        this.logger = logger;
    }

    /** Sends the mails of the queue that are due. */
    public void run() {
        Mail[] due;
        synchronized (retryQueue) {
            // A snapshot taken under the lock lets the sends below run without holding the queue,
            // while send may add to it.
            due = retryQueue.toArray(new Mail[retryQueue.size()]);
        }
        for (Mail mail : due) {
            if (mail.nextTry > System.currentTimeMillis())
                continue;
            // The mail leaves the queue before the send, so a failure that queues it again leaves
            // one copy, not two.
            retryQueue.remove(mail);
            send(logger, mail);
        }
    }

    /** Sends now; on failure the mail is queued while retries are left. False when not sent. */
    public static boolean send(OZLog logger, Mail mail) {
        try {
            transport(mail);
            logger.info("Mail '" + mail.subject + "' is sent to " + mail.to);
            return true;
        } catch (MessagingException e) {
            mail.attempts++;
            if (mail.attempts <= PropertiesManager.getMailSendRetryCount()) {
                // With a period of 30 seconds the mail becomes due 30000 ms from now and goes out
                // on the first run after that.
                mail.nextTry = System.currentTimeMillis() + PropertiesManager.getMailSendRetryPeriodTime() * 1000L;
                retryQueue.add(mail);
                logger.warn("Mail '" + mail.subject + "' to " + mail.to + " failed, it will be tried again: " + e.getMessage());
            } else {
                logger.error("Mail '" + mail.subject + "' to " + mail.to + " failed: " + e.getMessage(), e);
            }
            return false;
        }
    }

    public static int getQueuedCount() {
        return retryQueue.size();
    }

    private static void transport(Mail mail) throws MessagingException {
        String[] info = PropertiesManager.getMailInfo();
        Properties props = new Properties();
        props.put("mail.smtp.host", info[0]);
        props.put("mail.smtp.port", info[1]);
        // SMTP authentication is asked for only when an authenticator is configured; the same
        // authenticator is given to the session below.
        if (PropertiesManager.getSMTPAuthenticator() != null)
            props.put("mail.smtp.auth", "true");
        if (PropertiesManager.enableSSL()) {
            props.put("mail.smtp.ssl.enable", "true");
            props.put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.3");
        }
        // The configured timeouts are in seconds and JavaMail takes milliseconds; 0 or less keeps
        // the JavaMail default.
        if (PropertiesManager.getSmtpConnectionTimeout() > 0)
            props.put("mail.smtp.connectiontimeout", String.valueOf(PropertiesManager.getSmtpConnectionTimeout() * 1000));
        if (PropertiesManager.getSmtpSendTimeout() > 0)
            props.put("mail.smtp.timeout", String.valueOf(PropertiesManager.getSmtpSendTimeout() * 1000));
        Session session = Session.getInstance(props, PropertiesManager.getSMTPAuthenticator());
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(info[2]));
        // Turning ';' into ',' lets either separator be used, since InternetAddress.parse splits
        // on commas.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.to.replace(';', ',')));
        if (mail.cc != null && mail.cc.trim().length() > 0)
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(mail.cc.replace(';', ',')));
        String prefix = PropertiesManager.getSubjectPrefix();
        message.setSubject((prefix == null ? "" : prefix) + mail.subject, "UTF-8");
        message.setSentDate(new Date());
        Multipart content = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        // The text always comes first in the multipart; a null body is sent as empty text.
        text.setText(mail.body == null ? "" : mail.body, "UTF-8");
        content.addBodyPart(text);
        for (File file : mail.attachments) {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new FileDataSource(file)));
            part.setFileName(file.getName());
            content.addBodyPart(part);
        }
        message.setContent(content);
        Transport.send(message);
    }
}
