/*
 * Runs a single-threaded SMTP listener on localhost port 2600 that takes one message per
 * connection and forwards it through an authenticated SMTP submission server. run binds the socket
 * and hands each accepted connection to process. process answers HELO, MAIL FROM, RCPT TO, DATA
 * and QUIT, then loads hotmail.conf into the shared fields, opens the configured store's Inbox and
 * calls sendFromHotmail with the collected recipient, subject and body. The fields user, password,
 * host, smtp, proto and my_host are shared across connections and overwritten by each process
 * call, so later greetings use the my_host value that the previous connection loaded.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Hotmail SMTP relay server: accepts mail on localhost and relays it through the
 * Hotmail SMTP server using the credentials read from hotmail.conf.
 */

public class hotmail implements Runnable
{
    private Folder inbox            = null;
    private String user             = null;
    private String password         = null;
    private String host             = "pop3.live.com";
    private String smtp             = "smtp.live.com";
    private String proto            = "pop3s";
    private String my_host 			= "relay-host.example";
	private Session session			= null;
	private Store store				= null;
	private ServerSocket svr		= null;
  
    /**
     * Asks a plain-text web service for this machine's public address. getContent may return a
     * String directly or an InputStream, which is read byte by byte with each byte cast to a char.
     * Any other content type or any exception yields an empty string, which process then stores in
     * my_host.
     */
    private String getMyIP()
	{
		try
		{
			URL whatismyip = new URL("http://plain-text-ip.com/");
			
			Object o = whatismyip.getContent();
			if(o instanceof String)
				return (String)o;
			if(!(o instanceof InputStream))
				return "";
			InputStream i = (InputStream)o;
			int c;
			StringBuffer b = new StringBuffer();
			while((c=i.read())!=-1)
				b.append((char)c);										
			i.close();
			return b.toString();
		}
		catch(Exception e)
		{
			System.err.print("error: "+e.getMessage()+"\n");
		}
		return "";
	}

    /**
     * Builds a plain-text MimeMessage from login to every recipient and sends it over SMTP on port
     * 587 with STARTTLS and authentication. It returns true only when sendMessage completes
     * without throwing. The settings are written into the JVM-wide system properties object, so
     * they persist after the call.
     */
    private boolean sendFromHotmail(String login, String password,
        String[] recipients, String subject, String message) {

    	boolean result = false;

    	Properties props = System.getProperties();
    	props.put("mail.smtp.starttls.enable", "true");
    	props.put("mail.smtp.host", smtp);
    	props.put("mail.smtp.user", login);
    	props.put("mail.smtp.password", password);
    	props.put("mail.smtp.port", "587");
    	props.put("mail.smtp.auth", "true");

    	Session session = Session.getDefaultInstance(props);
    	MimeMessage msg = new MimeMessage(session);

        try
		{
	    	msg.setFrom(new InternetAddress(login));
	    	
	    	// An address that fails to parse throws AddressException, which is caught below and
	    	// makes the method return false before any connection is made.
	    	InternetAddress[] address = new InternetAddress[recipients.length];
	    	for (int i=0;i<recipients.length;++i)
	    		address[i] = new InternetAddress(recipients[i]);
	        for (int i=0;i<address.length;++i)
	        	msg.addRecipient(Message.RecipientType.TO, address[i]);
			msg.setSubject(subject);
	
			msg.setText(message);
	    	try(Transport transport = session.getTransport("smtp"))
	    	{
	    		// connect is given the host and credentials explicitly rather than relying on the
	    		// session properties, and try-with-resources closes the transport even when
	    		// sending throws.
	    		transport.connect(smtp, login, password);
	    		transport.sendMessage(msg, msg.getAllRecipients());
	    	}
	    	result = true;
        } 
		catch (AddressException ae)
		{
            System.err.print("bad address...\n");
            System.err.print("error: "+ae.getMessage()+"\n");
        } 
		catch (MessagingException me) 
		{
            System.err.print("unable to send address..\n");
            System.err.print("error: "+me.getMessage()+"\n");
        }
        return result;
    }
    
