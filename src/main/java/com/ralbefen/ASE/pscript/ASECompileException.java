package com.ralbefen.ASE.pscript;

/**
 * Script 내의 Compile 관련 Exception 을 처리하기 위한 Class
 */
public class ASECompileException extends ASEException {
  public ASECompileException () {
  }

  /**
   * The message is logged at error level by the ASEException constructor. Catching ASEException
   * also catches this type.
   */
  public ASECompileException (String gripe) {
    super(gripe);
  }

}
