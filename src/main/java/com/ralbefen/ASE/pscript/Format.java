/*
 * Formatting helpers that scripts call, taking and returning strings. They cover money amounts
 * grouped in threes, date-like text split into parts, HTML line handling and character
 * substitution. The money entry points route on the presence of a dot to IntToMoney,
 * IntToUScentMoney or a FloatTo method, and the integer helpers strip leading zeros with
 * ZeroDelete before grouping.
 */
package com.ralbefen.ASE.pscript;

import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Script 수행시 특수한 형태로 값을 변환하여 출력하기 위한 툴
 * Script 에서 사용되는 함수를 정의함
 */
public class Format {
	
	private static final Logger logger = LoggerFactory.getLogger(Format.class);

  public Format() {
  }

  public String toMoney(String str)
  {
    // With a dot, FloatToMoney(String) keeps only the integer part, so "1234.5" gives "1,234".
    int index = str.indexOf(".");
    if(index == -1)
      return IntToMoney(str);
    return FloatToMoney(str);
  }
  
  public String toForeignMoney(String str)
  {
    int index = str.indexOf(".");
    if(index == -1)
      return IntToMoney(str);
    // The fraction is kept with its dot: "1234.50" gives "1,234.50".
    return FloatToMoney(str,true);
  }
  public String toForeignMoneyUScent(String str)
  {
    int index = str.indexOf(".");
    // Text without a dot is read as cents, so "12345" gives "123.45".
    if(index == -1)
      return IntToUScentMoney(str);
    
    return FloatToMoney(str,true);
  }

  
  /**
   * An amount in cents: the digits before the last two are grouped in threes, and the last two
   * follow a dot. "123456" gives "1,234.56". Blank input returns a single space.
   */
  public String IntToUScentMoney(String source)
  {
    StringBuffer buf = new StringBuffer();
    String cent = null;
    
    source = source.trim();
    if(source.length()==0)
        return " ";
    
    String str = ZeroDelete(source);
    // Two or fewer digits come back without a dot, so "05" gives "5".
    if(str.length() <= 2)
      return str;

    // Grouping counts only the digits before the last two. For "1234567", step is 2, so "12," is
    // printed with no comma in the last five digits, and the dot turns "12,34567" into
    // "12,345.67".
    int step = (str.length() - 2) % 3;
    for(int i=0; i<step; i++)
      buf.append(str.charAt(i));

    if(step != 0 && step < str.length()-2)
      buf.append(',');

    for(int i=step; i<str.length(); i++)
    {
      buf.append(str.charAt(i));
      if( (((i-step)+1) % 3)==0 && i-step!=1 && i<(str.length()-3) )
        buf.append(",");
    }
    str            = buf.toString();

    if(str.length() > 2)
    {
      str = str.substring(0, str.length()-2) + "." + str.substring(str.length()-2);
    }
    
    return str;
  }
  public String IntToMoney(String source)
  {
    StringBuffer buf = new StringBuffer();
    
    source = source.trim();
    if(source.length()==0)
        return " ";
    
    String str = ZeroDelete(source);
    // Leading zeros are dropped first, and one or two digits return unchanged, so "007" gives "7".
    if(str.length() <= 2)
      return str;

    // The first group holds length mod 3 digits. For "1234567" that prints "1,", then a comma
    // follows every third digit except the last, giving "1,234,567".
    int step = str.length() % 3;
    for(int i=0; i<step; i++)
      buf.append(str.charAt(i));

    if(step != 0)
      buf.append(',');

    for(int i=step; i<str.length(); i++)
    {
      buf.append(str.charAt(i));
      if( (((i-step)+1) % 3)==0 && i-step!=1 && i!=(str.length()-1) )
        buf.append(",");
    }
    str = buf.toString();

    return buf.toString();
  }

  public String FloatToMoney(String str)
  {
    int index = str.indexOf(".");
    String str1 = IntToMoney(str.substring(0, index));
    String str2 = str.substring(index);
    return str1;
  }

 public String FloatToInt(String str)
  {
    // Text without a dot throws StringIndexOutOfBoundsException, because indexOf returns -1.
    int index = str.indexOf(".");
    String str2 = str.substring(0, index);
    return str2;
  }

  
  public String FloatToMoney(String str,boolean b)
  {
    int index = str.indexOf(".");
    String str1 = IntToMoney(str.substring(0, index));
    String str2 = str.substring(index);
    return str1 + str2;
  }

