package com.ralbefen.mts.dns;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Test-only SMTP sink on 127.0.0.1: takes every message and keeps its DATA by recipient, bytes as ISO-8859-1 chars. */
public class SmtpSink implements AutoCloseable {

	public final Map<String, String> mails = new ConcurrentHashMap<String, String>();
	private final ServerSocket server;

	public SmtpSink(int port) throws Exception {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		try (Socket sock = s;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			out.print("220 sink ready\r\n");
			out.flush();
			String rcpt = null, line;
			while ((line = in.readLine()) != null) {
				String cmd = line.toUpperCase();
				if (cmd.startsWith("RCPT TO:"))
					rcpt = line.substring(line.indexOf('<') + 1, line.indexOf('>'));
				if (cmd.equals("DATA")) {
					out.print("354 go ahead\r\n");
					out.flush();
					StringBuilder sb = new StringBuilder();
					while (!(line = in.readLine()).equals("."))
						sb.append(line).append("\n");
					mails.put(rcpt, sb.toString());
				}
				out.print(cmd.equals("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
				out.flush();
				if (cmd.equals("QUIT"))
					break;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void close() throws Exception {
		server.close();
	}
}
