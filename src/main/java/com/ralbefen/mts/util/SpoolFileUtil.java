/*
 * Builds file paths under the MTS spool directory for each task's files (templates, handlers,
 * arguments, handler lists, dg, mime and recovery files) and deletes or relocates those files when
 * a task is cleaned up. Paths start from Config.getMTSSpool(), except one dg overload that picks
 * the spool root by an SID. The delete methods rebuild names through the same getters, so any
 * change to a name format changes which files cleanup removes. Mime cleanup depends on
 * Config.getSpoolMode() being 3 and on Config.isMimeSave(), which decides between deleting files
 * and moving them into a date-partitioned backup tree.
 */
package com.ralbefen.mts.util;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.FileUtil;
import com.ralbefen.mts.Config;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpoolFileUtil {
	private static final Logger logger = LoggerFactory.getLogger(SpoolFileUtil.class);

	public static String getTemplateFileName(String _sTid, String _HandlerType, String _sAlias) {
		// Index -1 means no handler index goes into the name.
		return getTemplateFileName(_sTid, _HandlerType, _sAlias, -1);
	}

	/**
	 * For example, tid "123", type "G", index 2 and alias "_A" give spool/T123_2_A.gtem. Type "S"
	 * gives .tem, and every other type gives .gtem. A null alias adds nothing, and a null handler
	 * type throws NullPointerException.
	 */
	public static String getTemplateFileName(String _sTid, String _HandlerType, String _sAlias, int iHandlerIndex) {
		StringBuffer sb = new StringBuffer();
		sb.append(Config.getMTSSpool()).append("/");
		sb.append("T").append(_sTid);
		// The index is added only for "G" handlers and only when it is not -1, so "S" templates
		// never carry one.
		if (iHandlerIndex != -1 && _HandlerType.equalsIgnoreCase("G")) {
			sb.append("_").append(iHandlerIndex);
		}

		sb.append(_sAlias == null ? "" : _sAlias).append(_HandlerType.equalsIgnoreCase("S") ? ".tem" : ".gtem");
		logger.info(new StringBuilder(" * Template Filename: ").append(sb.toString()).toString());
		return sb.toString();
	}

	public static String getHandlerFileName(String _sTid, String _HandlerType) {
		StringBuffer sb = new StringBuffer();
		sb.append(Config.getMTSSpool()).append("/");
		// Type "S" gives H<tid>.han, and any other type gives H<tid>.groovy.
		sb.append("H").append(_sTid).append(_HandlerType.equalsIgnoreCase("S") ? ".han" : ".groovy");

		return sb.toString();
	}

	public static String getArgumentFileName(String _sTid) {
		StringBuffer sb = new StringBuffer();
		sb.append(Config.getMTSSpool()).append("/").append(_sTid).append(".arg");

		return sb.toString();
	}

	public static String getListFileName(String _sTid, int handlerIndex) {
		StringBuffer sb = new StringBuffer();
		// For example, tid "123" and index 0 give spool/123_0.lst. deleteListFile depends on these
		// indices counting up from 0.
		sb.append(Config.getMTSSpool()).append("/").append(_sTid).append("_").append(handlerIndex).append(".lst");
		return sb.toString();
	}

	public static String getDGMoveDir(int iChannelType, String _sClient, int _iNo) {
		// One Date is shared by every path component, so the month and day folders always agree,
		// even when the call runs across midnight.
		Date date = new Date();
		String m_sChanneDirlName = getChannelDirName(iChannelType);
		StringBuffer sb = new StringBuffer().append(Config.getMTSSpool()).append("/dg/").append(m_sChanneDirlName).append("/")
				.append(DateUtil.dateToString("yyyyMM", date)).append("/").append(DateUtil.dateToString("yyyyMMdd", date)).append("/").append(_sClient)
				.append("/").append(_iNo);

		// Each level is created separately if missing. The path returned at the end matches the
		// deepest directory created here, and mkdirs failures are not checked.
		File f = new File(new StringBuilder(String.valueOf(Config.getMTSSpool())).append("/dg/").append(m_sChanneDirlName).toString());
		if (!f.exists()) {
			f.mkdirs();
		}

		f = new File(new StringBuilder(String.valueOf(Config.getMTSSpool())).append("/dg/").append(m_sChanneDirlName).append("/")
				.append(DateUtil.dateToString("yyyyMM", date)).toString());
		if (!f.exists()) {
			f.mkdirs();
		}

		f = new File(new StringBuilder(String.valueOf(Config.getMTSSpool())).append("/dg/").append(m_sChanneDirlName).append("/")
				.append(DateUtil.dateToString("yyyyMM", date)).append("/").append(DateUtil.dateToString("yyyyMMdd", date)).toString());
		if (!f.exists()) {
			f.mkdirs();
		}

		f = new File(new StringBuilder(String.valueOf(Config.getMTSSpool())).append("/dg/").append(m_sChanneDirlName).append("/")
				.append(DateUtil.dateToString("yyyyMM", date)).append("/").append(DateUtil.dateToString("yyyyMMdd", date)).append("/").append(_sClient)
				.toString());
		if (!f.exists()) {
			f.mkdirs();
		}

		f = new File(new StringBuilder(String.valueOf(Config.getMTSSpool())).append("/dg/").append(m_sChanneDirlName).append("/")
				.append(DateUtil.dateToString("yyyyMM", date)).append("/").append(DateUtil.dateToString("yyyyMMdd", date)).append("/").append(_sClient)
				.append("/").append(_iNo).toString());
		if (!f.exists()) {
			f.mkdirs();
		}

		return sb.toString();
	}

	public static String getMimeMoveDir(int _iChannelType, String _client, int _iNo) {
		Date date = new Date();
		return getMimeMoveDir(date, _iChannelType, _client, _iNo);
	}

	/**
	 * Builds the same layout as the dg move path under /mime/, but creates no directories.
	 */
	public static String getMimeMoveDir(Date date, int _iChannelType, String _client, int _iNo) {
		String m_sChanneDirlName = getChannelDirName(_iChannelType);
		StringBuffer sb = new StringBuffer().append(Config.getMTSSpool()).append("/mime/").append(m_sChanneDirlName).append("/")
				.append(DateUtil.dateToString("yyyyMM", date)).append("/").append(DateUtil.dateToString("yyyyMMdd", date)).append("/").append(_client)
				.append("/").append(_iNo);
		return sb.toString();
	}

	/**
	 * Maps 0 to MAIL, 1 to SMS, 2 to MMS, 3 to FAX and 6 to PUSH. Any other code, such as 4 or 5,
	 * falls back to MAIL.
	 */
	private static String getChannelDirName(int _iChannelType) {
		String sChanneDirlName = "MAIL";
		if (_iChannelType == 0) {
			sChanneDirlName = "MAIL";
		} else if (_iChannelType == 1) {
			sChanneDirlName = "SMS";
		} else if (_iChannelType == 3) {
			sChanneDirlName = "FAX";
		} else if (_iChannelType == 2) {
			sChanneDirlName = "MMS";
		} else if (_iChannelType == 6) {
			sChanneDirlName = "PUSH";
		}
		return sChanneDirlName;
	}

	public static String getListFileName(String _sTid, String handlerIndex) throws Exception {
		int idx = -1;
		try {
			// A non-numeric index is logged and rethrown to the caller. For example, "2" with tid
			// "123" gives spool/123_2.lst.
			idx = Integer.parseInt(handlerIndex);
		} catch (Exception e) {
			logger.error(new StringBuilder(" * Parser err HandlerIndex :").append(handlerIndex).toString(), e);
			throw e;
		}

		return getListFileName(_sTid, idx);
	}

	public static String getDgFileName(String _sTid, String _sClient, int handlerIndex) {
		StringBuffer sb = new StringBuffer();
		// The client is appended straight after the index with no separator, so "123", "c" and 1
		// give spool/123_1c.dg.
		sb.append(Config.getMTSSpool()).append("/").append(_sTid).append("_").append(handlerIndex).append(_sClient).append(".dg");
		return sb.toString();
	}

	public static String getDgFileName(String _sSID, String _sTid, String _sClient, int handlerIndex) {
		StringBuffer sb = new StringBuffer();
		// Same format as the overload above, but the spool root comes from
		// Config.getMTSSpool(_sSID).
		sb.append(Config.getMTSSpool(_sSID)).append("/").append(_sTid).append("_").append(handlerIndex).append(_sClient).append(".dg");
		return sb.toString();
	}

	public static String getMimeFileName(String _sTid, int handlerIndex, int fileIndex) {
		StringBuffer sb = new StringBuffer();
		// Only spool mode 3 builds a name. Every other mode returns an empty string, for example
		// tid "123", handler 1, file 0 gives spool/123_1_0.mime in mode 3.
		switch (Config.getSpoolMode()) {
		case 3:
			sb.append(Config.getMTSSpool()).append("/").append(_sTid).append("_").append(handlerIndex);
			sb.append("_").append(fileIndex).append(".mime");
			break;
		}
		return sb.toString();
	}

	/**
	 * Spool Mode3에서 사용하는 mime info 파일이름 가져오기
	 * @param _sTid 캠페인 번호
	 * @param handlerIndex 핸들러 index
	 * @return mime info 파일명
	 * @throws Exception spool mode3 가 아닐경우 Exception
	 */
	public static String getMimeInfoFileName(String _sTid, int handlerIndex) throws Exception {
		if (Config.getSpoolMode() != 3) {
			throw new Exception(" is not Spool mode 3");
		}
		StringBuffer sb = new StringBuffer();
		sb.append(Config.getMTSSpool()).append("/").append(_sTid).append("_").append(handlerIndex);
		sb.append(".mimeinfo");
		return sb.toString();
	}

	/**
	 * .rec 파일의 FullPath String을 리턴한다.
	 * @param _sTid Task ID
	 * @return FullFile Path String
	 */
	public static String getRecoveryFileName(String _sTid) {
		StringBuffer sb = new StringBuffer();
		sb.append(Config.getMTSSpool()).append("/").append(_sTid).append(".rec");

		return sb.toString();
	}

	public static void delTemplateFile(String _sTid, String _sHandlerType, Enumeration kyes) {
		delTemplateFile(_sTid, _sHandlerType, kyes, -1);
	}

	public static void delTemplateFile(String _sTid, String _sHandlerType, Enumeration kyes, int iHandlerIndex) {
		// Each key must be a String, or the cast throws ClassCastException. A key such as
		// "_TEMPLATE_B" yields the alias "_B", from its last underscore to the end, so
		// T<tid>_B.tem or .gtem is removed.
		while (kyes.hasMoreElements()) {
			String sKey = (String) kyes.nextElement();
			if (checkMultiTemplateFile(_sTid, sKey)) {
				deleteTemplateFile(_sTid, _sHandlerType, sKey.substring(sKey.lastIndexOf("_")), -1);
				// For "G" handlers with index n, the indexed copies 0 through n-1 are also
				// removed.
				if (iHandlerIndex != -1 &&_sHandlerType.equalsIgnoreCase("G")) {
					for (int cnt = 0; cnt < iHandlerIndex; cnt++) {
						deleteTemplateFile(_sTid, _sHandlerType, sKey.substring(sKey.lastIndexOf("_")), cnt);
					}
				}
			}
		}
		// After the aliased templates, the base template with no alias is removed the same way.
		deleteTemplateFile(_sTid, _sHandlerType, null, -1);
		if (iHandlerIndex != -1 && _sHandlerType.equalsIgnoreCase("G")) {
			for (int cnt = 0; cnt < iHandlerIndex; cnt++) {
				deleteTemplateFile(_sTid, _sHandlerType, null, cnt);
			}
		}
	}

	public static boolean checkMultiTemplateFile(String _sTid, String sKey) {
		// A key qualifies when it starts with "_TEMPLATE" and has at least one more character.
		if (sKey.length() > new String("_TEMPLATE").length() && sKey.startsWith("_TEMPLATE") && sKey.indexOf('_') != -1) {
			return true;
		}
		return false;
	}

	public static void deleteTemplateFile(String _sTid, String _sHandlerType, String _sAlias, int iHanlderIndex) {
		String filename = getTemplateFileName(_sTid, _sHandlerType, _sAlias, iHanlderIndex);
		File tmp = new File(filename);
		tmp.delete();
		// A .gtem name such as T123.gtem also removes T123.groovy. A .tem name contains no "gtem",
		// so the second delete targets the same, already deleted path.
		tmp = new File(filename.replaceAll("gtem", "groovy"));
		tmp.delete();
	}

	public static void deleteHandlerFile(String _sTid, String _HandlerType) {
		File tmp = new File(getHandlerFileName(_sTid, _HandlerType));
		tmp.delete();
	}

	public static void deleteListFile(String _sTid, int handlercount) {
		// Deletes indices 0 through handlercount-1. A count of zero or less deletes nothing.
		for (int cnt = 0; cnt < handlercount; cnt++) {
			File tmp = new File(getListFileName(_sTid, cnt));
			tmp.delete();
		}
	}
	public static void deleteListFileByIndex(String _sTid, int handlerindex) {
		File tmp = new File(getListFileName(_sTid, handlerindex));
		tmp.delete();
	}

	public static void deleteRecoveryFile(String _sTid) {
		File tmp = new File(getRecoveryFileName(_sTid));
		tmp.delete();
	}

	public static void deleteArgFile(String _sTid) {
		// Builds the same path as getArgumentFileName, inline.
		File tmp = new File(new StringBuffer().append(Config.getMTSSpool()).append("/").append(_sTid).append(".arg").toString());
		tmp.delete();
	}

	@Deprecated
	public static void deleteMimeFile(String _sTid, int _iHandlerIdx) {
		File fDelFile = null;
		// Removes the .fs, .afi and .af files for tid_index, ignoring whether each delete
		// succeeds.
		fDelFile = new File(new StringBuffer().append(Config.getMTSSpool()).append("/").append(_sTid).append("_").append(_iHandlerIdx).append(".fs")
				.toString());
		fDelFile.delete();
		fDelFile = new File(new StringBuffer().append(Config.getMTSSpool()).append("/").append(_sTid).append("_").append(_iHandlerIdx).append(".afi")
				.toString());
		fDelFile.delete();
		fDelFile = new File(new StringBuffer().append(Config.getMTSSpool()).append("/").append(_sTid).append("_").append(_iHandlerIdx).append(".af")
				.toString());
		fDelFile.delete();
	}

	public static void deleteMimeFile(String _sTid, int _iHandlerIdx, int _iChannelType, String _client) throws Exception {
		File fMoveDir = null;
		File fDelFile = null;
		// The first 15 characters of the tid are parsed as the backup folder number. A shorter
		// tid, or one that is not a number in int range, throws before anything is deleted.
		int campaign_no = Integer.parseInt(_sTid.substring(0, 15));
		// The legacy per-handler files are removed whatever the spool mode.
		deleteMimeFile(_sTid, _iHandlerIdx);
		// Only mode 3 does further work. In every other mode, .mime and .mimeinfo files are left
		// untouched.
		switch (Config.getSpoolMode()) {
		case 3:
			if (!Config.isMimeSave()) {
				int cnt = 0;
				// Mime files are numbered from 0, and the scan stops at the first missing index,
				// so any file after a gap is left in place.
				for (;;) {
					fDelFile = new File(getMimeFileName(_sTid, _iHandlerIdx, cnt));
					if (fDelFile.exists()) {
						fDelFile.delete();
						cnt++;
					} else {
						break;
					}
				}
				// The mode is known to be 3 here, so this call does not throw its mode exception.
				fDelFile = new File(getMimeInfoFileName(_sTid, _iHandlerIdx));
				fDelFile.delete();
				return;
			}

			// mime 보관 설정 시 삭제하지 않고 백업 디렉토리로 이동한다.
			try {
				// With mime saving on, files go to
				// spool/mime/<channel>/<yyyyMM>/<yyyyMMdd>/<client>/<campaign>, which
				// getMimeMoveDir does not create itself.
				fMoveDir = new File(getMimeMoveDir(_iChannelType, _client, campaign_no));
				int cnt = 0;
				for (;;) {
					fDelFile = new File(getMimeFileName(_sTid, _iHandlerIdx, cnt));
					if (fDelFile.exists()) {
						FileUtil.moveFileToDirectory(fDelFile, fMoveDir, true);
						cnt++;
					} else {
						break;
					}
				}
				fDelFile = new File(getMimeInfoFileName(_sTid, _iHandlerIdx));
				if (fDelFile.exists()) {
					FileUtil.moveFileToDirectory(new File(getMimeInfoFileName(_sTid, _iHandlerIdx)), fMoveDir, true);
				}

			} catch (Exception e) {
				// Failures are printed and swallowed, so the caller sees success, and files
				// already moved stay moved.
				e.printStackTrace();
			}
		}
	}

	public static void deleteDgFile(String _sTid, int iChannelType, String _sClient, boolean isEm, int _iNo) {
		File f = null;
		File fDGMoveDir = null;

		try {
			// The source is spool/<tid><lowercased client>.dg. Rather than being deleted, it is
			// moved into the dated dg backup directory that getDGMoveDir creates.
			f = new File(new StringBuffer(Config.getMTSSpool()).append("/").append(_sTid).append(_sClient.toLowerCase()).append(".dg").toString());
			fDGMoveDir = new File(getDGMoveDir(iChannelType, _sClient, _iNo));
			FileUtil.moveFileToDirectory(f, fDGMoveDir, true);
		} catch (Exception ex) {
			// Move errors are logged and not rethrown.
			logger.error(ex.getMessage(), ex);
		}
		f = null;
		fDGMoveDir = null;
	}

	public static void deleteFaxFile(String _sTid, int iChannelType, String _sClient, boolean isEm, int _iNo) {
		File f = null;
		File fDGMoveDir = null;
		try {
			// *.lst
			f = new File(new StringBuffer(Config.getMTSSpool()).append("/fax/").append(_sTid).append(_sClient.toLowerCase()).append(".lst").toString());
			f.delete();
			f = null;
			// *.end
			f = new File(new StringBuffer(Config.getMTSSpool()).append("/fax/").append(_sTid).append(_sClient.toLowerCase()).append(".end").toString());
			f.delete();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	public static void deleteAlimtalkFile(String _sTid, String _sClient) {
		// *.lst
		File tmp = new File(new StringBuffer().append(Config.getMTSSpool()).append("/alimtalk/").append(_sTid).append(_sClient).append(".lst").toString());
		tmp.delete();
	}

}
