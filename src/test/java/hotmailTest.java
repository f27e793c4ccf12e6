/*
 * Drives the relay as an SMTP client over localhost port 2600, then checks what the embedded
 * GreenMail SMTP server received. Class setup loads the config, starts GreenMail on ports 587 and
 * 110 with the configured user, and starts one relay thread that all tests share; each test purges
 * the mailboxes first. connect() stores the reader and writer in fields that say() uses, so say()
 * works only after connect().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Properties;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Runs the relay as main() does, against GreenMail standing in for the Hotmail SMTP server
 * (port 587) and POP3 server (port 110). Surefire starts it in stubs/, so it reads
 * stubs/hotmail.conf.
 */
public class hotmailTest
{
    private static GreenMail greenMail;
    private static Properties conf = new Properties();
    private BufferedReader in;
    private PrintStream out;

    @BeforeClass
    public static void start() throws Exception
    {
        // The relative path resolves against the JVM's working directory, and a missing file fails
        // the whole class before any test runs.
        conf.load(new FileInputStream("hotmail.conf"));
        greenMail = new GreenMail(new ServerSetup[] {
            new ServerSetup(587, "127.0.0.1", "smtp"), new ServerSetup(110, "127.0.0.1", "pop3") });
        greenMail.start();
        // The user serves as both mail address and login, so mail the relay sends appears from
        // that address.
        greenMail.setUser(conf.getProperty("user"), conf.getProperty("user"), conf.getProperty("password"));
        Thread relay = new Thread(new hotmail());
        // Daemon, so the relay thread does not keep the JVM alive once the tests end.
        relay.setDaemon(true);
        relay.start();
    }

    @AfterClass
    public static void stop()
    {
        greenMail.stop();
    }

    @Before
    public void purge() throws Exception
    {
        greenMail.purgeEmailFromAllMailboxes();
    }

    /** Connects to the relay once it listens, and reads its greeting. */
    private Socket connect() throws Exception
    {
        // Attempts 0 to 50 with 100 ms pauses give about five seconds for the relay to start
        // listening; only ConnectException is retried.
        for(int tries = 0; ; ++tries)
        {
            try
            {
                Socket s = new Socket("localhost", 2600);
                // A silent relay makes readLine throw after 30 s instead of hanging the test.
                s.setSoTimeout(30000);
                in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                out = new PrintStream(s.getOutputStream(), true);
                assertTrue(in.readLine().startsWith("220 "));
                return s;
            }
            catch(java.net.ConnectException e)
            {
                if(tries == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    private String say(String line) throws Exception
    {
        // CRLF is written by hand because SMTP requires it; the trailing newline also triggers the
        // autoflush set in connect().
        out.print(line+"\r\n");
        // Reads exactly one line, so every reply used here must be single-line.
        return in.readLine();
    }

    @Test
    public void relaysToLastRecipientFromConfiguredUser() throws Exception
    {
        try(Socket s = connect())
        {
            assertTrue(say("HELO tester").startsWith("250 "));
            assertEquals("250 2.1.0 Sender ok", say("MAIL FROM: <tester@client.example>"));
            assertEquals("250 2.1.5 Recipient ok", say("RCPT TO: <first@client.example>"));
            assertEquals("250 2.1.5 Recipient ok", say("RCPT TO: <last@client.example>"));
            assertTrue(say("DATA").startsWith("354 "));
            // Message lines get no reply until the terminating dot, so they are printed without
            // reading.
            out.print("Subject: earlier\r\nearlier body\r\n");
            assertEquals("250 2.0.0 Message accepted for delivery", say("."));
            // A later message replaces it; headers are dropped, the body kept as typed.
            assertTrue(say("DATA").startsWith("354 "));
            // The folded Content-Type header continues on a tab-led line, and the empty line ends
            // the headers.
            out.print("Subject: greetings\r\nDate: Wed, 16 Dec 2026 21:00:00 +0000\r\nContent-Type: text/plain;\r\n"
                + "\tcharset=us-ascii\r\n\r\nfirst body line\r\n  second body line\r\n..dotted line\r\n");
            assertEquals("250 2.0.0 Message accepted for delivery", say("."));
            assertTrue(say("QUIT").startsWith("221 2.0.0 "));
            // The relay closes the connection once it has sent the message.
            assertNull(in.readLine());
        }
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        // Only the last RCPT address is used; the first one is dropped.
        assertEquals("last@client.example", ((InternetAddress)received[0].getAllRecipients()[0]).getAddress());
        assertEquals(1, received[0].getAllRecipients().length);
        // The sender is the configured user, not the MAIL FROM address.
        assertEquals(conf.getProperty("user"), ((InternetAddress)received[0].getFrom()[0]).getAddress());
        assertEquals("greetings", received[0].getSubject());
        // The typed "..dotted line" arrives as ".dotted line" with one leading dot removed, and
        // the CRLF before the final dot is not part of the body.
        assertEquals("first body line\r\n  second body line\r\n.dotted line", GreenMailUtil.getBody(received[0]));
    }

    @Test
    public void sessionWithoutCompleteMessageSendsNothing() throws Exception
    {
        try(Socket s = connect())
        {
            say("HELO tester");
            assertTrue(say("QUIT").startsWith("221 "));
            assertNull(in.readLine());
        }
        try(Socket s = connect())
        {
            // Replies are ignored; this session skips HELO and MAIL FROM.
            say("RCPT TO: <last@client.example>");
            say("DATA");
            // The socket closes without a terminating dot, so the message is never completed.
            out.print("Subject: cut off\r\nhalf a body\r\n");
        }
        // The relay greets the next client once it is done with the cut-off one.
        connect().close();
        // This check holds only because connect() above waited for the greeting.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void badRecipientIsNotSentAndNextConnectionIsServed() throws Exception
    {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // stderr is captured to read the relay's error text and is restored in the finally block.
        System.setErr(new PrintStream(err, true));
        try(Socket s = connect())
        {
            say("HELO tester");
            say("MAIL FROM: <tester@client.example>");
            // The malformed address is still accepted here; the rejection appears only later, on
            // stderr.
            assertEquals("250 2.1.5 Recipient ok", say("RCPT TO: not an address"));
            say("DATA");
            out.print("Subject: lost\r\nbody\r\n");
            say(".");
            say("QUIT");
            assertNull(in.readLine());
        }
        finally
        {
            System.setErr(stderr);
        }
        assertTrue(err.toString().contains("bad address..."));
        assertEquals(0, greenMail.getReceivedMessages().length);
        // Shows the relay still accepts connections after the failed send.
        connect().close();
    }
}
