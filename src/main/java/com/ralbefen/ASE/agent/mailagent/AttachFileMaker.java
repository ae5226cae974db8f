/*
 * Builds the bytes of one mail attachment from a file-info map, choosing the method by its
 * file_type. make is the only entry point: it creates and caches the needed MailSecurity or
 * PdfConverter on first use, then hands off to a private builder that reads template output from
 * the Message and settings from the ScrProperties context. Each password-protected result gets its
 * password from getPassword. Each path or secure field taken from a map is first passed through
 * the ValueMapper built from the context and the record.
 */
package com.ralbefen.ASE.agent.mailagent;

import com.ralbefen.ASE.agent.fileagent.FileAgent;
import com.ralbefen.ASE.agent.util.EmailTraceUtil;
import com.ralbefen.ASE.agent.util.TextReader;
import com.ralbefen.ASE.agent.util.ValueMapper;
import com.ralbefen.ASE.pscript.ASEException;
import com.ralbefen.ASE.pscript.Message;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.security.MailSecurity;
import com.ralbefen.common.security.SecurityConfig;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.converter.pdf.PdfConverter;
import com.ralbefen.converter.pdf.PdfConverterFactory;
import com.ralbefen.converter.util.ConverterUtils;
import com.ralbefen.mts.mail.encrypt.MailSecurityFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AttachFileMaker {
	private Message message;
	private ScrProperties context;
	private TextReader target;
	private MailSecurity security;
	private PdfConverter htmlConverter;
	private PdfConverter securePdfConverter;
	private String pdfPath;
	private ValueMapper mapper;

	public AttachFileMaker(ScrProperties context, TextReader target, Message message){
		this.context = context;
		this.target = target;
		this.mapper = new ValueMapper(context, target);
		this.message = message;
	}

	/**
	 * file_type is compared case-sensitively, and a null or unknown value ends in
	 * IllegalArgumentException. UPLOAD and PATH are handled alike here: both read the mapped
	 * file_path whole into bytes.
	 */
	public byte[] make(Map fileInfo) throws Exception {
		String fileType = (String)fileInfo.get("file_type");
		if("SMAIL".equals(fileType)) {
			if(security == null){
				security = MailSecurityFactory.getInstance();
			}
			return makeSecurityMailContent(fileInfo);
		} else if("HTMLPDF".equals(fileType)){
			if(htmlConverter == null){
				htmlConverter = PdfConverterFactory.getClass("HTML");
				// The output directory is fixed when the HTML converter is first created, as
				// {_SPOOL}/pdf/EC/{_CAMPAIGN_NO}/{yyyyMMdd}/, so later HTMLPDF calls on the same
				// instance keep using that first day's folder.
				StringBuilder dir = new StringBuilder();
				dir.append(context.get("_SPOOL")).append("/pdf/EC/").append(context.get("_CAMPAIGN_NO")).append("/")
					.append(DateUtil.dateToString("yyyyMMdd", new Date())).append("/");
				pdfPath = dir.toString();
				File file = new File(pdfPath);
				if(!file.exists()){
					file.mkdirs();
				}
			}
			return makeHtmlToPdfContent(fileInfo);
		} else if("ENCPDF".equals(fileType)){
			if(securePdfConverter == null){
				securePdfConverter = PdfConverterFactory.getClass("PDF");
			}
			return makeEncryptedPdfContent(fileInfo);
		} else if("UPLOAD".equals(fileType) || "PATH".equals(fileType)){
			return new FileAgent(mapper.apply((String)fileInfo.get("file_path"))).toByteArray();
		} else {
			throw new IllegalArgumentException(new StringBuilder("지원하지 않는 파일 타입(")
			.append(fileType).append(")입니다.").toString());
		}
	}

	private byte[] makeSecurityMailContent(Map fileInfo) throws Exception {
		List<String> list = new ArrayList<String>();
		// _ATTACH_LIST must be present in the context. Only entries whose file_type is SMAILATT
		// are attached to the secure mail, each path passed through the mapper.
		List<Map> attachList = (List<Map>)context.get("_ATTACH_LIST");
		for(Map map : attachList){
			if("SMAILATT".equals(map.get("file_type"))) {
				list.add(mapper.apply((String)map.get("file_path")));
			}
		}
		String msg = message.execGroovyTemplate("ATTACH");
		// The receive-confirm tag goes in only on non-preview runs whose _OPEN_TYPE is ATTACH.
		if(!"Y".equals(context.get("_PREVIEW_YN")) && "ATTACH".equals(context.get("_OPEN_TYPE"))){
			msg = EmailTraceUtil.insertReceiveConfirmTag(msg, context);
		}
		// With no SMAILATT entries the two-argument encode is used; the encoded text becomes bytes
		// in the platform default charset.
		if(list.size() > 0) {
			return security.encode(msg, getPassword(fileInfo), list.toArray(new String[0])).getBytes();
		} else {
			return security.encode(msg, getPassword(fileInfo)).getBytes();
		}
	}

	private String getPassword(Map fileInfo) throws ASEException, IOException {
		// A per-recipient password from the mapped secu_field is used only in send mode R outside
		// preview; previews and other modes fall back to the configured security.default.password.
		if("R".equals(context.get("_SEND_MODE")) && !"Y".equals(context.get("_PREVIEW_YN"))){
			return mapper.apply((String)fileInfo.get("secu_field"));
		} else {
			return SecurityConfig.getProperty("security.default.password");
		}
	}

	private byte[] makeHtmlToPdfContent(Map fileInfo) throws Exception {
		// One PDF per recipient: with _RESULT_SEQ 12 and _LIST_SEQ 3 the file is pdfPath +
		// "12_3.pdf".
		String filePath = new StringBuilder(pdfPath).append(context.get("_RESULT_SEQ"))
			.append("_").append(context.get("_LIST_SEQ")).append(".pdf").toString();
		htmlConverter.setInfo(message.execGroovyTemplate("ATTACH"), filePath);
		htmlConverter.setFont(context.get("_SERVER_ROOT")+"/resource/fonts");
		// Only an enc_yn of exactly "Y" protects the PDF with the password from getPassword.
		if("Y".equals(fileInfo.get("enc_yn"))){
			htmlConverter.convert(getPassword(fileInfo));
		} else {
			htmlConverter.convert();
		}
		return new FileAgent(filePath).toByteArray();
	}

	private byte[] makeEncryptedPdfContent(Map fileInfo) throws Exception {
		String filePath = mapper.apply((String)fileInfo.get("file_path"));
		if(StringUtil.isBlank(filePath)){
			throw new NullPointerException("file path is null");
		}
		// The source PDF is passed as input and the encrypted result goes to a sibling path, so
		// report.pdf becomes report.pdf_enc, whose bytes are returned.
		String newFilePath = new StringBuilder(filePath).append("_enc").toString();
		securePdfConverter.setInfo(filePath, newFilePath);
		securePdfConverter.convert(getPassword(fileInfo));
		return ConverterUtils.toByteArray(newFilePath);
	}
}
