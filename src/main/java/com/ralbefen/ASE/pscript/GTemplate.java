/*
 * Declares one run method taking script properties, a logger and a writer, plus a shared logger.
 */
package com.ralbefen.ASE.pscript;

import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface GTemplate {

	static final Logger logger = LoggerFactory.getLogger(GTemplate.class);
	public Object run ( ScrProperties _properties, Logger _logger, StringWriter _stringWriter );

}
