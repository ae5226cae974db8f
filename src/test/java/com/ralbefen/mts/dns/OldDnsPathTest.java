package com.ralbefen.mts.dns;

import static com.ralbefen.mts.Jobs.GROOVY;
import static com.ralbefen.mts.Jobs.campaign;
import static com.ralbefen.mts.Jobs.prepare;
import static com.ralbefen.mts.Jobs.tid;
import static com.ralbefen.mts.Jobs.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralbefen.mts.TestServer;
import com.ralbefen.mts.mail.DnsAnswer;
import com.ralbefen.mts.mail.SmtpSink;

/** Old path: with use.dnsjava=off a mail job finds MX and A through MxSearch, NsLookup and DnsMessage. */
public class OldDnsPathTest {

	@Test
	public void mailIsRoutedByTheMxOfTheLocalDns() throws Exception {
		TestServer.init("use.dnsjava=off", "dns.server=127.0.0.1");
		TestServer.startBehindLicence();
		try (DnsAnswer dns = new DnsAnswer(60, "smtp", "old.mts.example"); SmtpSink sink = new SmtpSink(25)) {
			prepare(tid(730));
			TestServer.talk(campaign(tid(730), "R", "G", GROOVY, "kang,kang@old.mts.example,kang", "who,who@gone.mts.example,who"));
			assertEquals("kang@old.mts.example|250\nwho@gone.mts.example|610\n", waitForRows(2,
					"SELECT customer_email, error_cd FROM nvsendlog WHERE campaign_no=730 ORDER BY customer_email"));
			assertTrue(sink.mails.get("kang@old.mts.example").contains("Hello kang"));
			assertTrue(dns.questions.toString(), dns.questions.contains("old.mts.example. MX")
					&& dns.questions.contains("smtp.old.mts.example. A") && dns.questions.contains("gone.mts.example. A"));
		}
	}
}
