package com.gardenix.audio;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

/**
 * Reads Ogg Speex files (.spx, as AudioRecordHandler writes them) and decodes them with jspeex into
 * 16-bit little-endian PCM. The constructor reads the first Ogg page to tell whether the file is
 * Speex; getDuration() takes the length from the granule position of the last page.
 */
public class SpeexDecoder {
	private final File file;
	private boolean spxFile = false;
	private int sampleRate = AudioRecordHandler.SAMPLE_RATE;
	private int mode = AudioRecordHandler.MODE;
	private int channels = 1;
	private int framesPerPacket = 1;
	
	// Ogg reading state
	private InputStream in;
	private byte[] pageHeader = new byte[27];
	private int[] lacing = new int[255];
	private byte[] body = new byte[255 * 255];
	private int segmentCount;
	private int segmentIndex;
	private int bodyPos;
	private long granulepos;
	private ByteArrayOutputStream partial = new ByteArrayOutputStream();
	private org.xiph.speex.SpeexDecoder decoder;
	
	public SpeexDecoder(File file) throws IOException {
		this.file = file;
		in = new BufferedInputStream(new FileInputStream(file));
		try {
			byte[] header = nextPacket();
			if (header != null && header.length >= 68 && new String(header, 0, 8, "US-ASCII").equals("Speex   ")) {
				sampleRate = readInt(header, 36);
				mode = readInt(header, 40);
				channels = readInt(header, 48);
				framesPerPacket = Math.max(1, readInt(header, 64));
				spxFile = true;
			}
		} catch (StreamCorruptedException e) {
			// not an Ogg stream
		} finally {
			close();
		}
	}
	
	public int getChannels() {
		return channels;
	}
	
	/**
	 * Length in ms, 0 when the file is not Speex or holds no audio page.
	 */
	public long getDuration() throws IOException {
		if (!spxFile)
			return 0;
		long last = 0;
		in = new BufferedInputStream(new FileInputStream(file));
		try {
			while (readPage()) {
				if (granulepos > 0)
					last = granulepos;
			}
		} finally {
			close();
		}
		return last * 1000 / sampleRate;
	}
	
	public int getSampleRate() {
		return sampleRate;
	}
	
	public boolean isSpxFile() {
		return spxFile;
	}
	
	/**
	 * Opens the file for decoding, after its two header packets (Speex header and comment).
	 */
	public void open() throws IOException {
		close();
		in = new BufferedInputStream(new FileInputStream(file));
		segmentCount = segmentIndex = 0;
		partial.reset();
		nextPacket();
		nextPacket();
		decoder = new org.xiph.speex.SpeexDecoder();
		decoder.init(mode, sampleRate, channels, true);
	}
	
	/**
	 * Decodes the next packet into pcm and returns the number of bytes written, or -1 at the end
	 * of the file.
	 */
	public int decode(byte[] pcm) throws IOException {
		byte[] packet;
		do {
			packet = nextPacket();
			if (packet == null)
				return -1;
		} while (packet.length == 0);
		decoder.processData(packet, 0, packet.length);
		for (int i = 1; i < framesPerPacket; i++) {
			decoder.processData(false);
		}
		return decoder.getProcessedData(pcm, 0);
	}
	
	/**
	 * Skips whole packets without decoding them until the given sample position is reached, and
	 * returns the position reached (the sample count of the packets skipped).
	 */
	public long skip(long samples) throws IOException {
		int frameSamples = (mode == 0 ? 160 : (mode == 1 ? 320 : 640)) * framesPerPacket;
		long skipped = 0;
		while (skipped + frameSamples <= samples) {
			byte[] packet = nextPacket();
			if (packet == null)
				break;
			if (packet.length > 0)
				skipped += frameSamples;
		}
		return skipped;
	}
	
	public void close() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
			in = null;
		}
	}
	
	/**
	 * Returns the next complete packet, or null at the end of the file. A packet may span pages: a
	 * lacing value of 255 means it goes on in the next segment.
	 */
	private byte[] nextPacket() throws IOException {
		while (true) {
			if (segmentIndex >= segmentCount) {
				if (!readPage())
					return null;
				continue;
			}
			int len = lacing[segmentIndex++];
			partial.write(body, bodyPos, len);
			bodyPos += len;
			if (len < 255) {
				byte[] packet = partial.toByteArray();
				partial.reset();
				return packet;
			}
		}
	}
	
	/**
	 * Reads one Ogg page. Returns false at the end of the file, also when the last page is cut
	 * short (a file still being written).
	 */
	private boolean readPage() throws IOException {
		try {
			if (!readFully(pageHeader, 27))
				return false;
			if (pageHeader[0] != 'O' || pageHeader[1] != 'g' || pageHeader[2] != 'g' || pageHeader[3] != 'S')
				throw new StreamCorruptedException("no Ogg page");
			granulepos = (readInt(pageHeader, 6) & 0xffffffffL) | ((long) readInt(pageHeader, 10) << 32);
			segmentCount = pageHeader[26] & 0xff;
			byte[] segments = new byte[segmentCount];
			if (!readFully(segments, segmentCount))
				return false;
			int total = 0;
			for (int i = 0; i < segmentCount; i++) {
				lacing[i] = segments[i] & 0xff;
				total += lacing[i];
			}
			if (!readFully(body, total))
				return false;
			segmentIndex = 0;
			bodyPos = 0;
			return true;
		} catch (EOFException e) {
			return false;
		}
	}
	
	private boolean readFully(byte[] buf, int len) throws IOException {
		int pos = 0;
		while (pos < len) {
			int n = in.read(buf, pos, len - pos);
			if (n < 0)
				return false;
			pos += n;
		}
		return true;
	}
	
	private static int readInt(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
	}
}
