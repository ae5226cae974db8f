/*
 * Checks the script utility classes directly, with no job sent: formatters, counters and math
 * helpers, list readers over preview contexts and spool list files, and the error logger and trace
 * helpers that write files and log rows. Contexts come from AseJob.context as key and value pairs.
 * A reader over a job list file also needs a MonitorInfo under _MONITOR_INFO, where TextReader
 * records how far it has read. Tests that write nvecaresendlog or nvsendlog delete campaign 541's
 * rows before and after, so each run sees only its own row.
 */
package com.ralbefen.ASE.agent.util;

import static com.ralbefen.ASE.AseJob.context;
import static com.ralbefen.mts.Jobs.rows;
import static com.ralbefen.mts.Jobs.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.ASE.pscript.Accumalator;
import com.ralbefen.ASE.pscript.Format;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.TestServer;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.SpoolFileUtil;

/** The script utilities: formatting rules, counters and arithmetic, list readers, trace and error helpers. */
public class UtilAgentTest {

	@BeforeClass
	public static void config() throws Exception {
		TestServer.init();
	}

	@Test
	public void formattingRules() throws Exception {
		// masks fill from the right: '#' takes a character, '*' hides one, others stay
		assertEquals("010-****-5678", DataFormat.formatData("###-****-####", "01012345678"));
		// A value of only blanks gives an empty string, not a masked one.
		assertEquals("", DataFormat.formatData("##-##", "  "));
		DataFormat df = new DataFormat();
		// formatDouble trims the value before parsing; text that is not a number comes back
		// unchanged.
		assertEquals("1,234.5", df.formatDouble("#,###.0", " 1234.5 "));
		assertEquals("n/a", df.formatDouble("#,###.0", "n/a"));
		assertEquals("1,234,567", df.formatInt("#,###", "1234567"));
		// NumericFormat takes its pattern in the constructor; 0 positions pad, so 1234.5 gives
		// 1,234.50 and a trimmed 7 gives 007.
		assertEquals("1,234.50", new NumericFormat("#,##0.00").formatDouble("1234.5"));
		assertEquals("007", new NumericFormat("000").formatInt(" 7 "));
		Format f = new Format();
		// toMoney drops leading zeros and cuts the fraction without rounding up (1234.56 gives
		// 1,234); toForeignMoney keeps two decimals, and FloatToFixed drops trailing zeros.
		assertEquals("1,234,567", f.toMoney("001234567"));
		assertEquals("1,234", f.toMoney("1234.56"));
		assertEquals("1,234.56", f.toForeignMoney("1234.56"));
		assertEquals("1,234.5", f.FloatToFixed("1234.500"));
		// toDateSmall keeps only the date part of a fourteen-digit stamp, with slashes; toDate
		// puts a unit character after year, month and day and ends with a space.
		assertEquals("2024/03/15", f.toDateSmall("20240315093000"));
		assertEquals("2024\uB144 03\uC6D4 15\uC77C ", f.toDate("20240315"));
		// A run of two line feeds becomes a single br.
		assertEquals("a<br>b", f.LFtoBR("a\n\nb"));
		// The value is read as cents: 123456 gives 1,234.56.
		assertEquals("1,234.56", f.toForeignMoneyUScent("123456"));
		// get1LineHtml keeps the text up to and including the first br.
		assertEquals("first<br>", f.get1LineHtml("first<br>second"));
		assertEquals("a;b", f.replace("a,b", ",", ";"));
		// Values that are not numbers are skipped: 1.255 + 2 = 3.255, and toStr shows it to two
		// decimals as 3.25.
		Accumalator sum = new Accumalator();
		sum.add("1.255");
		sum.add(2);
		sum.add("x");
		assertEquals("3.25", sum.toStr());
	}

