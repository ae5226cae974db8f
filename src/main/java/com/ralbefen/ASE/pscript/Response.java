package com.ralbefen.ASE.pscript;

import java.io.IOException;
import java.io.Writer;

/**
 * <pre>
 * Response
 * JSP의 Internal Built-in Response Object 의 methods를 지원하기 위한 Script Emulation class.
 * 
 * usage:
 *  &lt;%= Response.write( context.getString("To_LF") ) %&gt;
 * 
 * out은 pcb의 최종 output data저장 객체(StringWriter)이다.
 * </pre>
 */
public class Response {
    
	Writer out = null;

	/**
	 * Response class를 instantiate한다
	 * 
	 * @param out
	 *            pcb에서 가져온 out writer
	 */
	public Response(Writer out) {
		this.out = out;
	}

	/**
	 * out writer에 문자열을 쓰고 flush한다.
	 * 
	 * @exception IOException
	 *                writer에 write하지 못할 때
	 */
	public void write(String str) throws IOException {

		// out is the PCB output writer, so text written here lands between surrounding printout
		// text in script order.
		out.write(str);
		out.flush();
	}

}
