// Stand-in for the SMTP server (unreachable here), test classpath only: a javax.mail.Transport that
// META-INF/javamail.providers registers for "smtp". JavaMail reads that resource before its own
// javamail.default.providers and keeps the first provider per protocol, so Transport.send picks
// this class. It asks the session's Authenticator for the credentials when smtp auth is on, and
// keeps every message it is given, as the server received it (written out and read back), in a
// list a test can read.
package standins;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.event.TransportEvent;
import javax.mail.internet.MimeMessage;

public class SmtpStandInTransport extends Transport {

    /** One message as received: where it was sent, by whom, to whom, and the message itself. */
    public static final class Received {
        public final String host;
        public final int port;
        public final String user;
        public final String password;
        public final Address[] recipients;
        public final MimeMessage message;

        Received(String host, int port, String user, String password, Address[] recipients,
                 MimeMessage message) {
            this.host = host;
            this.port = port;
            this.user = user;
            this.password = password;
            this.recipients = recipients;
            this.message = message;
        }
    }

    private static final List<Received> RECEIVED = new ArrayList<>();

    /** The messages received so far, oldest first. */
    public static synchronized List<Received> received() {
        return new ArrayList<>(RECEIVED);
    }

    public static synchronized void clear() {
        RECEIVED.clear();
    }

    private String host;
    private int port;
    private String user;
    private String password;

    public SmtpStandInTransport(Session session, URLName urlname) {
        super(session, urlname);
    }

    @Override
    protected boolean protocolConnect(String host, int port, String user, String password)
            throws MessagingException {
        if (Boolean.parseBoolean(session.getProperty("mail.smtp.auth")) && password == null) {
            // Asked here, without an address: the host name is not looked up.
            PasswordAuthentication credentials =
                    session.requestPasswordAuthentication(null, port, "smtp", null, user);
            if (credentials == null || credentials.getPassword() == null) {
                throw new AuthenticationFailedException("no password given");
            }
            user = credentials.getUserName();
            password = credentials.getPassword();
        }
        if (port == -1) {
            String configured = session.getProperty("mail.smtp.port");
            port = configured != null ? Integer.parseInt(configured) : 25;
        }
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        // No connection is made and any user and password are taken, whereas SMTPTransport
        // connects to host and the server may refuse the login.
        return true;
    }

    @Override
    public void sendMessage(Message message, Address[] addresses) throws MessagingException {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected");
        }
        if (addresses == null || addresses.length == 0) {
            throw new SendFailedException("No recipient addresses");
        }
        // Recipients are kept as given, whereas SMTPTransport refuses one that is not an
        // InternetAddress with SendFailedException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            message.writeTo(bytes);
        } catch (IOException e) {
            throw new MessagingException("cannot write the message", e);
        }
        MimeMessage copy = new MimeMessage(session, new ByteArrayInputStream(bytes.toByteArray()));
        synchronized (SmtpStandInTransport.class) {
            RECEIVED.add(new Received(host, port, user, password, addresses.clone(), copy));
        }
        notifyTransportListeners(TransportEvent.MESSAGE_DELIVERED, addresses, new Address[0],
                new Address[0], message);
    }
}
