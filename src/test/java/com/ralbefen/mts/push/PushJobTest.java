/*
 * Runs realtime push jobs against a local HTTP endpoint and checks the posts, the send log and the
 * preview file. start() opens the endpoint on a free port, passes its URL to the server and clears
 * old rows of ecare numbers 300 to 399. Each test then calls run, which inserts the result row,
 * sends the job and polls until result_sts is set. Posted bodies pile up in one list across all
 * tests, so assertions filter them by app id.
 */
package com.ralbefen.mts.push;

import static com.ralbefen.mts.Jobs.update;
import static com.ralbefen.mts.Jobs.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.util.FileSystemUtils;

import com.ralbefen.ASE.AseJob;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.TestServer;
import com.sun.net.httpserver.HttpServer;

/** A push job over the LTS socket, each item POSTed as JSON by PushSender to a local endpoint. */
public class PushJobTest {

	/** the push endpoint: keeps each body; answers 500 to app id FAIL, else 200 */
	static HttpServer endpoint;
	/**
	 * Written from the endpoint's threads and read by tests; it is never cleared between tests.
	 */
	static final List<String> bodies = new CopyOnWriteArrayList<String>();

	/**
	 * Sends one PushData per list row, using PHONE, ID and NAME as the recipient and "Hello " +
	 * NAME as the content.
	 */
	static final String HANDLER = "import com.ralbefen.ASE.agent.util.TextReader\n"
			+ "import com.ralbefen.ASE.agent.pushagent.*\n"
			+ "def r = new TextReader(context)\n"
			+ "context.put('record', r)\n"
			+ "def push = new PushAgent(context)\n"
			+ "while (r.next()) {\n"
			+ "  def d = new PushData()\n"
			+ "  d.setRcpt(r.getString('PHONE'), r.getString('ID'), r.getString('NAME'))\n"
			+ "  d.setContent('Hello ' + r.getString('NAME'))\n"
			+ "  push.send(d)\n"
			+ "}\n"
			+ "push.close()";

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 takes a free port; the real one is read back when the URL is built below.
		endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		endpoint.createContext("/push", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			bodies.add(body);
			byte[] answer = "{\"result\":\"ok\"}".getBytes("UTF-8");
			// Status 500 only for a body with app id FAIL; the JSON answer body is the same either
			// way.
			ex.sendResponseHeaders(body.contains("\"appId\":\"FAIL\"") ? 500 : 200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		endpoint.start();
		TestServer.init("push.use=on", "push.interface.object=com.ralbefen.mts.push.PushSender",
				"push.interface.restful.url=http://127.0.0.1:" + endpoint.getAddress().getPort() + "/push");
		FileSystemUtils.deleteRecursively(new File(Config.getSpool(), "preview")); // the server makes it
		TestServer.startBehindLicence();
		// Old rows are removed only here, since run inserts the result row but never deletes
		// anything.
		update("DELETE FROM nvecaresendlog WHERE ecare_no BETWEEN 300 AND 399");
		update("DELETE FROM nvecaresendresult WHERE ecare_no BETWEEN 300 AND 399");
	}

	@AfterClass
	public static void stop() {
		endpoint.stop(0);
	}

	static String[] job(String tid, String appId, String preview) {
		// _TOTAL_COUNT matches the three list rows. _HEADER and _TARGET give the single record
		// used in preview mode, and _CUSTOMER_NIC ends up in the preview file name.
		return AseJob.job(tid, "_CLIENT=ec", "_CHANNEL_TYPE=P", "_TOTAL_COUNT=3", "_PREVIEW_YN=" + preview, "_KEY_FIELD_SEQ=2",
				"_CUSTOMER_NIC=nic1",
				"_HEADER=PHONE\tID\tNAME", "_TARGET=01000000000\tu0\tPreview",
				"_PUSH_APP_ID=" + appId, "_PUSH_MSG_TYPE=T", "_PUSH_MENU_ID=M1", "_PUSH_IMG_URL=http://img/a.png",
				"_PUSH_POP_IMG_USE=Y", "_PUSH_BIG_IMG_URL=", "_PUSH_POP_BIG_IMG_USE=N", "_PUSH_CLICK_LINK=app://home",
				"DATA HANDLER", HANDLER, ".",
				"DATA LIST 0", "SEQ\tCODE\tPHONE\tID\tNAME", "1\t701\t01011112222\tu1\tKim", "2\t701\t01033334444\tu2\tLee",
				"3\t250\t01055556666\tu3\tPark", ".");
	}

	/** runs the job and waits until its realtime result row is closed by the job's end */
	static void run(String tid, String appId, String preview) throws Exception {
		// The first 15 digits of the tid are the ecare number, such as 301 for the first test; the
		// rest is inserted as the result seq.
		int no = Integer.parseInt(tid.substring(0, 15));
		update("INSERT INTO nvecaresendresult (ecare_no, result_seq, log_sts) VALUES (?, ?, 'XX')", no, Long.parseLong(tid.substring(15)));
		String answers = TestServer.talk(job(tid, appId, preview));
		assertTrue(answers, answers.contains("250 commit OK"));
		// Waits up to 300 × 100 ms = 30 s without failing on timeout, so a late job shows up as
		// failed assertions afterwards.
		for (int i = 0; i < 300 && value("SELECT result_sts FROM nvecaresendresult WHERE ecare_no=?", no) == null; i++)
			Thread.sleep(100);
	}

	/** the third list row carries code 250 from an earlier try: logged, not sent again */
	@Test
	public void pushJobPostsEachItemAndLogsItsCode() throws Exception {
		run("00000000000030120240101000001", "APP1", "N");
		// Only u1 and u2 are posted, but the log holds all three rows with 250.
		assertEquals(2, bodies.stream().filter(b -> b.contains("\"appId\":\"APP1\"")).count());
		assertTrue(bodies.toString(), bodies.stream().anyMatch(b -> b.contains("\"content\":\"Hello Lee\"")
				&& b.contains("\"userId\":\"u2\"") && b.contains("\"phoneNo\":\"01033334444\"")));
		assertEquals("u1 250 Hello Kim,u2 250 Hello Lee,u3 250 Hello Park", value("SELECT GROUP_CONCAT(CONCAT_WS(' ', customer_key, error_cd,"
				+ " part_message) ORDER BY customer_key) FROM nvecaresendlog WHERE ecare_no=?", 301));
		assertEquals("LE", value("SELECT log_sts FROM nvecaresendresult WHERE ecare_no=?", 301));
	}

	@Test
	public void endpointAnswering500GivesTheFailureCode() throws Exception {
		run("00000000000030220240101000002", "FAIL", "N");
		// In list_seq order, the two posted items get 700 from the 500 answer, and u3 keeps its
		// list code 250.
		assertEquals("700,700,250", value("SELECT GROUP_CONCAT(error_cd ORDER BY list_seq) FROM nvecaresendlog WHERE ecare_no=?", 302));
	}

	@Test
	public void previewWritesTheJsonFileAndSendsNothing() throws Exception {
		String tid = "00000000000030320240101000003";
		run(tid, "PREV", "Y");
		// The file is named tid + "_" + the _CUSTOMER_NIC value + ".mime". It holds the JSON built
		// from the _TARGET record, hence "Hello Preview".
		String json = new String(Files.readAllBytes(new File(Config.getSpool(), "preview/" + tid + "_nic1.mime").toPath()), "UTF-8");
		assertTrue(json, json.contains("\"appId\":\"PREV\"") && json.contains("\"content\":\"Hello Preview\""));
		assertTrue(bodies.stream().noneMatch(b -> b.contains("PREV")));
		// A preview posts nothing and writes no send log rows.
		assertEquals("0", value("SELECT COUNT(*) FROM nvecaresendlog WHERE ecare_no=?", 303));
	}
}
