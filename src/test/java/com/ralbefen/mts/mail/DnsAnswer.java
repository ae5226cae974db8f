/*
 * Answers DNS queries over UDP on the loopback so the server's MX lookups can be steered in tests.
 * The constructor binds the socket and starts one daemon thread that decodes each datagram,
 * records its question in questions and replies from the fixed domain table. close() shuts the
 * socket, which ends that thread's loop.
 */
package com.ralbefen.mts.mail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Test-only DNS answerer on 127.0.0.1:53 (UDP). Each given mail domain has the MX host
 * &lt;mxHost&gt;.&lt;domain&gt; whose A record is 127.0.0.1, all with the given TTL; other names are NXDOMAIN.
 */
public class DnsAnswer implements AutoCloseable {

	/** The questions asked, as "name type". */
	public final List<String> questions = new CopyOnWriteArrayList<String>();
	private final DatagramSocket socket;

	/** The one domain with the MX host smtp.&lt;domain&gt;, TTL 60 s. */
	public DnsAnswer(String domain) throws Exception {
		this(60, "smtp", domain);
	}

	public DnsAnswer(long ttl, String mxHost, String... domains) throws Exception {
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53));
		Thread t = new Thread(() -> {
			// One 512-byte buffer is reused for every datagram, so only getLength() bytes are
			// copied out; this keeps bytes left over from a longer earlier query out of the parsed
			// message.
			byte[] buf = new byte[512];
			while (!socket.isClosed()) {
				// Any failure drops that query with no reply, such as a malformed packet or a send
				// error. After close(), receive throws and isClosed() ends the loop.
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					Message query = new Message(Arrays.copyOf(p.getData(), p.getLength()));
					Record q = query.getQuestion();
					questions.add(q.getName().toString().toLowerCase() + " " + Type.string(q.getType()));
					Message answer = new Message(query.getHeader().getID());
					answer.getHeader().setFlag(Flags.QR);
					answer.getHeader().setFlag(Flags.AA);
					answer.addRecord(q, Section.QUESTION);
					// The reply starts as NXDOMAIN and becomes NOERROR only if the name is a
					// listed domain or its MX host. So an A query for mx.mts.example gets NOERROR
					// with an empty answer, while nowhere.mts.example stays NXDOMAIN.
					answer.getHeader().setRcode(Rcode.NXDOMAIN);
					for (String d : domains) {
						Name zone = Name.fromString(d + "."), host = Name.fromString(mxHost + "." + d + ".");
						if (q.getName().equals(zone) || q.getName().equals(host))
							answer.getHeader().setRcode(Rcode.NOERROR);
						if (q.getName().equals(zone) && q.getType() == Type.MX)
							answer.addRecord(new MXRecord(zone, DClass.IN, ttl, 10, host), Section.ANSWER);
						if (q.getName().equals(host) && q.getType() == Type.A)
							answer.addRecord(new ARecord(host, DClass.IN, ttl, InetAddress.getByName("127.0.0.1")), Section.ANSWER);
					}
					byte[] out = answer.toWire();
					socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
				} catch (Exception e) {
				}
			}
		});
		// Daemon, so a test JVM can still exit if close() is never called.
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() {
		socket.close();
	}
}
