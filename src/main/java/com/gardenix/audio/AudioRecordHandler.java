package com.gardenix.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.xiph.speex.AudioFileWriter;
import org.xiph.speex.OggCrc;
import org.xiph.speex.SpeexEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * Records the microphone through AudioRecord (8000 Hz, mono, 16 bit) on the thread that runs it and
 * writes the voice as an Ogg Speex file (.spx: Speex narrowband encoded by jspeex, one 20 ms frame
 * per packet, 50 packets per Ogg page). SpeexDecoder reads this format back.
 * run() waits until setRecording(true), then records until setRecording(false) or until the
 * maximum time is reached; paused time is not recorded. When the file is closed, the WriteListener
 * gets onClose and the TaskCallback gets the file path.
 */
public class AudioRecordHandler implements Runnable {
	public interface OnRecordListener {
		void onAmplitudeChanged(int amplitude, short[] buffer, int bufferSize);
		void onTimeout();
	}
	
	static final int SAMPLE_RATE = 8000;
	// 0 = narrowband
	static final int MODE = 0;
	private static final int QUALITY = 6;
	private static final int PACKETS_PER_PAGE = 50;
	// Ogg page flags
	private static final int PAGE_BOS = 2;
	private static final int PAGE_EOS = 4;
	
	private final String fileName;
	private final TaskCallback taskCallback;
	private final Object mutex = new Object();
	private volatile boolean recording = false;
	private volatile boolean pausing = false;
	// ms; 0 or less means no limit
	private volatile int maxTime = 10 * 60 * 1000;
	private volatile long recordedSamples = 0;
	private volatile OnRecordListener recordListener;
	private volatile WriteListener writeListener;
	
	private OutputStream out;
	private byte[] pageData = new byte[PACKETS_PER_PAGE * 255];
	private int pageDataLength;
	private byte[] lacing = new byte[PACKETS_PER_PAGE];
	private int packetCount;
	private int pageCount;
	private long granulepos;
	private int serialNumber = new Random().nextInt();
	
	public AudioRecordHandler(String fileName, TaskCallback callback) {
		this.fileName = fileName;
		this.taskCallback = callback;
	}
	
	public int getMaxTime() {
		return maxTime;
	}
	
	/**
	 * Milliseconds of voice recorded so far, pauses excluded.
	 */
	public long getRecordTime() {
		return recordedSamples * 1000 / SAMPLE_RATE;
	}
	
	public boolean isPausing() {
		return pausing;
	}
	
	public boolean isRecording() {
		return recording;
	}
	
	public void setMaxTime(int maxTime) {
		this.maxTime = maxTime;
	}
	
	public void setPause(boolean pause) {
		synchronized (mutex) {
			pausing = pause;
			mutex.notifyAll();
		}
	}
	
	public void setRecordListener(OnRecordListener listener) {
		recordListener = listener;
	}
	
	public void setRecording(boolean recording) {
		synchronized (mutex) {
			this.recording = recording;
			mutex.notifyAll();
		}
	}
	
	public void setWriteListener(WriteListener listener) {
		writeListener = listener;
	}
	
	@Override
	public void run() {
		boolean started = true;
		synchronized (mutex) {
			while (!recording) {
				try {
					mutex.wait();
				} catch (InterruptedException e) {
					started = false;
					break;
				}
			}
		}
		if (started) {
			record();
		}
		recording = false;
		if (taskCallback != null) {
			taskCallback.callback(fileName);
		}
	}
	
