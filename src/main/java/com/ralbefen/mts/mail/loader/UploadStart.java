package com.ralbefen.mts.mail.loader;

import com.ralbefen.common.util.FileUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.mail.loader.util.UploadLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MTS로그를 DB팩업로더로 업로드하는 시작 클래스 
 * 
 *
 */
public class UploadStart {
	/** 로거 */ 
	private static Logger logger;
	
	/** MTS RSPOOL에 있는 로그를 업로딩하는 쓰레드 */
	public static UploadManager uManager;
	
	/** MIME파일의 Mime정보들을 파싱하여 업로딩하는 쓰레드 */
	public static MimeInfoUploadManager muManager;
	
	/**
	 * MTS설정파일과 글로벌설정파일을 읽어서 로그를 업로드하기 위해 구동되는 메소드
	 * @param args String[] 실행시 인자(args[0]:전역설정파일위치, args[1]:MTS설정파일위치)
	 */
	public static void main(String[] args) {
		try {
			if (args.length < 2) {
				System.out.println("사용법 : Upload.bat(sh) <global.conf위치> <MTS설정파일위치>");
				System.exit(-1);
			}
			
			/* 글로벌 설정파일을 string타입으로 만든다 */
			/* MTS 설정파일을 string타입으로 만든다 */
			Config.init( FileUtil.readFileToString(args[0]) + "\r\n" + FileUtil.readFileToString(args[1]) );
			
			logger = LoggerFactory.getLogger(UploadStart.class);
		
			logger.info("* initializing log writer");
			// log writer 인스턴스를 생성한다.
			UploadLog.init( Config.getLog() );
			
			logger.info("* launching UploadManager");
			// UploadManger를 가동시킨다.
			uManager = new UploadManager();
			uManager.start();
			
			logger.info("* launching MimeInfoUploadManager");
			// MimeInfoManger를 가동시킨다.
			muManager = new MimeInfoUploadManager();
			muManager.start();
			
			logger.info("* launching UploadListener");
			// listener를 가동
			UploadListener uListener = new UploadListener();
			uListener.start();

		} catch (Exception ex) {
			// 설정 로딩 전 실패 시에는 로거가 아직 없다.
			if (logger != null)
				logger.error(ex.getMessage(), ex);
			else
				ex.printStackTrace();
			System.exit(-2);
		}
	}
}
