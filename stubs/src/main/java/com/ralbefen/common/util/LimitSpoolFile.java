// Stand-in for the maker's com.ralbefen.common.util.LimitSpoolFile (message spool in one file <prefix>.fs, spool.mode=1), written from its callers.
package com.ralbefen.common.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Messages by id in one file of records: flag byte ('L' live, 'D' deleted), int id length,
 * int data length, the id (UTF-8), the data. Delete flips the flag in place; when nothing is
 * live the file is emptied. recoverSpool rebuilds the index from the file, so a fresh instance
 * reads what an earlier one wrote. Callers share one instance between threads.
 */
public class LimitSpoolFile {

	private static final byte LIVE = 'L';
	private static final byte DELETED = 'D';
	private static final int HEAD = 9;

	private File m_file;
	private RandomAccessFile m_raf;
	/** id -> {record offset, data offset, data length} */
	private final Map<String, long[]> m_index = new HashMap<String, long[]>();
	private long m_lLimit;
	private long m_lLiveBytes;

	/**
	 * Opens (or makes) prefix + ".fs" and indexes its live records. limit is the most message
	 * bytes held at once; 0 leaves only the disk as the limit.
	 */
	public synchronized void recoverSpool(String prefix, int limit) throws IOException {
		close2();
		m_file = new File(prefix + ".fs");
		File dir = m_file.getAbsoluteFile().getParentFile();
		if (dir != null) dir.mkdirs();
		m_raf = new RandomAccessFile(m_file, "rw");
		m_lLimit = limit;
		m_index.clear();
		m_lLiveBytes = 0;

		long len = m_raf.length();
		long pos = 0;
		while (pos + HEAD <= len) {
			m_raf.seek(pos);
			byte flag = m_raf.readByte();
			int idLen = m_raf.readInt();
			int dataLen = m_raf.readInt();
			if ((flag != LIVE && flag != DELETED) || idLen < 0 || dataLen < 0
					|| pos + HEAD + idLen + (long) dataLen > len) {
				break; // torn tail of an interrupted write
			}
			if (flag == LIVE) {
				byte[] id = new byte[idLen];
				m_raf.readFully(id);
				put(new String(id, StandardCharsets.UTF_8), pos, pos + HEAD + idLen, dataLen);
			}
			pos += HEAD + idLen + (long) dataLen;
		}
		if (pos < len) m_raf.setLength(pos);
	}

	public synchronized void write(String msgId, byte[] data) throws IOException {
		check();
		if (m_index.containsKey(msgId)) delete(msgId);
		byte[] id = msgId.getBytes(StandardCharsets.UTF_8);
		ByteBuffer bb = ByteBuffer.allocate(HEAD + id.length + data.length);
		bb.put(LIVE).putInt(id.length).putInt(data.length).put(id).put(data);
		long pos = m_raf.length();
		m_raf.seek(pos);
		m_raf.write(bb.array());
		put(msgId, pos, pos + HEAD + id.length, data.length);
	}

	public synchronized byte[] read(String msgId) throws IOException {
		check();
		long[] e = m_index.get(msgId);
		if (e == null) throw new IOException("no message " + msgId + " in " + m_file);
		byte[] data = new byte[(int) e[2]];
		m_raf.seek(e[1]);
		m_raf.readFully(data);
		return data;
	}

	public synchronized void delete(String msgId) throws IOException {
		check();
		long[] e = m_index.remove(msgId);
		if (e == null) return;
		m_lLiveBytes -= e[2];
		if (m_index.isEmpty()) {
			m_raf.setLength(0);
			m_lLiveBytes = 0;
		} else {
			m_raf.seek(e[0]);
			m_raf.writeByte(DELETED);
		}
	}

	/** Bytes that may still be written: under the limit, else the free space of the spool's disk. */
	public synchronized long getFreeSize() {
		if (m_lLimit > 0) return Math.max(0, m_lLimit - m_lLiveBytes);
		File dir = (m_file == null) ? new File(".") : m_file.getAbsoluteFile().getParentFile();
		return dir.getUsableSpace();
	}

	/** Closes the file and keeps it on disk. */
	public synchronized void close2() throws IOException {
		RandomAccessFile raf = m_raf;
		m_raf = null;
		m_index.clear();
		m_lLiveBytes = 0;
		if (raf != null) raf.close();
	}

	private void put(String msgId, long recPos, long dataPos, int dataLen) {
		long[] old = m_index.put(msgId, new long[] { recPos, dataPos, dataLen });
		if (old != null) m_lLiveBytes -= old[2];
		m_lLiveBytes += dataLen;
	}

	private void check() throws IOException {
		if (m_raf == null) throw new IOException("spool not open (recoverSpool first)");
	}
}
