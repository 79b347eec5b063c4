/*
 * Serves one local file to a media player over loopback HTTP. getVUrl opens the server socket and
 * starts a daemon accept thread once, and each accepted connection gets its own daemon thread that
 * runs handle. handle makes sure the file exists, downloading it first if needed, then answers the
 * requested byte range with either decrypted FET0 data or the raw bytes. The served path and the
 * download URL are shared fields that every getVUrl call replaces. closeServer stops accepting and
 * closes every open connection.
 */
package com.gardenix.utils;

import com.gardenix.encrypt.Decrypter;
import com.gardenix.encrypt.EncryptUtils;
import com.gardenix.utils.dn.DnReq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 本机回环地址上的小 HTTP 服务器，把 FET0 加密的本地文件经 Decrypter 解密后交给播放器；支持 Range
 * 请求(播放器拖动进度)。不是 FET0 格式的文件原样提供。本地文件还不存在时，第一次请求先从 netUrl
 * 下载到该路径(之后的播放直接用它)。密钥不给时用加密端(M3u8UploaderImpl)未另设密钥时的默认密钥。
 */
public class FETVirtualServer {

	private static final String DEFAULT_KEY = "12345678";

	private ServerSocket serverSocket;
	/**
	 * Holds the connections still being served so that closeServer can close them and end their
	 * writes; access is guarded by the list's own monitor.
	 */
	private final ArrayList<Socket> clients = new ArrayList<Socket>();
	/**
	 * Volatile because closeServer sets it on one thread while the accept loop and the write loops
	 * read it on others.
	 */
	private volatile boolean closed = false;
	private String netUrl;
	private String filePath;
	private final byte[] key;

	/** 用上传端未另设密钥时的默认密钥解密 */
	public FETVirtualServer() {
		this(DEFAULT_KEY);
	}

	/** 用资源自己的密钥(resource_key)解密 */
	public FETVirtualServer(String key) {
		this.key = key.getBytes();
	}

	/**
	 * 启动服务(只启动一次)，返回播放器用的本地地址，如 http://127.0.0.1:端口/文件名；启动失败返回 null。
	 */
	public String getVUrl(String netUrl, String filePath) {
		this.netUrl = netUrl;
		this.filePath = filePath;
		try {
			if (serverSocket == null) {
				serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
				Thread acceptThread = new Thread(new Runnable() {
					@Override
					public void run() {
						acceptLoop();
					}
				}, "FETVirtualServer");
				acceptThread.setDaemon(true);
				acceptThread.start();
			}
		} catch (Exception e) {
			PLog.out("FETVirtualServer: " + e);
			return null;
		}
		String name = new File(filePath).getName();
		// The port is known only after binding. The file name in the path is only for the player,
		// because handle ignores the request path.
		return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + name;
	}

