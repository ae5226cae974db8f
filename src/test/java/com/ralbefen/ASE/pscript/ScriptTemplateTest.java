/*
 * Runs the script template language end to end: a type-S mail job whose handler renders a template
 * for each record, plus direct compiles of templates and handler scripts. run builds a Message
 * from a context that holds _TEMPLATE and calls prepareTemplate before execTemplate. runHandler
 * compiles with CompileFrontEndNewBackup and executes the result in a PscriptVM that writes to a
 * StringWriter. The tests cover if/else-if chains, while loops whose condition is computed again
 * at end while, comments inside scriptlets, preview output and blank lines.
 */
package com.ralbefen.ASE.pscript;

import static com.ralbefen.ASE.AseJob.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.ASE.AseJob;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.TestServer;

/**
 * Script templates compiled by CompileFrontEnd through Message, and handler scripts of type S
 * (CompileFrontEnd for mail, CompileFrontEndNewBackup for the other channels), run by PscriptVM.
 */
public class ScriptTemplateTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.init();
		TestServer.startBehindLicence();
	}

	private static String run(String template, Object... keyValues) throws Exception {
		ScrProperties context = context(keyValues);
		context.put("_TEMPLATE", template);
		Message message = new Message(context);
		message.prepareTemplate();
		return message.execTemplate();
	}

	/** Compiles and runs a script the way a type-S handler of a non-mail channel is run. */
	private static String runHandler(String handler, ScrProperties context) throws Exception {
		PscriptVM vm = new PscriptVM(new CompileFrontEndNewBackup().processFrontEnd(handler));
		// The context is set before exec, so the script can read it and put values in it, as the
		// loop test reads OUT back.
		vm.setContext(context);
		StringWriter out = new StringWriter();
		vm.exec(out);
		return out.toString();
	}

	@Test
	public void mailJobWithScriptHandlerRendersEachRecord() throws Exception {
		String tid = "00000000000050120240101000001";
		File out = new File(TestServer.HOME, "j18_" + tid + ".txt");
		out.delete();
		// prepareTemplate runs once; then for each record the handler calls next, execTemplate and
		// writeContents. The reader is put in the context so the template can fetch it as record.
		String handler = "<% msg = new com.ralbefen.ASE.pscript.Message(context)\n"
				+ "msg.prepareTemplate()\n"
				+ "rd = new com.ralbefen.ASE.agent.util.TextReader(context)\n"
				+ "context.put(\"record\", rd)\n"
				+ "out = new com.ralbefen.ASE.agent.fileagent.FileAgent3(\"" + out.getPath() + "\")\n"
				+ "more = rd.next()\n"
				+ "while(more)\n"
				+ "body = msg.execTemplate()\n"
				+ "out.writeContents(body)\n"
				+ "more = rd.next()\n"
				+ "end while\n"
				+ "out.close() %>";
		// Line feeds in the text come out as CRLF, and writeContents adds one more after each
		// body, giving three lines per record; the // comment inside the expression leaves no
		// output, and the loop prints a star while the counter is at most 2.
		String template = "<% r = context.get(\"record\")\n"
				+ "grade = r.getString(\"GRADE\")\n"
				+ "gold = grade.equals(\"G\")\n"
				+ "silver = grade.equals(\"S\") %>Dear <%=(r.getString(\"NAME\")) // name, as listed %>,\n"
				+ "<% // the grade line\n"
				+ "if(gold) %>Gold<% else if(silver) %>Silver<% else %>Basic<% end if %>.\n"
				+ "<% c = new com.ralbefen.ASE.agent.util.IntCounter(1)\n"
				+ "more = c.le(\"2\") %>Stars:<% while(more) %>*<% x = c.Inc()\n"
				+ "more = c.le(\"2\")\n"
				+ "end while %>";
		String list = "SEQ\tCODE\tEMAIL\tNAME\tGRADE\n1\t701\tkim@mts.example\tKim\tG\n"
				+ "2\t701\tlee@mts.example\tLee\tS\n3\t701\tpark@mts.example\tPark\tB";
		String answers = TestServer.talk(AseJob.mail(tid, "S", handler, list, AseJob.data("TEMPLATE", template)));
		assertTrue(answers, answers.contains("250 commit OK"));
		String expected = "Dear Kim,\r\nGold.\r\nStars:**\r\n" + "Dear Lee,\r\nSilver.\r\nStars:**\r\n"
				+ "Dear Park,\r\nBasic.\r\nStars:**\r\n";
		assertEquals(expected, AseJob.waitForText(out, expected));
	}

	@Test
	public void ifElseIfElseRunsOneBody() throws Exception {
		String template = "<% if(context.get(\"A\")) %>A<% else if(context.get(\"B\")) %>B"
				+ "<% else if(context.get(\"C\")) %>C<% else %>D<% end if %>.";
		StringBuilder sb = new StringBuilder();
		// Bits 4, 2 and 1 of k set A, B and C; the first true branch wins, or D when none is true,
		// so k = 3 (B and C) gives B.
		for (int k = 0; k < 8; k++) sb.append(run(template, "A", (k & 4) != 0, "B", (k & 2) != 0, "C", (k & 1) != 0));
		assertEquals("D.C.B.B.A.A.A.A.", sb.toString());
	}

	/**
	 * The timeout ends the test if a loop condition is never computed again.
	 */
	@Test(timeout = 20000)
	public void endWhileComputesTheConditionAgain() throws Exception {
		// a plain Boolean right after text: the text before the loop is not printed again
		assertEquals("Items:[1][2][3].", run("<% c = new com.ralbefen.ASE.agent.util.IntCounter(1)\r\n"
				+ "more = c.le(\"3\") %>Items:<% while(more) %>[<%=(c.Inc())%>]<% more = c.le(\"3\")\r\nend while %>."));
		// a condition on two values: the value changed in the loop is read again
		ScrProperties context = context();
		// The while condition reads n, which the body reassigns; the loop stops once n is 4,
		// leaving 123.
		runHandler("<% m = new com.ralbefen.ASE.agent.util.Math()\n"
				+ "c = new com.ralbefen.ASE.agent.util.IntCounter(1)\n"
				+ "sb = new java.lang.StringBuffer()\n"
				+ "n = c.toString()\n"
				+ "while(m.isGreaterEqual(\"3\", n))\n"
				+ "sb.append(n)\n"
				+ "x = c.Inc()\n"
				+ "n = c.toString()\n"
				+ "end while\n"
				+ "s = sb.toString()\n"
				+ "context.put(\"OUT\", s) %>", context);
		assertEquals("123", context.get("OUT"));
	}

	@Test
	public void commentsLeaveNoCode() throws Exception {
		// A // comment in an expression scriptlet is dropped, but // inside a quoted string, as in
		// the second key, is kept.
		assertEquals("Hi Kim!", run("Hi <%=(context.get(\"N\")) // the name, as given %>!", "N", "Kim"));
		assertEquals("Kim", run("<%=(context.get(\"http://mts.example/N\"))%>", "http://mts.example/N", "Kim"));
		// The handler compiler drops such a comment too; only the start of its output is compared.
		assertTrue(runHandler("Hi <%=(context.get(\"N\")) // the name, as given %>!", context("N", "Kim")).startsWith("Hi Kim"));
		// a comment-only scriptlet between texts, then a jump: the text after the end if stays
		String template = "Hello\r\n<% // header %>\r\nDear,\r\n<% if(context.get(\"A\")) %>Gold<% end if %>\r\nBye";
		// A line break right after a scriptlet's closing tag is dropped, after the comment and
		// after end if alike, so Gold and Bye join.
		assertEquals("Hello\r\nDear,\r\nGoldBye", run(template, "A", true));
		assertEquals("Hello\r\nDear,\r\nBye", run(template, "A", false));
	}

	@Test
	public void previewWritesTheResult() throws Exception {
		ScrProperties context = context("_TID", "00000000000050220240101000002", "_CUSTOMER_NIC", "kim", "N", "Kim",
				"_TEMPLATE", "Hi <%=(context.get(\"N\"))%>");
		Message message = new Message(context);
		message.prepareTemplate();
		// The result is returned and also written to the preview folder, named by tid and
		// _CUSTOMER_NIC.
		assertEquals("Hi Kim", message.execPreviewTemplate());
		File preview = new File(Config.getSpool() + "/preview/00000000000050220240101000002_kim.html");
		assertEquals("Hi Kim", new String(Files.readAllBytes(preview.toPath())));
	}

	@Test
	public void blankLinesInTextStay() throws Exception {
		// Each line feed becomes CRLF, and the empty line between them is kept.
		assertEquals("Dear Kim,\r\n\r\nBye", run("Dear <%=(context.get(\"N\"))%>,\n\nBye", "N", "Kim"));
	}
}
