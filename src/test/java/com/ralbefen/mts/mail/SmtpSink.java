/*
 * Accepts SMTP connections on a loopback port and records what clients send. One daemon thread
 * accepts connections, and each connection gets its own thread running serve. serve answers line
 * by line and writes into the concurrent maps mails and gatewayLines, which tests read from other
 * threads.
 */
package com.ralbefen.mts.mail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test-only SMTP sink on 127.0.0.1: keeps each message by recipient, refuses RCPT to "unknown@..." with 550,
 * answers HELO with a bare "250" and takes the gateway's "DOMAIN,helo" line.
 */
public class SmtpSink implements AutoCloseable {

	public final Map<String, String> mails = new ConcurrentHashMap<String, String>();
	public final Map<String, String> gatewayLines = new ConcurrentHashMap<String, String>();
	private final ServerSocket server;

	public SmtpSink(int port) throws Exception {
		this(port, Charset.defaultCharset().name());
	}

	/** A sink that reads the messages in the given charset; ISO-8859-1 keeps each byte as a char. */
	public SmtpSink(int port, String charset) throws Exception {
		server = new ServerSocket();
		// Reuse-address lets a new sink bind the port again soon after an earlier one has closed.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s, charset)).start();
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s, String charset) {
		try (Socket sock = s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), charset));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			out.print("220 sink ready\r\n");
			out.flush();
			String rcpt = null, line;
			while ((line = in.readLine()) != null) {
				// Commands are matched upper-cased, but addresses and gateway lines are taken from
				// the raw line, so their case is kept.
				String cmd = line.toUpperCase();
				String reply = "250 ok";
				if (cmd.startsWith("HELO ")) {
					// Only HELO is accepted as a greeting; EHLO falls through to the 500 reply.
					reply = "250";
				} else if (cmd.startsWith("RCPT TO:")) {
					// Takes the text between the first < and the first >. The last RCPT before
					// DATA is the key the message is stored under, so a later message to the same
					// address replaces the earlier one.
					rcpt = line.substring(line.indexOf('<') + 1, line.indexOf('>'));
					if (rcpt.startsWith("unknown@"))
						reply = "550 5.1.1 user unknown";
				} else if (cmd.equals("DATA")) {
					out.print("354 go ahead\r\n");
					out.flush();
					StringBuilder sb = new StringBuilder();
					// Reads until a line holding a lone dot; each stored line ends with a plain
					// \n.
					while (!(line = in.readLine()).equals("."))
						sb.append(line).append("\n");
					mails.put(rcpt, sb.toString());
					reply = "250 queued";
				} else if (cmd.equals("QUIT")) {
					out.print("221 bye\r\n");
					break;
				} else if (line.matches("[^ ]+,[^ ]+")) {
					gatewayLines.put(line.substring(0, line.indexOf(',')), line);
				} else if (!cmd.startsWith("MAIL FROM:") && !cmd.equals("RSET") && !cmd.equals("HEALTH CHECK")) {
					reply = "500 unknown command";
				}
				out.print(reply + "\r\n");
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void close() throws Exception {
		server.close();
	}
}
