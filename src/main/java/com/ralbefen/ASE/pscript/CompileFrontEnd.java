/*
 * Compiles a template script, given as one string of text with embedded scriptlets between the
 * configured start and end brackets, into a PCode instruction list. processFrontEnd splits each
 * line into text and script parts. Text becomes print instructions. Each script part goes through
 * scanning, which tokenizes it; then parse, which flattens nested calls and arguments into
 * temporary assignments; then generateIntermediateCode, which classifies each line with getType
 * and appends instructions. After the last line, setJumpPoint pairs the if/else if/else/end if and
 * while/end while jumps and fills in their targets, and the code is optimized. The PCode made in
 * the constructor and the bracket and jump stacks are instance state, so a second processFrontEnd
 * call would append to the instructions of the first.
 */
package com.ralbefen.ASE.pscript;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.mts.Config;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;
import java.util.Stack;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompileFrontEnd {
	private static final Logger logger = LoggerFactory.getLogger(CompileFrontEnd.class);

	/**
	 * Statement kinds returned by getType; the jump kinds are also given to JumpInstruction and
	 * read back by setJumpPoint through getCmd.
	 */
	public static final int NORMAL_ASSERT = 1;
	public static final int FUNCTION_CALL = 2;
	public static final int PROCEDURE_CALL = 3;
	public static final int STARTLOOP = 4;
	public static final int ENDLOOP = 5;
	public static final int BREAK = 6;
	public static final int IF = 7;
	public static final int ELSE = 11;
	public static final int ELSEIF = 12;
	public static final int ENDIF = 8;
	public static final int RESPONSE_WRITE = 9;
	public static final int MEMBER_ASSERT = 10;
	public static final int UNKNOWN = 0;


	public CompileFrontEnd() {
		this.pcode	= new PCode();
	}

	/* 스크립트 주석 기호 */
	final String COMMENT = "//";

	ScrProperties m_spContext			=	null;

	public void setContext(ScrProperties _spContext) {
		m_spContext	=	_spContext;
	}

	/**
	 * The argument is read as the script text itself through a StringReader, not opened as a file.
	 * bScriptLet carries whether the previous line ended inside an open scriptlet, and sbText
	 * gathers text across lines until a scriptlet starts, so neighbouring text lines form one
	 * print. Returns the filled PCode, or null if checkScriptLet rejects a line; bracket errors
	 * arrive as ASECompileException.
	 */
	public PCode processFrontEnd(String _strFilename) throws ASECompileException, Exception {
		BufferedReader brIn	=	null;
		int iLineNo			=	0;
		int iTextFinalLineNo = 0;
		int iFromIndex		// 처리 시작 위치한 포인터
		=	0;
		int iPos			// 검색 위치한 포인터
		=	-1;
		int i				// 루프 인덱스
		=	0;
		boolean bScriptLet	// ASE스크립트 처리중 여부
		=	false;
		String strRec		=	null;
		StringBuffer sbText	=	new StringBuffer();

		// 입력자료 처리
		try {
			brIn	=	new BufferedReader(new StringReader(_strFilename));

			while ((strRec = brIn.readLine()) != null) {
				if (Config.isPscriptTrace()) {
					logger.info(strRec);
				}
				iLineNo++;

				// 스크립틀릿 조건검사
				if (!checkScriptLet(strRec, iLineNo)) {
					return null;
				}

				// 1. 한 라인 내용 검사하여 파스 트리에 반영
				for (iFromIndex = 0 ; iFromIndex < strRec.length() || (strRec.length() == 0 && !bScriptLet) ; ) {
					if (!bScriptLet && -1 != (iPos = strRec.indexOf(Config.getAseScriptStartBracket(), iFromIndex))) {
						bScriptLet	=	true;
						if (iPos > 0) {
							sbText.append(strRec.substring(iFromIndex, iPos));
						}
						if (sbText.length() > 0) {
							processComment(HTML, iLineNo, 0, sbText.toString());
							sbText.setLength(0);
						}

						// Brackets are taken as two characters: with the start bracket found at
						// index 2, scanning resumes at index 4.
						iFromIndex	=	iPos + 2;
					} else if (-1 != (iPos = strRec.indexOf(Config.getAseScriptEndBracket(), iFromIndex))) {
						bScriptLet	=	false;
						if (iPos > 0) {
							// The column passed on is one-based: a script part beginning at index
							// 4 is reported as column 5, and that number also goes into the
							// temporary names made by parse.
							processComment(SCRIPT, iLineNo, iFromIndex + 1, strRec.substring(iFromIndex, iPos));
						}

						iFromIndex	=	iPos + 2;
					} else {
						if (!bScriptLet) {
							// Remembers the last line that ended as text, so the break added after
							// it can be dropped at the end if that was the final line.
							iTextFinalLineNo	=	iLineNo;
							sbText.append(strRec.substring(iFromIndex));
							sbText.append("\r\n");
							break;	// for문을 탈출한다.
						}

						// script처리중이었으며, 열림괄호 처리 다 끝났음
						if (-1 == (iPos = strRec.indexOf(Config.getAseScriptEndBracket(), iFromIndex))) {
							processComment(SCRIPT, iLineNo, iFromIndex + 1, strRec.substring(iFromIndex));
							break;	// for문을 탈출한다.
						} else {
							bScriptLet	=	false;
							processComment(SCRIPT, iLineNo, iFromIndex + 1, strRec.substring(iFromIndex, iPos));
							iFromIndex	=	iPos + 2;
						}
					}
				} // for (iFromIndex = 0; ...)
			} // while ((strRec = brIn.readLine())

			// 1.1 html 내용으로서 default line-feed를 삭제한다.
			if (iTextFinalLineNo == iLineNo && sbText.length() > 0) {
				// Example: final text lines "a" and "b" leave "a\r\nb\r\n", which is cut to
				// "a\r\nb".
				sbText.delete(sbText.lastIndexOf("\r\n"), sbText.length());
			}
			if (sbText.length() > 0) {
				processComment(HTML, iLineNo, 0, sbText.toString());
				sbText.setLength(0);
			}

			// A start bracket that checkScriptLet saw but that was never closed stays on this
			// stack, and its position text, such as "3행 5열", goes into the message.
			if (!m_stcScriptLet.empty()) {
				throw new ASECompileException("[SCRIPT: ERROR] " + m_stcScriptLet.pop() + "의 <%에 대응하는 %>가 없이 스크립트가 종료됨");
			}

			// 2. if, endif 또는 while, end while의 쌍이 맞는지 검사하여
			// intermediate code의 점프번지를 조정한다.
			setJumpPoint();

			pcode.optimize();
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtil.closeQuietly(brIn);
		}

		return pcode;
	}

	/* processComment의 _iType 값 */
	final int SCRIPT		= 1;
	final int HTML			= 2;
	/**
	 * 
	 * @param _iType int type, SCRIPT || HTML
	 * @param _iRow int String row no.
	 * @param _iCol int String 의 열번호
	 * @param _strLine String line contents
	 * @throws ASECompileException
	 * @throws Exception
	 */
	void processComment(int _iType, int _iRow, int _iCol, String _strLine) throws ASECompileException, Exception {
		String str	=	null;

		try {
			// Script parts are trimmed and dropped when empty or starting with "//"; a "//" later
			// in a script line is only stripped for output lines starting with "=(".
			if (SCRIPT == _iType) {
				// 2. Scripting LET, 주석 처리
				str	=	_strLine.trim();
				if (str.length() == 0) {
					return;
				}
				if (str.startsWith(COMMENT)) {
					// 주석으로 시작하는 라인은 무시함
					return;
				}
				if (str.startsWith("=(")) {
					int lastCommentPos = str.lastIndexOf(COMMENT);
					// A comment follows the expression's closing bracket; "//" inside it stays.
					if (lastCommentPos > str.lastIndexOf(')')) {
						str	=	str.substring(0, lastCommentPos);
					}
				}

				// 3. Scan & Parsing
				scanning(str, _iRow, _iCol);
			} else if (pcode.size() > 0 && pcode.getInstAt(pcode.size() - 1) instanceof PrintoutInstruction) {
				// Text right after text (a scriptlet without code between) joins it here, so no
				// instruction is removed after the jump points are set.
				((PrintoutInstruction)pcode.getInstAt(pcode.size() - 1)).append(new PrintoutInstruction(_iRow, _strLine));
			} else {
				// A new print instruction gets the row at which the text was flushed, which is the
				// line where the next scriptlet starts or the last line, not where the text began.
				pcode.append_code(new PrintoutInstruction(_iRow, _strLine));
			}
		} catch (ASECompileException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Holds at most one entry, the position of the currently open start bracket as "N행 M열"; it
	 * persists across lines so a scriptlet may span several lines.
	 */
	Stack m_stcScriptLet						=	new Stack();

	/**
	 * Checks bracket pairing on the raw line before it is split. A start while one is open, or an
	 * end with none open, throws with a one-based row and column. Brackets inside quoted strings
	 * count as well, since no quoting is considered here. Otherwise the method returns true.
	 */
	boolean checkScriptLet(String _strRec, int _iLineNo) throws ASECompileException, Exception {
		int iLength	=	_strRec.length();

		for (int i = 0 ; i < iLength ; i++) {
			if (Config.getAseScriptStartBracket().charAt(0) == _strRec.charAt(i) &&
				i + 1 < iLength &&
				Config.getAseScriptStartBracket().charAt(1) == _strRec.charAt(i+1)) {
				if (!m_stcScriptLet.empty()) {
					throw new ASECompileException("[SCRIPT: ERROR] " + m_stcScriptLet.pop() + "에 \"" + Config.getAseScriptStartBracket() + "\"가 시작됐었는데, " + _iLineNo + "행 " + (i+1) + "열에 \"" + Config.getAseScriptEndBracket() + "\"가 다시 시작됨");
				}
				m_stcScriptLet.push(String.valueOf(_iLineNo) + "행 " + (i+1) + "열");
				// Skips the second bracket character so it is not matched again as the first of
				// another pair.
				i++;
			} else if (Config.getAseScriptEndBracket().charAt(0) == _strRec.charAt(i) &&
					i + 1 < iLength &&
					Config.getAseScriptEndBracket().charAt(1) == _strRec.charAt(i+1)) {
				if (m_stcScriptLet.empty()) {
					throw new ASECompileException("[SCRIPT: ERROR] \"" + Config.getAseScriptStartBracket() + "\"가 시작되기 전에 " + _iLineNo + "행 " + (i+1) + "열에서 \"" + Config.getAseScriptEndBracket() + "\"가 시작되었음");
				}
				m_stcScriptLet.pop();
				i++;
			}
		}

		_strRec	=	null;

		return true;
	}

	/*
	 * 한 라인의 스크립트를 스캔하여 토큰으로 분리한 후, 그 토큰들을 parse()에 넘김
	 */
	void scanning(String _strLine, int _iRow, int _iCol) throws ASECompileException, Exception {
		// 구분기호
		String DELIMITER = "=(,)";
		// Splits on =, (, ), comma and double-quoted strings; text between delimiters is trimmed
		// and kept whole, so spaces never split a token and "end if" stays one token. Example: x =
		// add(a, "b,c") gives x | = | add | ( | a | , | "b,c" | ).
		int iLength 			= _strLine.length();
		int iBeginIndex			= 0;
		int iPos				=	0;
		// One-based columns of open parentheses; used to reject a stray ")" or comma and to name
		// an unclosed "(" in the error.
		Stack stcBraces			=	new Stack();
		int i 					= 0;
		int j					= 0;
		Vector vctTokens		=	new Vector();
		String strToken			=	null;
		/*
		 * DQ : double quotation을 처리하기 위한 변수임
		 */
		boolean bFind			=	false;// 닫는 '"' 발견여부
		StringBuffer sbDQ		=	new StringBuffer();

		try {
			for (i = 0; i < iLength; i++) {
				switch (_strLine.charAt(i)) {
					case '"':
						bFind	=	false;
						sbDQ.setLength(0);
						sbDQ.append(_strLine.charAt(i));	// append '"'
						for (j = i + 1; j < iLength; j++) {
							// Inside a string, backslash-quote adds a bare quote and
							// backslash-backslash a single backslash; any other backslash is kept
							// as is.
							if ('\\' == _strLine.charAt(j)) {
								if (j + 1 < iLength && '"' == _strLine.charAt(j+1)) {
									sbDQ.append("\"");
									j++;
									continue;
								} else if (j + 1 < iLength && '\\' == _strLine.charAt(j+1)) {
									sbDQ.append("\\");
									j++;
									continue;
								}
							}
							sbDQ.append(_strLine.charAt(j));
							if ('"' == _strLine.charAt(j)) {
								// 확인된 것임
								bFind	=	true;
								break;
							}
						}
						if (!bFind) {
							throw new ASECompileException("[SCRIPT: ERROR] scanning: " + _iRow + "행 " + (i+1) + "열의 \"\"가 없음");
						}
						strToken	=	_strLine.substring(iBeginIndex, i).trim();
						if (strToken.length() > 0) {
							vctTokens.add(strToken);
						}
						// The whole literal, quotes included, is one token, so delimiters inside
						// it are not split; scanning resumes after the closing quote.
						vctTokens.add(sbDQ.toString());
						i	=	j;
						iBeginIndex	=	j + 1;

						break;
					case '(':
						strToken	=	_strLine.substring(iBeginIndex, i).trim();
						if (strToken.length() > 0) {
							// "new Foo(" becomes the tokens new, Foo, ( so the keyword is
							// separated from the name before the parenthesis.
							if (strToken.startsWith("new ")) {
								vctTokens.add("new");
								vctTokens.add(strToken.substring("new ".length()).trim());
							} else {
								vctTokens.add(strToken);
							}
						}
						vctTokens.add("(");
						stcBraces.push(String.valueOf(i + 1));
						iBeginIndex	=	i + 1;

						break;
					case ')':
						if (stcBraces.empty()) {
							throw new ASECompileException("[SCRIPT: ERROR] scanning: " + _iRow + "행 " + (i+1) + "열의 ')'에 대응하는 '('가 존재하지 않습니다.");
						}
						stcBraces.pop();
						strToken	=	_strLine.substring(iBeginIndex, i).trim();
						if (strToken.length() > 0) {
							vctTokens.add(strToken);
						}
						vctTokens.add(")");
						iBeginIndex	=	i + 1;

						break;
					case ',':
						// A comma is only accepted inside parentheses, so a top-level comma is a
						// compile error.
						if (stcBraces.empty()) {
							throw new ASECompileException("[SCRIPT: ERROR] scanning: " + _iRow + "행 " + (i+1) + "열의 ','에 '('가 존재하지 않습니다.");
						}
						strToken	=	_strLine.substring(iBeginIndex, i).trim();
						if (strToken.length() > 0) {
							vctTokens.add(strToken);
						}
						vctTokens.add(",");
						iBeginIndex	=	i + 1;

						break;
					case '=':
						strToken	=	_strLine.substring(iBeginIndex, i).trim();
						if (strToken.length() > 0) {
							vctTokens.add(strToken);
						}
						vctTokens.add("=");
						iBeginIndex	=	i + 1;

						break;
					default:
				}
			}
			// i equals the line length here, so this takes the text after the last delimiter.
			if (iBeginIndex < i) {
				strToken	=	_strLine.substring(iBeginIndex).trim();
				if (strToken.length() > 0) {
					vctTokens.add(strToken);
				}
			}

			if (!stcBraces.empty()) {
				// Pops the innermost unclosed "(", so the column named is that of the last one
				// opened.
				throw new ASECompileException("[SCRIPT: ERROR] scanning: " + _iRow + "행 " + stcBraces.pop() + "열의 '('와 일치하는 ')'가 없음");
			}

			parse(vctTokens, _iRow, _iCol);
		} catch (ASECompileException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}

	/*
	 * Parsing: 스크립트를 의미단위로 파싱함.
	 */
	void parse(Vector _vctTokensOfOneLine, int _iRow, int _iCol) throws ASECompileException, Exception {
		if (Config.isPscriptTrace()) {
			logger.info("parse............");
		}

		int iSize 						=	_vctTokensOfOneLine.size();
		// 스크립트를 파싱하여 원자적인 스크립트를 추출하여 만든 라인들로 구성된 벡터
		Vector vctLines 				=	new Vector(iSize);
		Vector vctAtomLine 				=	null;
		// '(' 또는 ','의 위치(index)를 저장하는 스택
		Stack stcBrakets 				= 	new Stack();
		String strId 					= 	null;
		String strToken 				= 	null;
		int iIndex 						= 	0;
		int iStart						=	0;
		int i 							= 	0;
		int j							=	0;

		try {
			/*
			 * 변수 설명:
			 * vctLines = (
			 * 			  (newToken1, "=", "add", "(", "a1" "(", ...,  "a2", ")", ")"),
			 * 			  (newToken1, "=", "Execute", "(", "a1", "=", "(", ..., ")", ")"),
			 * 			  ("$token$", "=")
			 *            )
			 */
			/*
			 * newToken1 = "1R11C0"
			 */

			// 1. 원자적 스크립트 추출
			for (i = 0; i < iSize; i++) {
				// Example for row 5, column 3 and x = add ( a , b ): the comma gives 5R3C0 = a,
				// the ")" gives 5R3C1 = b, and the last line is x = add ( 5R3C0 , 5R3C1 ). For
				// f(g(a)), the lines are id0 = a, then id1 = g ( id0 ), then f ( id1 ).
				if (_vctTokensOfOneLine.get(i).equals("(")) {
					stcBrakets.push(String.valueOf(i));
				} else if (_vctTokensOfOneLine.get(i).equals(")")) {
					iStart	=	Integer.parseInt((String)stcBrakets.pop()) + 1;
					// Empty parentheses make no argument line; their "(" index is already popped.
					if (iStart == i) {
						continue;
					}
					vctAtomLine	=	new Vector();

					strId 	= 	String.valueOf(_iRow) + "R" + _iCol + "C" + iIndex;
					vctAtomLine.add(strId);
					vctAtomLine.add("=");

					for (j = iStart; j < i; j++) {
						if (null != _vctTokensOfOneLine.get(j)) {
							vctAtomLine.add(_vctTokensOfOneLine.get(j));
						}
					}

					// Must follow the copy above, which reads the same range before it is
					// overwritten.
					for (j = iStart; j < i; j++) {
						if (j == iStart) {
							_vctTokensOfOneLine.set(j, strId);
						} else {
							_vctTokensOfOneLine.set(j, null);
						}
					}

					vctLines.add(vctAtomLine);
					vctAtomLine	=	null;

					iIndex++;
				} else if (_vctTokensOfOneLine.get(i).equals(",")) {
					// Pops the "(" or the previous comma and pushes this comma, so the next
					// argument starts after it.
					iStart		=	Integer.parseInt((String)stcBrakets.pop()) + 1;
					stcBrakets.push(String.valueOf(i));
					vctAtomLine	=	new Vector();

					strId 	= 	String.valueOf(_iRow) + "R" + _iCol + "C" + iIndex;
					vctAtomLine.add(strId);
					vctAtomLine.add("=");

					for (j = iStart; j < i; j++) {
						if (null != _vctTokensOfOneLine.get(j)) {
							vctAtomLine.add(_vctTokensOfOneLine.get(j));
						}
					}

					for (j = iStart; j < i; j++) {
						if (j == iStart) {
							_vctTokensOfOneLine.set(j, strId);
						} else {
							_vctTokensOfOneLine.set(j, null);
						}
					}

					vctLines.add(vctAtomLine);
					vctAtomLine	=	null;

					iIndex++;
				}
			}

			// The remaining non-null tokens form the statement itself, added last so all its
			// argument lines run before it.
			vctAtomLine = new Vector();
			for (i = 0; i < iSize; i++) {
				strToken	=	(String)_vctTokensOfOneLine.get(i);
				if (null != strToken) {
					vctAtomLine.add(strToken);
				}
			}
			vctLines.add(vctAtomLine);

			for (i = 0; i < vctLines.size(); i++) {
				vctAtomLine	=	(Vector)vctLines.get(i);
				if (Config.isPscriptTrace()) {
					logger.info(" " + i + " " + vctAtomLine.toString());
				}
			}
			vctAtomLine	=	null;
			/*
			 * 2. intermediate code로 변환함
			 */
			generateIntermediateCode(vctLines, _iRow);
		} catch (ASECompileException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}

	/*
	 * parse()가 만든 원자적 라인들을 intermediate code로 변환하여 pcode에 추가한다.
	 */
	void generateIntermediateCode(Vector _vOneLine, int _iRow) throws ASECompileException, Exception {
		if (Config.isPscriptTrace()) {
			logger.info("generateIntermediateCode............");
		}

		// Pcode index of the first instruction of this source row. Every instruction stores it,
		// and setJumpPoint uses it to jump back to a while condition and to find the jump placed
		// in front of an else-if row.
		int iPcodeIndexOfCurrentRow	=	-1;
		Vector vTokenItem		=	null;

		try {
			int iPodeIndexOfOneLine	=	0;
			while (iPodeIndexOfOneLine < _vOneLine.size())  {

				if (iPodeIndexOfOneLine == 0) {
					// An else-if row starts with a jump that leaves the body above it for the end if.
					if (getType((Vector)_vOneLine.lastElement()) == CompileFrontEnd.ELSEIF) pcode.append_code(new JumpInstruction(_iRow, pcode.size(), 0));
					// Set after the else-if jump, so that jump sits at this index minus one and is
					// skipped when a false jump lands on the else-if condition.
					iPcodeIndexOfCurrentRow = pcode.size();
				}

				vTokenItem	=	((Vector)_vOneLine.elementAt(iPodeIndexOfOneLine));

				if (vTokenItem.size() > 0) {
					switch (getType(vTokenItem)) {
						// Lines from parse always have the form id = ..., so they fall into this
						// case or the next; only a row's last line can be a keyword or output
						// statement.
						case CompileFrontEnd.NORMAL_ASSERT:
							pcode.append_code(
									new SetInstruction(
										_iRow,
										iPcodeIndexOfCurrentRow,
										vTokenItem));
							break;
						case CompileFrontEnd.FUNCTION_CALL:
							pcode.append_code(
									new CallInstruction(
										_iRow,
										iPcodeIndexOfCurrentRow,
										vTokenItem,
										CompileFrontEnd.FUNCTION_CALL));
							// 함수의 결과를 맨 앞의 변수에 담는다.
							pcode.append_code(
									new SetInstruction(
										_iRow,
										iPcodeIndexOfCurrentRow,
										(String)vTokenItem.elementAt(0)));

							break;
						case CompileFrontEnd.PROCEDURE_CALL:
							pcode.append_code(
									new CallInstruction(
										_iRow,
										iPcodeIndexOfCurrentRow,
										vTokenItem,
										0));
							break;
						case CompileFrontEnd.STARTLOOP:
							// Element 2 is the temporary name parse gave the condition, e.g. while
							// ( 5R3C0 ); the target 0 is filled in by setJumpPoint.
							pcode.append_code(
									new JumpInstruction(
										_iRow,
										iPcodeIndexOfCurrentRow,
										0,
										(String)vTokenItem.elementAt(2),
										CompileFrontEnd.STARTLOOP));
							break;
						case CompileFrontEnd.ENDLOOP:
							pcode.append_code(
									new JumpInstruction(
											_iRow,
											iPcodeIndexOfCurrentRow,
											0,
											null,
											CompileFrontEnd.ENDLOOP));
							break;
						case CompileFrontEnd.BREAK:
							pcode.append_code(
									new JumpInstruction(
											_iRow,
											iPcodeIndexOfCurrentRow,
											0));
							break;
						case CompileFrontEnd.IF:
							pcode.append_code(
									new JumpInstruction(
										_iRow,
										iPcodeIndexOfCurrentRow,
										0,
										(String)vTokenItem.elementAt(2),
										CompileFrontEnd.IF));
							break;
						case CompileFrontEnd.ENDIF:
							pcode.append_code(
									new JumpInstruction(
										_iRow,
										iPcodeIndexOfCurrentRow,
										0,
										null,
										CompileFrontEnd.ENDIF));
							break;
						case CompileFrontEnd.RESPONSE_WRITE: {
							// '=' 출력식을 Response.write(...) 호출로 만든다.
							Vector temp_line	=	new Vector();
							// For "=(x)" the last line is = ( id ), so element 2 is the id holding
							// x.
							temp_line.addElement("Response.write");
							temp_line.addElement("(");
							temp_line.addElement((String)vTokenItem.elementAt(2));
							temp_line.addElement(")");
							pcode.append_code(
									new CallInstruction(
										_iRow,
										iPcodeIndexOfCurrentRow,
										temp_line,
										0));
							temp_line	=	null;
							break;
						}
						case CompileFrontEnd.ELSE:
							pcode.append_code(
									new JumpInstruction(
											_iRow,
											iPcodeIndexOfCurrentRow,
											0,
											null,
											CompileFrontEnd.ELSE));
							break;
						case CompileFrontEnd.ELSEIF:
							pcode.append_code(
									new JumpInstruction(
											_iRow,
											iPcodeIndexOfCurrentRow,
											0,
											(String)vTokenItem.elementAt(2),
											CompileFrontEnd.ELSEIF));
							break;
						default:
					}
				}

				iPodeIndexOfOneLine++;
			}
		} catch (ASECompileException ae) {
			throw ae;
		} catch (Exception e) {
			// Other exceptions are rethrown as a plain Exception whose message names this method
			// and the original exception.
			throw new Exception("generateIntermediateCode(): " + e.toString());
		}
	}

	/**
	 * Checks run in order and the first match wins. An output line starting with "=" matches
	 * first. Any line whose second token is "=" matches next. Then come the keywords, compared
	 * ignoring case, and anything else is a procedure call. For example, x = y is an assignment of
	 * 3 tokens, x = f ( a ) is a function call, and a lone "if" falls through to a procedure call.
	 */
	int getType(Vector line) {
		if (line.size() > 0 && ((String)line.elementAt(0)).equals("=")) {
			return	CompileFrontEnd.RESPONSE_WRITE;
		}
		if (line.size() >= 2 && ((String)line.elementAt(1)).equals("=")) {
			if (line.size() == 3) {
				return	CompileFrontEnd.NORMAL_ASSERT;
			} else {
				return	CompileFrontEnd.FUNCTION_CALL;
			}
		}
		if (line.size() > 1 && ((String)line.elementAt(0)).equalsIgnoreCase("while")) {
			return	CompileFrontEnd.STARTLOOP;
		}
		if (line.size() > 1 && ((String)line.elementAt(0)).equalsIgnoreCase("if")) {
			return CompileFrontEnd.IF;
		}
		if (line.size() > 1 && ((String)line.elementAt(0)).equalsIgnoreCase("else") &&
				((String)line.elementAt(1)).equalsIgnoreCase("if")) {
			return CompileFrontEnd.ELSEIF;
		}
		if (line.size() >= 1 && ((String)line.elementAt(0)).equalsIgnoreCase("else if")) {
			return CompileFrontEnd.ELSEIF;
		}
		// else counts only as a single token; else followed by anything but if is a procedure
		// call.
		if (line.size() == 1 && ((String)line.elementAt(0)).equalsIgnoreCase("else")) {
			return CompileFrontEnd.ELSE;
		}
		if (line.size() > 1 && ((String)line.elementAt(0)).equalsIgnoreCase("end") &&
				((String)line.elementAt(1)).equalsIgnoreCase("while")) {
			return	CompileFrontEnd.ENDLOOP;
		}
		if (line.size() >= 1 && ((String)line.elementAt(0)).equalsIgnoreCase("end while")) {
			return	CompileFrontEnd.ENDLOOP;
		}
		if (line.size() > 1 && ((String)line.elementAt(0)).equalsIgnoreCase("end") &&
				((String)line.elementAt(1)).equalsIgnoreCase("if")) {
			return CompileFrontEnd.ENDIF;
		}
		if (line.size() >= 1 && ((String)line.elementAt(0)).equalsIgnoreCase("end if")) {
			return CompileFrontEnd.ENDIF;
		}
		return CompileFrontEnd.PROCEDURE_CALL;
	}

	// setJumpPoint()에서 사용하는 변수들
	int iLine							=	0;
	int iIfLine							=	0;
	int iElseLine						=	0;
	int iEndifLine						=	0;
	int iWhileLine						=	0;
	int iEndWhileLine					=	0;
	int iElseIfLine						=	0;
	int iPrevElseIfLine					=	0;
	/**
	 * Open block markers as "keyword:index", e.g. "if:12"; separate from scanning's local stack of
	 * the same name.
	 */
	Stack stcBraces						=	new Stack();
	String strValue						= 	null;

	/**
	 * Walks the finished pcode once, pushing each if, else, else if and while jump, and resolving
	 * the matching group at end if or end while. Blocks must close in order, so a mismatch such as
	 * end while over an open if throws.
	 */
	void setJumpPoint() throws ASECompileException {
		Instruction inst		=	null;
		JumpInstruction ji		=	null;
		int iIndex				=	0;
		int i					=	0;
		int iPos				=	0;
		String strKeyword		=	null;

		for (i = 0 ; i < pcode.size(); i++) {
			inst	=	pcode.getInstAt(i);
			// 7: 점프 명령
			if (7 == inst.getAct()) {
				ji	=	(JumpInstruction)inst;
				if (CompileFrontEnd.IF == ji.getCmd()) {
					stcBraces.push("if:" + String.valueOf(i));
				} else if (CompileFrontEnd.ELSE == ji.getCmd()) {
					stcBraces.push("else:" + String.valueOf(i));
				} else if (CompileFrontEnd.ELSEIF == ji.getCmd()) {
					stcBraces.push("else if:" + String.valueOf(i));
				} else if (CompileFrontEnd.ENDIF == ji.getCmd()) {
					iEndifLine	=	i;

					if (stcBraces.empty()) {
						throw new ASECompileException("[SCRIPT: ERROR] setJumpPoint: " + ji.getSrcRow() + "행의 end if에 대응하는 if 또는 else가 없음");
					}

					strValue	=	(String)stcBraces.pop();
					iPos		=	strValue.indexOf(":");
					strKeyword	=	strValue.substring(0, iPos);
					iLine		=	Integer.parseInt(strValue.substring(iPos + 1));
					// Example: if at 2, else at 5 and end if at 8 give if → 6, else → 9, end if →
					// 9.
					if (strKeyword.equals("else")) {
						iElseLine	=	iLine;

						if (stcBraces.empty()) {
							throw new ASECompileException("[SCRIPT: ERROR] setJumpPoint: 구문 에러 else...end if에 대응하는 if가 없음");
						}
						strKeyword	=	parseFromStack(stcBraces, strValue, iPos);
						if (strKeyword.equals("else if")) {
							// Example: if at 2, else-if leading jump at 4, else-if row starting at
							// 5 with its jump at 6, else at 8 and end if at 10 give else if → 9,
							// jump at 4 → 11, if → 5, else → 11, end if → 11.
							iElseIfLine	=	iLine;
							((JumpInstruction)pcode.getInstAt(iElseIfLine)).setPoint(iElseLine + 1);
							((JumpInstruction)pcode.getInstAt(((JumpInstruction)pcode.getInstAt(iElseIfLine)).getFirstCodeIndexOfSrcRow() - 1)).setPoint(iEndifLine + 1);
							// Further else ifs are popped from the last one upward: each earlier
							// else if targets the first code of the one after it, and its own
							// leading jump goes to end if plus one.
							do {
								strKeyword = parseFromStack(stcBraces, strValue,
										iPos);
								if (!strKeyword.equals("else if")) break;
								iPrevElseIfLine = iElseIfLine;
								iElseIfLine = iLine;
								JumpInstruction jIPrev = (JumpInstruction) pcode
										.getInstAt(iPrevElseIfLine);
								((JumpInstruction) pcode
										.getInstAt(iElseIfLine)).setPoint(jIPrev
										.getFirstCodeIndexOfSrcRow());
								((JumpInstruction)pcode.getInstAt(((JumpInstruction)pcode.getInstAt(iElseIfLine)).getFirstCodeIndexOfSrcRow() - 1)).setPoint(iEndifLine + 1);
								jIPrev = null;
							} while (true);
							if (strKeyword.equals("if")) {
								iIfLine = iLine;
								JumpInstruction jIPrev = (JumpInstruction) pcode
										.getInstAt(iElseIfLine);
								((JumpInstruction) pcode.getInstAt(iIfLine))
										.setPoint(jIPrev
												.getFirstCodeIndexOfSrcRow());
								jIPrev = null;
								((JumpInstruction) pcode.getInstAt(iElseLine))
										.setPoint(iEndifLine + 1);
								((JumpInstruction) pcode.getInstAt(iEndifLine))
										.setPoint(iEndifLine + 1);
							} else {
								throw new ASECompileException(
										"[SCRIPT: ERROR] setJumpPoint: 구문 에러 "
												+ strKeyword + "else...end if");
							}
						} else {
							if (strKeyword.equals("if")) {
								iIfLine = iLine;
								((JumpInstruction) pcode.getInstAt(iIfLine))
										.setPoint(iElseLine + 1);
								((JumpInstruction) pcode.getInstAt(iElseLine))
										.setPoint(iEndifLine + 1);
								((JumpInstruction) pcode.getInstAt(iEndifLine))
										.setPoint(iEndifLine + 1);
							} else {
								throw new ASECompileException(
										"[SCRIPT: ERROR] setJumpPoint: 구문 에러 "
												+ strKeyword + "else...end if");
							}
						}
					} else if (strKeyword.equals("if")) {
						// Example: if at 2 and end if at 6 give both targets 7.
						iIfLine = iLine;
						((JumpInstruction) pcode.getInstAt(iIfLine))
								.setPoint(iEndifLine + 1);
						((JumpInstruction) pcode.getInstAt(iEndifLine))
								.setPoint(iEndifLine + 1);
					} else {
						// Also reached when end if closes an else if directly, so an else-if chain
						// needs an else before end if.
						throw new ASECompileException(
								"[SCRIPT: ERROR] setJumpPoint: 구문 에러 "
										+ strKeyword + "...end if");
					}
				} else if (CompileFrontEnd.STARTLOOP == ji.getCmd()) {
					stcBraces.push("while:" + String.valueOf(i));
				} else if (CompileFrontEnd.ENDLOOP == ji.getCmd()) {
					if (stcBraces.empty()) {
						throw new ASECompileException("[SCRIPT: ERROR] setJumpPoint: 구문 에러 end while에 대응하는 while가 없음");
					}
					iEndWhileLine	=	i;
					strValue	=	(String)stcBraces.pop();
					iPos		=	strValue.indexOf(":");
					strKeyword	=	strValue.substring(0, iPos);
					iLine		=	Integer.parseInt(strValue.substring(iPos + 1));
					// Example: a while jump at 3 in a row starting at 1 and end while at 9 give
					// while → 10, end while → 1.
					if (strKeyword.equals("while")) {
						iWhileLine	=	iLine;
						((JumpInstruction)pcode.getInstAt(iWhileLine)).setPoint(iEndWhileLine + 1);
						// Back to the first code of the while row, so its condition is computed again.
						((JumpInstruction)pcode.getInstAt(iEndWhileLine)).setPoint(((JumpInstruction)pcode.getInstAt(iWhileLine)).getFirstCodeIndexOfSrcRow());
					} else {
						throw new ASECompileException("[SCRIPT: ERROR] setJumpPoint(): 구문 에러 " + strKeyword + "...end while");
					}
				}
			}
		} // endfor

		// A marker left over means an if or while never closed; the message shows it, e.g.
		// "while:3".
		if (!stcBraces.empty()) {
			throw new ASECompileException("[SCRIPT: ERROR] if 또는 while의 쌍이 맞지 않습니다. " + stcBraces.pop());
		}
	}

	/**
	 * Pops the next marker and returns its keyword; the pcode index goes into the field iLine,
	 * while the arguments are only overwritten locally. An empty stack makes pop throw
	 * EmptyStackException.
	 */
	private String parseFromStack(Stack stcBraces, String strValue, int iPos) throws NumberFormatException {
		String strKeyword="";
		strValue	=	(String)stcBraces.pop();
		iPos		=	strValue.indexOf(":");
		strKeyword	=	strValue.substring(0, iPos);
		iLine		=	Integer.parseInt(strValue.substring(iPos + 1));
		return strKeyword;
	}

	public void setAutoIndent(String _strFilename) throws ASECompileException, Exception {
		final int TAB_SIZE	=	4;

		BufferedReader brIn		=	null;
		String strRec			=	null;
		int iIndent				=	0;
		String strBlank			=	"                                                                                ";

		// 입력자료 처리
		try {
			// Unlike processFrontEnd, the argument here is opened as a file path.
			brIn	=	new BufferedReader(new FileReader(_strFilename));

			while ((strRec = brIn.readLine()) != null) {
				strRec	=	strRec.trim();

				if (strRec.startsWith("while")) {
					iIndent++;
				} else if (strRec.startsWith("end while")) {
					iIndent--;
				} else if (strRec.startsWith("if")) {
					iIndent++;
				} else if (strRec.startsWith("else if")) {
					iIndent--;
					iIndent++;
				} else if (strRec.startsWith("else")) {
					iIndent--;
					iIndent++;
				} else if (strRec.startsWith("end if")) {
					iIndent--;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtil.closeQuietly(brIn);
		}
	}

	/* ***************************************************************** */
	/* ***	기타					***	*/
	/* ***************************************************************** */

	/*** pcode 참조 해제 ***/
	public void close() {
		// Only the field is cleared; a PCode already returned stays with the caller, but any later
		// processFrontEnd call on this instance would hit the null field.
		if (pcode != null) {
			pcode	=	null;
		}
	}

	/**
	 * Null-tolerant wrapper around close().
	 */
	public static void closeQuietly(CompileFrontEnd parser) {
		if (parser != null) {
			parser.close();
		}
	}

	/**
	 * Created once in the constructor and appended to by every compile step until close() clears
	 * it.
	 */
	private PCode pcode;
}
