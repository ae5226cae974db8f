package com.ralbefen.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J11 and J12: the TMS (this test, on tms.port) commands the server and reads its status lines. */
public class TmsControlTest {

	private static ServerSocket tms;
	private static Socket link;
	private static BufferedReader in;
	private static PrintWriter out;

	@BeforeClass
	public static void start() throws Exception {
		tms = new ServerSocket(9100, 5, InetAddress.getByName("127.0.0.1"));
		tms.setSoTimeout(20000);
		TestServer.init("use.nvsendresultdetail=on");
		TestServer.startBehindLicence();
		link = tms.accept();
		link.setSoTimeout(20000);
		in = new BufferedReader(new InputStreamReader(link.getInputStream(), "UTF-8"));
		out = new PrintWriter(link.getOutputStream(), true);
		assertEquals("HELLO MTS1", in.readLine());
	}

	@AfterClass
	public static void stop() throws Exception {
		link.close();
		tms.close();
	}

	/** Sends a command and returns its answer, skipping status lines. */
	private static String ask(String command) throws Exception {
		out.print(command + "\n");
		out.flush();
		String line;
		while ((line = in.readLine()).startsWith("SERVICE_INFO")) { }
		return line;
	}

	@Test
	public void commandsAreAnswered() throws Exception {
		assertTrue(ask("getServerInfo").contains("jobs="));
		assertTrue(ask("getExecInfo").startsWith("sid=MTS1"));
		assertTrue(ask("getConfig").contains("port=8200"));
		assertEquals("OK config refreshed", ask("refreshConfig " + ask("getConfig").replace(" ", "\\s")));
		assertEquals("NO unknown service", ask("suspendService 00000000000019920240101000099"));
		assertEquals("NO unknown command", ask("launchMissiles"));
	}

	@Test
	public void scheduleJobIsReportedAndControlled() throws Exception {
		String tid = "00000000000011020240101000010";
		String[] lines = LTSIntakeTest.job(tid, "Thread.sleep(4000)");
		for (int i = 0; i < lines.length; i++) if (lines[i].equals("_TYPE=REALTIME")) lines[i] = "_TYPE=SCHEDULE";
		assertTrue(TestServer.talk(lines).contains("250 commit OK"));
		String status = in.readLine();
		assertTrue(status, status.startsWith("SERVICE_INFO " + tid + "\t"));
		Thread.sleep(1000);
		assertEquals("NO service working", ask("removeService " + tid));
		assertTrue(ask("suspendService " + tid).startsWith("OK"));
		// the job's later status, with its counts per error code
		while (!(status = in.readLine()).startsWith("SERVICE_INFO " + tid + "\t")) { }
		assertTrue(status, !status.split("\t")[2].equals("R"));
	}
}
