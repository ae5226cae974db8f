package com.ralbefen.mts.fax;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Test-only FTP server on 127.0.0.1:21 (FtpClient has no port): one user, PASV, and STOR and RETR in a folder. */
public class FtpFake extends Thread {

	final File root;
	private final String user;
	/**
	 * Volatile because the test thread changes it while session threads read it at each PASS.
	 */
	volatile String pass;
	private final ServerSocket server = new ServerSocket();

	public FtpFake(File root, String user, String pass) throws Exception {
		this.root = root;
		this.user = user;
		this.pass = pass;
		server.setReuseAddress(true);
		// Retries for as long as the bind fails, up to 61 tries one second apart (i from 0 to 60),
		// then throws the last BindException.
		for (int i = 0;; i++) { // another test class may still hold the port for a moment
			try {
				server.bind(new InetSocketAddress("127.0.0.1", 21));
				break;
			} catch (java.net.BindException e) {
				if (i == 60) throw e;
				Thread.sleep(1000);
			}
		}
		// A daemon thread, so the endless accept loop cannot keep the JVM running after the tests.
		setDaemon(true);
		start();
	}

	public void run() {
		try {
			while (true) {
				Socket s = server.accept();
				// One thread per connection; the socket is closed when the session ends, and
				// errors only end that session.
				new Thread(() -> {
					try (Socket c = s) {
						session(c);
					} catch (Exception e) {
					}
				}).start();
			}
		} catch (Exception e) {
		}
	}

	private void session(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		out.print("220 fake ftp\r\n");
		out.flush();
		String name = null, line;
		File dir = root;
		boolean loggedIn = false;
		ServerSocket pasv = null;
		while ((line = in.readLine()) != null) {
			// The argument is what follows the first space; Math.min keeps the substring in range
			// when there is none, so "PASV" gives "".
			String cmd = line.split(" ")[0].toUpperCase(), arg = line.substring(Math.min(line.length(), cmd.length() + 1));
			String reply;
			if (cmd.equals("USER")) { name = arg; reply = "331 password"; }
			else if (cmd.equals("PASS")) { loggedIn = user.equals(name) && pass.equals(arg); reply = loggedIn ? "230 in" : "530 refused"; }
			else if (cmd.equals("QUIT")) { out.print("221 bye\r\n"); out.flush(); return; }
			else if (!loggedIn) reply = "530 log in first";
			else if (cmd.equals("TYPE")) reply = "200 ok";
			else if (cmd.equals("CWD")) {
				// The folder is resolved against root, not the current folder, so CWD fax works
				// from any folder.
				boolean found = new File(root, arg).isDirectory();
				if (found) dir = new File(root, arg);
				reply = found ? "250 ok" : "550 no such folder";
			}
			else if (cmd.equals("PASV")) {
				pasv = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
				// The port is split into high and low bytes, e.g. 50000 gives 195 and 80, since
				// 195*256+80 = 50000.
				reply = "227 Entering Passive Mode (127,0,0,1," + (pasv.getLocalPort() >> 8) + "," + (pasv.getLocalPort() & 255) + ")";
			} else if (cmd.equals("STOR") && pasv != null) {
				out.print("150 send\r\n");
				out.flush();
				try (Socket d = pasv.accept(); InputStream data = d.getInputStream()) {
					// The target is resolved against root, not the CWD folder, and replaces any
					// existing file.
					Files.copy(data, new File(root, arg).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				pasv.close();
				pasv = null;
				reply = "226 stored";
			} else if (cmd.equals("RETR") && pasv != null) {
				File f = new File(dir, arg);
				if (f.isFile()) {
					out.print("150 send\r\n");
					out.flush();
					try (Socket d = pasv.accept()) {
						Files.copy(f.toPath(), d.getOutputStream());
					}
				}
				// The passive socket is closed whether or not the file exists, so every RETR needs
				// a fresh PASV.
				pasv.close();
				pasv = null;
				reply = f.isFile() ? "226 sent" : "550 no such file";
			} else reply = "502 not here";
			out.print(reply + "\r\n");
			out.flush();
		}
	}
}
