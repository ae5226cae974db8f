package com.ralbefen.mts.dns;

import static com.ralbefen.mts.Jobs.GROOVY;
import static com.ralbefen.mts.Jobs.campaign;
import static com.ralbefen.mts.Jobs.prepare;
import static com.ralbefen.mts.Jobs.tid;
import static com.ralbefen.mts.Jobs.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import com.ralbefen.mts.TestServer;
import com.ralbefen.mts.mail.DnsAnswer;
import com.ralbefen.mts.mail.SmtpSink;
import com.ralbefen.mts.mail.dns.DnsCacheManager;

/** Cache: DnsCacheManager keeps the MX and A answers of dns.cache.domains for dns.cache.ttl and refreshes them. */
public class DnsCacheTest {

	@Test
	public void cachedAnswersRouteMailWhileTheDnsIsDown() throws Exception {
		TestServer.init("use.dns.cache=on", "dns.cache.domains=cache.mts.example", "dns.cache.ttl=3600", "dns.server=127.0.0.1");
		TestServer.startBehindLicence();
		DnsCacheManager manager;
		// the server's own answers live 1 s
		try (DnsAnswer dns = new DnsAnswer(1, "smtp", "cache.mts.example")) {
			manager = new DnsCacheManager();
			manager.start();
			assertTrue(dns.questions.toString(), dns.questions.contains("smtp.cache.mts.example. A"));
		}
		Thread.sleep(2000);
		try (SmtpSink sink = new SmtpSink(25)) {
			prepare(tid(740));
			TestServer.talk(campaign(tid(740), "R", "G", GROOVY, "yoon,yoon@cache.mts.example,yoon"));
			assertEquals("yoon@cache.mts.example|250\n", waitForRows(1, "SELECT customer_email, error_cd FROM nvsendlog WHERE campaign_no=740"));
			assertTrue(sink.mails.containsKey("yoon@cache.mts.example"));
		}
		// the refresh at the next cache time takes the server's new answer
		try (DnsAnswer dns = new DnsAnswer(1, "mx2", "cache.mts.example")) {
			manager.setCache();
		}
		Lookup lookup = new Lookup("cache.mts.example", Type.MX);
		lookup.setResolver(new SimpleResolver("127.0.0.1"));
		Record[] mx = lookup.run();
		assertEquals("mx2.cache.mts.example.", ((MXRecord) mx[0]).getTarget().toString());
	}
}
