package com.ralbefen.mts.dns;

import static com.ralbefen.mts.Jobs.query;
import static com.ralbefen.mts.Jobs.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.mail.internet.MimeUtility;

import org.junit.Test;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.TestServer;
import com.ralbefen.mts.mail.DnsAnswer;
import com.ralbefen.mts.mail.SmtpSink;
import com.ralbefen.mts.util.StatisticsMailSender;

/** At its send time StatisticsMailSender mails yesterday's sums through the MX the local DNS gives. */
public class StatisticsMailTest {

	@Test
	public void yesterdaysSumsAreMailedToTheReceiversMx() throws Exception {
		TestServer.init("use.statistics.mail=on", "statistics.mail.send.time=013000", "statistics.site.name=Site7",
				"statistics.mail.receiver.addr=stats@stats.mts.example", "dns.server=127.0.0.1");
		String yesterday = DateUtil.addDays(-1, "yyyyMMdd");
		update("DELETE FROM nvsendresult WHERE campaign_no IN (720, 721)");
		update("DELETE FROM nvecaresendresult WHERE ecare_no=720");
		String[] base = query("SELECT (SELECT COALESCE(SUM(target_cnt),0) FROM nvsendresult WHERE start_dt='" + yesterday
				+ "'), (SELECT COALESCE(SUM(success_cnt),0) FROM nvsendresult WHERE start_dt='" + yesterday
				+ "'), (SELECT COALESCE(SUM(target_cnt),0) FROM nvecaresendresult WHERE start_dt='" + yesterday
				+ "'), (SELECT COALESCE(SUM(success_cnt),0) FROM nvecaresendresult WHERE start_dt='" + yesterday + "')").trim().split("\\|");
		update("INSERT INTO nvsendresult (campaign_no, result_seq, target_cnt, success_cnt, start_dt) VALUES (720, 1, 10, 8, '" + yesterday
				+ "'), (721, 1, 5, 5, '" + yesterday + "'), (721, 2, 100, 100, '" + DateUtil.addDays(0, "yyyyMMdd") + "')");
		update("INSERT INTO nvecaresendresult (ecare_no, result_seq, target_cnt, success_cnt, start_dt) VALUES (720, 1, 4, 3, '" + yesterday + "')");
		try (DnsAnswer dns = new DnsAnswer(60, "smtp", "stats.mts.example"); SmtpSink sink = new SmtpSink(25, "ISO-8859-1")) {
			StatisticsMailSender sender = new StatisticsMailSender();
			sender.start();
			while (sender.getState() != Thread.State.WAITING)
				Thread.sleep(10);
			// the minute timer's tick at 01:30
			Calendar at = Calendar.getInstance();
			at.set(Calendar.HOUR_OF_DAY, 1);
			at.set(Calendar.MINUTE, 30);
			sender.commit(at.getTime());
			for (int i = 0; i < 300 && !sink.mails.containsKey("stats@stats.mts.example"); i++)
				Thread.sleep(100);
			String mail = sink.mails.get("stats@stats.mts.example");
			assertTrue(dns.questions.toString(), dns.questions.contains("stats.mts.example. MX"));
			String subject = mail.substring(mail.indexOf("Subject: ") + 9, mail.indexOf('\n', mail.indexOf("Subject: ")));
			assertEquals(yesterday + " Site7 statistics mail.", MimeUtility.decodeText(subject));
			String body = new String(mail.getBytes("ISO-8859-1"), "EUC-KR");
			assertTrue(body, body.contains("<TD width=100 align=middle>캠페인</TD>\n<TD align=right>" + (Integer.parseInt(base[0]) + 15)
					+ "&nbsp;&nbsp;</TD>\n<TD align=right>" + (Integer.parseInt(base[1]) + 13) + "&nbsp;&nbsp;</TD></TR>"));
			assertTrue(body, body.contains("<TD width=100 align=middle>이케어</TD>\n<TD align=right>" + (Integer.parseInt(base[2]) + 4)
					+ "&nbsp;&nbsp;</TD>\n<TD align=right>" + (Integer.parseInt(base[3]) + 3) + "&nbsp;&nbsp;</TD></TR>"));
		} finally {
			update("DELETE FROM nvsendresult WHERE campaign_no IN (720, 721)");
			update("DELETE FROM nvecaresendresult WHERE ecare_no=720");
		}
	}
}
