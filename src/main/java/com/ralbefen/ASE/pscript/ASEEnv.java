package com.ralbefen.ASE.pscript;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Script 실행 환경 (debug 출력 등) 을 정의하는 Class
 */
public class ASEEnv {

  public static PrintWriter debug = null;
  public static String MailAgentSpool;


  public ASEEnv ()
    throws ASEException
  {
    try {
      // Each construction replaces the shared static writer. It has no autoflush, so output
      // appears only when flushed.
      debug = new PrintWriter(new OutputStreamWriter(System.err));
    }
    catch (Exception e) {
      throw new ASEException(e.toString());
    }
  }

}
