/*
 * Formats strings for output. formatData lays input characters into a literal pattern from the
 * right and masks some of them, while formatDouble and formatInt hand the work to DecimalFormat.
 * logParser splits a delimited line into trimmed tokens. The remaining methods are int arithmetic,
 * comparison and conversion helpers that trim and parse strings with Integer.parseInt before
 * calling their int overloads. Only formatData is static; the others need an instance, which holds
 * no state.
 */
package com.ralbefen.ASE.agent.util;

import com.ralbefen.mts.MtsStart;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.Vector;

/**
 * 데이터의 format을 설정한다.
 */
public class DataFormat {

	public DataFormat() throws RuntimeException {}

	/*
	 * 패턴을 뒤에서부터 읽어 '#'은 입력의 글자로 채우고, '*'은 입력 한 글자를 '*'로 가리며,
	 * 그 외 문자는 그대로 넣는다.
	 */
	public static String formatData(String _pattern, String _inputdata){
		// Examples of the right-to-left fill: pattern "###-####" with "1234567" gives "123-4567",
		// and "##**" with "1234" gives "12**". Extra input on the left is dropped. When input runs
		// out, literals are still copied, so "##-##" with "12" gives "-12".
		String strTemp = "";
		try{
			_pattern = _pattern.trim();
			_inputdata = _inputdata.trim();
			
			int strFormetLength = _pattern.length();
			// Input that is blank after trimming returns an empty string, even if the pattern has
			// literal characters.
			if(!_inputdata.equalsIgnoreCase("")){
				int j = _inputdata.length();
				for(int i=strFormetLength-1; i>=0 ; i--){
					char c = _pattern.charAt(i);
					switch (c){
						case '#' :  // 입력의 한 글자
							if(j > 0){
								char d = _inputdata.charAt(j-1);
								strTemp = d + strTemp;
								j--;
							}
							break;
						case '*' :	// 입력 한 글자를 '*'로 가림
							if(j > 0){    
								strTemp = c + strTemp;
								j--;
							}
							break;
						default :
							strTemp = c + strTemp;
					}
				}
			}
		}catch(RuntimeException e) {
			// A null pattern or input fails at trim inside the try, so it surfaces as this generic
			// RuntimeException after the cause is logged.
			MtsStart.logger.error("", e);
			throw new RuntimeException("DataFormat Error");
		}
		return strTemp;
	}

	/**
	 * _pattern tp format to decimail e.g. _pattern : #,###.0
	 */
	 	public String formatDouble(String _pattern, String number) {
        // Parses as a double and formats with a fresh DecimalFormat, e.g. "#,###.0" with "1234.5"
        // gives "1,234.5". Blank input returns "". A non-numeric number or an invalid pattern
        // returns the trimmed input unchanged, and a null number returns null.
        try{
            number = number.trim();
            if(number.equalsIgnoreCase("")) return "";
            double dNumber = Double.parseDouble(number.trim());
            DecimalFormat m_format = new DecimalFormat(_pattern);
            StringBuffer sb = new StringBuffer();
            return m_format.format(dNumber, sb ,new FieldPosition(0)).toString();
        }catch(Exception e){
            return number;
        }

    }

	/**
	 * _param tp format to int
	 */
	public String formatInt(String _pattern, String number) {
        // Unlike formatDouble, nothing is caught here: a bad pattern or non-int text throws to the
        // caller. "#,###" with "1234567" gives "1,234,567".
        DecimalFormat m_format = new DecimalFormat(_pattern);
        int iNumber = Integer.parseInt(number.trim());
        StringBuffer sb = new StringBuffer();
        return m_format.format(iNumber, sb ,new FieldPosition(0)).toString();
    }

	/**
	 * Splits _log on the literal _delim and trims each piece. Adjacent delimiters yield empty
	 * tokens and a trailing delimiter yields a final empty one, so "a| b||c|" with "|" gives [a,
	 * b, , c, ]. Empty input yields one empty token.
	 */
	Vector logParser(String _log, String _delim) {
		int itStart = 0;
		int itEnd = 0;
		Vector vtoken = new Vector();
		int idlenth = _delim.length();
		while (itEnd != -1) {
			itEnd = _log.indexOf(_delim, itStart);

			if (itEnd == -1) {
				vtoken.addElement(_log.substring(itStart, _log.length()).trim());
			} else {
				vtoken.addElement(_log.substring(itStart, itEnd).trim());
			}
			itStart = itEnd + idlenth;
		}
		return vtoken;
	}

	public int add(int n1, int n2)
	{
		return n1+n2;
	}

	public int add(String s1, String s2)
	{
		return add(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public int subtract(int n1, int n2)
	{
		return n1-n2;
	}

	public int subtract(String s1, String s2)
	{
		return subtract(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public int multiply(int n1, int n2)
	{
		return n1*n2;
	}

	public int multiply(String s1, String s2)
	{
		return multiply(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	/**
	 * Truncates toward zero and throws ArithmeticException on a zero divisor. remainder takes the
	 * dividend's sign, so -7 and 2 give -3 and -1.
	 */
	public int divide(int n1, int n2)
	{
		return n1/n2;
	}

	public int divide(String s1, String s2)
	{
		return divide(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public int remainder(int n1, int n2)
	{
		return n1%n2;
	}

	public int remainder(String s1, String s2)
	{
		return remainder(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public boolean equals(int n1, int n2)
	{
		if(n1 == n2) return true;
		else return false;
	}
	public boolean eqals(String s1, String s2)
	{
		return equals(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public boolean isGreater(int n1, int n2)
	{
		if(n1 > n2) return true;
		else return false;
	}

	public boolean isGreater(String s1, String s2)
	{
		return isGreater(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public boolean isGreaterEqual(int n1, int n2)
	{
		if(n1 >= n2) return true;
		else return false;
	}
	public boolean isGreaterEqual(String s1, String s2)
	{
		return isGreaterEqual(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public int max(int n1, int n2)
	{
		return (n1 > n2)? n1 : n2;
	}
	public int max(String s1, String s2)
	{
		return max(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}
	public int max(int n1, int n2, int n3)
	{
		return max(max(n1, n2),n3);
	}
	public int max(String s1,  String s2, String s3)
	{
		return max(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()), Integer.parseInt(s3.trim()));
	}

	public int min(int n1, int n2)
	{
		return (n1 < n2)? n1 : n2;
	}
	public int min(String s1, String s2)
	{
		return min(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public int min(int n1, int n2, int n3)
	{
		return min(min(n1, n2), n3);
	}
	public int min(String s1, String s2, String s3)
	{
		return min(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()), Integer.parseInt(s3.trim()));
	}


	public int string2Int(String str)
	{
		return Integer.parseInt(str.trim());
	}

    public double string2Double(String str){
        return Double.parseDouble(str.trim());
    }
	public String int2String(int val){
		return String.valueOf(val);
	}

    public String double2String(double val){
        return String.valueOf(val);
    }



}
