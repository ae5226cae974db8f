/*
 * Compiles text that mixes HTML with scriptlets between "<%" and "%>" into a PCode instruction
 * list. processFrontEnd reads the text line by line and checks delimiter pairing with
 * checkScriptLet. HTML runs become print instructions. Each script segment goes through
 * processComment and tokenizing, then parse, which flattens nested calls into temporary
 * assignments, then generateIntermediateCode, which classifies each flat statement with getType
 * and appends instructions. Only after every line is appended does setJumpPoint link the
 * if/else/end if and while/end while jumps, and then the PCode is optimized. The pcode field and
 * the delimiter stack are instance state shared by all these steps that outlives a single call,
 * and setAutoIndent is a separate helper that only logs a file's control lines with indentation.
 */
package com.ralbefen.ASE.pscript;

import com.ralbefen.common.io.IOUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;
import java.util.Stack;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompileFrontEndNewBackup {
    private static final Logger logger = LoggerFactory.getLogger(CompileFrontEndNewBackup.class);
    
    /**
     * Statement kinds returned by getType; the if, else, end if, while and end while kinds are
     * also stored as the command of a JumpInstruction, and setJumpPoint matches on them.
     */
    public static final int NORMAL_ASSERT = 1;
    
    public static final int FUNCTION_CALL = 2;
    
    public static final int PROCEDURE_CALL = 3;
    
    public static final int STARTLOOP = 4;
    
    public static final int ENDLOOP = 5;
    
    public static final int BREAK = 6;
    
    public static final int IF = 7;

    /**
     * ELSE takes 11 rather than the next number, which keeps it distinct from ENDIF (8),
     * RESPONSE_WRITE (9) and MEMBER_ASSERT (10).
     */
    public static final int ELSE = 11;

    public static final int ENDIF = 8;
    
    public static final int RESPONSE_WRITE = 9;
    
    public static final int MEMBER_ASSERT = 10;

    public static final int UNKNOWN = 0;

    /**
     * Instruction list that every compile step appends to; it is created once in the constructor,
     * so repeated processFrontEnd calls append to and return the same object.
     */
    private PCode pcode;

    private boolean m_bTrace = false;
    
    public CompileFrontEndNewBackup() {
        pcode = new PCode();
    }
    public void trace(String msg){
        // Messages are logged only after setTrace(true).
        if (m_bTrace)
            logger.info("[CompileFrontEnd] " + msg);
    }
    public void setTrace(boolean bTrace){
        m_bTrace = bTrace;
    }
    
    /**
     * A script segment starting with this marker is skipped whole; in "=(" expressions, text after
     * its last occurrence beyond the final ')' is cut off.
     */
    final String COMMENT = "//";
    
    ScrProperties m_spContext = null;
    
    public void setContext(ScrProperties _spContext){
        m_spContext = _spContext;
    }
    
    /**
     * Splits the content into script (between "<%" and "%>") and HTML parts
     * and compiles them into p-code.
     * @param _strFileContent
     * @throws ASECompileException
     * @throws Exception
     */
    public PCode processFrontEnd(String _strFileContent) throws ASECompileException, Exception {
        BufferedReader brIn = null;
        int iLineNo = 0;
        int iFromIndex = 0;
        int iPos = -1;
        int i = 0; 
        // Carried across lines, so a scriptlet opened on one line keeps the following lines in
        // script mode until "%>" appears; each such line is compiled as its own statement.
        boolean bScriptLet = false;
        String strRec = null;  
        // Gathers HTML over several lines, each ending in "\r\n", and is flushed as one print
        // instruction only when a scriptlet opens or the input ends, so consecutive HTML lines
        // give a single instruction.
        StringBuffer sbText = new StringBuffer();  
        try {  
            brIn = new BufferedReader(new StringReader(_strFileContent));
            while((strRec = brIn.readLine()) != null){
                trace("processFrontEnd: " + strRec);
                iLineNo++;
                
                /*
                 * Check punctuation mark
                 */
                if (!checkScriptLet(strRec, iLineNo))
                    return null;
                
                /*
                 * Divide lines into script and html.
                 */
                iFromIndex = 0;
                // Each pass consumes one segment and moves iFromIndex past the delimiter it
                // stopped at; for "a<%x=1%>b" the passes yield HTML "a", script "x=1" at column 4,
                // then HTML "b" plus a line break.
                while(iFromIndex < strRec.length()) {
                    if (!bScriptLet 
                        && -1 != (iPos = strRec.indexOf("<%", iFromIndex))) {
                        bScriptLet = true;
                        
                        if (iPos > 0)
                            sbText.append(strRec.substring(iFromIndex, iPos));
                        
                        // Flushing the pending HTML before the script keeps print and script
                        // instructions in source order.
                        if (sbText.length() > 0) {
                            processComment(HTML, iLineNo, 0, sbText.toString());
                            sbText.setLength(0);
                        }
                        iFromIndex = iPos + 2;
                    }
                    else if( -1 != (iPos = strRec.indexOf("%>", iFromIndex))) {
                        bScriptLet = false;
                        
                        // iFromIndex + 1 is the 1-based column where the segment starts; parse
                        // builds temporary names from row and column, so segments on the same row
                        // get distinct names. Empty segments such as "<%%>" trim to nothing in
                        // processComment and are dropped there.
                        if (iPos > 0)
                            processComment(
                                SCRIPT, 
                                iLineNo, 
                                iFromIndex + 1, 
                                strRec.substring(iFromIndex, iPos));
                        
                        iFromIndex = iPos + 2;
                    }
                    else if (!bScriptLet) {
                        // Outside a scriptlet with no further "<%", the rest of the line is HTML;
                        // the line break is added back because readLine removes it.
                        sbText.append(strRec.substring(iFromIndex));
                        sbText.append("\r\n");
                        break;
                    }
                    else if ( -1 == (iPos = strRec.indexOf("%>", iFromIndex))) {
                        // An open scriptlet with no "%>" on this line sends the rest of the line
                        // as one complete script statement.
                        processComment(SCRIPT, iLineNo, iFromIndex + 1, strRec.substring(iFromIndex));
                        break;
                    }
                    else {
                        bScriptLet = false;
                        processComment(SCRIPT, iLineNo, iFromIndex + 1, strRec.substring(iFromIndex, iPos));
                        iFromIndex = iPos + 2;
                    }
                }
            }
            // HTML after the last scriptlet is still pending here and would be lost without this
            // flush.
            if (sbText.length() > 0) {
                processComment(HTML, iLineNo, 0, sbText.toString());
                sbText.setLength(0);
            }
            // A non-empty delimiter stack means the last "<%" was never closed; the popped entry
            // is its position label.
            if (!m_stcScriptLet.empty())
                throw new ASECompileException("[SCRIPT: ERROR] "
                    + m_stcScriptLet.pop() 
                    + "의 <%에 대응하는 %>가 없이 스크립트가 종료됨");
            
            /*
             * Set jump points of 'if' and 'while' statement.
             */ 
            setJumpPoint();
            
            // Jumps are linked only after every line has been appended, because an if or while is
            // closed on a later line; optimize runs after the linking.
            pcode.optimize();
            
        } catch (Exception e) {
            throw e;  
        } finally {  
            // The reader is closed whether compilation succeeds or throws.
            IOUtil.closeQuietly(brIn);  
        }
        return pcode;
    }
    
    final int SCRIPT = 1;
    final int HTML = 2;
    /**
     * HTML text becomes one PrintoutInstruction for its row, while script text is trimmed and
     * passed on to tokenizing with its row and column unless it is empty or starts with "//".
     */
    void processComment(int _iType, int _iRow, int _iCol, String _strLine) 
        throws ASECompileException, Exception {
        String str = null;
        
        try {
            if (SCRIPT == _iType) {
                str = _strLine.trim();

                // Only whole-segment comments are skipped here; a trailing "//" comment is removed
                // just in the "=(" case below.
                if (str.length() == 0 || str.startsWith(COMMENT))
                    return;

                if (str.startsWith("=(")) {
                    // For =(a) // note the "//" at index 5 lies past the ')' at index 3, so the
                    // text becomes "=(a) "; for =("a//b") the last ')' lies past the "//", so
                    // nothing is cut.
                    int lastCommentPos =  str.lastIndexOf(COMMENT);
                    // A comment follows the expression's closing bracket; "//" inside it stays.
                    if (lastCommentPos > str.lastIndexOf(')')) {
                        str = str.substring(0, lastCommentPos);
                    }
                }
                trace("processComment: " + _strLine);

                tokenizing(str, _iRow, _iCol);
            }
            else {
                trace("processComment: pcode.append_code: PrintInstruction " + _strLine);
                pcode.append_code(new PrintoutInstruction(_iRow, _strLine));
            }
        }catch (ASECompileException e) {
            throw e;
        } catch (Exception e) {
            throw e;  
        }
    }
    
    Stack m_stcScriptLet = new Stack();
    /**
     * Pairs "<%" with "%>" against m_stcScriptLet, which holds at most one entry because a second
     * "<%" while one is open throws. The stack survives between lines, so a scriptlet may span
     * lines. Errors are thrown rather than signalled by the return value.
     */
    boolean checkScriptLet(String _strRec, int _iLineNo)
        throws ASECompileException, Exception {
        int iLength = _strRec.length();
        
        for (int i = 0; i < iLength; i++) {
            if ('<' == _strRec.charAt(i)){
                if (i + 1 < iLength && '%' == _strRec.charAt(i + 1)){
                    if (!m_stcScriptLet.empty())
                        throw new ASECompileException("[SCRIPT: ERROR] " 
                            + m_stcScriptLet.pop() 
                            + "에 \"<%\"가 시작됐었는데, "
                            + _iLineNo + "행 " + (i + 1) + "열에 \"<%\"가 다시 시작됨");
                    else{
                        // The label records the row and 1-based column of the "<%" for later error
                        // messages, including the unclosed-scriptlet error at the end of
                        // processFrontEnd.
                        m_stcScriptLet.push(_iLineNo + "행 " + (i + 1) + "열");
                        // Skipping the '%' means it cannot also start a "%>", so "<%>" counts only
                        // as an opening.
                        i++;
                    }
                }
            }
            else if ('%' == _strRec.charAt(i)){
                if (i + 1 < iLength && '>' == _strRec.charAt(i + 1)){
                    if (m_stcScriptLet.empty())
                        throw new ASECompileException("[SCRIPT: ERROR] " 
                            + "\"<%\"가 시작되기 전에 " + _iLineNo + "행 "
                            + (i + 1) + "열에서 \"%>\"가 시작되었음");
                    else{
                        m_stcScriptLet.pop();
                        i++;
                    }
                }
            }
        }
        _strRec = null;
        return true;
    }
    /*
     * Splits a script line into tokens at '=', '(', ',' and ')', keeping
     * double-quoted strings as single tokens, and passes the tokens to parse().
     */
    void tokenizing(String _strLine, int _iRow, int _iCol) 
        throws ASECompileException, Exception {
        String   DELIMITER = "=(,)";
        int      iLength = _strLine.length(); 
        int      iBeginIndex = 0;
        int      iPos = 0;
        // Holds the 1-based columns of open '(' characters, so errors can name the innermost
        // unmatched one.
        Stack    stcBraces = new Stack();
        int      i = 0;
        int      j = 0;
        Vector   vctTokens = new Vector();
        String   strToken = null;
        boolean  bFind = false;
        StringBuffer sbDQ = new StringBuffer();
        try {
            for (i = 0; i < iLength; i++) {
                switch (_strLine.charAt(i)) {
                // A quoted string becomes one token that includes both quotes; \" and \\ inside
                // are reduced to " and \, an escaped quote does not end the string, and other
                // backslashes are kept as they are.
                case '"':
                    bFind = false;
                    sbDQ.setLength(0);
                    sbDQ.append(_strLine.charAt(i));
                    for (j = i + 1; j < iLength; j++) {
                        if ('\\' == _strLine.charAt(j)){
                            if (j + 1 < iLength && '"' == _strLine.charAt(j + 1)){
                                sbDQ.append("\"");
                                j++;
                                continue;
                            }
                            else if (j + 1 < iLength && '\\' == _strLine.charAt(j + 1)){
                                sbDQ.append("\\");
                                j++;
                                continue;
                            }
                        }
                        sbDQ.append(_strLine.charAt(j));
                        if ('"' == _strLine.charAt(j)){
                            bFind = true;
                            break;
                        }
                    }
                    // The reported column is that of the opening quote.
                    if (!bFind)
                        throw new ASECompileException("[SCRIPT: ERROR] tokenizing: " 
                            + _iRow + "행 " + (i + 1) + "열의 \"\"가 없음");
                    // Text before the quote, such as a function name, is emitted first so token
                    // order follows the source.
                    if ((strToken = _strLine.substring(iBeginIndex, i).trim()).length() > 0)
                        vctTokens.add(strToken);
                    vctTokens.add(sbDQ.toString());
                    // Resumes after the closing quote, because the for loop's i++ moves to j + 1;
                    // commas or brackets inside the string therefore never split it.
                    i = j;
                    iBeginIndex = j + 1;
                    break;
                case '(':
                    if ((strToken = _strLine.substring(iBeginIndex, i).trim()).length() > 0) {
                        // "new Foo(" is split into "new" and "Foo", so the type name stands alone
                        // as the token before "(".
                        if (strToken.startsWith("new ")) {
                            vctTokens.add("new");
                            vctTokens.add(strToken.substring(4).trim());
                        }
                        else
                            vctTokens.add(strToken);
                    }

                    vctTokens.add("(");
                    stcBraces.push(String.valueOf(i + 1));
                    
                    iBeginIndex = i + 1;
                    break;
                case ')':
                    if (stcBraces.empty())
                        throw new ASECompileException("[SCRIPT: ERROR] tokenizing: " 
                            + _iRow + "행 " + (i + 1) 
                            + "열의 ')'에 대응하는 '('가 존재하지 않습니다.");

                    stcBraces.pop();
                    
                    if ((strToken = _strLine.substring(iBeginIndex, i).trim()).length() > 0)
                        vctTokens.add(strToken);
                    
                    vctTokens.add(")");
                    
                    iBeginIndex = i + 1;
                    break;
                case ',':
                    // A comma is accepted only inside parentheses, so a top-level list such as "a,
                    // b" is rejected.
                    if (stcBraces.empty())
                        throw new ASECompileException("[SCRIPT: ERROR] tokenizing: " 
                            + _iRow + "행 " + (i + 1) + "열의 ','에 '('가 존재하지 않습니다.");

                    if ((strToken = _strLine.substring(iBeginIndex, i).trim()).length() > 0)
                        vctTokens.add(strToken);
                    
                    vctTokens.add(",");
                    iBeginIndex = i +1;
                    break;
                case '=':
                    if ((strToken = _strLine.substring(iBeginIndex, i).trim()).length() > 0)
                        vctTokens.add(strToken);
                    
                    // '=' is emitted with no pairing check; a = f(b, "x,y") yields the tokens a,
                    // =, f, (, b, ",", "x,y" with its quotes, and ).
                    vctTokens.add("=");
                    iBeginIndex = i +1;
                    break;
                }
            }

            // After the loop i equals iLength; this picks up the text after the last delimiter,
            // such as the x in "a = x" or a lone keyword line such as "else".
            if (iBeginIndex < i) {
                if ((strToken = _strLine.substring(iBeginIndex).trim()).length() > 0)
                    vctTokens.add(strToken);
            }

            // Any '(' still on the stack was never closed; the popped column is the innermost one.
            if (!stcBraces.empty())
                throw new ASECompileException("[SCRIPT: ERROR] tokenizing: "
                    + _iRow + "행 " + stcBraces.pop() 
                    + "열의 '('와 일치하는 ')'가 없음");
            if (m_bTrace){
                for (int jj= 0; jj < vctTokens.size(); jj++)
                     trace("tokenizing: " + (String)vctTokens.elementAt(jj));
            }
            
            parse(vctTokens, _iRow, _iCol);
        } catch (ASECompileException e) {
            throw e;
        } catch (Exception e) {
            throw e;  
        }
    }
    
    /*
     * 라인별로 정리함. 위 tokenizing 함수를 거치며 문자열로 처리한 토큰들이 들어옴.
     */
    void parse(Vector _vctTokens, int _iRow, int _iCol) 
        throws ASECompileException, Exception {
        int iSize = _vctTokens.size();
        Vector vctAtoms = null;
        // Each entry is one flat statement; temporaries for inner expressions are added before the
        // statements that use them, so appending them in order evaluates arguments first.
        Vector vctAtomsContainer = new Vector(iSize);
        // Holds the token index of the latest '(' or ',' at each nesting level; a ',' replaces the
        // entry it pops, so each argument spans from the previous separator to the next one.
        Stack stcBrakets = new Stack();
        String strId = null;
        String strToken = null;
        int iIndex = 0;
        int iStart = 0;
        int i = 0;
        int j = 0;
        try {
            /*
             * fill Atoms of vctAtomsContainer to Atoms of 'OpId = expression',
             * attach "OpId =" to atoms that surrounded with parentheses or commas.
             */
            for (i= 0; i < iSize; i++) {
                // Trace for tokens a = f ( b , "x,y" ) at row 3, column 3: the comma gives [3R3C0
                // = b], the ')' gives [3R3C1 = "x,y"], and the statement left at the end is [a = f
                // ( 3R3C0 , 3R3C1 )].
                if (_vctTokens.get(i).equals("(")){
                    stcBrakets.push(String.valueOf(i));
                }
                else if (_vctTokens.get(i).equals(")")){
                    // iStart equal to i means empty parentheses, as in "f()", which create no
                    // temporary; any non-empty last argument does become a temporary.
                    iStart = Integer.parseInt((String)stcBrakets.pop()) + 1;
                    if (iStart != i){
                        vctAtoms = new Vector();
                        // Row, column and the running index iIndex make the name unique within one
                        // script segment.
                        strId = _iRow + "R" + _iCol + "C" + iIndex;
                        vctAtoms.add(strId);
                        vctAtoms.add("=");
    
                        for (j = iStart; j < i; j++){
                            if (_vctTokens.get(j) != null)
                                vctAtoms.add(_vctTokens.get(j));
                        }
    
                        // The span shrinks to one token holding the temporary's name while the
                        // other indexes stay put, so the indexes on the stack remain valid; later
                        // loops skip the nulls. For f ( g ( x ) ) the inner ')' makes [t0 = x],
                        // the outer makes [t1 = g ( t0 )], and f ( t1 ) remains.
                        for (j = iStart; j < i; j++){
                            if (j == iStart)
                                _vctTokens.set(j, strId);
                            else
                                _vctTokens.set(j, null);
                        }
                        vctAtomsContainer.add(vctAtoms);
                        vctAtoms = null;
                        iIndex++;
                    }
                }
                else if (_vctTokens.get(i).equals(",")){
                    iStart = Integer.parseInt((String)stcBrakets.pop()) + 1;
                    stcBrakets.push(String.valueOf(i));
    
                    vctAtoms = new Vector();
                    strId = _iRow + "R" + _iCol + "C" + iIndex;
                    vctAtoms.add(strId);
                    vctAtoms.add("=");
    
                    for (j = iStart; j < i; j++){
                        if (_vctTokens.get(j) != null)
                            vctAtoms.add(_vctTokens.get(j));
                    }
    
                    for (j = iStart; j < i; j++){
                        if (j == iStart)
                            _vctTokens.set(j, strId);
                        else
                            _vctTokens.set(j, null);
                    }
                    vctAtomsContainer.add(vctAtoms);
                    vctAtoms = null;
                    iIndex++;
                }
            }
            
            // Add the remaining (non-null) tokens as the last atom line
            vctAtoms = new Vector();
            for (i= 0; i < iSize; i++){
                strToken = (String)_vctTokens.get(i);
                if (strToken != null)
                    vctAtoms.add(strToken);
            }
            
            vctAtomsContainer.add(vctAtoms);
            vctAtoms = null;
            if (m_bTrace){
                for (int jj= 0; jj < vctAtomsContainer.size(); jj++){
                    vctAtoms = (Vector)vctAtomsContainer.get(jj);
                    for (int kk= 0; kk < vctAtoms.size(); kk++)
                        trace("parse: " + (String)vctAtoms.elementAt(kk));
                }
            }
            generateIntermediateCode(vctAtomsContainer, _iRow);
        } catch (ASECompileException e) {
            throw e;
        } catch (Exception e) {
            throw e;  
        }
    }
    
    /**
     * Appends instructions for each flat statement in order, choosing them by getType; statements
     * with no atoms add nothing.
     */
    void generateIntermediateCode(Vector vctAtomsContainer, int _iRow) throws ASECompileException, Exception{
        Vector vctAtoms = null;
        // The pcode index that this source statement's first instruction will take, where the
        // temporaries that compute a while condition start; it is passed with the STARTLOOP jump.
        int iRowStart = pcode.size();
        try{
            
            for(int lineno = 0; lineno < vctAtomsContainer.size(); lineno++){
                vctAtoms = (Vector)vctAtomsContainer.elementAt(lineno);
                
                if (vctAtoms.size() > 0) {
                    // ps identification
                    switch(getType(vctAtoms)){
                    case NORMAL_ASSERT:
                        pcode.append_code(new SetInstruction(_iRow, vctAtoms));
                        break;
                    case FUNCTION_CALL:
                        // A call whose result is assigned becomes a CallInstruction followed by a
                        // SetInstruction naming the assigned atom at index 0.
                        pcode.append_code(new CallInstruction(_iRow, vctAtoms, 2));
                        pcode.append_code(new SetInstruction(_iRow, (String)vctAtoms.elementAt(0)));
                        break;
                    case PROCEDURE_CALL:
                        pcode.append_code(new CallInstruction(_iRow, vctAtoms, 0));
                        break;
                    // For while (x < y), parse leaves [while, (, temp, )] after adding [temp = x <
                    // y], so index 2 names the temporary holding the condition; the IF case relies
                    // on the same layout.
                    case STARTLOOP:
                         // condition atom is at index 2
                        pcode.append_code(new JumpInstruction(_iRow, iRowStart, 0, (String)vctAtoms.elementAt(2), STARTLOOP));
                        break;
                    case ENDLOOP:
                        // Jump targets stay 0 here and are filled in by setJumpPoint once the
                        // matching statements exist.
                        pcode.append_code(new JumpInstruction(_iRow, 0, null, ENDLOOP));
                        break;
                    case BREAK:
                        pcode.append_code(new JumpInstruction(_iRow, 0));
                        break;
                    case IF:
                        pcode.append_code(new JumpInstruction(_iRow, 0, (String)vctAtoms.elementAt(2), IF));
                        break;
                    case ENDIF:
                        pcode.append_code(new JumpInstruction(_iRow, 0, null, ENDIF));
                        break;
                    case ELSE:
                        pcode.append_code(new JumpInstruction(_iRow, 0, null, ELSE));
                        break;
                    case RESPONSE_WRITE:
                         // Response.Write(...)
                        Vector temp_line = new Vector();
                        temp_line.addElement("Response.write");
                        temp_line.addElement("(");
                        temp_line.addElement((String)vctAtoms.elementAt(2));
                        temp_line.addElement(")");
                        pcode.append_code(new CallInstruction(_iRow, temp_line, 0));
                        temp_line = null;
                    }
                }
            }
        }
        catch(ASECompileException ae){
            // Compile errors pass through unchanged; any other exception is rewrapped below as a
            // plain Exception whose message names this method, dropping its original type.
            throw ae;
        }
        catch (Exception e) {
            // UnExpected Exception
            throw new Exception("generateIntermediateCode(): "
                + e.toString());
        }
    }
    
    int getType(Vector vecAtoms){
            // Tests run in order and the first match wins; the leading "=" test comes first so
            // "<%=" lines become writes rather than assignments.
            if(vecAtoms.size() > 0 && ((String)vecAtoms.elementAt(0)).equals("="))
                return RESPONSE_WRITE;
            else if (vecAtoms.size() >= 2 && ((String)vecAtoms.elementAt(1)).equals("=")) {
                // Exactly name, "=", value is a plain set; anything longer, e.g. [t = g ( x )], is
                // a call whose result is stored.
                if(vecAtoms.size() == 3)
                    return NORMAL_ASSERT;
                else
                    return FUNCTION_CALL;
            }
            else if (vecAtoms.size() > 1 && ((String)vecAtoms.elementAt(0)).equalsIgnoreCase("while"))
                return STARTLOOP;
            else if (vecAtoms.size() > 1 && ((String)vecAtoms.elementAt(0)).equalsIgnoreCase("if"))
                return IF;
            else if (vecAtoms.size() == 1 && ((String)vecAtoms.elementAt(0)).equalsIgnoreCase("else"))
                return ELSE;
            else if (vecAtoms.size() > 1 && ((String)vecAtoms.elementAt(0)).equalsIgnoreCase("end") && ((String)vecAtoms.elementAt(1)).equalsIgnoreCase("while"))
                return ENDLOOP;
            else if (vecAtoms.size() >= 1 && ((String)vecAtoms.elementAt(0)).equalsIgnoreCase("end while"))
                return ENDLOOP;
            else if (vecAtoms.size() > 1 && ((String)vecAtoms.elementAt(0)).equalsIgnoreCase("end") && ((String)vecAtoms.elementAt(1)).equalsIgnoreCase("if"))
                return ENDIF;
            else if (vecAtoms.size() >= 1 && ((String)vecAtoms.elementAt(0)).equalsIgnoreCase("end if"))
                return ENDIF;
        // Everything else, including a lone "if" or "while" token or a bare name, is compiled as a
        // procedure call.
        return PROCEDURE_CALL;
    }
    
    /**
     * Walks pcode once with a stack of "kind:index" entries, linking each end if to its if and
     * optional else and each end while to its while; a mismatch throws, with the source row where
     * one is known.
     */
    void setJumpPoint() throws ASECompileException{
        Instruction inst = null;
        JumpInstruction ji = null;
        Stack stcBraces = new Stack();
        int iIndex = 0;
        int i = 0;
        String strKeyword = null;
        String strValue = null;
        int iPos = 0;
        int iLine = 0;
        
        int iIfLine = 0;
        int iElseLine = 0;
        int iEndifLine = 0;
        int iWhileLine = 0;
        int iEndWhileLine = 0;
        
        for (i = 0; i < pcode.size(); i++) {
            inst = pcode.getInstAt(i);
            // 7: jump instruction
            if (7 == inst.getAct()){
                ji = (JumpInstruction)inst;
                // getAct 7 marks a jump instruction, and getCmd then gives one of the kinds
                // defined at the top of the class.
                if (IF == ji.getCmd()){
                    stcBraces.push("if:" + i);
                }
                else if (ELSE == ji.getCmd()){
                    // The else is stacked above its if, so the end if finds the else first and the
                    // if just beneath it.
                    stcBraces.push("else:" + i);
                }
                else if (ENDIF == ji.getCmd()){
                    iEndifLine = i;

                    if (stcBraces.empty())
                        throw new ASECompileException("[SCRIPT: ERROR] setJumpPoint: " 
                            + ji.getSrcRow() + "행의 end if에 대응하는 if 또는 else가 없음");

                    strValue = (String)stcBraces.pop();
                    iPos = strValue.indexOf(":");
                    strKeyword = strValue.substring(0, iPos);
                    iLine = Integer.parseInt(strValue.substring(iPos + 1));

                    // With if at 4, else at 9 and end if at 14, the if gets 10, the first
                    // instruction after the else, while the else and the end if both get 15.
                    if (strKeyword.equals("else")){
                        iElseLine = iLine;
                        if (stcBraces.empty())
                            throw new ASECompileException("[SCRIPT: ERROR] " 
                                + "setJumpPoint: 구문 에러 else...end if에 대응하는 if가 없음");
                        strValue = (String)stcBraces.pop();
                        iPos = strValue.indexOf(":");
                        strKeyword = strValue.substring(0, iPos);
                        iLine = Integer.parseInt(strValue.substring(iPos + 1));
                        if (strKeyword.equals("if")){
                            iIfLine = iLine;
                            ((JumpInstruction)pcode.getInstAt(iIfLine)).setPoint(iElseLine + 1);
                            ((JumpInstruction)pcode.getInstAt(iElseLine)).setPoint(iEndifLine + 1);
                            ((JumpInstruction)pcode.getInstAt(iEndifLine)).setPoint(iEndifLine + 1);
                        }
                        else
                            throw new ASECompileException("[SCRIPT: ERROR] " 
                                + "setJumpPoint: 구문 에러 " + strKeyword + "else...end if");
                    }
                    else if (strKeyword.equals("if")){
                        // Without an else, the if at 4 and the end if at 14 both get 15.
                        iIfLine = iLine;
                        ((JumpInstruction)pcode.getInstAt(iIfLine)).setPoint(iEndifLine + 1);
                        ((JumpInstruction)pcode.getInstAt(iEndifLine)).setPoint(iEndifLine + 1);
                    }
                    else
                        throw new ASECompileException("[SCRIPT: ERROR] " 
                            + "setJumpPoint: 구문 에러 " + strKeyword + "...end if");
                }
                else if (STARTLOOP == ji.getCmd()){
                    // while entries share the stack with if and else, so a while closed by end if,
                    // or an if closed by end while, throws.
                    stcBraces.push("while:" + i);
                }
                else if (ENDLOOP == ji.getCmd()){
                    if (stcBraces.empty())
                        throw new ASECompileException("[SCRIPT: ERROR] " 
                            + "setJumpPoint: 구문 에러 end while에 대응하는 while가 없음");

                    iEndWhileLine = i;
                    strValue = (String)stcBraces.pop();
                    iPos = strValue.indexOf(":");
                    strKeyword = strValue.substring(0, iPos);
                    iLine = Integer.parseInt(strValue.substring(iPos + 1));
                    if (strKeyword.equals("while")){
                        // With while at 10 and end while at 20, the while jumps to 21 and the end
                        // while jumps back to the first code of the while row, where the condition
                        // is computed again.
                        iWhileLine = iLine;
                        ((JumpInstruction)pcode.getInstAt(iWhileLine)).setPoint(iEndWhileLine + 1);
                        ((JumpInstruction)pcode.getInstAt(iEndWhileLine)).setPoint(((JumpInstruction)pcode.getInstAt(iWhileLine)).getFirstCodeIndexOfSrcRow());
                    }
                    else
                        throw new ASECompileException("[SCRIPT: ERROR] " 
                            + "setJumpPoint(): 구문 에러 " + strKeyword + "...end while");
                }
            }
        }// end for

        // Leftover entries are blocks never closed; the message shows the top "kind:index" entry.
        if (!stcBraces.empty())
            throw new ASECompileException("[SCRIPT: ERROR] " 
                + "if 또는 while의 쌍이 맞지 않습니다. " + stcBraces.pop());
    }

    
    /**
     * 경량 auto indent 함수
     * @param _strFilename
     * @throws ASECompileException
     * @throws Exception
     */
    public void setAutoIndent(String _strFilename) 
        throws ASECompileException, Exception {
        // Reads the file and logs only the lines starting with while, end while, if, else or end
        // if, each indented by 4 spaces per open block; other lines are not output and the file
        // itself is not changed.
        int TAB_SIZE = 4;
        BufferedReader brIn = null;
        String strRec = null;
        int iIndent = 0;
        // 80 spaces, enough for 20 levels of 4.
        String strBlank = "                                                                                ";
        try {  
            brIn = new BufferedReader(new FileReader(_strFilename));
            while((strRec = brIn.readLine()) != null){
                strRec = strRec.trim();
                if (strRec.startsWith("while")){
                    logger.info(strBlank.substring(0, iIndent * TAB_SIZE) + strRec);
                    iIndent++;
                }
                else if (strRec.startsWith("end while")){
                    iIndent--;
                    logger.info(strBlank.substring(0, iIndent * TAB_SIZE) + strRec);
                }
                else if (strRec.startsWith("if")){
                    logger.info(strBlank.substring(0, iIndent * TAB_SIZE) + strRec);
                    iIndent++;
                }
                else if (strRec.startsWith("else")){
                    // else dedents for its own line and then reopens a level for the branch that
                    // follows.
                    iIndent--;
                    logger.info(strBlank.substring(0, iIndent * TAB_SIZE) + strRec);
                    iIndent++;
                }
                else if (strRec.startsWith("end if")){
                    iIndent--;
                    logger.info(strBlank.substring(0, iIndent * TAB_SIZE) + strRec);
                }
            }
        } catch (Exception e) {
            throw e;  
        } finally {  
            IOUtil.closeQuietly(brIn);  
        }
    }

    public void close(){
        // Drops the PCode; later compile calls on this instance would dereference null, so this is
        // meant to be the last call.
        pcode = null;
    }
    public static void closeQuietly(CompileFrontEndNewBackup parser) {
        // Accepts null, so callers can release a parser that may never have been created.
        if (parser != null) {
            parser.close();
        }
    }
}
