package com.ralbefen.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.mts.mail.SmtpSink;

/** The TMS (this test, on tms.port) commands the server and reads its status lines. */
public class TmsControlTest {

	private static ServerSocket tms;
	private static Socket link;
	private static BufferedReader in;
	private static PrintWriter out;
	private static SmtpSink sink;

	@BeforeClass
	public static void start() throws Exception {
		tms = new ServerSocket(9100, 5, InetAddress.getByName("127.0.0.1"));
		tms.setSoTimeout(20000);
		sink = new SmtpSink(2603);
		TestServer.init("use.nvsendresultdetail=on", "fixed.ip.of.domain=tms.mts.example/127.0.0.1:2603", "stop.recover.mode=on", "mime.save=on");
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
		sink.close();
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

	/** The job of a failed server, recovered from its spool, finds its lists and sends. */
	@Test
	public void recoverFromAnotherServerSends() throws Exception {
		String tid = Jobs.tid(120);
		Jobs.prepare(tid);
		File spool = new File(Config.getMTSSpool("MTS2"));
		spool.mkdirs();
		StringBuilder arg = new StringBuilder();
		for (String l : Jobs.campaign(tid, "R", "G", Jobs.GROOVY)) if (l.startsWith("_")) arg.append(l).append("\r\n");
		Files.write(new File(spool, tid + ".arg").toPath(), arg.toString().getBytes());
		Files.write(new File(spool, "H" + tid + ".groovy").toPath(), Jobs.GROOVY.getBytes());
		Files.write(new File(spool, tid + "_0.lst").toPath(), "SEQ\tCODE\tID\tEMAIL\tNAME\n1\t701\tr\tr@tms.mts.example\tR\n".getBytes());
		assertEquals("OK service resumed", ask("resumeService MTS1 MTS2 " + tid));
		for (int i = 0; i < 100 && !sink.mails.containsKey("r@tms.mts.example"); i++) Thread.sleep(100);
		assertTrue(sink.mails.containsKey("r@tms.mts.example"));
		assertEquals("r@tms.mts.example|250\n", Jobs.waitForRows(1, "SELECT customer_email, error_cd FROM nvsendlog WHERE campaign_no=120"));
	}

	/** With stop.recover.mode=on: a stopped schedule job keeps its spool and a resume sends the rest. */
	@Test
	public void stoppedJobResumesWithTheRest() throws Exception {
		String tid = Jobs.tid(121);
		Jobs.prepare(tid);
		String slow = Jobs.GROOVY.replace("agent.send(body)", "agent.send(body); Thread.sleep(3000)");
		TestServer.talk(Jobs.campaign(tid, "R", "G", slow, "s1,s1@tms.mts.example,S1", "s2,s2@tms.mts.example,S2", "s3,s3@tms.mts.example,S3"));
		Thread.sleep(2000); // the handler has read s1 and sleeps
		assertTrue(ask("stopService " + tid).startsWith("OK"));
		for (int i = 0; i < 100 && JobManager.getJob(tid) != null; i++) Thread.sleep(100);
		assertEquals("OK service resumed", ask("resumeService " + tid));
		assertEquals("s1@tms.mts.example|250\ns2@tms.mts.example|250\ns3@tms.mts.example|250\n",
				Jobs.waitForRows(3, "SELECT customer_email, error_cd FROM nvsendlog WHERE campaign_no=121 ORDER BY customer_email"));
	}

	/** A config sent back by refreshConfig keeps the DNS defaults of init, so mail still goes out. */
	@Test
	public void refreshedConfigStillSends() throws Exception {
		assertEquals("OK config refreshed", ask("refreshConfig " + ask("getConfig").replace(" ", "\\s")));
		String tid = Jobs.tid(122);
		Jobs.prepare(tid);
		TestServer.talk(Jobs.campaign(tid, "R", "G", Jobs.GROOVY, "f,f@tms.mts.example,F"));
		assertEquals("f@tms.mts.example|250\n", Jobs.waitForRows(1, "SELECT customer_email, error_cd FROM nvsendlog WHERE campaign_no=122"));
	}

	/** A stopped schedule job in spool mode 3 resumes on its kept mime files and sends the rest. */
	@Test
	public void stoppedJobResumesWithTheRestInSpoolMode3() throws Exception {
		String tid = Jobs.tid(123);
		Jobs.prepare(tid);
		Config.setSpoolMode(3);
		try {
			String slow = Jobs.GROOVY.replace("agent.send(body)", "agent.send(body); Thread.sleep(3000)");
			TestServer.talk(Jobs.campaign(tid, "R", "G", slow, "t1,t1@tms.mts.example,T1", "t2,t2@tms.mts.example,T2", "t3,t3@tms.mts.example,T3"));
			Thread.sleep(2000);
			assertTrue(ask("stopService " + tid).startsWith("OK"));
			for (int i = 0; i < 100 && JobManager.getJob(tid) != null; i++) Thread.sleep(100);
			assertEquals("OK service resumed", ask("resumeService " + tid));
			assertEquals("t1@tms.mts.example|250\nt2@tms.mts.example|250\nt3@tms.mts.example|250\n",
					Jobs.waitForRows(3, "SELECT customer_email, error_cd FROM nvsendlog WHERE campaign_no=123 ORDER BY customer_email"));
		} finally {
			Config.setSpoolMode(1);
		}
	}

	/** A refresh without not.exist.domain, then one that adds it, both succeed. */
	@Test
	public void refreshAddsNotExistDomainLater() throws Exception {
		String conf = ask("getConfig");
		assertEquals("OK config refreshed", ask("refreshConfig " + conf.replace(" ", "\\s")));
		assertEquals("OK config refreshed", ask("refreshConfig " + (conf + "\\nnot.exist.domain=nx.mts.example").replace(" ", "\\s")));
		assertTrue(Config.getDoesNotExistDomain().contains("nx.mts.example"));
	}
}
