package com.ralbefen.ASE.pscript;

import com.ralbefen.common.util.Token;

import java.util.Vector;

/**
 * Matrix Script에서 시작/끝 구분자를 기준으로 문자열을 token으로 나누는 클래스
 */
public class Tokenizer {
    /**
     * The list holds Token(false, text) for literal text outside the delimiters and Token(true,
     * text) for the content between them.
     */
    int index;
    Vector list = new Vector();

    /**
     * Example: "a{{x}}b" with "{{" and "}}" gives (false,"a"), (true,"x"), (false,"b"). Text
     * ending right at a delimiter still adds an empty literal token.
     */
    public Tokenizer(String text, String SDelim, String EDelim) {
        int start = 0;
        int delimIndex = 0;
        int iSfactor = SDelim.length();
        int iEfactor = EDelim.length();
        String temp = "";

        while (true) {
            // 시작 구분자를 찾는다.
            delimIndex = text.indexOf(SDelim, start);
            if (delimIndex == -1) {
                // 더 이상 구분자가 존재하지 않는 경우 나머지를 String token으로 만든다.

                temp = text.substring(start, text.length());
                list.addElement(new Token(false, temp));
                break;
            }

            // 시작 구분자 ~.. 까지를 String token으로 만든다.
            temp = text.substring(start, delimIndex);
            list.addElement(new Token(false, temp));

            // 다음 끝 구분자를 찾아서 새로운 start로 한다.
            start = text.indexOf(EDelim, delimIndex + iSfactor);
            // If a start delimiter has no matching end delimiter, everything after it is dropped.
            if (start == -1) break; // 끝 구분자를 찾지 못한 경우는 절단한다.

            // 시작 구분자가 script문 시작일 때
            // end tag를 감지하여 script문 전체를 하나의  token으로 처리한다.
            delimIndex += iSfactor;
            temp = text.substring(delimIndex, start);			

            // Content starting with "script", in any case, is not split when its tags are found. The
            // whole block, from the preceding '<' through the end of "</script>", becomes one literal token.
            if(temp.toLowerCase().startsWith("script")) {
				// script 태그의 시작('<')을 찾는다
				int startScriptIndex = text.lastIndexOf('<', delimIndex);
				// </script>태그시작부터 끝('>')까지 찾는다
				int endTempScriptIndex = text.toLowerCase().indexOf("</script>",startScriptIndex);
				if (startScriptIndex != -1 && endTempScriptIndex >= delimIndex) {
				int endScriptIndex = text.indexOf('>', endTempScriptIndex);
				// script 태그 시작부터 끝까지 토큰으로 생성한다
				String script = text.substring(startScriptIndex,endScriptIndex+1);
				list.addElement(new Token(false, script));
				// 끝 태그 다음을 새로운 start로 한다
				start = endScriptIndex+1;
				continue;
				}
			}

			// 새로 찾은 구분자는 다음에 볼 필요가 없으므로 start를 새로 지정한다.
			start += iEfactor;

            // 구분자 사이의 String을 token으로 처리한다.
            list.addElement(new Token(true, temp));
        }

        rewind();
    }

    public boolean hasMoreTokens() {
        if (index < list.size())
            return true;
        else
            return false;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException past the end, so check hasMoreTokens first.
     */
    public Token nextToken() {
        return (Token) list.elementAt(index++);
    }

    public void rewind() {
        index = 0;
    }
}
