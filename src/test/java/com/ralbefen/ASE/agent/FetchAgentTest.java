package com.ralbefen.ASE.agent;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.ASE.agent.ftpagent.FTPAgent;
import com.ralbefen.ASE.agent.httpagent.HtmlParser;
import com.ralbefen.ASE.agent.httpagent.HttpProxyAgent;
import com.ralbefen.mts.TestServer;
import com.sun.net.httpserver.HttpServer;

/** J20, fetching agents: FTPAgent from a local FTP server, HttpProxyAgent from a local HTTP server, HtmlParser on the page. */
public class FetchAgentTest {

	private static final String PAGE = "<html><body>Hi<img src=\"img/a.gif\"><img src=\"/b.jpg\"></body></html>";

	private static HttpServer http;
	private static ServerSocket ftp;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.init();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/page.html", exchange -> {
			byte[] body = PAGE.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		// the FTP client of the agent always uses port 21
		ftp = new ServerSocket(21, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(FetchAgentTest::serveFtp);
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		http.stop(0);
		ftp.close();
	}

	/** A small FTP server: user mts/mts, one folder /fax holding note.txt, passive transfers only. */
	private static void serveFtp() {
		while (!ftp.isClosed()) {
			try (Socket s = ftp.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				out.print("220 test ftp\r\n");
				out.flush();
				String dir = "/", line;
				ServerSocket data = null;
				while ((line = in.readLine()) != null) {
					String cmd = line.split(" ")[0].toUpperCase(), arg = line.substring(cmd.length()).trim();
					String reply;
					if (cmd.equals("USER")) reply = "331 password";
					else if (cmd.equals("PASS")) reply = arg.equals("mts") ? "230 logged in" : "530 refused";
					else if (cmd.equals("TYPE")) reply = "200 type " + arg;
					else if (cmd.equals("CWD")) {
						dir = arg;
						reply = dir.equals("/fax") ? "250 ok" : "550 no such folder";
					} else if (cmd.equals("PASV")) {
						data = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
						reply = "227 passive (127,0,0,1," + (data.getLocalPort() >> 8) + "," + (data.getLocalPort() & 255) + ")";
					} else if (cmd.equals("RETR") && dir.equals("/fax") && arg.equals("note.txt") && data != null) {
						out.print("150 sending\r\n");
						out.flush();
						try (Socket d = data.accept(); OutputStream os = d.getOutputStream()) {
							os.write("fax note\r\nline 2".getBytes("ISO-8859-1"));
						}
						data.close();
						reply = "226 done";
					} else if (cmd.equals("QUIT")) {
						out.print("221 bye\r\n");
						out.flush();
						break;
					} else {
						if (data != null) data.close();
						reply = "550 " + cmd + " refused";
					}
					out.print(reply + "\r\n");
					out.flush();
				}
			} catch (Exception e) {
				// closed at the end of the class
			}
		}
	}

	@Test
	public void ftpAgentFetchesAFile() throws Exception {
		FTPAgent agent = new FTPAgent("127.0.0.1");
		try {
			agent.logOn("mts", "mts");
			agent.cd("/fax");
			assertEquals("fax note\r\nline 2", agent.getFile("note.txt"));
			File saved = new File(TestServer.HOME, "ftp_note.txt");
			assertEquals("fax note\r\nline 2", agent.getFileNSave("note.txt", saved.getPath()));
			assertEquals("fax note\r\nline 2", new String(Files.readAllBytes(saved.toPath())));
			// a file the server does not have gives no text
			assertEquals("", agent.getFile("missing.txt"));
		} finally {
			FTPAgent.closeQuietly(agent);
		}
	}

	@Test
	public void httpProxyAgentFetchesAPageAndHtmlParserMakesItsPathsAbsolute() throws Exception {
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/page.html";
		String page = new HttpProxyAgent().getContent("127.0.0.1", http.getAddress().getPort(), url);
		assertEquals(PAGE, page);
		String origin = HtmlParser.getOrigin(url);
		assertEquals("http://127.0.0.1:" + http.getAddress().getPort(), origin);
		assertEquals("<html><body>Hi<img src=" + origin + "/img/a.gif><img src=" + origin + "/b.jpg></body></html>",
				HtmlParser.toAbsPath(origin, page));
	}
}