	@Test
	public void countersAndArithmetic() throws Exception {
		// Inc returns the value before incrementing: 5 comes back and the counter holds 6, which
		// eq, gt, le and lt then compare with string arguments.
		IntCounter ic = new IntCounter("5");
		assertEquals("5", ic.Inc());
		assertTrue(ic.eq("6") && ic.gt("5") && ic.le("6") && !ic.lt("6"));
		assertEquals("No.6", ic.toTitle("No."));
		// Dec likewise returns 1.5 and leaves 0.5, which is less than 1.
		DoubleCounter dc = new DoubleCounter(1.5);
		assertEquals("1.5", dc.Dec());
		assertTrue(dc.lt("1"));
		Math m = new Math();
		// Math trims its string arguments; divide cuts toward zero, so -7 / 2 gives -3, and max
		// picks 7 from three values.
		assertEquals(5, m.add(" 2", "3 "));
		assertEquals(-3, m.divide(-7, 2));
		assertEquals(7, m.max("7", "-1", "3"));
		assertTrue(m.isGreaterEqual("3", "3"));
		BigMath bm = new BigMath();
		// BigMath returns a long, so 3000000000 × 2 stays exact; remainder keeps the dividend's
		// sign, so -7 % 2 gives -1.
		assertEquals(6000000000L, bm.multiply("3000000000", "2"));
		assertEquals(-1L, bm.remainder(-7, 2));
		iMASDate d = new iMASDate();
		long now = d.getDate().getTime();
		d.go(-2);
		// go(-2) moves the date back by exactly two days of 86400000 ms each.
		assertEquals(now - 2 * 86400000L, d.getDate().getTime());
		// Form encoding: a space becomes + and & becomes %26.
		assertEquals("a+b%26c", new Encoding().Encode("a b&c"));
		StopWatch watch = new StopWatch();
		watch.start();
		Thread.sleep(50);
		watch.stop();
		// A 50 ms run reads as zero hours, minutes and seconds; the bound below 1000 shows the
		// elapsed time is in milliseconds.
		assertTrue(watch.toString(), watch.toString().startsWith("00:00:00:"));
		assertTrue(watch.getElepasedTime() >= 50 && watch.getElepasedTime() < 1000);
	}

