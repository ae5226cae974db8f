package com.ralbefen.mts.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralbefen.mts.TestServer;

/** J17, old path: with use.dnsjava=off a mail job finds MX and A through MxSearch, NsLookup and DnsMessage. */
public class OldDnsPathTest {

	@Test
	public void mailIsRoutedByTheMxOfTheLocalDns() throws Exception {
		TestServer.init("use.dnsjava=off", "dns.server=127.0.0.1");
		TestServer.startBehindLicence();
		try (DnsAnswerer dns = new DnsAnswerer(60, "smtp", "old.mts.example"); SmtpSink sink = new SmtpSink(25)) {
			TestServer.talk(Jobs.mailJob(730, "R", "kang@old.mts.example", "who@gone.mts.example"));
			assertEquals("kang@old.mts.example|250\nwho@gone.mts.example|610\n", Jobs.waitForRows(
					"SELECT customer_email, error_cd FROM nvsendlog WHERE campaign_no=730 ORDER BY customer_email", 2));
			assertTrue(sink.mails.get("kang@old.mts.example").contains("Hello kang"));
			assertTrue(dns.questions.toString(), dns.questions.contains("old.mts.example. MX")
					&& dns.questions.contains("smtp.old.mts.example. A") && dns.questions.contains("gone.mts.example. A"));
		}
	}
}
