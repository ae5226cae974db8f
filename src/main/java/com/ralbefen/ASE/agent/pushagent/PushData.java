/*
 * Carries one push notification on top of SendLog's recipient fields, adding app, menu, image and
 * link settings that PushAgent fills from the script context and then serializes with JsonUtil.
 * The bundled setters normalise input: setRcpt trims every recipient value to empty, and
 * setEtcInfo keeps image URLs only when their use flag is "Y".
 */
package com.ralbefen.ASE.agent.pushagent;

import com.ralbefen.common.util.StringUtil;
import com.ralbefen.mts.SendLog;

public class PushData extends SendLog {
	private String pushName;
	private String content;
	private String popupContent;
	private String serviceType;
	private String serviceNo;
	private String jobSeq;
	private String title;
	/**
	 * Separate from SendLog's code field; PushAgent sets both from the record reader's send code,
	 * but only this one gets the "701" default.
	 */
	private String sendcode; 
	private String appId;
	private String msgInfo;
	private String menuId;
	private String popImgUse;
	private String popImgUrl;
	private String bigImgUse;
	private String bigImgUrl;
	private String webUrl;
	private String pushSeq;
	private String testmode;
	
	/**
	 * Blank department or user ids are replaced by empty strings before trimming.
	 */
	public void setRequestInfo(String requestDeptId, String requestDeptUserId) {
		setReqDeptId(StringUtil.defaultIfBlank(requestDeptId,"").trim());
		setReqUserId(StringUtil.defaultIfBlank(requestDeptUserId,"").trim());
	}

	/**
	 * Stores the three values as given, with no trimming or defaults, unlike setEtcInfo.
	 */
	public void setPushInfo(String appId, String msgInfo, String menuId) {
		this.appId = appId;
		this.msgInfo = msgInfo;
		this.menuId = menuId;
	}

	public void setEtcInfo(String popImgUse, String popImgUrl, String bigImgUse, String bigImgUrl, String webUrl) {
		// Example: popImgUse " y " is not blank, trims to "y" and matches "Y" ignoring case, so
		// popImgUrl is kept trimmed; a blank popImgUse becomes "N" and popImgUrl is forced to "".
		// The stored flag keeps the caller's case.
		this.popImgUse = StringUtil.defaultIfBlank(popImgUse,"N").trim();
		if("Y".equalsIgnoreCase(this.popImgUse)) {
			this.popImgUrl = StringUtil.defaultIfBlank(popImgUrl,"").trim();
		}else {
			this.popImgUrl = "";
		}
		this.bigImgUse = StringUtil.defaultIfBlank(bigImgUse,"N").trim();
		if("Y".equalsIgnoreCase(this.bigImgUse)) {
			this.bigImgUrl = StringUtil.defaultIfBlank(bigImgUrl,"").trim();
		}else {
			this.bigImgUrl = "";
		}
		// The click link is kept whatever the image flags say.
		this.webUrl = StringUtil.defaultIfBlank(webUrl,"").trim();
	}

	/**
	 * The shorter overloads all funnel into the six-argument form, defaulting recordSeq to "0" and
	 * both slots to "".
	 */
	public void setRcpt(String phoneNum, String id, String name) {
		setRcpt(phoneNum, id, name, "0","","");
	}
	public void setRcpt(String phoneNum, String id, String name, String recordSeq) {
		setRcpt(phoneNum, id, name, recordSeq,"","");
	}
	public void setRcpt(String phoneNum, String id, String name, String recordSeq, String slot1) {
		setRcpt(phoneNum, id, name, recordSeq,slot1,"");
	}
	public void setRcpt(String phoneNum, String id, String name, String recordSeq, String slot1, String slot2) {
		setPhoneNo(StringUtil.trimToEmpty(phoneNum));
		setUserId(StringUtil.trimToEmpty(id));
		setUserName(StringUtil.trimToEmpty(name));
		setRecordSeq(StringUtil.trimToEmpty(recordSeq));
		setSlot1(StringUtil.trimToEmpty(slot1));
		setSlot2(StringUtil.trimToEmpty(slot2));
	}

	public String getPushName() {
		return pushName;
	}
	public void setPushName(String pushName) {
		this.pushName = pushName;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getPopupContent() {
		return popupContent;
	}
	public void setPopupContent(String popupContent) {
		this.popupContent = popupContent;
	}
	public String getServiceType() {
		return serviceType;
	}
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	public String getServiceNo() {
		return serviceNo;
	}
	public void setServiceNo(String serviceNo) {
		this.serviceNo = serviceNo;
	}
	public String getJobSeq() {
		return jobSeq;
	}
	public void setJobSeq(String jobSeq) {
		this.jobSeq = jobSeq;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSendcode() {
		return sendcode;
	}
	public void setSendcode(String sendcode) {
		this.sendcode = sendcode;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getMsgInfo() {
		return msgInfo;
	}
	public void setMsgInfo(String msgInfo) {
		this.msgInfo = msgInfo;
	}
	public String getMenuId() {
		return menuId;
	}
	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}
	public String getPopImgUse() {
		return popImgUse;
	}
	public void setPopImgUse(String popImgUse) {
		this.popImgUse = popImgUse;
	}
	public String getPopImgUrl() {
		return popImgUrl;
	}
	/**
	 * This direct setter skips the "Y" flag check that setEtcInfo applies, so a URL set here
	 * survives even with its flag at "N"; the same holds for setBigImgUrl.
	 */
	public void setPopImgUrl(String popImgUrl) {
		this.popImgUrl = popImgUrl;
	}
	public String getBigImgUse() {
		return bigImgUse;
	}
	public void setBigImgUse(String bigImgUse) {
		this.bigImgUse = bigImgUse;
	}
	public String getBigImgUrl() {
		return bigImgUrl;
	}
	public void setBigImgUrl(String bigImgUrl) {
		this.bigImgUrl = bigImgUrl;
	}
	public String getWebUrl() {
		return webUrl;
	}
	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}
	public String getPushSeq() {
		return pushSeq;
	}
	public void setPushSeq(String pushSeq) {
		this.pushSeq = pushSeq;
	}
	public String getTestmode() {
		return testmode;
	}
	public void setTestmode(String testmode) {
		this.testmode = testmode;
	}
	
}
