/*
 * Runs Kakao jobs for channels A, B and C over the socket with one Groovy handler, then checks the
 * rows each channel writes to its own table. Each test first clears the rows for its number
 * through clean. The alimtalk tests also seed two template versions through templates. The tests
 * then run a job with ChannelJobs and compare selected columns joined by "|". The checks cover
 * template and sender key selection, the resend version rules, and the JSON built from buttons and
 * images.
 */
package com.ralbefen.mts.kakao;

import static com.ralbefen.mts.Jobs.rows;
import static com.ralbefen.mts.Jobs.update;
import static com.ralbefen.mts.message.ChannelJobs.job;
import static com.ralbefen.mts.message.ChannelJobs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.mts.TestServer;
import com.ralbefen.mts.message.ChannelJobs;

/** Kakao jobs (A alimtalk, B brand message, C friendtalk) over the LTS socket, TalkManager with TalkSender. */
public class TalkJobTest {

	/**
	 * Each list row becomes one TalkData. Sender key and template code fall back to the fixed
	 * values when the context lacks them, and NAME in _TEMPLATE is replaced by the row's name. The
	 * KIND column is the content type.
	 */
	public static final String HANDLER = String.join("\n",
			"import com.ralbefen.ASE.agent.util.TextReader",
			"import com.ralbefen.ASE.agent.kakaoagent.*",
			"def reader = new TextReader(context)",
			"context.put('record', reader)",
			"def agent = new TalkAgent(context)",
			"while (reader.next()) {",
			"  def d = new TalkData()",
			"  d.setUserId(reader.getString('ID'))",
			"  d.setUserName(reader.getString('NAME'))",
			"  d.setPhoneNo(reader.getString('PHONE'))",
			"  d.setSenderKey(context.get('_SENDER_KEY') ?: 'SK-FIXED')",
			"  d.setTmplCd(context.get('_TMPL_CD') ?: 'TPL-FIXED')",
			"  d.setSndMsg(context.get('_TEMPLATE').replace('NAME', reader.getString('NAME')))",
			"  d.setSmsSndNum('0215880000')",
			"  d.setKakaoButton('[{\"name\":\"Go\",\"linkType\":\"WL\",\"ordering\":1,\"linkMo\":\"http://m.example\"}]')",
			"  d.setMessageType('AT')",
			"  d.setContentType(reader.getString('KIND'))",
			"  agent.send(d)",
			"}",
			"reader.close()");

	/**
	 * Columns are ID, NAME, PHONE, KIND in the order the handler reads them.
	 */
	static final String[] LIST = { "u1\tKim\t01011112222\tT" };

	@BeforeClass
	public static void start() throws Exception {
		TestServer.init("port=8272", "talk.use=on");
		TestServer.startBehindLicence();
	}

	static void clean(int no) throws Exception {
		// Passes the three send-tran tables to clean, each filtered by service_no.
		ChannelJobs.clean(no, "mzsendtran WHERE service_no=?", "mzbtsendtran WHERE service_no=?", "mzftsendtran WHERE service_no=?");
		// Template rows go first because their subquery finds them through the contents rows
		// deleted next.
		update("DELETE FROM nvalimtalktmpl WHERE contents_no IN (SELECT contents_no FROM nvecarecontents WHERE ecare_no=?)", no);
		update("DELETE FROM nvecarecontents WHERE ecare_no=?", no);
	}

	/** ecare 211 has template versions 1 (TPL-V1) and 2 (TPL-V2) */
	static void templates(int no) throws Exception {
		// Contents numbers are no*10+v, so 211 gets 2111 and 2112, with TPL-V1/SK1 and TPL-V2/SK2.
		for (int v = 1; v <= 2; v++) {
			update("INSERT INTO nvecarecontents (ecare_no, contents_no, tmpl_ver) VALUES (?, ?, ?)", no, no * 10 + v, v);
			update("INSERT INTO nvalimtalktmpl (contents_no, tmpl_cd, sender_key) VALUES (?, ?, ?)", no * 10 + v, "TPL-V" + v, "SK" + v);
		}
	}

	@Test
	public void alimtalkJobTakesTheLatestTemplateFromTheDatabase() throws Exception {
		clean(211);
		templates(211);
		assertTrue(run(211, job(211, "A", "ec", HANDLER, "Hi NAME", new String[0], LIST)).contains("\tEND"));
		// SK2 and TPL-V2 come from version 2, not from the handler's fixed defaults, and the
		// button JSON is rebuilt with type and url_mobile.
		assertEquals(Arrays.asList("SK2|A|01011112222|TPL-V2|Hi Kim|0215880000|1|N|ec|211|1|P|S|AT|9"
				+ "|{\"button\":[{\"name\":\"Go\",\"type\":\"WL\",\"url_mobile\":\"http://m.example\"}]}"),
				rows("SELECT sender_key, channel, phone_num, tmpl_cd, snd_msg, sms_snd_num, tran_sts, sms_snd_yn, service_type,"
						+ " service_no, result_seq, snd_type, sms_gb, message_type, tr_type_cd, attachment FROM mzsendtran WHERE service_no='211'"));
		assertEquals(Arrays.asList("u1|010|TPL-V2|Hi Kim"),
				rows("SELECT customer_key, error_cd, tmpl_cd, part_message FROM nvecaresendlog WHERE ecare_no=211"));
		assertEquals(Arrays.asList("LE|XE"), rows("SELECT log_sts, result_sts FROM nvecaresendresult WHERE ecare_no=211"));
	}

