/*
 * Checks the files the file agents produce. A mail job's Groovy handler feeds three records to
 * FileAgent4, which splits them two per file and writes data, index and summary files. Direct
 * calls to FileAgent3, FileAgent, FileSaver and FileAgent2 then work on one text file in turn, so
 * each step there depends on the previous step's output. The mail test empties its output folder
 * first, so files left by an earlier run are not the ones checked.
 */
package com.ralbefen.ASE.agent.fileagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.ASE.AseJob;
import com.ralbefen.mts.TestServer;

/** File agents: FileAgent4's data files from a mail job, and the files the other file agents write. */
public class FileAgentTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.init();
		TestServer.startBehindLicence();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void mailJobWritesFileAgent4Output() throws Exception {
		String tid = "00000000000053020240101000030";
		File root = new File(TestServer.HOME, "fa4");
		// one handler thread: all files in <root><no>/server<digits of sid>/
		File dir = new File(root, "job530/server1");
		// listFiles is only called when the folder exists; otherwise the loop runs over an empty
		// array.
		for (File f : dir.exists() ? dir.listFiles() : new File[0]) f.delete();
		String handler = "import com.ralbefen.ASE.agent.fileagent.FileAgent4\n"
				+ "import com.ralbefen.ASE.agent.util.TextReader\n"
				+ "def record = new TextReader(context)\n"
				+ "def fa = new FileAgent4('" + root.getPath() + "/', 'job530', context)\n"
				+ "fa.init()\n"
				+ "fa.setDivideCount('2')\n"
				+ "while (record.next()) fa.write(record.getString('ACCOUNT'), record.getString('NAME'))\n"
				+ "fa.close()";
		String list = "SEQ\tCODE\tACCOUNT\tNAME\n1\t701\tA01\tKim\n2\t701\tA02\tLee\n3\t701\tA03\tPark";
		String answers = TestServer.talk(AseJob.mail(tid, "G", handler, list));
		assertTrue(answers, answers.contains("250 commit OK"));
		// Waits for dirstat.epc before checking anything; dirstat.ipc must exist by then as well.
		TestServer.waitFor(new File(dir, "dirstat.epc"));
		assertTrue(new File(dir, "dirstat.ipc").exists());
		// two records per file; each idx starts with "fileNo,count,first~last", then "key,offset,length" lines
		assertEquals("Kim\r\nLee\r\n", read(new File(dir, "ebvdata001.dat")));
		// Offsets count bytes in the .dat file: the second record starts at 5, after three letters
		// plus CRLF, and length 3 leaves out the CRLF. The header pads file number, count and keys
		// to fixed widths.
		assertEquals("1         ,2         ,A01            ~A02            \r\nA01,0,3\r\nA02,5,3\r\n", read(new File(dir, "ebvdata001.idx")));
		assertEquals("Park\r\n", read(new File(dir, "ebvdata002.dat")));
		assertEquals("2         ,1         ,A03            ~A03            \r\nA03,0,4\r\n", read(new File(dir, "ebvdata002.idx")));
		String inf = read(new File(dir, "ebvdata.inf"));
		// The summary gives 2 files, 3 accounts and a limit of 2, and ends with each index file's
		// header line in file order.
		assertTrue(inf, inf.startsWith(" Total File Count    :2         \r\n Total Account Count :3         \r\n Limit Account Count :2         \r\n"));
		assertTrue(inf, inf.endsWith("\n1         ,2         ,A01            ~A02            \r\n2         ,1         ,A03            ~A03            \r\n"));
	}

	@Test
	public void agentsWriteTheirFiles() throws Exception {
		File f3 = new File("target/test-server/v5.dir/fa3.txt");
		// Creates the folder before FileAgent3 opens the file in it.
		f3.getParentFile().mkdirs();
		FileAgent3 fa3 = new FileAgent3(f3.getPath());
		fa3.writeContents("one");
		fa3.writeContents("two");
		fa3.close();
		assertEquals("one\r\ntwo\r\n", read(f3));
		// FileAgent reads it back, FileSaver copies it to fa3_out.txt
		assertEquals("one\r\ntwo\r\n", new FileAgent(f3.getPath()).toString());
		File out = new File(f3.getParentFile(), "fa3_out.txt");
		out.delete();
		// The copy's name is the input name with _out before the extension, as the expected
		// fa3_out.txt shows.
		new FileSaver(f3.getPath());
		assertEquals("one\r\ntwo\r\n", read(out));
		// FileAgent3 starts its file anew, FileAgent2 appends to a file that has content
		new FileAgent3(f3.getPath()).close();
		assertEquals("", read(f3));
		FileAgent2 fa2 = new FileAgent2(f3.getPath());
		// FileAgent2 adds no line endings: printTab and printComma each write one separator and
		// print(7) writes the digit.
		fa2.printMime("mime");
		fa2.printTab();
		fa2.print(7);
		fa2.close();
		// Reopening keeps the earlier content, so both sessions join into mime, tab, 7, comma, x.
		fa2 = new FileAgent2(f3.getPath());
		fa2.printComma();
		fa2.print("x");
		fa2.close();
		assertEquals("mime\t7,x", read(f3));
	}
}
