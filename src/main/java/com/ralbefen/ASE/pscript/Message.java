/*
 * Turns a message template into either a compiled Groovy page or a pscript PCode, then runs it
 * against the shared ScrProperties context to produce per-recipient text. Each Message keeps one
 * context, one Groovy Binding and one name-keyed table. The prepare methods store compiled objects
 * in that table and the exec methods look them up, so a template must be prepared under a name
 * before it is executed under that name. Groovy templates pass through optional line-feed and
 * configured string replacement, GSP parsing and class loading. PCode templates pass through
 * CompileFrontEnd and run in a fresh PscriptVM on each call. The preview variants also write their
 * output to an HTML file under the spool's preview directory.
 */
package com.ralbefen.ASE.pscript;

import com.ralbefen.ASE.agent.util.EmailTraceUtil;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.ChannelUtil;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.mts.Config;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.groovy.grails.web.pages.GroovyPage;
import org.codehaus.groovy.grails.web.pages.Parse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 사용자 스크립트(템플릿)를 전처리하고 실행하는 클래스
 *  스크립트의 메시지 컨텍스트 보관
 *  스크립트 전처리, 스크립트 실행등을 담당
 *
 */
public class Message {
  private static final Logger logger = LoggerFactory.getLogger(Message.class);
  
  /**
   * Read once when the Message is built, so a later change to the pscript trace setting does not
   * affect this instance's size and file logging.
   */
  private boolean isTrace = Config.isPscriptTrace();

  /* pscript 전처리기가 스크립트 해석시 추가시동안 필요한 변수들의 저장 */
  private ScrProperties context = null;

  /** 전처리(컴파일)된 템플릿들을 보관 */
  private Hashtable<String, Object> templates = null;
  
	
  /* 그루비 템플릿을 위한 변수들 선언 */
  private Binding binding = new Binding();

  /**
   * Message 생성자
   */
  public Message (ScrProperties context) {
    this.context = context;
    // One table holds Groovy page instances with their "_SOURCE" strings and PCode objects alike;
    // a name reused by either prepare path overwrites the earlier entry.
    this.templates = new Hashtable<String, Object>();
    // Every Groovy page run through this binding sees the context as the variable context. The
    // binding lives as long as this object, so properties added later stay set for every later
    // run.
    this.binding.setProperty("context", this.context);
  }

  /* ---------------------------------------------------------------------- */
  /* GROOVY 스크립트를 위한 함수  ----------------------------------------- */
  /* ---------------------------------------------------------------------- */
  /**
   * 컨텍스트의 기본 템플릿을 그루비 템플릿으로 컴파일한다.
   *
   * @throws Exception
   */
  public void prepareGroovyTemplate () throws Exception {
  	// The default template text comes from the context key _TEMPLATE and is stored under
  	// _DefaultContent, the name the no-argument exec methods read.
  	prepareGroovyTemplate("_DefaultContent", (String)this.context.get("_TEMPLATE"));
  }
  
