/*
 * Turns an audio file into loudness levels. start opens a PcmReader, trying the Speex decoder
 * first and falling back to the platform extractor and codec. peak then pulls decoded frames one
 * window at a time, and the reader refills itself through fill and put. createWave spreads the
 * whole file over a fixed array, while nextWave returns successive chunks at a chosen rate until
 * the end flag is set. The caller frees the decoder with release, and start calls release itself
 * before reopening.
 */
package com.gardenix.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.gardenix.audio.SpeexDecoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 从音频文件算出波形：解码成16位PCM，按时间分段取每段的峰值，换算为0~100。Speex 文件(.spx)用
 * SpeexDecoder 解码，其它格式用系统的 MediaExtractor/MediaCodec。
 */
public class AudioWaveCreator {

	private String audioFile;
	private PcmReader reader;
	private long duration = 0;
	private boolean end = true;

	/**
	 * 把整个文件的波形均匀分成 waveData.length 段填进去(边解码边填)。
	 */
	public static void createWave(String path, int[] waveData) {
		if (waveData == null || waveData.length == 0) {
			return;
		}
		AudioWaveCreator creator = new AudioWaveCreator();
		creator.setAudioFile(path);
		if (creator.start()) {
			// Total frames come from the millisecond duration: 10,000 ms at 8,000 Hz gives 80,000
			// frames, so 100 slots get a window of 800 frames each. An unknown duration of 0 gives
			// a window of one frame.
			long frames = creator.duration * creator.reader.sampleRate / 1000;
			int window = (int) Math.max(1, frames / waveData.length);
			for (int i = 0; i < waveData.length; i++) {
				int peak = creator.reader.peak(window);
				// If decoding runs out early, the remaining slots keep whatever values the
				// caller's array already held.
				if (peak < 0) {
					break;
				}
				waveData[i] = toLevel(peak);
			}
		}
		creator.release();
	}

	private static int toLevel(int peak) {
		// Scales an absolute 16-bit peak to 0..100: 16384 gives 50, and 32768 (from a sample of
		// -32768) gives exactly 100.
		return peak * 100 / 32768;
	}

	public void setAudioFile(String path) {
		audioFile = path;
	}

	/**
	 * 打开文件准备解码；打不开或格式不支持时返回 false。
	 */
	public boolean start() {
		// Closes any reader left from an earlier start so that reopening does not leave a decoder
		// open.
		release();
		if (audioFile == null || !new File(audioFile).exists()) {
			return false;
		}
		reader = openSpeex(audioFile);
		if (reader == null) {
			reader = openCodec(audioFile);
		}
		if (reader == null) {
			return false;
		}
		duration = reader.duration;
		end = false;
		return true;
	}

	/**
	 * 时长(毫秒)。
	 */
	public long getDuration() {
		return duration;
	}

	public boolean isEnd() {
		return end;
	}

	/**
	 * 再解码 len 毫秒，按每秒 samplesPerSecond 个值返回波形；到文件尾时返回的值少一些，已结束返回 null。
	 */
	public int[] nextWave(int samplesPerSecond, int len) {
		if (reader == null || end || samplesPerSecond <= 0) {
			return null;
		}
		// With len 500 ms at 20 values per second this gives 10 values, each the peak of 8000 / 20
		// = 400 frames at 8 kHz. A rate above the sample rate still uses windows of one frame.
		int count = (int) Math.max(1, (long) len * samplesPerSecond / 1000);
		int window = Math.max(1, reader.sampleRate / samplesPerSecond);
		int[] waves = new int[count];
		int n = 0;
		while (n < count) {
			int peak = reader.peak(window);
			if (peak < 0) {
				end = true;
				break;
			}
			waves[n++] = toLevel(peak);
		}
		// A short final chunk is trimmed so its length equals the number of windows actually read.
		return n == count ? waves : Arrays.copyOf(waves, n);
	}

	public void release() {
		if (reader != null) {
			reader.close();
			reader = null;
		}
		end = true;
	}

	private static PcmReader openSpeex(String path) {
		try {
			final SpeexDecoder decoder = new SpeexDecoder(new File(path));
			if (!decoder.isSpxFile()) {
				return null;
			}
			long duration = decoder.getDuration();
			decoder.open();
			PcmReader r = new PcmReader() {
				private byte[] pcm = new byte[64 * 1024];

				@Override
				int fill() throws Exception {
					int n = decoder.decode(pcm);
					if (n < 0) {
						return -1;
					}
					put(pcm, 0, n);
					return n;
				}

				@Override
				void close() {
					decoder.close();
				}
			};
			r.sampleRate = decoder.getSampleRate();
			// At least one channel, because put divides the byte count by the channel count.
			r.channels = Math.max(1, decoder.getChannels());
			r.duration = duration;
			return r;
		} catch (Exception e) {
			return null;
		}
	}