  public String FloatToFixed(String source)
  {
    source = source.trim();
    int index = source.indexOf(".");
    String str1 = IntToMoney(source.substring(0, index));
    String str2 = source.substring(index);
    String temp = str2;
    int indexcount;
    // Trailing fraction zeros are cut, but one digit stays after the dot: "1234.500" gives
    // "1,234.5" and "1234.000" gives "1,234.0".
    int tindex = str2.lastIndexOf("0");
    if(tindex != -1)
    {
      for(indexcount=str2.length()-1; indexcount>=0; indexcount--)
      {
        index = str2.lastIndexOf("0");
        char ch;
        if((ch = str2.charAt(indexcount)) !='0')
        {
           str2 = temp.substring(0, indexcount+1);
           break;
        }
      }
    }
    else
      str2=temp;
      
    if(str2.length() == 1)
       str2 = str2 + "0";
    return str1 + str2;
  }

  public String ZeroDelete(String str)
  {
    
    // Needs a non-empty string, which is why the callers trim and reject empty input first; an
    // all-zero string such as "000" becomes "0".
    if(str.charAt(0) == '0')
    {
      char temp;
      StringBuffer sb = new StringBuffer();
      for(int i=0; i<str.length(); i++)
      {
        temp = str.charAt(i);
        if(temp != '0')
        {
          sb.append(str.substring(i));
          break;
        }
      }
      String val = sb.toString();
      if(val.equals(""))
        val = "0";
      return val;      
    }
    return str;
  }
  
  public String toDateSmall(String str)
  {
    StringBuffer buf = new StringBuffer();

    str = str.trim();
    // Shorter text comes back trimmed; otherwise only the first eight characters are used, so
    // "abcdefgh" gives "abcd/ef/gh".
    if(str.length() < 8)
      return str;

    buf.append( str.substring(0, 4) );
    buf.append( "/" );
    buf.append( str.substring(4, 6) );
    buf.append( "/" );
    buf.append( str.substring(6, 8) );

    return buf.toString();
  }

  public String toDate(String str)
  {
    StringBuffer buf = new StringBuffer();

    str = str.trim();
    if(str.length() < 8)
      return str;

    buf.append( str.substring(0, 4) );
    // Each of the three parts is followed by a fixed character and a space; text under eight
    // characters comes back trimmed.
    buf.append( "\uB144 " );
    buf.append( str.substring(4, 6) );
    buf.append( "\uC6D4 " );
    buf.append( str.substring(6, 8) );
    buf.append( "\uC77C " );

    return buf.toString();
  }

  public String toTemp(String str)
  {
    StringBuffer buf = new StringBuffer();

    str = str.trim();
    if(str.length() < 6)
      return str;

    // Splits the first six characters four and two around a dot: "abcdef" gives "abcd.ef".
    buf.append( str.substring(0, 4) );
    buf.append( "." );
    buf.append( str.substring(4, 6) );

    return buf.toString();
  }

	public String endToaddSpace(String name) 
	{
	  logger.info(name);
	  String newname = name + "  "; 
	  return newname ;
	}
	
	public String get1LineHtml(String source)
	{
		// Keeps the text up to the first "<br>" and ends it with one: "a<br>b" gives "a<br>", and
		// empty input gives "".
		int end = source.indexOf("<br>");
        StringBuffer sb = new StringBuffer();
		if (source.length() > 0)
		{
			sb.append(end == -1 ? source : source.substring(0, end)).append("<br>");
		}
		return sb.toString();
	}
    public String replace(String source,String rep1,String rep2)
	{
		// rep1 is a set of single characters. Empty tokens are dropped and rep2 goes between the
		// tokens: replace("a,b", ",", ";") gives "a;b".
		StringTokenizer st = new StringTokenizer(source,rep1);
        StringBuffer sb = new StringBuffer();
		while(st.hasMoreTokens())
		{
	        sb.append(st.nextToken()+(st.hasMoreTokens() ? rep2 : ""));
		}
		String dest = sb.toString();
		return dest;
  
    }


    public String LFtoBR(String source)
	{
		// Blank lines collapse: "a\n\nb" gives "a<br>b".
		return replace(source,"\n","<br>");
    
	}

	public String EOL()
	{
		return "\r\n";
	}
	
}