	public void closeServer() {
		closed = true;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (Exception e) {
		}
		synchronized (clients) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (Exception e) {
				}
			}
			clients.clear();
		}
	}

	private void acceptLoop() {
		while (!closed) {
			try {
				final Socket socket = serverSocket.accept();
				synchronized (clients) {
					clients.add(socket);
				}
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							handle(socket);
						} catch (Exception e) {
						} finally {
							try {
								socket.close();
							} catch (Exception e) {
							}
							synchronized (clients) {
								clients.remove(socket);
							}
						}
					}
				}, "FETVirtualServer-client");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				// accept throws once closeServer has closed the socket, and the flag tells that
				// apart from a passing failure, after which accepting goes on.
				if (closed) {
					break;
				}
			}
		}
	}

	/**
	 * Synchronized so that player connections arriving at the same time do not start two downloads
	 * to the same path.
	 */
	private synchronized boolean ensureFile() {
		File file = new File(filePath);
		if (!file.exists() && netUrl != null) {
			new DnReq(netUrl, filePath).dnFile();
		}
		return file.exists();
	}

	private void handle(Socket socket) throws Exception {
		// ISO-8859-1 maps each byte to one char, so header lines are read without decoding errors.
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		String requestLine = reader.readLine();
		if (requestLine == null) {
			return;
		}
		String method = requestLine.split(" ")[0].toUpperCase(Locale.ENGLISH);
		String range = null;
		String line;
		// Headers are read up to the blank line, and only Range is kept.
		while ((line = reader.readLine()) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
				range = line.substring(colon + 1).trim();
			}
		}
		OutputStream out = socket.getOutputStream();
		if (!method.equals("GET") && !method.equals("HEAD")) {
			writeStatus(out, "405 Method Not Allowed", 0);
			return;
		}
		if (!ensureFile()) {
			writeStatus(out, "404 Not Found", 0);
			return;
		}

		boolean fet = EncryptUtils.isFETFile(filePath);
		InputStream input = new FileInputStream(filePath);
		try {
			Decrypter.InputElement element = null;
			long total;
			if (fet) {
				element = new Decrypter(input, key).nextElement();
				if (element == null) {
					writeStatus(out, "500 Internal Server Error", 0);
					return;
				}
				total = element.getLength();
			} else {
				total = new File(filePath).length();
			}

			long start = 0;
			long end = total - 1;
			boolean partial = false;
			if (range != null && range.startsWith("bytes=")) {
				// Only the first range of a multi-range request is served. With a 1,000-byte file,
				// "bytes=-200" gives 800-999, "bytes=100-" gives 100-999, and "bytes=100-5000" is
				// clipped to 100-999.
				String spec = range.substring("bytes=".length()).split(",")[0].trim();
				int dash = spec.indexOf('-');
				try {
					if (dash == 0) {
						// 最后 N 个字节
						start = Math.max(0, total - Long.parseLong(spec.substring(1)));
					} else if (dash > 0) {
						start = Long.parseLong(spec.substring(0, dash));
						if (dash < spec.length() - 1) {
							end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
						}
					}
					partial = true;
				} catch (NumberFormatException e) {
				}
				// A start past the data or after the end, such as "bytes=1000-" on 1,000 bytes,
				// gets a 416 reply that carries the total size.
				if (partial && (start >= total || start > end)) {
					String head = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total
							+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
					out.write(head.getBytes("ISO-8859-1"));
					out.flush();
					return;
				}
			}
			// For an empty file with no range, end is -1 and length is 0, so only the headers are
			// sent.
			long length = end - start + 1;
			StringBuilder head = new StringBuilder();
			head.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
			head.append("Content-Type: ").append(contentType()).append("\r\n");
			head.append("Accept-Ranges: bytes\r\n");
			head.append("Content-Length: ").append(length).append("\r\n");
			if (partial) {
				head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(total).append("\r\n");
			}
			head.append("Connection: close\r\n\r\n");
			out.write(head.toString().getBytes("ISO-8859-1"));
			// HEAD gets the same headers as GET but no body.
			if (method.equals("HEAD") || length <= 0) {
				out.flush();
				return;
			}

			if (fet) {
				writeDecrypted(input, element, start, length, out);
			} else {
				writePlain(start, length, out);
			}
			out.flush();
		} finally {
			input.close();
		}
	}

	/**
	 * 各块分别加密，所以从 start 所在的块读起：跳过前面的整块(不解密)，再丢掉该块中 start 之前的字节。
	 */
	private void writeDecrypted(InputStream input, Decrypter.InputElement element, long start, long length, OutputStream out) throws Exception {
		int blockSize = element.getBlockSize();
		// With 4,096-byte blocks and start 10,000, blockStart is 8,192 and the first 1,808
		// decrypted bytes are dropped.
		long blockStart = start / blockSize * blockSize;
		long skipped = 0;
		// skip counts from where nextElement left the stream and may skip fewer bytes than asked,
		// which is why it loops.
		while (skipped < blockStart) {
			long n = input.skip(blockStart - skipped);
			if (n <= 0) {
				return;
			}
			skipped += n;
		}
		// Set to the same offset the stream was skipped to, before the first read.
		element.setReadedLength((int) blockStart);
		int drop = (int) (start - blockStart);
		long remain = length;
		byte[] data;
		// drop shrinks to 0 over the first blocks read, and remain stops output at the requested
		// end even in the middle of a block.
		while (remain > 0 && !closed && (data = element.read()) != null) {
			int off = Math.min(drop, data.length);
			drop -= off;
			int len = (int) Math.min(data.length - off, remain);
			if (len > 0) {
				out.write(data, off, len);
				remain -= len;
			}
		}
	}

	private void writePlain(long start, long length, OutputStream out) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(filePath, "r");
		try {
			raf.seek(start);
			byte[] buf = new byte[64 * 1024];
			long remain = length;
			// Checking closed lets closeServer cut off a long transfer between chunks.
			while (remain > 0 && !closed) {
				int n = raf.read(buf, 0, (int) Math.min(buf.length, remain));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				remain -= n;
			}
		} finally {
			raf.close();
		}
	}

	private String contentType() {
		String type = URLConnection.guessContentTypeFromName(new File(filePath).getName());
		if (type == null) {
			// When the name maps to no known type, the streaming extensions are matched by hand
			// and anything else is sent as MP4.
			String name = filePath.toLowerCase(Locale.ENGLISH);
			if (name.endsWith(".ts")) {
				type = "video/mp2t";
			} else if (name.endsWith(".m3u8")) {
				type = "application/vnd.apple.mpegurl";
			} else {
				type = "video/mp4";
			}
		}
		return type;
	}

	private static void writeStatus(OutputStream out, String status, int length) throws Exception {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.flush();
	}
}
