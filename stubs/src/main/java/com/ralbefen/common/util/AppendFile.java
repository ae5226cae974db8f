// Stand-in for the maker's com.ralbefen.common.util.AppendFile (message spool as <prefix>.af data and <prefix>.afi index, spool.mode=2), written from its callers.
package com.ralbefen.common.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Message bytes are only appended to .af. Each write appends to .afi a record 'W', int id
 * length, id (UTF-8), long offset, int length; each delete appends 'D', int id length, id.
 * recoverSpool replays .afi, so a fresh instance reads what an earlier one wrote.
 * Callers share one instance between threads.
 */
public class AppendFile {

	private static final byte WRITE = 'W';
	private static final byte DELETE = 'D';

	private File m_fData;
	private RandomAccessFile m_rafData;
	private RandomAccessFile m_rafIndex;
	/** id -> {data offset, data length} */
	private final Map<String, long[]> m_index = new HashMap<String, long[]>();

	/** Opens (or makes) prefix + ".af" and prefix + ".afi" and replays the index. */
	public synchronized void recoverSpool(String prefix) throws IOException {
		close2();
		m_fData = new File(prefix + ".af");
		File fIndex = new File(prefix + ".afi");
		File dir = m_fData.getAbsoluteFile().getParentFile();
		if (dir != null) dir.mkdirs();
		m_index.clear();

		m_rafData = new RandomAccessFile(m_fData, "rw");
		long dataLen = m_rafData.length();
		long good = 0;
		if (fIndex.exists()) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fIndex)));
			try {
				while (true) {
					byte op = in.readByte();
					int idLen = in.readInt();
					if ((op != WRITE && op != DELETE) || idLen < 0 || idLen > 65536) break;
					byte[] id = new byte[idLen];
					in.readFully(id);
					String msgId = new String(id, StandardCharsets.UTF_8);
					long rec = 5L + idLen;
					if (op == WRITE) {
						long off = in.readLong();
						int len = in.readInt();
						rec += 12;
						if (off < 0 || len < 0 || off + len > dataLen) break;
						m_index.put(msgId, new long[] { off, len });
					} else {
						m_index.remove(msgId);
					}
					good += rec;
				}
			} catch (EOFException eof) {
				// torn tail of an interrupted write: drop it below
			} finally {
				in.close();
			}
		}
		m_rafIndex = new RandomAccessFile(fIndex, "rw");
		if (m_rafIndex.length() > good) m_rafIndex.setLength(good);
	}

	public synchronized void write(String msgId, byte[] data) throws IOException {
		check();
		long off = m_rafData.length();
		m_rafData.seek(off);
		m_rafData.write(data);
		byte[] id = msgId.getBytes(StandardCharsets.UTF_8);
		ByteBuffer bb = ByteBuffer.allocate(17 + id.length);
		bb.put(WRITE).putInt(id.length).put(id).putLong(off).putInt(data.length);
		appendIndex(bb.array());
		m_index.put(msgId, new long[] { off, data.length });
	}

	public synchronized byte[] read(String msgId) throws IOException {
		check();
		long[] e = m_index.get(msgId);
		if (e == null) throw new IOException("no message " + msgId + " in " + m_fData);
		byte[] data = new byte[(int) e[1]];
		m_rafData.seek(e[0]);
		m_rafData.readFully(data);
		return data;
	}

	public synchronized void delete(String msgId) throws IOException {
		check();
		if (m_index.remove(msgId) == null) return;
		byte[] id = msgId.getBytes(StandardCharsets.UTF_8);
		ByteBuffer bb = ByteBuffer.allocate(5 + id.length);
		bb.put(DELETE).putInt(id.length).put(id);
		appendIndex(bb.array());
	}

	/** Closes both files and keeps them on disk. */
	public synchronized void close2() throws IOException {
		RandomAccessFile data = m_rafData;
		RandomAccessFile index = m_rafIndex;
		m_rafData = null;
		m_rafIndex = null;
		m_index.clear();
		try {
			if (data != null) data.close();
		} finally {
			if (index != null) index.close();
		}
	}

	private void appendIndex(byte[] rec) throws IOException {
		m_rafIndex.seek(m_rafIndex.length());
		m_rafIndex.write(rec);
	}

	private void check() throws IOException {
		if (m_rafData == null || m_rafIndex == null) throw new IOException("spool not open (recoverSpool first)");
	}
}