	@Test
	public void alimtalkResendTakesTheGivenTemplateVersion() throws Exception {
		clean(214);
		templates(214);
		// With _TMPL_VER=1 the version-1 key and code are used instead of the latest.
		run(214, job(214, "A", "ec", HANDLER, "Hi NAME", new String[] { "_RESEND_YN=Y", "_TMPL_VER=1" }, LIST));
		assertEquals(Arrays.asList("SK1|TPL-V1"), rows("SELECT sender_key, tmpl_cd FROM mzsendtran WHERE service_no='214'"));
		assertEquals(Arrays.asList("Y"), rows("SELECT resend_yn FROM nvecaresendlog WHERE ecare_no=214"));
		// Clears the first run's rows so the count check below only sees the second run.
		clean(214);
		String line = run(214, job(214, "A", "ec", HANDLER, "Hi NAME", new String[] { "_RESEND_YN=Y" }, LIST));
		// A resend without _TMPL_VER must end in an ERROR line and write no send row.
		assertTrue(line, line.contains("\tERROR\t") && line.contains("template version is null"));
		assertEquals(0, rows("SELECT sn FROM mzsendtran WHERE service_no='214'").size());
	}

	@Test
	public void brandMessageJobWritesMzbtsendtran() throws Exception {
		clean(212);
		run(212, job(212, "B", "em", HANDLER, "Hi NAME", new String[0],
				new String[] { "u1\tKim\t01011112222\tT", "u2\tLee\t01033334444\tF" }));
		assertEquals(Arrays.asList("SK-FIXED|B|01011112222|TPL-FIXED|BAT|T|J|Hi Kim|em|212|1"
				+ "|{\"button\":[{\"name\":\"Go\",\"type\":\"WL\",\"url_mobile\":\"http://m.example\"}]}",
				"SK-FIXED|B|01033334444|TPL-FIXED|BAT|F| | |em|212|1| "),
				rows("SELECT sender_key, channel, phone_num, tmpl_cd, msg_type, cont_type, tmpl_type, snd_msg, service_type,"
						+ " service_no, result_seq, attachment FROM mzbtsendtran WHERE service_no='212' ORDER BY phone_num"));
		assertEquals(Arrays.asList("u1|010", "u2|010"), rows("SELECT customer_key, error_cd FROM nvsendlog WHERE campaign_no=212 ORDER BY customer_key"));
		assertEquals(Arrays.asList("LE"), rows("SELECT log_sts FROM nvsendresult WHERE campaign_no=212"));
	}

	@Test
	public void friendtalkJobWritesMzftsendtranWithItsImage() throws Exception {
		clean(213);
		// The image values and ad flag come from the job's context lines, and the image object is
		// added to the button JSON below.
		run(213, job(213, "C", "em", HANDLER, "Hi NAME", new String[] { "_AD_FLAG=Y", "_IMAGE_PATH=/img/f.jpg",
				"_IMAGE_URL=http://img.example/f.jpg", "_IMAGE_LINK=http://m.example" }, LIST));
		assertEquals(Arrays.asList("C|01011112222|Hi Kim|Y|/img/f.jpg|L|{\"button\":[{\"name\":\"Go\",\"type\":\"WL\",\"url_mobile\":"
				+ "\"http://m.example\"}],\"image\":{\"img_url\":\"http://img.example/f.jpg\",\"img_link\":\"http://m.example\"}}"),
				rows("SELECT channel, phone_num, snd_msg, ad_flag, image_path, sms_gb, attachment FROM mzftsendtran WHERE service_no='213'"));
		assertEquals(Arrays.asList("u1|010"), rows("SELECT customer_key, error_cd FROM nvsendlog WHERE campaign_no=213"));
		assertEquals(Arrays.asList("LE"), rows("SELECT log_sts FROM nvsendresult WHERE campaign_no=213"));
	}

	@Test
	public void friendtalkAttachmentKeepsEscapedQuotes() throws Exception {
		clean(215);
		run(215, job(215, "C", "em", HANDLER, "Hi NAME", new String[] { "_AD_FLAG=Y", "_IMAGE_PATH=/img/f.jpg",
				"_IMAGE_URL=http://img.example/f.jpg", "_IMAGE_LINK=http://m.example/?q=\"a\"" }, LIST));
		// The quotes in the link are kept escaped as \" in the stored JSON.
		assertEquals(Arrays.asList("{\"button\":[{\"name\":\"Go\",\"type\":\"WL\",\"url_mobile\":\"http://m.example\"}],"
				+ "\"image\":{\"img_url\":\"http://img.example/f.jpg\",\"img_link\":\"http://m.example/?q=\\\"a\\\"\"}}"),
				rows("SELECT attachment FROM mzftsendtran WHERE service_no='215'"));
	}
}
