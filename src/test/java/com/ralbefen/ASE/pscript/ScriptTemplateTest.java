package com.ralbefen.ASE.pscript;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.mts.TestServer;

/** J18: script templates compiled by CompileFrontEnd and run by PscriptVM through Message. */
public class ScriptTemplateTest {

	@BeforeClass
	public static void config() throws Exception {
		TestServer.init();
	}

	private String run(String template) throws Exception {
		ScrProperties context = new ScrProperties();
		context.put("NAME", "Kim");
		context.put("_TEMPLATE", template);
		Message message = new Message(context);
		message.prepareTemplate();
		return message.execTemplate();
	}

	@Test
	public void printsValues() throws Exception {
		assertEquals("Hello Kim!", run("Hello <%=(context.get(\"NAME\"))%>!"));
	}
}