    /**
     * Handles one SMTP conversation until QUIT or end of input, then delivers at most one message.
     * Commands are matched on the trimmed line by prefix, case-sensitively and with exactly one
     * space after the colon. Any other command, such as EHLO, RSET or NOOP, gets no reply at all.
     */
    public void process(Socket s) throws Exception
    {
        System.out.println("accept: "+s.getInetAddress().getHostAddress());
		BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
		PrintStream o = new PrintStream(s.getOutputStream());
        String address = null;
        String subject = null;
        String message = "";
        String read = null;
        boolean accepted = false;

		/* opening statements */		
		o.print("220 "+my_host+" "+new Date().toString()+"\r\n");
		
		/* handshake */		
		while( ( read = r.readLine() ) != null)
		{
			String command = read.trim();

            System.out.println(command);

			if(command.startsWith("HELO"))
			{
				o.print("250 "+my_host+" Hello localhost [127.0.0.1] pleased to meet you\r\n");
                continue;
			}
            if(command.startsWith("MAIL FROM: "))
            {
                // substring(11) keeps everything after "MAIL FROM: ", angle brackets included; for
                // example, "MAIL FROM: <a@b>" gives "<a@b>".
                user = command.substring(11);
                o.print("250 2.1.0 Sender ok\r\n");
                continue;
            }
            if(command.startsWith("RCPT TO: "))
            {
                // Each RCPT TO replaces the previous address, so only the last one survives; for
                // example, "RCPT TO: <x@y>" gives "<x@y>", brackets included.
                address = command.substring(9);
                o.print("250 2.1.5 Recipient ok\r\n");
                continue;
            }
            if(command.equals("DATA"))
            {
                o.print("354 Enter mail, end with \".\" on a line by itself\r\n");
                // Each DATA starts a new message, which replaces an earlier one of the session and
                // counts once its "." line arrives. Its header lines come first, up to a blank line
                // or the first line that is no header.
                message = "";
                subject = null;
                accepted = false;
                boolean header = true;
                while( ( read = r.readLine() ) != null)
                {
                    command = read.trim();
                    if(header && command.startsWith("Subject: "))
                    {
                        subject = command.substring(9);
                        continue;
                    }
                    if(header && command.startsWith("From: "))
                        continue;
                    if(header && command.startsWith("To: "))
                        continue;
                    // The terminator is tested on the trimmed line, so a line of " . " also ends
                    // the data.
                    if(command.equals("."))
                    {
                        accepted = true;
                        break;
                    }
                    // Other header lines, and their folded continuation lines, are dropped too.
                    if(header && read.matches("([!-9;-~]+:|[ \t]).*"))
                        continue;
                    // For example, "X-Mailer: foo" and a line starting with a tab are still header
                    // lines, but "Hello world" has no colon after its first token and ends the
                    // header. A blank line is skipped, and any other line becomes the first body
                    // line.
                    if(header)
                    {
                        header = false;
                        if(read.isEmpty())
                            continue;
                    }
                    // Each body line is kept as typed, less the dot that a client doubles at the
                    // start of a line, and rejoined with CRLF. From and To header lines were
                    // dropped above, so the outgoing message takes its sender and recipient from
                    // the relay.
                    message += (read.startsWith(".") ? read.substring(1) : read)+"\r\n";
                }
                // This reply is also sent when input ends before the "." line; accepted then stays
                // false and nothing is sent.
                o.print("250 2.0.0 Message accepted for delivery\r\n");
                continue;
            }
			if(command.equals("QUIT"))
			{
				o.print("221 2.0.0 "+my_host+" closing connection\r\n");
				break;
			}
        }

        // hotmail.conf is read from the working directory on every connection, after the client
        // has finished. A missing file throws out of process before sending, and missing keys
        // become null.
        Properties props = new Properties();
        try(FileInputStream f = new FileInputStream("hotmail.conf"))
        {
            props.load(f);
        }
        password = props.getProperty("password");
        host = props.getProperty("host");
        smtp = props.getProperty("smtp");
        proto = props.getProperty("proto");
        my_host = getMyIP();
        // user is replaced from the file here, so the MAIL FROM value is dropped and the
        // configured account is both the login and the From address.
        user = props.getProperty("user");

        Session session = Session.getDefaultInstance(System.getProperties());
        Store store     = session.getStore(proto);

        // The store login has to succeed before the send is attempted; if it throws, process ends
        // without sending.
        store.connect(host,user,password);

        Folder inbox = store.getFolder("Inbox");
        inbox.open(Folder.READ_ONLY);

        // The message goes to exactly one recipient, the last RCPT TO address, and only once a DATA
        // has ended with its "." line.
        if(!accepted || address == null || !sendFromHotmail(user, password, new String[] { address }, subject, message))
            System.out.println("not sent...");
        else
            System.out.println("sent...");


        inbox.close(true);
        store.close();
        // run also closes this socket through try-with-resources; closing an already closed Socket
        // does nothing.
        s.close();
    }

	/**
	 * Runs process for one connection on its own thread and prints any exception message instead
	 * of letting it propagate.
	 */
	public class SMTPThread extends Thread 
	{
		private Socket connection;
		
		public SMTPThread(Socket connection)
		{
			this.connection = connection;
		}

		public void run()
		{			
            try   
			{
                process(connection);
            }
            catch(Exception e) 
			{
                System.out.println("error: "+e.getMessage());
            }
        }
	}
	
	/**
	 * Installs handlers that exit on INT, TERM and HUP, binds to localhost:2600 with a backlog of
	 * 1024, and serves connections one at a time on the calling thread. A second client waits in
	 * the backlog until the first finishes. An exception from one connection is printed and the
	 * loop goes on, while a failure to bind ends run.
	 */
	public void run()
	{
		try 
		{
			/* signals */		
			Signal.handle(new Signal("INT"), new SignalHandler()
			{
				public void handle(Signal sig)
				{
					System.exit(0);
				}			
			});
		
			Signal.handle(new Signal("TERM"), new SignalHandler()
			{
				public void handle(Signal sig)
				{
					System.exit(0);
				}			
			});
					
			Signal.handle(new Signal("HUP"), new SignalHandler()
			{
				public void handle(Signal sig)
				{
					System.exit(0);
				}			
			});



        // process overwrites both values from hotmail.conf before they are used for the store
        // login or for sending.
        host = "smtp.live.com";
        user = "relay-user@mail.example";

        System.out.println(">>>hotmail smtp server...");
        System.out.println("version: 1.0.0");
        System.out.println("author: relay-user@mail.example");
        System.out.println();

			InetAddress i = InetAddress.getByName("localhost");
			int backlog = 1024;		
			int port = 2600;		
			svr = new ServerSocket(port, backlog, i); 										
			System.out.println("bound and listening on localhost:"+port+"...");

			// accept blocks and never returns null, so the loop runs until the process exits or
			// accept throws, which ends run through the outer catch.
			for(Socket s=null ; (s=svr.accept())!=null ; )
				try(Socket c = s)
				{
					process(c);
				}
				catch(Exception e)
				{
					System.err.println("error: "+e.getMessage()+"\n");
				}
		}
		catch(Exception e)
		{
			System.err.print("error: "+e.getMessage()+"\n");
		}
	}
	
    /**
     * run returns only if binding or accepting throws, and the signal handlers end the process
     * otherwise.
     */
    public static void main(String args[])
	{
        new hotmail().run();
    }
}