	private static PcmReader openCodec(String path) {
		final MediaExtractor extractor = new MediaExtractor();
		MediaCodec codec = null;
		try {
			extractor.setDataSource(path);
			MediaFormat format = null;
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat f = extractor.getTrackFormat(i);
				String mime = f.getString(MediaFormat.KEY_MIME);
				if (mime != null && mime.startsWith("audio/")) {
					extractor.selectTrack(i);
					format = f;
					break;
				}
			}
			if (format == null) {
				extractor.release();
				return null;
			}
			codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			codec.configure(format, null, null, 0);
			codec.start();
			final MediaCodec decoder = codec;
			PcmReader r = new PcmReader() {
				private boolean inputDone = false;
				private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				private byte[] pcm = new byte[0];

				@Override
				int fill() throws Exception {
					int idle = 0;
					while (true) {
						if (!inputDone) {
							// Each pass queues at most one input sample after waiting up to 10 ms,
							// then polls for output once, also for up to 10 ms.
							int in = decoder.dequeueInputBuffer(10000);
							if (in >= 0) {
								ByteBuffer buffer = decoder.getInputBuffer(in);
								int size = extractor.readSampleData(buffer, 0);
								if (size < 0) {
									decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
									inputDone = true;
								} else {
									decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
									extractor.advance();
								}
							}
						}
						int out = decoder.dequeueOutputBuffer(info, 10000);
						// 输入已送完却久等不到输出，按结束处理
						if (out == MediaCodec.INFO_TRY_AGAIN_LATER && inputDone && ++idle > 100) {
							return -1;
						}
						if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							MediaFormat f = decoder.getOutputFormat();
							// The decoder's actual output format replaces the rate and channel
							// count read from the track, and later put calls use the new channel
							// count.
							sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
							channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
						} else if (out >= 0) {
							boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
							int size = info.size;
							if (size > 0) {
								ByteBuffer buffer = decoder.getOutputBuffer(out);
								buffer.position(info.offset);
								if (pcm.length < size) {
									pcm = new byte[size];
								}
								buffer.get(pcm, 0, size);
								put(pcm, 0, size);
							}
							// The buffer goes back to the codec before returning. A buffer with no
							// data ends the stream only if it carries the end flag; otherwise the
							// loop goes on.
							decoder.releaseOutputBuffer(out, false);
							if (size > 0) {
								return size;
							}
							if (eos) {
								return -1;
							}
						}
					}
				}

				@Override
				void close() {
					// stop can throw when the codec is in an unexpected state; ignoring that lets
					// both release calls still run.
					try {
						decoder.stop();
					} catch (Exception e) {
					}
					decoder.release();
					extractor.release();
				}
			};
			r.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			r.channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
			// KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds. The value
			// is 0 when the track does not report a duration.
			r.duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) / 1000 : 0;
			return r;
		} catch (Exception e) {
			if (codec != null) {
				codec.release();
			}
			extractor.release();
			return null;
		}
	}

	/**
	 * 解码得到的16位小端PCM；多声道按每帧各声道的最大绝对值合成一个值。
	 */
	private abstract static class PcmReader {
		int sampleRate = 8000;
		int channels = 1;
		long duration = 0;
		private int[] samples = new int[0];
		private int pos = 0;
		private int len = 0;
		private boolean eof = false;

		/**
		 * 再解码一些数据(经 put 放进来)，到文件尾返回 -1。
		 */
		abstract int fill() throws Exception;

		abstract void close();

		void put(byte[] pcm, int offset, int bytes) {
			// For example, 4,096 bytes of stereo give 4,096 / 2 / 2 = 1,024 frames.
			int frames = bytes / 2 / channels;
			if (samples.length < frames) {
				samples = new int[frames];
			}
			int p = offset;
			for (int i = 0; i < frames; i++) {
				int max = 0;
				for (int c = 0; c < channels; c++) {
					// Joins the low byte and the high byte into a signed 16-bit value before
					// taking its magnitude.
					int v = Math.abs((short) ((pcm[p] & 0xff) | (pcm[p + 1] << 8)));
					if (v > max) max = v;
					p += 2;
				}
				samples[i] = max;
			}
			// Resetting pos throws away unread samples. That is sound only because peak calls fill
			// just when every buffered sample has been used.
			pos = 0;
			len = frames;
		}

		/**
		 * 接下来 frames 帧的峰值；已无数据返回 -1。
		 */
		int peak(int frames) {
			int peak = 0;
			int got = 0;
			while (got < frames) {
				if (pos >= len) {
					if (eof) {
						break;
					}
					try {
						if (fill() < 0) {
							eof = true;
						}
					} catch (Exception e) {
						// A decoding exception counts as end of file, so the current window ends
						// with whatever frames it already has.
						eof = true;
					}
					continue;
				}
				int v = samples[pos++];
				if (v > peak) peak = v;
				got++;
			}
			// A partly filled window still returns its peak; -1 comes back only when no frame at
			// all was left.
			return got == 0 ? -1 : peak;
		}
	}
}