  /**
   *
   * @param templateName
   * @param templateContent
   * @throws Exception
   */
  public void prepareGroovyTemplate (String templateName, String templateContent) throws Exception {
    InputStream istreamRead = null;
    InputStream istreamParse = null;

    Parse parser = null;
    ByteArrayOutputStream baos = null;

    String sTemplateGroovy = null;

    ClassLoader parent = null;
    GroovyClassLoader loader = null;
    Class<?> cTemplate = null;

    // The channel type decides whether raw line breaks are turned into GSP expressions below.
    String channel  = (String)this.context.get("_CHANNEL_TYPE");
    
    //LINE FEED 처리
    if ("S".equalsIgnoreCase(channel)
    		|| "T".equals(channel)
    		|| ChannelUtil.isKakao(channel)) {
    	// Order matters: \r\n is replaced before lone \r and \n, so "a\r\nb" yields one LINE_FEED
    	// expression instead of two. The replacement is an expression the page evaluates at run
    	// time, not a literal break.
    	templateContent = templateContent.replaceAll("\r\n", "<%=com.ralbefen.sw.tms.tm.Const.LINE_FEED%>");
    	templateContent = templateContent.replaceAll("\r", "<%=com.ralbefen.sw.tms.tm.Const.LINE_FEED%>");
    	templateContent = templateContent.replaceAll("\n", "<%=com.ralbefen.sw.tms.tm.Const.LINE_FEED%>");
    }
    
    //Compile 이전 전처리
    if(Config.useReplaceWhenCompileGroovyTemplate()) {
    	// Each configured source pattern is used as a regex and replaced by the entry at the same
    	// index of the target array, so both arrays are expected to have equal length. Later
    	// patterns see the output of earlier ones.
    	for (int i = 0; i < Config.getOriReplaceStringWhenGroovyTemplate().length; i++) {
    		templateContent = templateContent.replaceAll(Config.getOriReplaceStringWhenGroovyTemplate()[i],
    				Config.getToReplaceStringWhenGroovyTemplate()[i]);
    	}
    }
    
    int iReadCount = 0;
    // The first read uses a buffer as long as the template's character count; each later read uses
    // a fresh 4096-byte buffer.
    byte[] bRead = new byte[templateContent.length()];

    try {
    	String tid = (String)context.get("_TID");
    	String handlerId = (String)context.get("_HANDLER_ID");

    	istreamRead  = new ByteArrayInputStream(templateContent.getBytes());
    	// The parser gets the spool directory and a name built from the transaction and handler
    	// IDs; for _TID 100 and _HANDLER_ID H1 that name is T100_H1.gsp.
    	parser	     = new Parse(Config.getMTSSpool(),  ("T" + tid + "_" + handlerId + ".gsp"), istreamRead);
    	istreamParse = parser.parse();

    	baos = new ByteArrayOutputStream();
    	// Copies the generated Groovy source chunk by chunk until end of stream, writing only the
    	// iReadCount bytes actually read.
    	while (true) {
    		iReadCount = istreamParse.read(bRead);
    		if (iReadCount == -1) {
    			break;
    		}
    		baos.write(bRead, 0, iReadCount);
    		bRead = new byte[4096];
    	}

    	// The generated source is decoded as UTF-8 and trimmed before compiling.
    	sTemplateGroovy = new String(baos.toByteArray(), "UTF-8").trim();

    	// This checks the live Config value rather than isTrace, so the before/after dump follows
    	// the current setting.
    	if(Config.isPscriptTrace()) {
    		logger.info("[Replace][before]" + templateContent);
    		logger.info("[Replace][after]" + sTemplateGroovy);
    	}

    	if (this.isTrace) logger.info("Message.prepareTemplate() size="+templateContent.getBytes().length);

      // 컴파일하여 Binary로 로딩한다.
      parent      = this.getClass().getClassLoader();
      loader      = new  GroovyClassLoader(parent);
      // Each call uses a new GroovyClassLoader whose parent is this class's loader, so the
      // generated class can resolve classes visible to Message.
      cTemplate   = loader.parseClass(sTemplateGroovy);

      // One page instance is stored per name and reused by every execGroovyTemplate call. The
      // source is kept under name + "_SOURCE" so getExceptionContent can print the failing source
      // line.
      templates.put (templateName, cTemplate.newInstance());
      templates.put(templateName + "_SOURCE", sTemplateGroovy);
    }
    catch (Exception e) {
      // Failures are logged and rethrown unchanged, and any earlier entry for this name stays in
      // place.
      logger.error(e.getMessage(), e);
      throw e;
    }
    finally
    {
    	IOUtil.closeQuietly(baos);
    	IOUtil.closeQuietly(istreamRead);
    	IOUtil.closeQuietly(istreamParse);
    	IOUtil.closeQuietly(loader);
    }
  }
  
  /**
   * All four overloads funnel into the last one, which rewrites custom variable markers and then
   * compiles the result with prepareGroovyTemplate. This one uses no semantic lookup and compiles
   * the default template.
   */
  public void prepareGroovyTemplateWithCustomVariable (String head, String tail, String headToChange, String tailToChange)
  throws Exception {
	  prepareGroovyTemplateWithCustomVariable(head, tail, headToChange, tailToChange, false, "_DefaultContent",
			  (String)this.context.get("_TEMPLATE"));
  }
  
  /**
   * Same as above, but the caller can turn on semantic field-name lookup.
   */
  public void prepareGroovyTemplateWithCustomVariable (String head, String tail, String headToChange, String tailToChange,
		  boolean useSemantic) throws Exception {
	  prepareGroovyTemplateWithCustomVariable(head, tail, headToChange, tailToChange, useSemantic,
			  "_DefaultContent", (String)this.context.get("_TEMPLATE"));
  }
  
