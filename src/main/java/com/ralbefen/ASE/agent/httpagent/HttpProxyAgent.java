package com.ralbefen.ASE.agent.httpagent;

import com.ralbefen.common.InetUtil.ByteArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;

/************************************************************
 * Class Name     : HttpProxyAgent
 * Description    : Proxy를 통한 HTTP Contents 처리
************************************************************/
public class HttpProxyAgent {

	public String getContent(String hostname, int port, String url) throws IOException {
		try {
			URL target = new URL(url);
			String t_host = target.getHost() + (target.getPort() == -1 ? "" : ":" + target.getPort());
			String t_file = target.getFile();

			Socket sock = new Socket(hostname, port);
			try {
				PrintWriter out = new PrintWriter(sock.getOutputStream());

				// The request carries the absolute URL, as a proxy needs. Host includes a port only when the
				// URL names one.
				out.write("GET " + target.getProtocol() + "://" + t_host + t_file + " HTTP/1.1\r\n");
				out.write("Host: " + t_host + "\r\n");
				out.write("\r\n");
				out.flush();

				BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
				int length = 0;

				while (true) {
					String line = ByteArray.readLine(in);
					if (line == null)
						break;

					// Header names match in any case, as HTTP has them. Without a match, length
					// stays 0 and the body comes back empty.
					if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
						// A non-numeric value throws NumberFormatException.
						length = Integer.parseInt(line.substring(15).trim());
					}

					if (line.length() == 0)
						break;
				}

				if (length < 0)
					throw new IOException("Invalid Content-Length: " + length);

				// Initial capacity is capped at 8192 whatever the Content-Length claims.
				ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, 8192));
				byte[] chunk = new byte[8192];
				// read until the whole body has arrived or the stream ends
				int n = 0;
				int r;
				while (n < length && (r = in.read(chunk, 0, Math.min(chunk.length, length - n))) != -1) {
					body.write(chunk, 0, r);
					n += r;
				}
				// Decoded with the platform default charset.
				return new String(body.toByteArray());
			} finally {
				sock.close();
			}
		} catch (IOException e) {
			throw e;
		}
	}

}