	@Test
	public void listReaders() throws Exception {
		// preview: the one target line of the command, with its header, sub type N naming the receiver fields
		ScrProperties context = context("_TID", "00000000000054020240101000040", "_HANDLER_ID", "0", "_PREVIEW_YN", "Y",
				"_CHANNEL_TYPE", "M", "_SUB_TYPE", "N", "_HEADER", "RECEIVER_ID\tRECEIVER\tName", "_TARGET", "u7\tkim@mts.example\tKim");
		TextReader reader = new TextReader(context);
		assertTrue(reader.next());
		// Header names are matched regardless of case, so Name is read as NAME; the receiver
		// fields also fill _CUSTOMER_ID and _CUSTOMER_EMAIL in the context.
		assertEquals("Kim", reader.getString("NAME"));
		assertEquals("u7", context.get("_CUSTOMER_ID"));
		assertEquals("kim@mts.example", context.get("_CUSTOMER_EMAIL"));
		// A preview has a single record, so the second next is false.
		assertFalse(reader.next());
		// a job's list file: an empty field reads as the blank value, offsets cut a field
		String tid = "00000000000054220240101000042";
		File lst = new File(SpoolFileUtil.getListFileName(tid, 0));
		lst.getParentFile().mkdirs();
		Files.write(lst.toPath(), "SEQ\tCODE\tNAME\tPHONE\n1\t701\t\t01012345678\n".getBytes());
		// The map's keys describe one handler thread and one record.
		MonitorInfo info = new MonitorInfo(new Hashtable<String, String>(Map.of("_MESSAGE_THREAD_NUM", "1", "_TOTAL_COUNT", "1",
				"_MERGE_MAKE_DONE", "N", "_STATUS", "W", "_CHANNEL_TYPE", "M", "_TYPE", "REALTIME", "_SEND_MODE", "R", "_JOB_CLASS", "N")));
		ScrProperties job = context("_TID", tid, "_HANDLER_ID", "0", "_PREVIEW_YN", "N", "_KEY_FIELD_SEQ", "2", "_MONITOR_INFO", info);
		reader = new TextReader(job);
		reader.setBlankValue("-");
		assertTrue(reader.next());
		assertEquals("-", reader.getString("NAME"));
		// Offsets cut from start inclusive to end exclusive: 0 to 3 gives the first three digits,
		// 7 to 11 the last four.
		assertEquals("010", reader.getString("PHONE", 0, 3));
		assertEquals("5678", reader.getString("PHONE", "", 7, 11));
		reader.close();
		// plain lists: empty fields do not count, the default delimiter is a tab
		File f = new File(TestServer.HOME, "textlist.txt");
		// The first line has an empty field between two tabs, so b is at index 1; the second line
		// is split only after setDelim, which still works after next because the split is made
		// when the record is fetched.
		Files.write(f.toPath(), "a\t\tb\nc,d\n".getBytes());
		TextList list = new TextList(f.getPath());
		assertTrue(list.next());
		assertEquals("b", list.getString(1));
		assertTrue(list.next());
		list.setDelim(",");
		TextLine line = list.getRecord();
		assertEquals("d", line.get(1));
		// getString past the last field gives an empty string.
		assertEquals("", line.getString(2));
		assertFalse(list.next());
		// Both lines read count toward getRecCnt.
		assertEquals(2, list.getRecCnt());
		list.close();
		TextRecord record = new TextRecord();
		record.put("NAME", " Kim ");
		record.put("1", "x y");
		// Lookups ignore the key's case and trim the value; getURLEncodedString(1) finds the key
		// put as "1".
		assertEquals("Kim", record.getString("name"));
		assertEquals("x+y", record.getURLEncodedString(1));
	}