  /**
   * Compiles a caller-supplied template under a caller-chosen name, without semantic lookup.
   */
  public void prepareGroovyTemplateWithCustomVariable (String head, String tail, String headToChange, String tailToChange,
		  String templateName, String templateContent) throws Exception {
	  prepareGroovyTemplateWithCustomVariable(head, tail, headToChange, tailToChange, false, templateName,
	  templateContent);
  }
  
  public void prepareGroovyTemplateWithCustomVariable (String head, String tail, String headToChange, String tailToChange,
		  boolean useSemantic, String templateName, String templateContent) throws Exception {
	  // Rewriting happens first, so a blank template reaches the compiler as the empty string.
	  prepareGroovyTemplate(templateName, replaceCustomVariable(head, tail, headToChange, tailToChange,
	  useSemantic, templateContent));
  }
  
  /**
   * 문자열 안에 head, tail 로 둘러싸인 변수가 있는지 확인
   */
  public boolean checkVariable (String head, String tail, String value) {
	  // Blank input never counts as containing a variable.
	  if(StringUtil.isBlank(value)) return false;
	  // \Q...\E makes head and tail match literally, so markers such as [$ or {{ need no escaping.
	  String headLiteral		= "\\Q" + head + "\\E";
	  String tailLiteral		= "\\Q" + tail + "\\E";
	  // The lookbehind and lookahead keep the markers out of the match, and the reluctant .+?
	  // needs at least one character and stops at the first tail. For head "[$" and tail "$]", "Hi
	  // [$NAME$]" matches NAME, while "[$$]" has no match.
	  String variableRegex	= "(?<=" + headLiteral + ")(.+?)(?=" + tailLiteral + ")";
	  Pattern pattern			= Pattern.compile(variableRegex);
	  Matcher matcher			= pattern.matcher(value);
	  if(matcher.find()) return true;
	  return false;
  }
  
  /**
   * 변수의 이름 바꾸기
   */
  public String replaceCustomVariable (String head, String tail, String headToChange, String tailToChange,
		  boolean useSemantic, String templateContent) {
	  // Uses the same marker regex as checkVariable.
	  String headLiteral		= "\\Q" + head + "\\E";
	  String tailLiteral		= "\\Q" + tail + "\\E";
	  String variableRegex	= "(?<=" + headLiteral + ")(.+?)(?=" + tailLiteral + ")";
	  String defaultTemplate = templateContent;
	  //변수치환할 문자열이 없는 경우 return;
	  if(StringUtil.isBlank(defaultTemplate)) {
		  // Blank input returns the empty string, not null.
		  return "";
	  }
	  Pattern pattern			= Pattern.compile(variableRegex);
	  // The matcher scans the original text. defaultTemplate is reassigned below, but match
	  // positions come from the unchanged input, so rewriting never disturbs the scan.
	  Matcher matcher			= pattern.matcher(defaultTemplate);
	  String fieldName		= "", targetMethod;
	  String type			= (String)context.get("_TYPE");
	  String serviceType	= (String)context.get("_SERVICE_TYPE");
	  String subType		= (String)context.get("_SUB_TYPE");
	  while(matcher.find()) {
		  String variableName	= matcher.group(1);
		  //SCHEDULE 또는 서비스 타입 S 에서만 시멘틱 해석, 서브 타입 N 제외
		  if(useSemantic && ("SCHEDULE".equals(type) ||"S".equals(serviceType) ) &&  !"N".equals(subType)) {
			  // Semantic mode maps the placeholder to a segment field name through the context. An
			  // unknown name is logged and skipped, leaving its marker in the output untouched.
			  fieldName			= context.getFieldName(variableName);
			  if(fieldName == null) {
				  logger.error("variable[" + variableName + "] of the Template is not in Segment Semantic Description List.");
				  continue;
			  }
			  targetMethod	= headToChange + fieldName + tailToChange;
		  } else {
			  // Otherwise only the markers change. With headToChange "<%=v." and tailToChange
			  // "%>", [$NAME$] becomes <%=v.NAME%>.
			  targetMethod	= headToChange + variableName + tailToChange;
		  }
		  // Every occurrence of the full marker is replaced at once, so a repeated variable is
		  // rewritten on its first match and its later matches find nothing left to change.
		  // targetMethod goes through replaceAll's replacement syntax, in which $ and backslash
		  // have special meaning.
		  defaultTemplate	 = defaultTemplate.replaceAll("\\Q"+head+variableName+tail+"\\E",targetMethod);
	  }
	  return defaultTemplate;
  }

