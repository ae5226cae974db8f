/*
 * Sends script print calls to the logger at INFO level. print and println behave the same, and
 * each call becomes one log entry. The Object overloads call toString, so a null argument throws
 * NullPointerException.
 */
package com.ralbefen.ASE.pscript;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug 모드로 실행시 Console 창에 출력되는 정보를 처리하기 위한 Class
 */
public class ASEConsole {
	private static final Logger logger = LoggerFactory.getLogger(ASEConsole.class);

  public void println(String str) {
    logger.info(str);
  }

  public void print(String str) {
    logger.info(str);
  }

  public void println(int n) {
    logger.info(String.valueOf(n));
  }

  public void print(int n) {
    logger.info(String.valueOf(n));
  }

  public void println(Object obj) {
    logger.info(obj.toString());
  }

  public void print(Object obj) {
    logger.info(obj.toString());
  }

  public void println(boolean b) {
    logger.info(String.valueOf(b));
  }

  public void print(boolean b) {
    logger.info(String.valueOf(b));
  }

}
