package com.ralbefen.ASE.pscript;

import com.ralbefen.ASE.agent.dbagent.DBConnection;
import com.ralbefen.ASE.agent.dbagent.DBPreparedStatement;
import com.ralbefen.ASE.agent.dbagent.DBRecordSet;
import com.ralbefen.ASE.agent.fileagent.FileAgent;
import com.ralbefen.ASE.agent.util.TextReader;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * PCB (Process Control Block)
 * 	Instruction 진행에해서 symbol, stack를 관리 
 * (PCB안에 input, output을 가지고 있음)
 * 
 * - symboltable : 인스턴스를 저장하기 위한 테이블 
 * - out  : 스트립트 결과를 가지고 있기 위한 곳
 * - stack  : 직전의 값을 저장하기 위한 곳 
 * - pc  : program counter 
 * </pre>
 */
public class PCB {
	/**
	 * Per-run execution state. Hashtable rejects null keys and values, so a null cannot be stored
	 * as a symbol.
	 */
	private static final Logger logger = LoggerFactory.getLogger(PCB.class);
	private Hashtable symboltable;
	/**
	 * Printout instructions and the Response instance both write here, so their output stays in
	 * instruction order.
	 */
	public StringWriter out; // 최종 script 결과를 push
	/**
	 * Holds only the most recent value: push overwrites it and pop does not clear it.
	 */
	private Object stack; // 임시로 object를 보관
	/**
	 * Index of the next instruction; every instruction executed must advance or reassign it.
	 */
	public int pc = 0;

	public PCB() {
		symboltable = new Hashtable();
		out = new StringWriter();
	}

	/**
	 * SetInstruction일때 id(변수 명)에 해당 value를 저장 CALL Instruction일때 user_class 또는
	 * business class에 대한 object 저장 다른 instruction이 실행될때 해당 recordset(결과)에 대한
	 * object 저장
	 * 
	 * @param id
	 *            변수명
	 * @param obj
	 *            instance의 object
	 * 
	 */
	public void setSymbol(String id, Object obj) {
		// A null obj makes Hashtable throw NullPointerException; an existing id is overwritten.
		symboltable.put(id, obj);
	}

	/**
	 * stack에 저장한다
	 * 
	 * @param obj
	 *            instance object
	 */
	public void push(Object obj) {
		stack = obj;
	}

	/**
	 * stack에서 해당 object를 꺼낸다
	 * 
	 * @return 해당 instance object
	 */
	public Object pop() {
		return stack;
	}

	/**
	 * symboltable에 저장된 모든 객체에 대해 close메서드를 실행하여 자원 해제를 한다. 각 next() 에서 생성된 resource는
	 * 여기서 해제한다. call() instruction 이 실행되어 instantiate된 instance의 resource들을
	 * free시키기 위해서.
	 */
	public void close() {
		// Calls close on every symbol, including reusable DB and reader objects. Each failure is
		// swallowed so one bad close does not stop the rest.
		try {
			if (symboltable != null) {
				Enumeration enumKeys = symboltable.keys();
				String key = null;
				Object obj = null;
				while (enumKeys.hasMoreElements()) {
					key = String.valueOf(enumKeys.nextElement());
					obj = symboltable.get(key);
					if (obj != null) {
						try {
							if (obj instanceof TextReader) {
								logger.info("[PCB] com.imas.ASE.agent.util.TextReader close()...");
								((TextReader) obj).close();

							}

							if (obj instanceof DBConnection) {
								((DBConnection) obj).close();
							}
							
							if (obj instanceof FileAgent) {
								((FileAgent) obj).close();
							}
							// Any object with a public no-argument close is also closed by
							// reflection; objects without one throw NoSuchMethodException, which
							// is ignored.
							Method method = null;
							try {
								if ((method = obj.getClass().getMethod("close",
										null)) != null) {
									method.invoke(obj, null);
								}
							} catch (Exception e) {
								// ignore error
							}
							// TextReader, DbConnection 이면 여기서 close()메서드를 실행
							method = null;
						} catch (Exception e) { // 꼭 Exception으로 모두 받는다. *
							// ignore error

						}
						obj = null;

					}
				}
			}
			// After this the fields are null, so the PCB cannot be used again; getBySymbol would
			// throw NullPointerException.
			IOUtil.closeQuietly(out);
			if (stack != null)
				stack = null;
			if (symboltable != null)
				symboltable = null;
		} catch (Exception e) { // 꼭 Exception으로 모두 받는다. *
			// ignore error

		}
	}

	/**
	 * symboltable에 저장된 객체 중 FileAgent만 close하고, DB/TextReader/ScrProperties 등
	 * 재사용되는 자원과 close메서드를 가진 객체는 닫지 않는다. out을 닫고 symboltable, stack을 비운다.
	 */
	public void closeTemplate() {
		// Closes only FileAgent. Listed shared types and any other object with a public close are
		// left open for the caller.
		try {
			if (symboltable != null) {
				Enumeration enumKeys = symboltable.keys();
				String key = null;
				Object obj = null;
				while (enumKeys.hasMoreElements()) {
					key = String.valueOf(enumKeys.nextElement());
					obj = symboltable.get(key);
					if (obj != null) {
						try {
							if (obj instanceof TextReader
									|| obj instanceof ScrProperties
									|| obj instanceof DBConnection
									|| obj instanceof DBRecordSet
									|| obj instanceof DBPreparedStatement
									|| obj instanceof iConnection
									|| obj instanceof iResultSet
									|| obj instanceof iPreparedStatement
									|| obj instanceof Connection
									|| obj instanceof ResultSet
									|| obj instanceof PreparedStatement)
								continue;
							
							if (obj instanceof FileAgent) {
								((FileAgent) obj).close();
							}
							Method method = null;
							// getMethod throws when there is no close method; the catch below
							// skips such objects.
							if ((method = obj.getClass().getMethod("close",
									null)) != null) {

								continue;
							}

							obj = null;
						} catch (Exception e) { // 꼭 Exception으로 모두 받는다. *
							// ignore error

						}
					}
				}
			}

			IOUtil.closeQuietly(out);
			if (stack != null)
				stack = null;
			if (symboltable != null)
				symboltable = null;
		} catch (Exception e) { // 꼭 Exception으로 모두 받는다. *
			// ignore error

		}
	}

	/**
	 * 해당 변수에 저장된 instance(결과값)을 반환한다.
	 * 
	 * @param id
	 *            변수 명
	 * 
	 * @return 해당 변수에 저장된 instance의 결과값
	 * @throws ASERuntimeException
	 */
	public Object getBySymbol(String id) throws ASERuntimeException {
		// 저장된 값 조회

		Object rtnobj = symboltable.get(id);

		// Missing symbols are always an error, never null.
		if (rtnobj != null)
			return rtnobj;
		else
			throw new ASERuntimeException(id + ": 인스턴스가 존재치 않습니다.");
	}
}
