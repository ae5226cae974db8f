package com.ralbefen.ASE.pscript;

/**
 * Script 수행시 수행에 관한 Exception 을 처리하기 위한 Class
 */
public class ASERuntimeException extends ASEException {
  public ASERuntimeException () {
  }

  /**
   * Logged on creation by the parent constructor. Catching ASEException also catches this type.
   */
  public ASERuntimeException (String gripe) {
    super(gripe);
  }

}