  /**
   * 기본 그루비 템플릿을 실행한다.
   */
  public String execGroovyTemplate () throws Exception {
  	// Runs the page stored as _DefaultContent.
  	return execGroovyTemplate("_DefaultContent");
  }

  public String execGroovyTemplate (String templateName) throws Exception {
    StringWriter out = new StringWriter();
    // A fresh writer is bound as out on every call, so this call's page output is collected here
    // and text from earlier runs is not carried over.
    binding.setProperty("out", out);

    // Only for channel M with client EC (case-insensitive): Reject and LinkTrace receive URLs
    // filled from the context, or empty strings when _PREVIEW_YN is Y.
    if("M".equals(context.get("_CHANNEL_TYPE")) &&
    		"EC".equalsIgnoreCase((String)context.get("_CLIENT"))) {
    	if("Y".equals(context.get("_PREVIEW_YN"))) {
        binding.setProperty("Reject", "");
        binding.setProperty("LinkTrace", "");
    	} else {
        binding.setProperty("Reject",
        		EmailTraceUtil.replaceUrlParameters(context,
        				(String)context.get("_RECEIVE_REJECT_URL")));
        binding.setProperty("LinkTrace",
        		EmailTraceUtil.replaceUrlParameters(context,
        				(String)context.get("_LINK_TRACE_URL")));
    	}
    }
    
    // The page must have been stored under this name by prepareGroovyTemplate; the shared binding
    // is attached to that single instance before each run.
    GroovyPage gTemplate = (GroovyPage)templates.get(templateName);
    gTemplate.setBinding(binding);
    
    try {
      gTemplate.run();
      return out.toString();
    } catch(Exception e) {
      StringBuilder sb = new StringBuilder();
      sb.append("\r\n======================================================================");
      sb.append("\r\n  - TEMPLATE ERROR ");
      sb.append("\r\n  - SCRIPT   NAME: T" + context.get("_TID") + ".groovy");
      sb.append("\r\n  - CAMPAIGN NAME: " + context.get("_CAMPAIGN_NAME"));
      sb.append("\r\n----------------------------------------------------------------------");
      logger.error(sb.toString(), e);

      //미리보기의 경우 템플릿 에러가 발생하는 경우 에러내용을 보여주기위함.
      if("Y".equals(context.get("_PREVIEW_YN"))) {
        boolean isDisplayStackTrace = false;
        // _DISPLAY_STACKTRACE, when present, must be a Boolean; when it is absent, no stack trace
        // is shown.
        Object option = context.get("_DISPLAY_STACKTRACE");
        if(option != null) {
          isDisplayStackTrace = (Boolean)option;
        }
        // In preview the exception is not rethrown. The HTML error block is returned, followed by
        // whatever the page wrote before it failed.
        return getExceptionContent(templateName, e, isDisplayStackTrace) + out.toString();
      }

      // Outside preview the exception is rethrown after logging.
      throw e;
    }
  }

  /**
   * 텍스트(템플릿)에 있는 스크립트를 전처리하여 내부용 코드로 처리
   * 텍스트(템플릿)에 대한 Pcode 파싱을 실행하고 그 결과를 보관한다.
   * Pcode 의 실행은 차후
   *
   * @throws Exception 스크립트 파일 작업시 에러 발생
   * @throws ASEException MTS규칙의 에러 발생
   * 
   */
  public void prepareTemplate () throws ASEException, Exception  {
    /* 스크립트 해석을 준비 */
    try {
      // Compiles the default template text from _TEMPLATE with a front end that has the context
      // attached, and stores the PCode as _DefaultContent, which execTemplate() reads.
      CompileFrontEnd parser = new CompileFrontEnd();
      parser.setContext(this.context);

      String strContent = (String)this.context.get("_TEMPLATE");

      if (this.isTrace) logger.info("Message.prepareTemplate() size="+strContent.getBytes().length);

      /* 텍스트(템플릿)에 있는 스크립트를 Pcode 실행전에 한번 전처리하여 내부용 코드로 만듬 */
      templates.put("_DefaultContent", parser.processFrontEnd(strContent));
    } catch (ASEException ae) {
      logger.error("", ae);
      throw ae;
    } catch (Exception e) {
      logger.error("", e);
      throw e;
    }

  }
  
