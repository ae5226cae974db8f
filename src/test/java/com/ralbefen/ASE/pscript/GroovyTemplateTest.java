/*
 * Compiles GSP-style templates through Message and runs them with the context bound in, both
 * inside a mail job and by direct calls. A template is prepared under a name and later run by that
 * name, so prepare must come before exec. The message helper gives every direct test the same tid
 * and handler 0, and the tid also names the preview file. The tests cover custom variable markers,
 * line breaks per channel, e-care trace bindings, and template errors in and out of preview.
 */
package com.ralbefen.ASE.pscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.ASE.AseJob;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.TestServer;
import com.ralbefen.sw.tms.tm.Const;

/** GSP templates compiled and run by Message (prepareGroovyTemplate..., execGroovy...). */
public class GroovyTemplateTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.init();
		TestServer.startBehindLicence();
	}

	private static Message message(Object... keyValues) {
		// _TID and _HANDLER_ID are put after the caller's pairs, so they override any given.
		ScrProperties context = AseJob.context(keyValues);
		context.put("_TID", "00000000000051020240101000010");
		context.put("_HANDLER_ID", "0");
		return new Message(context);
	}

	@Test
	public void mailJobWithGroovyHandlerRendersEachRecord() throws Exception {
		String tid = "00000000000051120240101000011";
		File out = new File(TestServer.HOME, "j19_" + tid + ".txt");
		out.delete();
		String handler = "import com.ralbefen.ASE.agent.util.TextReader\n"
				+ "import com.ralbefen.ASE.pscript.Message\n"
				+ "def record = new TextReader(context)\n"
				+ "context.put('record', record)\n"
				+ "def message = new Message(context)\n"
				+ "message.setBindingProperty('record', record)\n"
				+ "message.prepareGroovyTemplateWithCustomVariable('[$', ']', \"<%=record.getString('\", \"')%>\", true)\n"
				+ "def sb = new StringBuilder()\n"
				+ "while (record.next()) sb << message.execGroovyTemplate() << '|'\n"
				+ "new File('" + out.getPath() + "').text = sb.toString()";
		// The second record's grade is S, so its output skips the gold part.
		String template = "Dear [$Customer Name]<% if (record.getString('GRADE') == 'G') { %> (gold)<% } %>, "
				+ "${record.getString('EMAIL').toUpperCase()}";
		String list = "SEQ\tCODE\tEMAIL\tNAME\tGRADE\n1\t701\tkim@mts.example\tKim\tG\n2\t701\tlee@mts.example\tLee\tS";
		String answers = TestServer.talk(AseJob.mail(tid, "G", handler, list, "_SERVICE_TYPE=S",
				"_FIELD_NAMES=EMAIL\tNAME\tGRADE", "_FIELD_DESCRIPTIONS=Email\tCustomer Name\tGrade",
				AseJob.data("TEMPLATE", template)));
		assertTrue(answers, answers.contains("250 commit OK"));
		String expected = "Dear Kim (gold), KIM@MTS.EXAMPLE|Dear Lee, LEE@MTS.EXAMPLE|";
		assertEquals(expected, AseJob.waitForText(out, expected));
	}

	@Test
	public void lineBreaksOfTextChannelsBecomeLineFeed() throws Exception {
		String saved = Const.LINE_FEED;
		// LINE_FEED is static and shared, so it is restored in finally for the other tests.
		Const.LINE_FEED = "|";
		try {
			for (String channel : new String[] { "S", "T", "A", "M" }) {
				Message message = message("_CHANNEL_TYPE", channel);
				message.prepareGroovyTemplate("LF", "a\r\nb\nc${'d'}");
				// For S, T and A both CRLF and LF become LINE_FEED; for M the text stays as
				// written.
				assertEquals(channel, "M".equals(channel) ? "a\r\nb\ncd" : "a|b|cd", message.execGroovyTemplate("LF"));
			}
		} finally {
			Const.LINE_FEED = saved;
		}
	}

	@Test
	public void ecareMailBindsRejectAndLinkTrace() throws Exception {
		Message message = message("_CHANNEL_TYPE", "M", "_CLIENT", "ec", "_PREVIEW_YN", "N", "_SEND_MODE", "R",
				"_CAMPAIGN_NO", "512", "_RESULT_SEQ", "7", "_START_DATE", "20240101", "_END_DATE", "20240115",
				"_LIST_SEQ", "0000000003", "_CUSTOMER_ID", "kim", "_CUSTOMER_EMAIL", "kim@mts.example",
				"_RECEIVE_REJECT_URL", "http://127.0.0.1/reject?m=context.get(\"_SEND_MODE\")&c=context.get(\"_CAMPAIGN_NO\")",
				"_LINK_TRACE_URL", "http://127.0.0.1/link?r=context.get(\"_RESULT_SEQ\")&l=context.get(\"_LIST_SEQ\")");
		// With client ec outside preview, Reject and LinkTrace are bound to their URLs with each
		// context.get call filled in.
		message.prepareGroovyTemplate("EC", "${Reject} ${LinkTrace}");
		assertEquals("http://127.0.0.1/reject?m=R&c=512 http://127.0.0.1/link?r=7&l=0000000003", message.execGroovyTemplate("EC"));
		message = message("_CHANNEL_TYPE", "M", "_CLIENT", "ec", "_PREVIEW_YN", "Y");
		message.prepareGroovyTemplate("EC", "[${Reject}][${LinkTrace}]");
		// In preview both are bound to empty strings.
		assertEquals("[][]", message.execGroovyTemplate("EC"));
	}

	@Test
	public void previewShowsTheErrorAndWritesTheFile() throws Exception {
		Message message = message("_CHANNEL_TYPE", "M", "_PREVIEW_YN", "N", "_CUSTOMER_NIC", "kim", "N", "Kim");
		// X is absent, so calling length on null throws, and outside preview the
		// NullPointerException reaches the caller.
		message.prepareGroovyTemplate("BAD", "first\r\n${context.get('X').length()}");
		try {
			message.execGroovyTemplate("BAD");
			fail("a failing template throws outside preview");
		} catch (NullPointerException e) {
		}
		message = message("_CHANNEL_TYPE", "M", "_PREVIEW_YN", "Y", "_CUSTOMER_NIC", "kim", "N", "Kim");
		message.prepareGroovyTemplate("BAD", "first\r\n${context.get('X').length()}");
		// In preview the same failure comes back as text: an alert div naming the failing line, a
		// rule, then the output written before the error.
		String shown = message.execGroovyTemplate("BAD");
		assertTrue(shown, shown.startsWith("<div class=\"alert_bar\" >Template Error: "));
		assertTrue(shown, shown.contains(" line): writeOut(context.get('X').length())<br>"));
		assertTrue(shown, shown.endsWith("<hr>first\r\n"));

		// record is bound as a map, so record.NAME reads its NAME key.
		message.setBindingProperty("record", java.util.Collections.singletonMap("NAME", "Kim"));
		message.prepareGroovyTemplate("NOTE", "Hi ${record.NAME}");
		assertEquals("Hi Kim", message.execGroovyPreviewTemplate("NOTE"));
		// The preview file is named by tid, _CUSTOMER_NIC and template name.
		File preview = new File(Config.getSpool() + "/preview/00000000000051020240101000010_kim_NOTE.html");
		assertEquals("Hi Kim", new String(Files.readAllBytes(preview.toPath())));
	}
}