	@Test
	public void traceAndErrorHelpers() throws Exception {
		// _RECEIVE_CONFIRM_URL holds context.get calls as text; the trace helper fills in each
		// value, and _RECORD_SEQ, absent here, becomes 0.
		ScrProperties context = context("_TID", "00000000000054120240101000041", "_HANDLER_ID", "0", "_PREVIEW_YN", "Y",
				"_CLIENT", "ec", "_SEND_MODE", "R", "_CAMPAIGN_NO", "541", "_RESULT_SEQ", "20240101000041", "_CHANNEL_TYPE", "M",
				"_START_DATE", "20240101", "_END_DATE", "20240115", "_LIST_SEQ", "0000000001", "_CUSTOMER_ID", "u7",
				"_CUSTOMER_EMAIL", "kim@mts.example", "_RECEIVE_CONFIRM_URL", "http://127.0.0.1/open?c=context.get(\"_CAMPAIGN_NO\")"
						+ "&l=context.get(\"_LIST_SEQ\")&r=context.get(\"_RECORD_SEQ\")",
				"_KEY_FIELD_SEQ", "1", "_EMAIL_FIELD_SEQ", "1", "_HEADER", "NAME\tGRADE", "_TARGET", "Kim\tG");
		String tag = "<img width='0' height='0' src='http://127.0.0.1/open?c=541&l=0000000001&r=0'/>";
		// With a closing body tag the img goes right before it; without one it is appended at the
		// end.
		assertEquals("<html>x" + tag + "</body></html>", EmailTraceUtil.insertReceiveConfirmTag("<html>x</body></html>", context));
		assertEquals("plain" + tag, EmailTraceUtil.insertReceiveConfirmTag("plain", context));
		TextReader target = new TextReader(context);
		target.next();
		// ValueMapper takes #{...} from the current record and ${...} from the context.
		assertEquals("Kim of 541 (G)", new ValueMapper(context, target).apply("#{NAME} of ${_CAMPAIGN_NO} (#{GRADE})"));

		// the error log of a run, and a failed recipient in the e-care send log
		update("DELETE FROM nvecaresendlog WHERE ecare_no = ?", 541);
		// The logger is closed before its exlog file is read back.
		ExceptionLogger exLog = new ExceptionLogger(context);
		exLog.write("record 1", new IllegalStateException("no address"));
		exLog.insertSendLog(target, "kim@mts.example", "u7", "Kim", "bad address", null, null);
		exLog.close();
		// Log root, server id, exlog, today's date, then a name of tid plus client.
		File file = new File(Config.getLog() + "/" + Config.getSid() + "/exlog/" + DateUtil.dateToString("yyyyMMdd", new Date())
				+ "/00000000000054120240101000041ec.exlog");
		String text = new String(Files.readAllBytes(file.toPath()));
		assertTrue(text, text.contains("\trecord 1") && text.contains("IllegalStateException: no address"));
		// For client ec the failed recipient lands in nvecaresendlog with error_cd 900 and the
		// given message, keyed by the context's campaign number and result seq.
		assertEquals(Arrays.asList("kim@mts.example|u7|Kim|900|bad address"), rows("SELECT customer_email, customer_key,"
				+ " customer_nm, error_cd, err_msg FROM nvecaresendlog WHERE ecare_no = ? AND result_seq = ?", 541, 20240101000041L));
		update("DELETE FROM nvecaresendlog WHERE ecare_no = ?", 541);
		// a mass-mail job's failed recipient: the em columns, without e-care's slot3 to slot10
		context.put("_CLIENT", "em");
		update("DELETE FROM nvsendlog WHERE campaign_no = ?", 541);
		exLog = new ExceptionLogger(context);
		// The last argument is stored as req_dept_id, and resend_yn is N.
		exLog.insertSendLog(target, "kim@mts.example", "u7", "Kim", "bad address", null, "d1");
		exLog.close();
		assertEquals(Arrays.asList("bad address|d1|N"), rows("SELECT err_msg, req_dept_id, resend_yn FROM nvsendlog"
				+ " WHERE campaign_no = ? AND result_seq = ?", 541, 20240101000041L));
		update("DELETE FROM nvsendlog WHERE campaign_no = ?", 541);
	}

	@Test
	public void listWithoutHeaderSavesWholeLinesAndRewinds() throws Exception {
		String tid = "00000000000054320240101000043";
		File lst = new File(SpoolFileUtil.getListFileName(tid, 0));
		lst.getParentFile().mkdirs();
		Files.write(lst.toPath(), "1\t701\tKim\n2\t701\tLee\n".getBytes());
		MonitorInfo info = new MonitorInfo(new Hashtable<String, String>(Map.of("_MESSAGE_THREAD_NUM", "1", "_TOTAL_COUNT", "2",
				"_MERGE_MAKE_DONE", "N", "_STATUS", "W", "_CHANNEL_TYPE", "M", "_TYPE", "REALTIME", "_SEND_MODE", "R", "_JOB_CLASS", "N")));
		// With false the list is read without a header line, so fields are taken by index and
		// getString(1) is the name column.
		TextReader reader = new TextReader(context("_TID", tid, "_HANDLER_ID", "0", "_PREVIEW_YN", "N", "_KEY_FIELD_SEQ", "1",
				"_EMAIL_FIELD_SEQ", "1", "_MONITOR_INFO", info), "\t", false);
		assertTrue(reader.next());
		// After one record the recovery offset is 10, the byte length of the first line with its
		// line feed.
		assertEquals(10, info.getListRecoveryInfo(0));
		assertTrue(reader.next());
		assertEquals("Lee", reader.getString(1));
		// firstOffset goes back to the start, so the first record is read again.
		assertTrue(reader.firstOffset());
		assertTrue(reader.next());
		assertEquals("Kim", reader.getString(1));
		reader.close();
	}
}