  /**
   * 문자열로 넘어오는 텍스트(템플릿)의 스크립트를 전처리하여 내부용 코드로 처리
   * 텍스트(템플릿)에 대한 Pcode 파싱을 실행하고 그 결과를 주어진 이름으로 보관한다.
   * Pcode 의 실행은 차후
   *
   * @throws Exception 스크립트 파일 작업시 에러 발생
   * @throws ASEException MTS규칙의 에러 발생
   */
  public void prepareTemplate (String template_name, String template) throws ASEException, Exception  {
    if (this.isTrace) logger.info("Message.prepareTemplate(\""+template_name+"\", size="+template.getBytes().length+")");
    /* 스크립트 해석을 준비 */
    try {
      // Unlike the no-argument overload, this front end gets no context.
      CompileFrontEnd parser = new CompileFrontEnd();

      templates.put(template_name, parser.processFrontEnd(template));
    } catch (ASEException ae) {
      logger.error("", ae);
      throw ae;
    } catch (Exception e) {
      logger.error("", e);
      throw e;
    }
  }

  /**
   * 파일에서 템플릿을 읽어 전처리한다.
   */
  public void prepareFile (String template_name, String filename) throws ASEException, Exception {
    BufferedReader brTemplate = null;
    try {
      brTemplate= new BufferedReader(new FileReader(filename));
      StringBuffer sbTemplate = new StringBuffer();


      // 파일 읽기
      String strLine = null;
      // Each line is re-terminated with \r\n, including the last, so "a\nb" in the file becomes
      // "a\r\nb\r\n". FileReader decodes with the platform default charset.
      while((strLine = brTemplate.readLine()) != null) {
        sbTemplate.append(strLine);
        sbTemplate.append("\r\n");
      }

      // 읽은 파일 로깅 여부
      if (this.isTrace) {
        logger.info("--------------------------------------------------------------------------------");
        logger.info("  com.ralbefen.ASE.pscript.Message.prepareFile(\""+template_name+"\", \""+filename+"\")");
        logger.info("--------------------------------------------------------------------------------");
        logger.info(sbTemplate.toString());
        logger.info("--------------------------------------------------------------------------------");
      }

      // The text goes to the PCode path under the given name.
      this.prepareTemplate(template_name, sbTemplate.toString());
    }
    catch(Exception e) {
      logger.error("", e);
      throw e;
    }
    finally {
    	IOUtil.closeQuietly(brTemplate);
    }
  }

  /**
   * 파일에서 템플릿을 읽어 그루비 템플릿으로 컴파일한다.
   */
  public void prepareGroovyFile (String template_name, String filename) throws ASEException, Exception {
    BufferedReader brTemplate = null;
    try {
      brTemplate= new BufferedReader(new FileReader(filename));
      StringBuffer sbTemplate = new StringBuffer();


      // 파일 읽기
      String strLine = null;
      // Same line handling as prepareFile. For channels S, T and Kakao, prepareGroovyTemplate then
      // turns these \r\n endings into LINE_FEED expressions.
      while((strLine = brTemplate.readLine()) != null) {
        sbTemplate.append(strLine);
        sbTemplate.append("\r\n");
      }

      // 읽은 파일 로깅 여부
      if (this.isTrace) {
        logger.info("--------------------------------------------------------------------------------");
        logger.info("  com.ralbefen.ASE.pscript.Message.prepareFile(\""+template_name+"\", \""+filename+"\")");
        logger.info("--------------------------------------------------------------------------------");
        logger.info(sbTemplate.toString());
        logger.info("--------------------------------------------------------------------------------");
      }

      // Compiles the text as a Groovy page under the given name.
      this.prepareGroovyTemplate(template_name, sbTemplate.toString());
    }
    catch(Exception e) {
      logger.error("", e);
      throw e;
    }
    finally {
      IOUtil.closeQuietly(brTemplate);
    }
  }

