/*
 * A checked script exception whose message constructor logs the message at ERROR level. Subclasses
 * that pass a message log it too; the no-argument form logs nothing.
 */
package com.ralbefen.ASE.pscript;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Script 내의 일반적인 Exception 을 처리하기 위한 Class
 */
public class ASEException extends Exception {
	private final static Logger logger = LoggerFactory.getLogger(ASEException.class);

	private static final long serialVersionUID = -1114571526443005683L;
  
  public ASEException() {
  }

  public ASEException(String gripe) {
    super(gripe);
    logger.error(gripe);
  }

}
