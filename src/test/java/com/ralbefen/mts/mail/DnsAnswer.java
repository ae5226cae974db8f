package com.ralbefen.mts.mail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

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

/** Test-only DNS answerer on 127.0.0.1:53 (UDP): MX of the one domain it knows, the A record 127.0.0.1 of that MX host, else NXDOMAIN. */
class DnsAnswer implements AutoCloseable {

	private final DatagramSocket socket;

	DnsAnswer(String domain) throws Exception {
		Name zone = Name.fromString(domain + ".");
		Name mxHost = Name.fromString("smtp." + domain + ".");
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53));
		Thread t = new Thread(() -> {
			byte[] buf = new byte[512];
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					Message query = new Message(Arrays.copyOf(p.getData(), p.getLength()));
					Record q = query.getQuestion();
					Message answer = new Message(query.getHeader().getID());
					answer.getHeader().setFlag(Flags.QR);
					answer.getHeader().setFlag(Flags.AA);
					answer.addRecord(q, Section.QUESTION);
					if (q.getName().equals(zone) && q.getType() == Type.MX)
						answer.addRecord(new MXRecord(zone, DClass.IN, 60, 10, mxHost), Section.ANSWER);
					else if (q.getName().equals(mxHost) && q.getType() == Type.A)
						answer.addRecord(new ARecord(mxHost, DClass.IN, 60, InetAddress.getByName("127.0.0.1")), Section.ANSWER);
					else if (!q.getName().equals(zone) && !q.getName().equals(mxHost))
						answer.getHeader().setRcode(Rcode.NXDOMAIN);
					byte[] out = answer.toWire();
					socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() {
		socket.close();
	}
}