  // 미리보기: 실행 결과를 preview 디렉토리에 저장하고 리턴
  public String execPreviewTemplate () throws ASEException, Exception {
    if (this.isTrace) logger.info("Message.execPreviewTemplate()");

    java.io.FileOutputStream fos = null;
    PCode template_pcode  = null;

    StringBuffer bfFileFullPathName = new StringBuffer();
    StringBuffer FileName = new StringBuffer();

    try {
      // 태그가 치환된 값을 StringWriter 객체에 담기
      template_pcode = (PCode)this.templates.get("_DefaultContent");

      //////////////////////////////////////////////////////////////////////////////////////////////
      //                 실 행                                                                    //
      //////////////////////////////////////////////////////////////////////////////////////////////
      StringWriter out = new StringWriter();
      // Runs the default PCode in a new VM whose variables come from the context, writing into the
      // StringWriter.
      PscriptVM vm = new PscriptVM(template_pcode);

      vm.setContext(this.context); // 변수값 설정
      vm.exec(out);

			/* -------------------------------------------------- */
			/* 결과물 저장		                                  */
			/* -------------------------------------------------- */
      FileName.append(this.context.get("_TID")).append("_").append((String)this.context.get("_CUSTOMER_NIC"));
      // The output goes to <spool>/preview/<_TID>_<_CUSTOMER_NIC>.html; for example, _TID 100 and
      // _CUSTOMER_NIC c1 give 100_c1.html.
      bfFileFullPathName.append(Config.getSpool()).append("/preview/").append(FileName.toString());
      // previewFile rejects a path whose canonical form leaves the preview directory. The file is
      // overwritten, not appended to, and the text is encoded with the platform default charset.
      fos = new FileOutputStream(previewFile(bfFileFullPathName.toString()+".html"), false);
      fos.write(out.toString().getBytes());
      fos.flush();

			/* -------------------------------------------------- */
			/* 결과물 저장 끝	                                  */
			/* -------------------------------------------------- */

      return out.toString();
    } catch (ASEException ae) {
      // Logs a banner naming the script and campaign, then rethrows.
      StringBuffer sb = new StringBuffer();
      sb.append("\r\n======================================================================");
      sb.append("  - SCRIPT   NAME: "+this.context.get("_TID")+".tem");
      sb.append("  - CAMPAIGN NAME: "+this.context.get("_CAMPAIGN_NAME"));
      sb.append("\r\n----------------------------------------------------------------------");
      logger.error(sb.toString());
      logger.error("", ae);
      sb = null;
      throw ae;
    } catch (Exception e) {
      StringBuffer sb = new StringBuffer();
      sb.append("\r\n======================================================================");
      sb.append("  - SCRIPT   NAME: "+this.context.get("_TID")+".tem");
      sb.append("  - CAMPAIGN NAME: "+this.context.get("_CAMPAIGN_NAME"));
      sb.append("\r\n----------------------------------------------------------------------");
      logger.error(sb.toString());
      logger.error("", e);
      sb = null;
      throw e;
    } finally {
    	IOUtil.closeQuietly(fos);
    }
  }

  // 그루비 템플릿 미리보기: 실행 결과를 preview 디렉토리에 저장하고 리턴
  public String execGroovyPreviewTemplate (String _templateName) throws ASEException, Exception {
    if (this.isTrace) logger.info("Message.execGroovyPreviewTemplate()");

    java.io.FileOutputStream fos = null;

    StringBuffer bfFileFullPathName = new StringBuffer();
    StringBuffer FileName = new StringBuffer();
    StringWriter out = null;

    try {
    	// 태그가 치환된 값을 StringWriter 객체에 담기
      out = new StringWriter();

      /** GROOVY 스크립트 수행 부분 */
      // The page runs as in execGroovyTemplate, with the same binding.
      out.write(execGroovyTemplate(_templateName));

			/* -------------------------------------------------- */
			/* 결과물 저장		                                  */
			/* -------------------------------------------------- */
      FileName.append(this.context.get("_TID")).append("_").append((String)this.context.get("_CUSTOMER_NIC"));
      // Templates other than the default (compared case-insensitively) get their name appended;
      // template footer gives 100_c1_footer.html.
      if(! _templateName.equalsIgnoreCase("_DefaultContent")) {
        FileName.append("_").append(_templateName);
      }
      bfFileFullPathName.append(Config.getSpool()).append("/preview/").append(FileName.toString());
      fos = new FileOutputStream(previewFile(bfFileFullPathName.toString()+".html"), false);
      fos.write(out.toString().getBytes());
      fos.flush();

			/* -------------------------------------------------- */
			/* 결과물 저장 끝	                                  */
			/* -------------------------------------------------- */

      return out.toString();
    } catch (Exception e) {
      StringBuffer sb = new StringBuffer();
      sb.append("\r\n======================================================================");
      sb.append("  - SCRIPT   NAME: "+this.context.get("_TID")+".tem");
      sb.append("  - CAMPAIGN NAME: "+this.context.get("_CAMPAIGN_NAME"));
      sb.append("\r\n----------------------------------------------------------------------");
      logger.error(sb.toString());
      logger.error("", e);
      sb = null;
      throw e;
    } finally {
      IOUtil.closeQuietly(fos);
    }
  }
  

