/*
 * Builds and sends one multipart message: the HTML body first, then each attachment in the order
 * added. Setters fill recipients, sender, subject and body, and addAttachment queues file parts.
 * send() assembles everything in a fresh session on each call and authenticates with the
 * constructor's user and password. On failure it logs the exception and returns false.
 */
package com.raltefen.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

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

/**
 * An HTML email with file attachments, sent by SMTP as the account with its password. The SMTP
 * server is a setting: JavaMail's mail.smtp.host and mail.smtp.port, read from the system
 * properties.
 */
public class Mail {
    private static final String TAG = Mail.class.getSimpleName();

    protected final String user;
    protected final String password;
    /**
     * Empty by default, so send() without setTo builds a message with no TO recipients.
     */
    protected String[] to = new String[0];
    protected String from;
    protected String subject;
    protected String body;
    protected final List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();

    public Mail(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Attaches the file at the given path under the given name.
     */
    public void addAttachment(String filename, String name) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        // FileDataSource only records the path; the file is read when the message is written
        // during send(), not here.
        part.setDataHandler(new DataHandler(new FileDataSource(filename)));
        part.setFileName(name);
        attachments.add(part);
    }

    /**
     * Sends the mail; false when it could not be built or sent.
     */
    public boolean send() {
        Properties props = new Properties();
        // Copies the system properties into a new Properties, so adding mail.smtp.auth here leaves
        // the global system properties unchanged.
        props.putAll(System.getProperties());
        props.put("mail.smtp.auth", "true");
        Session session = Session.getInstance(props);
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            // Each string is parsed as one address; a malformed one throws before anything is
            // sent.
            InternetAddress[] recipients = new InternetAddress[to.length];
            for (int i = 0; i < to.length; i++) {
                recipients[i] = new InternetAddress(to[i]);
            }
            message.setRecipients(Message.RecipientType.TO, recipients);
            message.setSubject(subject);

            Multipart content = new MimeMultipart();
            MimeBodyPart html = new MimeBodyPart();
            html.setContent(body, "text/html; charset=utf-8");
            content.addBodyPart(html);
            for (MimeBodyPart attachment : attachments) {
                content.addBodyPart(attachment);
            }
            message.setContent(content);

            Transport.send(message, user, password);
            return true;
        } catch (MessagingException e) {
            Log.w(TAG, "Sending failed", e);
            return false;
        }
    }
}
