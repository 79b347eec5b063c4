package com.gardenix.m3u8;

import com.gardenix.encrypt.Decrypter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Local HTTP server (127.0.0.1, a free port) between a player and an m3u8 playlist whose pieces are
 * encrypted in the FET format (M3u8UploaderImpl uploads them so). The player asks for /p?u=<url>
 * (the playlist, its piece uris rewritten to this server) and /s?u=<url> (a piece, decrypted with
 * the key when it starts with "FET0", passed on unchanged otherwise).
 */
class M3u8Proxy {
	private final byte[] key;
	private ServerSocket serverSocket;
	private volatile boolean live = false;
	
	M3u8Proxy(String key) {
		this.key = key.getBytes();
	}
	
	/**
	 * Starts the server and returns the local url that plays the given one.
	 */
	String start(String url, boolean playlist) throws IOException {
		serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ServerSocket ss = serverSocket;
				while (ss != null && !ss.isClosed()) {
					try {
						final Socket socket = ss.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}).start();
					} catch (IOException e) {
						break;
					}
				}
			}
		});
		thread.start();
		return localUrl(url, playlist);
	}
	
	boolean isLive() {
		return live;
	}
	
	void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
			serverSocket = null;
		}
	}
	
	private String localUrl(String url, boolean playlist) throws IOException {
		return "http://127.0.0.1:" + serverSocket.getLocalPort() + (playlist ? "/p?u=" : "/s?u=") + URLEncoder.encode(url, "UTF-8");
	}
	
	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
			String requestLine = reader.readLine();
			String line;
			while ((line = reader.readLine()) != null && line.length() > 0) {
				// headers are not needed
			}
			OutputStream out = socket.getOutputStream();
			String path = requestLine != null && requestLine.split(" ").length > 1 ? requestLine.split(" ")[1] : "";
			int q = path.indexOf("?u=");
			if (q == -1) {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("ISO-8859-1"));
			} else {
				String url = URLDecoder.decode(path.substring(q + 3), "UTF-8");
				if (path.startsWith("/p"))
					servePlaylist(url, out);
				else
					servePiece(url, out);
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
	
	/** Only http and https addresses are fetched. */
	private static URL httpUrl(String url) throws IOException {
		URL source = new URL(url);
		String protocol = source.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
			throw new IOException("unsupported protocol: " + protocol);
		return source;
	}
	
	private void servePlaylist(String url, OutputStream out) throws IOException {
		URL base = httpUrl(url);
		InputStream in = base.openStream();
		StringBuilder sb = new StringBuilder();
		boolean ended = false;
		try {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				String abs = new URL(base, line).toString();
				line = localUrl(abs, abs.toLowerCase().contains(".m3u8"));
			} else if (line.startsWith("#EXT-X-ENDLIST")) {
				ended = true;
			}
			sb.append(line).append("\n");
		}
		} finally {
			in.close();
		}
		live = !ended;
		byte[] body = sb.toString().getBytes("UTF-8");
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/vnd.apple.mpegurl\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(body);
	}
	
	private void servePiece(String url, OutputStream out) throws IOException {
		PushbackInputStream in = new PushbackInputStream(httpUrl(url).openStream(), 4);
		try {
			byte[] head = new byte[4];
			int n = 0;
			while (n < 4) {
				int r = in.read(head, n, 4 - n);
				if (r < 0)
					break;
				n += r;
			}
			in.unread(head, 0, n);
			out.write("HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\n\r\n".getBytes("ISO-8859-1"));
			if (n == 4 && head[0] == 'F' && head[1] == 'E' && head[2] == 'T' && head[3] == '0') {
				Decrypter decrypter = new Decrypter(new BufferedInputStream(in, 64 * 1024), key);
				Decrypter.InputElement element;
				while ((element = decrypter.nextElement()) != null) {
					byte[] buf;
					while ((buf = element.read()) != null)
						out.write(buf);
				}
			} else {
				byte[] buf = new byte[64 * 1024];
				int r;
				while ((r = in.read(buf)) != -1)
					out.write(buf, 0, r);
			}
		} finally {
			in.close();
		}
	}
}
