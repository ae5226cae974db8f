package com.ralbefen.ASE.pscript;

import java.io.StringWriter;
import java.util.Vector;

/**
 * <pre>
 * 파서 동작시 생성되는 Instruction set
 * 
 * Instruction set을 관리하기 위한 클래스로서 instruction을 append할 수 있다.
 * IS(Instruction Set)에 대해 출력하는 toString()을 override하고 있다.
 * 
 * - pcode : vector 를 이용해 instruction set(IS)를 보관한다.
 * 
 * </pre>
 */
public class PCode {

	// Vector를 사용해 instruction set을 저장한다.
	// vm에서 실행시 순서대로 불려활용된다.
	Vector pcode;

	/**
	 * pcode 를 instantiate한다
	 */
	public PCode() {
		// Instruction order is execution order; PscriptVM indexes into it by pc.
		pcode = new Vector();
	}

	/**
	 * instruction를 instruction set에 추가한다
	 * 
	 * @param inst
	 *            instruction
	 */
	public void append_code(Instruction inst) {
		pcode.addElement(inst);
	}

	/**
	 * instruction set의 현재 size를 반환한다
	 * 
	 * @return instruction set의 현재 size
	 */
	public int size() {
		return pcode.size();
	}

	/**
	 * instruction set중 특정 번호에 해당하는 instruction을 가져온다
	 * 
	 * @param num
	 *            해당번호
	 * @return 해당 instruction
	 */
	public Instruction getInstAt(int num) {
		return (Instruction) pcode.elementAt(num);
	}

	/**
	 * instruction set를 출력한다
	 * 
	 * @return instruction set을 포함하는 string
	 */
	public String toString() {
		StringWriter out = new StringWriter();

		// visit all instruction
		for (int i = 0; i < pcode.size(); i++) {
			// One line per instruction, prefixed with its index, e.g. "0:" followed by the
			// instruction text.
			out.write(i + ":" + ((Instruction) pcode.elementAt(i)).toString());
			out.write("\r\n");
		}
		return out.toString();
	}

	/**
	 * instruction set을 optimize한다.
	 * 연속된 PrintoutInstruction(act 6)을 하나로 합친다.
	 * 
	 */
	public void optimize() {
		Instruction inst = null, instPrev = null;
		PrintoutInstruction pinst = null;

		// visit all instruction
		for (int i = 0; i < pcode.size(); i++) {
			inst = (Instruction) pcode.elementAt(i);

			// Act 6 is the printout code returned by PrintoutInstruction.getAct.
			if (instPrev != null
					&& 6 == instPrev.getAct()
					&& 6 == inst.getAct()) {

				pinst = (PrintoutInstruction) instPrev;

				// instPrev stays the same merged instruction, so runs of any length collapse into
				// one. For example, "a","b","c" followed by another act becomes "abc" followed by
				// that act.
				pinst.append((PrintoutInstruction) pcode.elementAt(i));
				pcode.remove(i);
				// Removal shifts later elements down, so the same index must be examined again.
				i--;
			} else
				instPrev = inst;

			inst = null;
		}
	}
	
	public void close() {
		// After close, every other method throws NullPointerException.
		if (pcode != null) pcode.clear();
		pcode = null;
	}
	
	public static void closeQuietly(PCode pcode) {
		if (pcode != null) {
			pcode.close();
		}
	}
}
