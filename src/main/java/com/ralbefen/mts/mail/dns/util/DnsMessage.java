package com.ralbefen.mts.mail.dns.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * One DNS query over UDP (port 53) to a given server: setMessage, sendMessage, receiveMessage,
 * then read the answers. dnsjava's Message does the wire format.
 */
public class DnsMessage {
	private static final Logger logger = LoggerFactory.getLogger(DnsMessage.class);

	private static final int DNS_PORT = 53;

	private final boolean trace;
	private final DatagramSocket socket;
	private Message query;
	private Message response;
	private Record[] answers = new Record[0];

	/**
	 * Opens the socket. trace logs each query and answer; timeout is the wait for an answer in
	 * milliseconds.
	 */
	public DnsMessage(boolean trace, int timeout) throws Exception {
		this.trace = trace;
		this.socket = new DatagramSocket();
		this.socket.setSoTimeout(timeout);
	}

	/**
	 * Sets the question: name and type (1 A, 15 MX, ...), class IN, recursion desired.
	 */
	public void setMessage(String qname, int qtype) throws IOException {
		query = Message.newQuery(Record.newRecord(Name.fromString(qname, Name.root), qtype, DClass.IN));
		response = null;
		answers = new Record[0];
	}

	/**
	 * Sends the question to the server; 0 when sent, -1 otherwise.
	 */
	public int sendMessage(String server) {
		try {
			byte[] data = query.toWire();
			// Connected, so only the server's datagrams are received.
			socket.connect(InetAddress.getByName(server), DNS_PORT);
			socket.send(new DatagramPacket(data, data.length));
			if (trace) logger.info("DNS query to " + server + "\n" + query);
			return 0;
		} catch (Exception e) {
			logger.debug("DNS send to " + server + " failed: " + e);
			return -1;
		}
	}

	/**
	 * Waits for the answer to the question sent; 0 when one came, -1 on timeout or a bad packet.
	 */
	public int receiveMessage() {
		byte[] buf = new byte[65535];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				Message m = new Message(Arrays.copyOf(buf, packet.getLength()));
				// A late answer to an earlier question is skipped.
				if (m.getHeader().getID() == query.getHeader().getID()) {
					response = m;
					answers = m.getSection(Section.ANSWER).toArray(new Record[0]);
					if (trace) logger.info("DNS answer\n" + m);
					return 0;
				}
			}
		} catch (Exception e) {
			logger.debug("DNS receive failed: " + e);
			return -1;
		}
	}

	/**
	 * The answer's RCODE (0 no error, 3 name error); -1 without an answer.
	 */
	public int getReturnCode() {
		return response == null ? -1 : response.getRcode();
	}

	public int getNumberOfAnswers() {
		return answers.length;
	}

	public int getType(int i) {
		return answers[i].getType();
	}

	/**
	 * Preference of MX answer i; -1 for another type.
	 */
	public int getMXPreference(int i) {
		return answers[i] instanceof MXRecord ? ((MXRecord) answers[i]).getPriority() : -1;
	}

	/**
	 * Answer i as text: an MX host with its trailing dot, an A address as dotted quad, other types
	 * in their zone-file form.
	 */
	public String getAnswer(int i) {
		Record r = answers[i];
		if (r instanceof MXRecord) return ((MXRecord) r).getTarget().toString();
		if (r instanceof ARecord) return ((ARecord) r).getAddress().getHostAddress();
		return r.rdataToString();
	}

	public static void closeQuietly(DnsMessage dn) {
		if (dn != null) {
			dn.socket.close();
		}
	}
}
