package com.ralbefen.ASE.pscript;

import com.ralbefen.mts.Config;

import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * PscriptVM
 * 	통합서버내부(다른 프로세스와 상위에 있어야 함)에서 Script emulation을 수행.
 * 	가상 머신을 동작시키는 클래스 
 * 
 * - pcode  : serial instruction set(PCode) Fields  
 * - pcb  : 실행 context(symbol, stack, output)를 보관함.
 * 
 * </pre>
 */
public class PscriptVM {
	private static final Logger logger = LoggerFactory.getLogger(PscriptVM.class);
	private PCode pcode;
	private PCB pcb;

	/**
	 * pcode와 vm에서 실행시 필요한 pcb를 instantiate한다
	 * 
	 * @param pcode
	 *            instruction set(pcode)
	 */
	public PscriptVM(PCode pcode) {
		this.pcode = pcode;
		// Each VM owns a fresh PCB, so symbols never carry over between VMs.
		pcb = new PCB();

		// JSP expr:	<%= ... =%> 형태를 통합서버에 맞게 출력하기 위한 instance를 등록한다.
		addInstance("Response", new Response(pcb.out));

		// JSP expr:	My JSP에서 필요한 System.out.println을 지원하기 위한 Class instance
		addInstance("Console", new ASEConsole());
	}

	/**
	 * context를 addInstance 메서드를 호출해서 pcb에 추가시킨다. 이때 pcb에 추가시킬때 저장되는
	 * 문자열은 "context"가 된다. context는 instantiation이 되어 있는 상태이다.
	 * 
	 * @param context
	 *            전체 context를 보관하는 instance
	 */
	public void setContext(ScrProperties context) {
		addInstance("context", context);
	}

	/**
	 * instance를 pcb(Processor Control Block)에 set저장(key, value)로서 저장한다
	 * 
	 * @param instance_name
	 *            instance name alias
	 * @param obj
	 *            instance
	 */
	public void addInstance(String instance_name, Object obj) {
		pcb.setSymbol(instance_name, obj);
	}

	/**
	 * vm에 등록된 pcb를 pcode에 tie하여 level 0에서 실행되도록 한다. 스트립트 실행을 명령하는 메서드이다.
	 * 
	 * @param out
	 *            pcb에 저장된 스트립트 결과를 기록할 writer
	 */
	public void exec(StringWriter out) throws ASEException, Exception {
		Instruction inst = null;
		for (int i = 0; i < pcode.size(); i++) {
			inst = pcode.getInstAt(i);
			// Trace-only listing of the whole program before it runs.
			if(Config.isPscriptTrace()) logger.info("Pcode Index: " + i + ": " + inst.getSrcRow() + "행, " + inst.getAct()
					+ ", " + inst.toString());
		}
		

		pcb.pc = 0;
		try {
			// Ends only when pc moves past the last instruction. An instruction that leaves pc
			// unchanged repeats forever.
			while (pcb.pc < pcode.size()) {
				inst = pcode.getInstAt(pcb.pc);
				// exec를 level로서 해당 instruction을 실행시키는 동작이
				// iteration된다.
				exec(inst);
			}
			// Output is copied only after every instruction succeeds; on an exception nothing is
			// written to out.
			out.write(pcb.out.toString());

		} catch (ASEException ae) { // General runtime Error(에러에 대한 stack)
			logger.info("=========== Script 실행중 에러발생 " + ae.toString());
			throw ae;

		} catch (Exception e) { // General Exception 시스템상의 에러 Open,
			throw e;
		}

	}