  /**
   * 전처리된 기본 템플릿(Pcode)을 실행한다.
   *
   * @return 템플릿 실행 결과
   * @throws Exception 스크립트 파일 작업시 에러 발생
   * @throws ASEException MTS규칙의 에러 발생
   */
  /* 스크립트 변수에 사용자 데이터를 삽입하고 스크립트 프로그램을 실행하여 */
  /* 사용자별 실제 콘텐츠 text를 생성시킨다. */
  public String execTemplate () throws ASEException, Exception {
    if (this.isTrace) logger.info("Message.execTemplate()");

    PCode pcode = null;
    PscriptVM vm  = null;

    try {
      // 태그가 치환된 값을 StringWriter 객체에 담기
      pcode = (PCode)this.templates.get("_DefaultContent");
      //////////////////////////////////////////////////////////////////////////////////////////////
      //                 실 행                                                                    //
      //////////////////////////////////////////////////////////////////////////////////////////////
      StringWriter out = new StringWriter();
      // A new VM is built for each call, while the stored PCode itself is reused.
      vm = new PscriptVM(pcode);

      vm.setContext(this.context); // 변수값 설정
      vm.exec(out);

      return out.toString();
    } catch (ASEException ae) {
      StringBuffer sb = new StringBuffer();
      sb.append("\r\n======================================================================");
      sb.append("  - SCRIPT   NAME: "+this.context.get("_TID")+".tem");
      sb.append("  - CAMPAIGN NAME: "+this.context.get("_CAMPAIGN_NAME"));
      sb.append("\r\n----------------------------------------------------------------------");
      logger.error(sb.toString());
      logger.error("", ae);
      sb = null;
      throw ae;
    } catch (Exception e) {
      StringBuffer sb = new StringBuffer();
      sb.append("\r\n======================================================================");
      sb.append("  - SCRIPT   NAME: "+this.context.get("_TID")+".tem");
      sb.append("  - CAMPAIGN NAME: "+this.context.get("_CAMPAIGN_NAME"));
      sb.append("\r\n----------------------------------------------------------------------");
      logger.error(sb.toString());
      logger.error("", e);
      throw e;
    } finally {
      // The VM is closed only when template clear mode is configured.
      if (Config.isTemplateClearMode()) PscriptVM.closeQuietly(vm);
    }


  }

  /*
   * 주어진 이름의 템플릿(Pcode)을 실행한다.
   */
  public String execTemplate (String template_name) throws ASEException, Exception {
    if (this.isTrace) logger.info("Message.execTemplate(\""+template_name+"\")");

    /* -------------------------------------------------- */
    /* 주어진 실행용 코드(템플릿)를 실행                  */
    /* -------------------------------------------------- */
    PCode pcode = null;
    PscriptVM vm  = null;

    try {
      // The PCode must already be stored under template_name.
      pcode = (PCode)this.templates.get(template_name);

			//////////////////////////////////////////////////////////////////////////////////////////////
			//                 실 행                                                                    //
			//////////////////////////////////////////////////////////////////////////////////////////////
      StringWriter out = new StringWriter();
      vm = new PscriptVM(pcode);
      vm.setContext(this.context); // 변수값 설정
      vm.exec(out);

      return out.toString();
    } catch (ASEException ae) {
      logger.error("", ae);
      throw ae;
    } catch (Exception e) {
      logger.error("", e);
      throw e;
    } finally {
      if (Config.isTemplateClearMode()) PscriptVM.closeQuietly(vm);
    }

  }

