/*
 * Keeps a running double total fed by ints, floats or numeric text; text that cannot be parsed is
 * logged and leaves the total unchanged.
 */
package com.ralbefen.ASE.pscript;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 값의 누적을 처리하기 위한 Class
 */
public class Accumalator {
	private static final Logger logger = LoggerFactory.getLogger(Accumalator.class);
	
  private double sum = 0;

  public void add(int n) {
    sum += n;
  }

  public void add(float n) {
    sum += n;
  }

  public void add(String n) {
    try{
      logger.info("----" + n);
      sum += Double.valueOf(n.trim()).doubleValue();
    }catch(Exception e){
    	logger.error(e.getMessage(), e);
    }
  }

  public String toStr() {
    // Truncates toward zero: 12.349 becomes 1234 hundredths and prints "12.34", and -1.239 prints
    // "-1.23".
    int temp = (int)(sum * 100);
    return String.valueOf((float)(temp/100.0));
  }

  public void clear() {
    sum = 0;
  }

}