	/**
	 * script 실매를 위한 세부 메서드로서 level 1 이상 에러를 받았을때 strict하게 처리해야 할 수도 있기때문에 메서드를
	 * 나누어 에러 stacking을 가능제 하였다.
	 */
	private void exec(Instruction oinst) throws ASERuntimeException, Exception {
		try {
			if (oinst.getAct() == 0) {
				// set instruction이라면!!
				SetInstruction inst = (SetInstruction) oinst;
				// Unknown set types store nothing, but pc still advances.
				switch (inst.getType()) {
				case 2: // 상수 문자열
					pcb.setSymbol(inst.getID(), inst.getValue());
					break;
				case 4: // 다른 symbol의 값
					pcb.setSymbol(inst.getID(), pcb.getBySymbol(inst
							.getValue()));
					break;
				case 5: // stack의 값
					// Takes the result of the preceding CALL. A null result makes setSymbol throw,
					// and it is reported with this row.
					pcb.setSymbol(inst.getID(), pcb.pop());
					break;
				case 7: // 정수
					// A non-numeric value throws NumberFormatException, wrapped below with the
					// source row.
					pcb.setSymbol(inst.getID(), new Integer(Integer
							.parseInt(inst.getValue())));
					break;
				}
				pcb.pc++;

			} else if (oinst.getAct() == 6)
			// Instruction의 동작범위가 출력(out)페이지라면!!
			{
				PrintoutInstruction inst = (PrintoutInstruction) oinst;
				pcb.out.write(inst.toString());
				pcb.out.flush();

				pcb.pc++;
			} else if (oinst.getAct() == 1)
			// 인스턴스를 생성하거나 메서드를 호출한다. 에러는 strict하게 처리 : (level1)
			{
				CallInstruction inst = (CallInstruction) oinst;
				exec_callinstruction(inst);

				pcb.pc++;

			} else if (oinst.getAct() == 7)
			// Jump Instruction이라면!!
			{

				JumpInstruction inst = (JumpInstruction) oinst;

				// 조건이 없으면 무조건 jump
				if (inst.getCondition() == null) {
					pcb.pc = inst.getPosition();

				} else {
					// 조건 symbol의 boolean 값이 false일때 jump
					String cond = inst.getCondition();
					// The condition symbol must hold a Boolean; any other type fails with
					// ClassCastException. True falls through, false jumps.
					boolean flag = ((Boolean) (pcb.getBySymbol(cond)))
							.booleanValue();
					if (flag)
						pcb.pc++;
					else
						pcb.pc = inst.getPosition();

				}
			}
		} catch (ASERuntimeException se) {
			// Level 1. 인스턴스 생성중 Exception => 인터프리터 Code 끝내고 실제 Class 생성하는 부분에서는 Exception이
			// 날 수 있으므로
			// 해당 instruction별로 Exception을 처리(에러를 Stacking...)
			throw new ASERuntimeException(oinst.getSrcRow() + "행 "
					+ oinst.toString() + "\t" + se.getMessage());
		} catch (Exception ex) {
			// Level 1. 인스턴스 생성중 Exception => 인터프리터 Code 끝내고 실제 Class 생성하는 부분에서는 Exception이
			// 날 수 있으므로
			// 해당 instruction별로 Exception을 처리(에러를 Stacking...)
			throw new ASERuntimeException(oinst.getSrcRow() + "행 "
					+ oinst.toString() + "\t" + ex.getMessage());
		}

	}