  /*
   * 주어진 이름의 템플릿(Pcode)을 실행하고, 요청시 실행 후 VM을 정리한다.
   */
  public String execTemplate (String template_name, String sCloseObjectAfterExec) throws ASEException, Exception {
    boolean bClose = false;

    // Only "TRUE", in any letter case, enables closing, and the argument must not be null.
    if (sCloseObjectAfterExec.equalsIgnoreCase("TRUE"))
      bClose = true;

    if (this.isTrace) logger.info("Message.execTemplate(\""+template_name+"\")");

    /* -------------------------------------------------- */
    /* 주어진 실행용 코드(템플릿)를 실행                  */
    /* -------------------------------------------------- */
    PCode pcode = null;
    PscriptVM vm  = null;

    try {
      // Any casing of _DefaultContent, such as "_defaultcontent", reads the entry stored as
      // _DefaultContent; other names are looked up exactly.
      if (template_name.equalsIgnoreCase("_DefaultContent")) {
        pcode = (PCode)this.templates.get("_DefaultContent");
      } else {
        pcode = (PCode)this.templates.get(template_name);
      }

			//////////////////////////////////////////////////////////////////////////////////////////////
			//                 실 행                                                                    //
			//////////////////////////////////////////////////////////////////////////////////////////////
      StringWriter out = new StringWriter();
      vm = new PscriptVM(pcode);
      vm.setContext(this.context); // 변수값 설정
      vm.exec(out);

      return out.toString();
    } catch (ASEException ae) {
      logger.error("", ae);
      throw ae;
    } catch (Exception e) {
      logger.error("", e);
      throw e;
    } finally {
      // The VM is closed when clear mode is on or when the caller asked for it.
      if (Config.isTemplateClearMode() || bClose) PscriptVM.closeQuietly(vm);
    }

  }

  /**
   * 해제할 리소스가 없어 아무 작업도 하지 않는다.
   */
  public void close () {
  }

  private static File previewFile (String path) throws IOException {
    // Both paths are canonicalised, so .. segments and symbolic links are resolved before the
    // comparison.
    String basePath = new File(Config.getSpool() + "/preview").getCanonicalPath();
    File target = new File(path);
    // Requiring basePath plus a separator as the prefix accepts only entries inside the preview
    // directory. <spool>/preview/100_c1.html passes, while <spool>/preview itself,
    // <spool>/preview2/x.html and <spool>/preview/../x.html are rejected.
    if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
      throw new IOException("invalid preview file name: " + path);
    }
    return target;
  }
  
  /**
   * 그루비 템플릿의 프로그램 예외시 내용을 만들어 리턴한다.
   * @param templateName
   * @param exception
   * @param isDisplayStackTrace
   */
  public String getExceptionContent (String templateName, Exception exception,
    boolean isDisplayStackTrace)
  {
    // Builds an HTML block containing the exception and its direct cause, then one source line for
    // each matching stack frame, then optionally the full trace.
    StringBuilder sb = new StringBuilder();
    sb.append("<div class=\"alert_bar\" >Template Error: <span class=\"font_orange\">");
    sb.append(exception.toString());
    Throwable cause = exception.getCause();
    if (cause != null) {
      sb.append("<br>");
      sb.append(cause);
    }
    sb.append("</span></div>");

    StringBuilder stackSb = new StringBuilder();
    StackTraceElement[] stackTrace = exception.getStackTrace();

    for (StackTraceElement element : stackTrace) {
      String className = element.getClassName();

      if (className == null) continue;
      int lineNumber = 0;
      if (className.matches(".*mts.*") && "run".equals(element.getMethodName())) {
        lineNumber = element.getLineNumber();
        sb.append("Template Source(");
        sb.append(lineNumber);
        sb.append(" line): ");
        if (lineNumber > 0) sb.append(((String)templates.get(templateName + "_SOURCE")).split("\r\n|\r|\n")[lineNumber-1]);
        sb.append("<br>");
      }

      // Every frame, matched or not, goes into the optional trace, indented with four non-breaking
      // spaces.
      stackSb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
      stackSb.append(element.toString());
      stackSb.append("<br>");
    }

    if (isDisplayStackTrace && stackSb.length() > 0) {
      sb.append("StackTrace:");
      sb.append("<br>");
      sb.append(stackSb.toString());
    }

    // The horizontal rule ends the block, which execGroovyTemplate places before the page's
    // partial output.
    sb.append("<hr>");

    return sb.toString();
  }

  /**
   * 그루비 템플릿 실행시 사용할 binding 속성 추가
   */
  public void setBindingProperty(String key, Object value) {
  	// Values set here stay in the shared binding for every later Groovy run. Note that
  	// execGroovyTemplate replaces out on each call and, for M/EC messages, also replaces Reject
  	// and LinkTrace.
  	binding.setProperty(key, value);
  }
  
  /**
   * Returns the stored object: a Groovy page instance, a PCode, the Groovy source for a key ending
   * in _SOURCE, or null when nothing was stored under the key.
   */
  public Object getTemplate(String key) {
  	return templates.get(key);
  }
}
