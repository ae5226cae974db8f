/*
 * Provides int arithmetic, comparisons, max/min and string conversions as instance methods. Each
 * String overload trims, parses with Integer.parseInt and calls the int overload, so unparseable
 * or out-of-range text throws NumberFormatException. Because the class is named Math, code in this
 * package that writes Math gets this class instead of java.lang.Math and must qualify the latter.
 */
package com.ralbefen.ASE.agent.util;

public class Math {
	public Math(){
	}
	
	/**
	 * int overflow wraps silently: add(Integer.MAX_VALUE, 1) returns Integer.MIN_VALUE, and
	 * multiply wraps likewise.
	 */
	public int add(int n1, int n2){
		return n1+n2;
	}

	public int add(String s1, String s2){
		return add(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public int subtract(int n1, int n2){
		return n1-n2;
	}

	public int subtract(String s1, String s2){
		return subtract(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public int multiply(int n1, int n2){
		return n1*n2;
	}

	public int multiply(String s1, String s2){
		return multiply(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	/**
	 * Truncates toward zero, so divide(-7, 2) is -3; a zero divisor throws ArithmeticException.
	 */
	public int divide(int n1, int n2){
		return n1/n2;
	}

	public int divide(String s1, String s2){
		return divide(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	/**
	 * The result takes the dividend's sign: remainder(-7, 2) is -1 and remainder(7, -2) is 1.
	 */
	public int remainder(int n1, int n2){
		return n1%n2;
	}

	public int remainder(String s1, String s2){
		return remainder(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public boolean equals(int n1, int n2){
		if(n1 == n2) return true;
		else return false;			
	}
	public boolean eqals(String s1, String s2){
		return equals(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public boolean isGreater(int n1, int n2){
		if(n1 > n2) return true;
		else return false;
	}
	
	public boolean isGreater(String s1, String s2){
		return isGreater(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public boolean isGreaterEqual(int n1, int n2){
		if(n1 >= n2) return true;
		else return false;
	}
	public boolean isGreaterEqual(String s1, String s2){
		return isGreaterEqual(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	public int max(int n1, int n2){
		return (n1 > n2)? n1 : n2;
	}
	public int max(String s1, String s2){
		return max(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}
	/**
	 * Folds pairwise: max(4, 9, 2) computes max(4, 9) = 9, then max(9, 2) = 9.
	 */
	public int max(int n1, int n2, int n3){
		return max(max(n1, n2),n3);
	}
	public int max(String s1,  String s2, String s3){
		return max(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()), Integer.parseInt(s3.trim()));
	}

	public int min(int n1, int n2){
		return (n1 < n2)? n1 : n2;
	}
	public int min(String s1, String s2){
		return min(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
	}

	/**
	 * min(5, 3, 8) computes min(5, 3) = 3, then min(3, 8) = 3.
	 */
	public int min(int n1, int n2, int n3){
		return min(min(n1, n2), n3);
	}
	public int min(String s1, String s2, String s3){
		return min(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()), Integer.parseInt(s3.trim()));
	}


	/**
	 * Parses a trimmed string: "  42 " yields 42, while "4.2" throws NumberFormatException.
	 */
	public int string2Int(String str){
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
