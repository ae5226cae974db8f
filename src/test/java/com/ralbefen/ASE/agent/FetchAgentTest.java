/*
 * Exercises the fetching agents against servers started inside the test JVM: a loopback HTTP
 * server serves one fixed page, FtpFake is set up on a folder holding one file, and a raw socket
 * stands in for a proxy so the request line can be captured. The static setup runs once before all
 * tests and shares the HTTP server through a static field, so every test builds its URLs from that
 * server's port, and the server is stopped after the last test. Each test builds its own agent and
 * expects exact strings back.
 */
package com.ralbefen.ASE.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.ASE.agent.ftpagent.FTPAgent;
import com.ralbefen.ASE.agent.httpagent.HtmlParser;
import com.ralbefen.ASE.agent.httpagent.HttpProxyAgent;
import com.ralbefen.mts.TestServer;
import com.ralbefen.mts.fax.FtpFake;
import com.sun.net.httpserver.HttpServer;

/** Fetching agents: FTPAgent from a local FTP server, HttpProxyAgent from a local HTTP server, HtmlParser on the page. */
public class FetchAgentTest {

	/**
	 * One img path is relative and one begins with a slash; toAbsPath is expected to turn both
	 * into origin plus a single slash and to drop the surrounding quotes.
	 */
	private static final String PAGE = "<html><body>Hi<img src=\"img/a.gif\"><img src=\"/b.jpg\"></body></html>";

	private static HttpServer http;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.init();
		// Port 0 lets the system choose a free port; the tests read it back through
		// getAddress().getPort() instead of assuming one.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/page.html", exchange -> {
			// The content length sent is the byte count of the encoded body, so it matches exactly
			// what is written.
			byte[] body = PAGE.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		// user mts/mts, one folder /fax holding note.txt
		File root = new File(TestServer.HOME, "ftp-fetch");
		new File(root, "fax").mkdirs();
		// Written as ISO-8859-1 bytes with a CRLF inside, so the FTP test can expect the exact
		// string, line break included.
		Files.write(new File(root, "fax/note.txt").toPath(), "fax note\r\nline 2".getBytes("ISO-8859-1"));
		// Built with the same user and password that the FTP test logs on with.
		new FtpFake(root, "mts", "mts");
	}

	@AfterClass
	public static void stop() throws Exception {
		http.stop(0);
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
			// Closed in finally, so a failed assertion still ends the session.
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

	@Test
	public void httpProxyAgentSendsTheAbsoluteUrlToTheProxy() throws Exception {
		// A loopback socket with a backlog of one acts as the proxy; try-with-resources closes it
		// when the test ends.
		try (java.net.ServerSocket proxy = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			// A one-element array lets the accept thread hand the request line back, since a
			// lambda may only capture effectively final variables.
			String[] requestLine = new String[1];
			Thread t = new Thread(() -> {
				try (java.net.Socket s = proxy.accept()) {
					java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
					requestLine[0] = in.readLine();
					while (!in.readLine().isEmpty()) ;
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("ISO-8859-1"));
				} catch (Exception e) {
				}
			});
			t.start();
			assertEquals("ok", new HttpProxyAgent().getContent("127.0.0.1", proxy.getLocalPort(), "http://www.example.com:8080/a/page.html?x=1"));
			// join makes the thread store the request line before it is checked; the five-second
			// cap keeps a stuck proxy from hanging the test.
			t.join(5000);
			// The request line must carry the full absolute URL, port and query included, not only
			// the path.
			assertEquals("GET http://www.example.com:8080/a/page.html?x=1 HTTP/1.1", requestLine[0]);
		}
	}
}
