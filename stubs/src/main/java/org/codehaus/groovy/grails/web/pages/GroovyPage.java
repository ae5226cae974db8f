// Stand-in for Grails 1.0's org.codehaus.groovy.grails.web.pages.GroovyPage (base class of compiled GSP pages), written from its callers.
package org.codehaus.groovy.grails.web.pages;

import com.ralbefen.ASE.pscript.GTemplate;
import com.ralbefen.ASE.pscript.ScrProperties;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.slf4j.Logger;

/**
 * A page made by Parse. Its run() writes the page to the binding variable "out" (a Writer).
 */
public abstract class GroovyPage extends Script implements GTemplate {

	/**
	 * Writes a value of the page to "out": text as it is, an expression's value as Groovy prints
	 * it, null as nothing.
	 */
	protected void writeOut(Object value) throws IOException {
		if (value == null) return;
		((Writer) getProperty("out")).write(value instanceof String ? (String) value : InvokerHelper.toString(value));
	}

	/**
	 * Runs the page with context, logger and out bound, keeping the variables bound before.
	 */
	public Object run(ScrProperties _properties, Logger _logger, StringWriter _stringWriter) {
		Binding binding = new Binding(new HashMap<Object, Object>(getBinding().getVariables()));
		binding.setVariable("context", _properties);
		binding.setVariable("logger", _logger);
		binding.setVariable("out", _stringWriter);
		setBinding(binding);
		return run();
	}
}