	private void record() {
		AudioRecord audioRecord = null;
		try {
			SpeexEncoder encoder = new SpeexEncoder();
			encoder.init(MODE, QUALITY, SAMPLE_RATE, 1);
			int frameSize = encoder.getFrameSize();
			// read 100 ms at a time, encoded in 20 ms frames
			short[] buffer = new short[frameSize * 5];
			byte[] packet = new byte[encoder.getProcessedDataByteSize() + 1024];
			int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), buffer.length * 2 * 4);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			
			open();
			audioRecord.startRecording();
			int filled = 0;
			boolean timeoutSent = false;
			while (recording) {
				if (pausing) {
					audioRecord.stop();
					synchronized (mutex) {
						while (pausing && recording) {
							mutex.wait();
						}
					}
					if (!recording)
						break;
					audioRecord.startRecording();
				}
				int n = audioRecord.read(buffer, filled, buffer.length - filled);
				if (n < 0)
					break;
				if (n == 0)
					continue;
				int amplitude = 0;
				for (int i = filled; i < filled + n; i++) {
					int v = Math.abs((int) buffer[i]);
					if (v > amplitude)
						amplitude = v;
				}
				filled += n;
				OnRecordListener l = recordListener;
				if (l != null)
					l.onAmplitudeChanged(amplitude, buffer, filled);
				int frames = filled / frameSize;
				for (int f = 0; f < frames; f++) {
					encoder.processData(buffer, f * frameSize, frameSize);
					int size = encoder.getProcessedData(packet, 0);
					writePacket(packet, size, frameSize);
				}
				recordedSamples += frames * frameSize;
				// samples of an unfinished frame wait for the next read
				int rest = filled - frames * frameSize;
				if (rest > 0)
					System.arraycopy(buffer, frames * frameSize, buffer, 0, rest);
				filled = rest;
				
				if (maxTime > 0 && getRecordTime() >= maxTime && !timeoutSent) {
					timeoutSent = true;
					if (l != null)
						l.onTimeout();
					recording = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (audioRecord != null) {
				try {
					audioRecord.stop();
				} catch (IllegalStateException e) {
				}
				audioRecord.release();
			}
			close();
		}
	}
	
	private void open() throws IOException {
		out = new FileOutputStream(fileName);
		WriteListener wl = writeListener;
		if (wl != null)
			wl.onStart();
		byte[] header = AudioFileWriter.buildSpeexHeader(SAMPLE_RATE, MODE, 1, false, 1);
		writePage(PAGE_BOS, 0, new byte[] { (byte) header.length }, 1, header, header.length);
		byte[] comment = AudioFileWriter.buildSpeexComment("Encoded with: " + SpeexEncoder.VERSION);
		writePage(0, 0, new byte[] { (byte) comment.length }, 1, comment, comment.length);
	}
	
	private void writePacket(byte[] data, int len, int samples) throws IOException {
		// a Speex frame is far below 255 bytes, so each packet takes one lacing value
		System.arraycopy(data, 0, pageData, pageDataLength, len);
		pageDataLength += len;
		lacing[packetCount++] = (byte) len;
		granulepos += samples;
		if (packetCount == PACKETS_PER_PAGE) {
			writePage(0, granulepos, lacing, packetCount, pageData, pageDataLength);
			packetCount = 0;
			pageDataLength = 0;
		}
	}
	
	private void writePage(int headerType, long granule, byte[] segments, int segmentCount, byte[] data, int len) throws IOException {
		byte[] header = AudioFileWriter.buildOggPageHeader(headerType, granule, serialNumber, pageCount++, segmentCount, segments);
		int crc = OggCrc.checksum(0, header, 0, header.length);
		crc = OggCrc.checksum(crc, data, 0, len);
		AudioFileWriter.writeInt(header, 22, crc);
		out.write(header);
		out.write(data, 0, len);
		WriteListener wl = writeListener;
		if (wl != null) {
			wl.onWrite(header, 0, header.length);
			wl.onWrite(data, 0, len);
		}
	}
	
	private void close() {
		if (out != null) {
			try {
				// the last page carries the end-of-stream flag, even with no packet left
				writePage(PAGE_EOS, granulepos, lacing, packetCount, pageData, pageDataLength);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			out = null;
			WriteListener wl = writeListener;
			if (wl != null)
				wl.onClose();
		}
	}
}
