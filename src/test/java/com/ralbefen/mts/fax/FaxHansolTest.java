/*
 * Runs fax jobs with the hansol provider and FTP off. The fax files are written to a local output
 * folder, and one database row per fax is checked. Setup builds a separate server root whose
 * global.conf has fax.jdbc settings added pointing at the dbo database. It then empties the output
 * folder and clears rows for campaigns 450 to 499. Each test inserts its nvsendresult row with
 * status XX and runs a job over the socket. The second test changes the handler to set a reserved
 * time that fails to parse, and expects an error.
 */
package com.ralbefen.mts.fax;

import static com.ralbefen.ASE.AseJob.run;
import static com.ralbefen.mts.Jobs.rows;
import static com.ralbefen.mts.Jobs.update;
import static com.ralbefen.mts.fax.FaxIncomTest.job;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.ASE.AseJob;
import com.ralbefen.mts.TestServer;

/** Fax jobs with fax.service.provider=hansol, fax.ftp.use off: files copied to fax.file.path, the procedure called per fax. */
public class FaxHansolTest {

	/**
	 * Shared by setup and the first test; every file the job writes is read from here.
	 */
	static File out = new File(TestServer.HOME, "fax-hansol-out");

	@BeforeClass
	public static void start() throws Exception {
		// a server root of its own whose global.conf names the procedure's database (fax.jdbc.*)
		File root = new File(TestServer.HOME, "fax-hansol-root");
		new File(root, "conf/tms").mkdirs();
		new File(root, "conf/mts").mkdirs();
		// Copies the exec info and global.conf from the regular server tree, replacing any earlier
		// copy so the append below starts from a fresh file.
		Files.copy(new File("server/conf/mts/MTS1.execinfo").toPath(), new File(root, "conf/mts/MTS1.execinfo").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("server/conf/tms/global.conf").toPath(), new File(root, "conf/tms/global.conf").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Appends rather than rewrites, so the copied settings stay and only the fax.jdbc lines
		// are added.
		Files.write(new File(root, "conf/tms/global.conf").toPath(), ("\nfax.jdbc.driverClassName=org.mariadb.jdbc.Driver\n"
				+ "fax.jdbc.url=jdbc:mariadb://127.0.0.1:3306/dbo\nfax.jdbc.username=mts\nfax.jdbc.password=mts\n").getBytes(), StandardOpenOption.APPEND);
		out.mkdirs();
		// Clears files from earlier runs so the assertions only see what this run wrote.
		for (File f : out.listFiles()) f.delete();
		TestServer.init("server.root=" + root, "fax.service.provider=hansol", "fax.ftp.use=off", "fax.file.path=" + out,
				"fax.userId=faxuser", "fax.userPw=faxpw");
		TestServer.startBehindLicence();
		update("DELETE FROM nvsendlog WHERE campaign_no BETWEEN 450 AND 499");
		update("DELETE FROM nvsendresult WHERE campaign_no BETWEEN 450 AND 499");
		update("DELETE FROM dbo.fax_send WHERE service_no BETWEEN 450 AND 499");
	}

	@Test
	public void faxJobCopiesItsFilesAndCallsTheProcedure() throws Exception {
		String tid = "00000000000045120240101000001";
		// Seeds the result row as XX so the test can see the job change it to LE.
		update("INSERT INTO nvsendresult (campaign_no, result_seq, log_sts) VALUES (451, 20240101000001, 'XX')");
		String log = run(tid, job(tid, "fax.close()", "7\t701\tu1\tKim\t02-123-4567"));
		assertFalse(log, log.contains("ERROR"));

		// Output names are tid plus em plus a six-digit sequence, so the first fax is
		// <tid>em_000001.html.
		assertEquals("<html>Dear Kim</html>", new String(Files.readAllBytes(new File(out, tid + "em_000001.html").toPath())));
		assertEquals(1, Files.readAllLines(new File(out, tid + "em.lst").toPath()).size());
		assertEquals(tid + "em", new String(Files.readAllBytes(new File(out, tid + "em.end").toPath())));
		// The fax number is stored in the customer_email column, and list_seq is the SEQ value 7
		// padded to ten digits.
		assertEquals(Arrays.asList("u1|Kim|02-123-4567|0000000007"),
				rows("SELECT customer_key, customer_nm, customer_email, list_seq FROM nvsendlog WHERE campaign_no=451"));
		assertEquals(Arrays.asList("LE"), rows("SELECT log_sts FROM nvsendresult WHERE campaign_no=451"));
		// One row per fax carries the configured user and password, the handler's subject and
		// service id, the file name, and the campaign and time parts of the tid.
		assertEquals(Arrays.asList("faxuser|faxpw|bill|Kim|02-123-4567|02-123-4567|" + tid + "em_000001.html|em|451|20240101000001|SVC9|0000000007"),
				rows("SELECT user_id, user_pw, subject, receiver_nm, receiver_ph, fax_number, origin_data, service_type, service_no,"
						+ " result_seq, svc_id, list_seq FROM dbo.fax_send WHERE service_no='451'"));
	}

	@Test
	public void procedureCallThatFailsEndsTheJobInError() throws Exception {
		String tid = "00000000000045220240101000002";
		update("INSERT INTO nvsendresult (campaign_no, result_seq, log_sts) VALUES (452, 20240101000002, 'XX')");
		// a reserved time without its seconds is not read, so the procedure is not called
		String handler = FaxIncomTest.HANDLER.replace("fax.send(fd)", "fd.setReservedTime('202401011200'); fax.send(fd)").replace("%CLOSE%", "fax.close()");
		String log = run(tid, AseJob.job(tid, "_CHANNEL_TYPE=F", "DATA HANDLER", handler, ".", "DATA LIST 0", "SEQ\tCODE\tID\tNAME\tFAX", "8\t701\tu1\tKim\t02-123-4567", "."));
		// The failed parse must end the job with an ERROR line that carries the parse error text.
		assertTrue(log, log.contains("\tERROR\t") && log.contains("Unparseable date"));
	}
}
