package com.ralbefen.mts.ecare;

import static com.ralbefen.mts.Jobs.update;
import static com.ralbefen.mts.Jobs.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.ASE.AseJob;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.TestServer;
import com.ralbefen.mts.mail.SmtpSink;

/**
 * A realtime e-care mail job over the LTS socket: ServiceUtils/BaseDao lookups fill the context, QueryExecutor
 * reads the recipient database, AttachFileMaker makes the attachments, MailAgent5 signs with DKIM; the message
 * reaches a local SMTP sink and the counters and send log land in MariaDB.
 */
public class EcareJobTest {

	static final File KEY = new File("target/ecare-dkim.pem").getAbsoluteFile();
	static final File FILES = new File(TestServer.HOME, "ecare");
	static SmtpSink sink;
	static KeyPair keys;

	@BeforeClass
	public static void start() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		keys = g.generateKeyPair();
		writeKey();
		clean();
		sink = new SmtpSink(2600);
		System.setProperty("security.class", "com.ralbefen.common.security.HtmlMailSecurity"); // as README's start command sets it
		TestServer.init("fixed.ip.of.domain=ec.mts.example/127.0.0.1:2600", "dkim.use=on", "dkim.domain.name=mts.example",
				"dkim.selector=ec", "dkim.use.domain=ec.mts.example", "dkim.key.filepath=" + KEY);
		TestServer.startBehindLicence();
		update("INSERT INTO nvecaremsg (ecare_no, trace_term, open_type) VALUES (600, 2, 'ATTACH')");
		update("INSERT INTO nvdbinfo (dbinfo_seq, server_nm, driver_nm, driver_dsn, dbuser_id, dbpassword)"
				+ " VALUES (600, 'shop-600', 'org.mariadb.jdbc.Driver', 'jdbc:mariadb://127.0.0.1:3306/mts', 'mts', 'mts')");
		update("INSERT INTO nvecarequery (ecare_no, query_seq, dbinfo_seq, query, query_type, execute_type, result_id)"
				+ " VALUES (600, 0, 600, 'SELECT server_nm AS shop FROM nvdbinfo WHERE dbinfo_seq = #{_CAMPAIGN_NO}', 'DATA', 'ONCE', 'shop')");
		update("INSERT INTO nvecaremultipartfile (ecare_no, file_seq, file_type, file_path, secu_field, enc_yn) VALUES"
				+ " (600, 1, 'PATH', '${_SERVER_ROOT}/ecare/notice_#{ID}.txt', NULL, 'N'), (600, 2, 'HTMLPDF', NULL, '#{ID}', 'Y'),"
				+ " (600, 3, 'ENCPDF', '${_SERVER_ROOT}/ecare/bill_#{ID}.pdf', '#{ID}', 'Y'), (600, 4, 'SMAIL', NULL, '#{ID}', 'N'),"
				+ " (600, 5, 'SMAILATT', '${_SERVER_ROOT}/ecare/terms.txt', NULL, 'N')");
		update("INSERT INTO nvtraceurl (open_url, reject_url, link_url) VALUES ('http://127.0.0.1/open/EM?x=1',"
				+ " 'http://127.0.0.1/reject/EM?no=context.get(\"_CAMPAIGN_NO\")&end=context.get(\"_END_DATE\")', 'http://127.0.0.1/link/EM?x=1')");
		FILES.mkdirs();
		Files.write(new File(FILES, "terms.txt").toPath(), "Terms of use".getBytes());
		for (String id : new String[] { "kim", "lee" }) {
			Files.write(new File(FILES, "notice_" + id + ".txt").toPath(), ("Notice for " + id).getBytes());
			try (PDDocument bill = new PDDocument()) {
				bill.addPage(new PDPage());
				bill.getDocumentInformation().setTitle("Bill of " + id);
				bill.save(new File(FILES, "bill_" + id + ".pdf"));
			}
		}
	}

	@AfterClass
	public static void clean() throws Exception {
		for (String t : new String[] { "nvecaremsg", "nvecarequery", "nvecaremultipartfile", "nvecaresendresult", "nvecaresendlog" })
			update("DELETE FROM " + t + " WHERE ecare_no = 600");
		update("DELETE FROM nvdbinfo WHERE dbinfo_seq = 600");
		update("DELETE FROM nvtraceurl WHERE open_url = 'http://127.0.0.1/open/EM?x=1'");
		if (sink != null) sink.close();
	}

	static void writeKey() throws Exception {
		Files.write(KEY.toPath(), ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n").getBytes());
	}

	static final String HANDLER = String.join("\n",
			"import com.ralbefen.ASE.agent.util.TextReader",
			"import com.ralbefen.ASE.agent.mailagent.*",
			"import com.ralbefen.ASE.agent.dbagent.QueryExecutor",
			"import com.ralbefen.ASE.pscript.Message",
			"def record = new TextReader(context)",
			"context.put('record', record)",
			"def message = new Message(context)",
			"message.prepareGroovyTemplate()",
			"message.prepareGroovyTemplate('ATTACH', context.get('_TEMPLATE_ATTACH'))",
			"def query = new QueryExecutor(context, record, message)",
			"query.init()",
			"query.executeDataQueryByOnce()",
			"def maker = new AttachFileMaker(context, record, message)",
			"def names = [PATH: 'notice.txt', HTMLPDF: 'statement.pdf', ENCPDF: 'bill.pdf', SMAIL: 'secure.html']",
			"def agent = new MailAgent5(context)",
			"while (record.next()) {",
			"  def body = new MailBody2(context)",
			"  body.setFrom('MTS', 'mts@mts.example')",
			"  body.setTo(record.getString('NAME'), record.getString('EMAIL'))",
			"  body.setSubject('Your statement')",
			"  body.addAlterContent('text/html', message.execGroovyTemplate())",
			"  for (f in context.get('_ATTACH_LIST')) if (f.file_type != 'SMAILATT') body.addAttachment(names[f.file_type], maker.make(f))",
			"  body.makeHeader()",
			"  body.makeBody()",
			"  agent.setRcpt(record.getString('EMAIL'), record.getString('ID'), record.getString('NAME'))",
			"  agent.send(body)",
			"}",
			"agent.close()",
			"query.close()");

	/** Sends the e-care job for one recipient and waits for the message at the sink. */
	static String send(String tid, String id, String name) throws Exception {
		String email = id + "@ec.mts.example";
		String answers = TestServer.talk(AseJob.mail(tid, "G", HANDLER, "SEQ\tCODE\tID\tEMAIL\tNAME\n1\t701\t" + id + "\t" + email + "\t" + name,
				"_CLIENT=ec", "_EMAIL_FIELD_SEQ=2", "_RETRY_CNT=1",
				AseJob.data("TEMPLATE", "<html><body>Dear ${context.get('record').getString('NAME')} of ${shop.getString('SHOP')}, <a href=\"${Reject}\">stop</a></body></html>"),
				AseJob.data("TEMPLATE_ATTACH", "<html><body>Statement for ${context.get('record').getString('NAME')}</body></html>")));
		assertTrue(answers, answers.contains("250 commit OK"));
		for (int i = 0; i < 300 && !sink.mails.containsKey(email); i++)
			Thread.sleep(100);
		assertTrue(email + " not delivered", sink.mails.containsKey(email));
		return sink.mails.get(email);
	}

	@Test
	public void ecareIsDeliveredWithAttachmentsAndDkimAndCounted() throws Exception {
		update("INSERT INTO nvecaresendresult (ecare_no, result_seq) VALUES (600, 20240101000001)");
		String mail = send("00000000000060020240101000001", "kim", "Kim");
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mail.getBytes()));
		MimeMultipart mixed = (MimeMultipart) msg.getContent();
		String html = (String) ((MimeMultipart) mixed.getBodyPart(0).getContent()).getBodyPart(0).getContent();
		assertTrue(html, html.contains("Dear Kim of shop-600, <a href=\"http://127.0.0.1/reject/EC?no=000000000000600&end="
				+ DateUtil.addDays(14, "yyyyMMdd")));
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		for (int i = 1; i < mixed.getCount(); i++) {
			BodyPart p = mixed.getBodyPart(i);
			files.put(MimeUtility.decodeText(p.getFileName()), p.getInputStream().readAllBytes());
		}
		assertEquals("Notice for kim", new String(files.get("notice.txt")));
		for (String pdf : new String[] { "statement.pdf", "bill.pdf" })
			try {
				Loader.loadPDF(files.get(pdf)).close();
				fail(pdf + " opens without the password");
			} catch (InvalidPasswordException e) {
			}
		try (PDDocument d = Loader.loadPDF(files.get("statement.pdf"), "kim")) {
			assertTrue(new PDFTextStripper().getText(d).contains("Statement for Kim"));
		}
		try (PDDocument d = Loader.loadPDF(files.get("bill.pdf"), "kim")) {
			assertEquals("Bill of kim", d.getDocumentInformation().getTitle());
		}
		String secure = new String(files.get("secure.html")), terms = Base64.getEncoder().encodeToString("Terms of use".getBytes());
		assertFalse(secure, secure.contains("Statement for Kim") || secure.contains(terms));
		String opened = openSecureMail(secure, "kim");
		assertTrue(opened, opened.startsWith("<html><body>Statement for Kim") && opened.contains(terms));
		assertTrue(mail, dkimVerifies(mail, keys.getPublic()));
		assertEquals("1|1|0\n", waitForRows(1, "SELECT send_cnt, success_cnt, etc_except_cnt FROM nvecaresendresult"
				+ " WHERE ecare_no=600 AND result_seq=20240101000001 AND send_cnt > 0"));
		assertEquals("kim@ec.mts.example|kim|250\n", waitForRows(1, "SELECT customer_email, customer_key, error_cd FROM nvecaresendlog WHERE ecare_no=600 AND result_seq=20240101000001"));
	}

	/** §6a 22: a DKIM key that cannot be read is logged and the message goes out unsigned. */
	@Test
	public void unreadableDkimKeySendsUnsigned() throws Exception {
		Files.write(KEY.toPath(), "not a key".getBytes());
		try {
			String mail = send("00000000000060020240101000002", "lee", "Lee");
			assertFalse(mail, mail.contains("DKIM-Signature:"));
		} finally {
			writeKey();
		}
	}

	/** The HTML of a secure-mail document, decrypted as its browser script does: PBKDF2 key of the password, AES-GCM. */
	static String openSecureMail(String doc, String password) throws Exception {
		Matcher m = Pattern.compile("data-salt=\"([^\"]+)\" data-iv=\"([^\"]+)\" data-iter=\"(\\d+)\">([^<]+)<").matcher(doc);
		assertTrue(doc, m.find());
		Base64.Decoder b = Base64.getDecoder();
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
				new PBEKeySpec(password.toCharArray(), b.decode(m.group(1)), Integer.parseInt(m.group(3)), 256)).getEncoded();
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, b.decode(m.group(2))));
		return new String(c.doFinal(b.decode(m.group(4))), "UTF-8");
	}

	/** RFC 6376 check of a c=relaxed/simple rsa-sha256 DKIM-Signature, on the message as the sink kept it ("\n" line ends). */
	static boolean dkimVerifies(String mail, PublicKey key) throws Exception {
		String[] parts = mail.split("\n\n", 2);
		List<String> fields = new ArrayList<String>();
		for (String line : parts[0].split("\n"))
			if (line.startsWith(" ") || line.startsWith("\t")) fields.set(fields.size() - 1, fields.get(fields.size() - 1) + line);
			else fields.add(line);
		String sig = fields.stream().filter(f -> f.toLowerCase().startsWith("dkim-signature:")).findFirst().get();
		Map<String, String> tags = new HashMap<String, String>();
		for (String t : sig.substring(sig.indexOf(':') + 1).split(";"))
			tags.put(t.trim().split("=", 2)[0], t.trim().split("=", 2)[1].replaceAll("\\s", ""));
		String body = parts[1].replace("\n", "\r\n").replaceAll("(\r\n)+$", "") + "\r\n";
		if (!Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body.getBytes())).equals(tags.get("bh")))
			return false;
		StringBuilder canon = new StringBuilder();
		for (String name : tags.get("h").split(":"))
			for (int i = fields.size() - 1; i >= 0; i--)
				if (fields.get(i).toLowerCase().startsWith(name.toLowerCase() + ":")) {
					canon.append(relaxed(fields.remove(i))).append("\r\n");
					break;
				}
		canon.append(relaxed(sig.replaceAll("(;\\s*b=)[^;]*", "$1")));
		Signature rsa = Signature.getInstance("SHA256withRSA");
		rsa.initVerify(key);
		rsa.update(canon.toString().getBytes());
		return rsa.verify(Base64.getDecoder().decode(tags.get("b")));
	}

	static String relaxed(String field) {
		int colon = field.indexOf(':');
		return field.substring(0, colon).trim().toLowerCase() + ":" + field.substring(colon + 1).replaceAll("[ \t]+", " ").trim();
	}
}
