/*
 * Supplies long-valued arithmetic, comparisons, max/min and string conversions as instance
 * methods, so each operation can be called with numbers or with numeric strings. Every String
 * overload trims its arguments, parses them with Long.parseLong and passes them to the matching
 * long overload. A blank, null or non-numeric string therefore fails with an exception before any
 * arithmetic runs. The class keeps no state, so every instance behaves the same.
 */
package com.ralbefen.ASE.agent.util;

public class BigMath {
	public BigMath(){
	}
	
	/**
	 * Long arithmetic wraps on overflow with no error: add(Long.MAX_VALUE, 1) returns
	 * Long.MIN_VALUE, and subtract and multiply wrap the same way.
	 */
	public long add(long n1, long n2){
		return n1+n2;
	}

	public long add(String s1, String s2){
		return add(Long.parseLong(s1.trim()), Long.parseLong(s2.trim()));
	}

	public long subtract(long n1, long n2){
		return n1-n2;
	}

	public long subtract(String s1, String s2){
		return subtract(Long.parseLong(s1.trim()), Long.parseLong(s2.trim()));
	}

	public long multiply(long n1, long n2){
		return n1*n2;
	}

	public long multiply(String s1, String s2){
		return multiply(Long.parseLong(s1.trim()), Long.parseLong(s2.trim()));
	}

	/**
	 * Truncates toward zero, so divide(-7, 2) is -3; a zero divisor throws ArithmeticException.
	 */
	public long divide(long n1, long n2){
		return n1/n2;
	}

	public long divide(String s1, String s2){
		return divide(Long.parseLong(s1.trim()), Long.parseLong(s2.trim()));
	}

	/**
	 * Takes the sign of the dividend: remainder(-7, 2) is -1 and remainder(7, -2) is 1. This
	 * matches divide, so n2 * divide(n1, n2) + remainder(n1, n2) == n1.
	 */
	public long remainder(long n1, long n2){
		return n1%n2;
	}

	public long remainder(String s1, String s2){
		return remainder(Long.parseLong(s1.trim()), Long.parseLong(s2.trim()));
	}

	public boolean equals(long n1, long n2){
		if(n1 == n2) return true;
		else return false;			
	}
	public boolean eqals(String s1, String s2){
		return equals(Long.parseLong(s1.trim()), Long.parseLong(s2.trim()));
	}

	public boolean isGreater(long n1, long n2){
		if(n1 > n2) return true;
		else return false;
	}
	
	public boolean isGreater(String s1, String s2){
		return isGreater(Long.parseLong(s1.trim()), Long.parseLong(s2.trim()));
	}

	public boolean isGreaterEqual(long n1, long n2){
		if(n1 >= n2) return true;
		else return false;
	}
	public boolean isGreaterEqual(String s1, String s2){
		return isGreaterEqual(Long.parseLong(s1.trim()), Long.parseLong(s2.trim()));
	}

	public long max(long n1, long n2){
		return (n1 > n2)? n1 : n2;
	}
	public long max(String s1, String s2){
		return max(Long.parseLong(s1.trim()), Long.parseLong(s2.trim()));
	}
	/**
	 * Folds pairwise: max(4, 9, 2) computes max(4, 9) = 9, then max(9, 2) = 9.
	 */
	public long max(long n1, long n2, long n3){
		return max(max(n1, n2),n3);
	}
	public long max(String s1,  String s2, String s3){
		return max(Long.parseLong(s1.trim()), Long.parseLong(s2.trim()), Long.parseLong(s3.trim()));
	}

	public long min(long n1, long n2){
		return (n1 < n2)? n1 : n2;
	}
	public long min(String s1, String s2){
		return min(Long.parseLong(s1.trim()), Long.parseLong(s2.trim()));
	}

	public long min(long n1, long n2, long n3){
		return min(min(n1, n2), n3);
	}
	public long min(String s1, String s2, String s3){
		return min(Long.parseLong(s1.trim()), Long.parseLong(s2.trim()), Long.parseLong(s3.trim()));
	}


	public long string2long(String str){
		return Long.parseLong(str.trim());
	}

    public double string2Double(String str){
        return Double.parseDouble(str.trim());
    }
	public String long2String(long val){
		return String.valueOf(val);
	}

    public String double2String(double val){
        return String.valueOf(val);
    }
	
}
