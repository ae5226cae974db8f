package com.ralbefen.mts.util;

import com.ralbefen.common.InetUtil.BASE64Decoder;
import com.ralbefen.common.InetUtil.BASE64Encoder;
import com.ralbefen.common.security.des.Des;
import com.ralbefen.common.util.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 라이센스 체크부분
 */
public class License {

private static final Logger logger = LoggerFactory.getLogger(License.class);
	// DES 암호화를 위한 Seed key String
	private static String SEED;

	private static String serverInfo;
	private static String expiration;
	private static String licenseKey;
	/**
	 * Sid, ServerIP정보를 담고 있다.
	 */
	private static Hashtable htServerInfo = new Hashtable();

	/**
	 * 서버 정보를 담고 있다.
	 */
	private static ArrayList serverList = new ArrayList();

	// 서버정보와 만료일 설정
	public void setKeyMakeInfo(String seed, String serverInfo, String expiration) {
		if ("unlimited".equalsIgnoreCase(expiration.trim())) {
			expiration = "99991231";
		}

		this.SEED = seed;
		this.serverInfo = serverInfo;
		this.expiration = expiration;
	}

	// 암호화
	private byte[] encrypt(String s) throws Exception {
		return Des.encrypt(SEED, s);
	}

	// 복호화
	private String decrypt(byte[] b) throws Exception {
		return Des.decrypt(SEED, b);
	}
	/**
	 * 라이센스 키를 만들어주는 메소드
	 * @throws Exception
	 */
	public void makeLicenseKey() throws Exception {

		StringBuffer sb = new StringBuffer();

		sb.append(serverInfo).append(",");
		sb.append(expiration);

		byte[] encrypted = encrypt(sb.toString());

		//byte[] 를 base64 인코딩을 하고 헤더를 붙인다.
		licenseKey =  "MzGi" + new BASE64Encoder().encodeBuffer(encrypted);
	}

	// byte[] 를 String 으로 만들고 복호화, decrypt 된 string을 파싱
	public void parseLicenseKey() throws Exception {

		String msg = licenseKey.substring(4);
		BASE64Decoder dec = new BASE64Decoder();
		msg = decrypt(dec.decodeBuffer(msg));

		String[] saInfo = msg.split(",");
		setServerInfo(saInfo[0].trim());
		setExpiration(saInfo[1].trim());

		String[] saServerInfo = saInfo[0].split("/");

		for (int i = 0, n = saServerInfo.length; i < n; i++) {
			StringTokenizer st = new StringTokenizer(saServerInfo[i], ":");

			// Sid, ServerID 정보
			String serverId = st.nextToken();
			// 처리서버 IP 정보
			String serverIp = st.nextToken();

			// Serverid와 ServerIP
			htServerInfo.put(serverId, serverIp);
			serverList.add(serverId);
		}
	}

	/**
	 * 
	 * @param licensePath license path
	 * @param sid server id
	 * @param ip hostIp
	 * @return true if the license is valid for this server
	 */
	public boolean checkLicense(String licensePath, String sid, String ip) {
		File f = new File(licensePath);
		Properties pConfig = new Properties();

		if (!f.exists()) {
			return false;
		} else {
			// license file load
			String seed = null;
			String key = null;
			String bindAddr = null;

			try {
				pConfig.load(new FileInputStream(licensePath));
				logger.info("LicenseKey Loadding.. " + licensePath);
				seed = pConfig.getProperty("product.id").replaceAll("\"", "");
				key = pConfig.getProperty("license.key").replaceAll("\"", "");

				this.setSEED(seed);
				this.setLicenseKey(key);
				this.parseLicenseKey();

				// 1. expire date
				if (!checkExpire()) { //유효기간 Check
					logger.info("expire license key.");
					return false;
				}

				// 2. bind address
				bindAddr = getServerIp(sid).trim();
				if (!ip.trim().equals(bindAddr)) { //IP Check
					logger.info("license key don't match ip address.");
					return false;
				}

				return true;
			} catch (Exception e) {
                logger.error(e.getMessage(),e);
				return false;
			}
		}
	}

	/**
	 * 만료일 체크
	 * @return boolean
	 */
	public boolean checkExpire() {
		String toDay = DateUtil.dateToString("yyyyMMdd", new Date());

		if (Integer.parseInt(toDay) <= Integer.parseInt(expiration)) {
			return true;
		} else {
			return false;
		}

	}

	public String getServerIp(String sid) {
		return (String) this.htServerInfo.get(sid);
	}

	public String getServerInfo() {
		return serverInfo;
	}

	/**
	 * @param serverInfo serverInfo
	 */
	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * @return String
	 */
	public String getExpiration() {
		return expiration;
	}

	/**
	 * @param expiration expiration
	 */
	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	/**
	 * @return String
	 */
	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * @param licenseKey licenseKey
	 */
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	/**
	 * @return ArrayList
	 */
	public ArrayList getServerList() {
		return serverList;
	}
	/**
	 * @param sEED The sEED to set.
	 */
	public static void setSEED(String sEED) {
		SEED = sEED;
	}
	/**
	 * @return Returns the sEED.
	 */
	public static String getSEED() {
		return SEED;
	}
}