	/**
	 * script 실매를 위한 세부 instrunction execution 메서드로서 level 1 이상 에러를 받았을때 strict하게 처리해야
	 * 할 수도 있기때문에 메서드를 나누어 에러 stacking을 가능제 하였다.
	 * 
	 */
	private void exec_callinstruction(CallInstruction inst)
			throws ASERuntimeException, Exception {
		// A null method name or "new" means construct; the instance name is then a class name for
		// Class.forName.
		try {
			// 1. Instance Instantiate (new)단계에 대한 instruction.....
			if ((inst.getMethod() == null)
					|| (inst.getMethod().equals("new"))) {
				// 인스턴스를 생성하기 위한 명령을 수행
				// 1.1 생성자를 찾는다.
				String classname = inst.getInstanceName();
				String[] prmtname = inst.getParameter();
				Object instance = null;

				if ((prmtname != null) && (prmtname.length > 0)) {
					Class[] prmt_tmpl = new Class[prmtname.length];
					Object[] prmt_obj = new Object[prmtname.length];

					// prmt_tmpl → pcb 에서 찾음
					for (int i = 0; i < prmtname.length; i++) {

						prmt_obj[i] = pcb.getBySymbol(prmtname[i]);

						if (prmt_obj[i] instanceof Integer) {
							Integer integer = (Integer)prmt_obj[i];
							// Integer values are matched as int so constructors and methods taking
							// int are found. A parameter declared as Integer therefore does not
							// match.
							prmt_tmpl[i] = int.class;
						} else
							prmt_tmpl[i] = prmt_obj[i].getClass();
						// Integer클래스 때문에 int type으로 casting...코드

					}
					// Constructors get no Object fallback, unlike methods below.
					Constructor cons = Class.forName(classname).getConstructor(
							prmt_tmpl);
					instance = cons.newInstance(prmt_obj);
				} else {
					// 2. parameter가 없을때 기본 생성자로 Instance생성
					instance = Class.forName(classname).newInstance();
				}//if...else...
				// The new instance is only pushed; a following set instruction of type 5 must
				// store it under a name.
				pcb.push(instance);

				// 3. Method에 대한 Instruction...
			} else {
				// 3.1 메서드를 찾는다.
				String classinsnt = inst.getInstanceName();
				String[] prmtname = inst.getParameter();

				// 일단 인스턴스 이름을 가지고 pcb 에서 찾음
				Object instance = pcb.getBySymbol(classinsnt);

				// 3.3 메서드를 실행함

				if ((prmtname != null) && (prmtname.length > 0)) {
					// parameter가 있는 method
					Class[] prmt_tmpl = new Class[prmtname.length];
					Object[] prmt_obj = new Object[prmtname.length];

					// prmt_tmpl → pcb 에서 찾음
					for (int i1 = 0; i1 < prmtname.length; i1++) {

						prmt_obj[i1] = pcb.getBySymbol(prmtname[i1]);

						if (prmt_obj[i1] instanceof Integer) {
							Integer integer = (Integer)prmt_obj[i1];
							prmt_tmpl[i1] = int.class;
						} else
							prmt_tmpl[i1] = prmt_obj[i1].getClass();
						// Integer클래스 때문에 int type으로 casting...코드
					}

					// 찾은 method는 instruction에 cache하고, 타입이 맞는 method가 없으면 Object 인자로 다시 찾는다.
					if (inst.m_mtdMethod == null) {
						// The resolved method is cached on the instruction and reused on every
						// later run without checking the instance's class again.
						try {
							inst.m_mtdMethod = instance.getClass()
									.getMethod(inst.getMethod(), prmt_tmpl);
						} catch (NoSuchMethodException ne) {
							// Retry with every parameter typed as Object, for methods declared
							// generically.
							for (int i1 = 0; i1 < prmtname.length; i1++) {
								prmt_tmpl[i1] = Class
										.forName("java.lang.Object");
							}
							inst.m_mtdMethod = instance.getClass()
									.getMethod(inst.getMethod(), prmt_tmpl);
						}
					}

					Object obj = inst.m_mtdMethod.invoke(instance, prmt_obj);

					pcb.push(obj);
				} else {
					// 4. Parameter가 없는 method에 대한 동작...
					if (inst.m_mtdMethod == null)
						inst.m_mtdMethod = instance.getClass().getMethod(
								inst.getMethod(), null);
					Object obj = inst.m_mtdMethod.invoke(instance, null);

					pcb.push(obj);
				}
			} // else
		} catch (NoSuchMethodException e) {
			// Other checked exceptions propagate to exec, which adds the source row.
			throw new ASERuntimeException("그러한 Method나 생성자가 없습니다.");
		} catch (InvocationTargetException ie) {
			// 호출된 Method 내부에서 발생한 실제 Exception을 꺼내어 전달한다.
			Throwable e = ie.getTargetException();
			logger.info("[error on executing handler] : " + e.toString());
			throw new ASERuntimeException("Method 실행 중 Exception이 발생하였습니다.("
					+ e.toString() + ")");
		} catch (Error ee) {
			throw new ASERuntimeException("Error가 발생했습니다. " + ee.toString());
		}
	}

	public void close() {
		pcode = null;		
		// Uses closeTemplate, so context and DB objects registered by the caller stay open and
		// remain the caller's to close.
		pcb.closeTemplate();
	}
	
	public static void closeQuietly(PscriptVM pvm) {
		if (pvm != null) {
			pvm.close();
		} 
	}
}
