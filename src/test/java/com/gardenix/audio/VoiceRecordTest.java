package com.gardenix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.gardenix.camera.AudioRecordView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest {
	/** Feeds the microphone a 440 Hz tone of amplitude 8000 at 8 kHz. */
	static void feedTone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long n = 0;
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / 8000));
				return size;
			}
		});
	}
	
	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.resetTest();
	}
	
	@Test
	public void voiceRecordedByTheViewPlaysBackWithItsDuration() throws Exception {
		feedTone();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AudioRecordView view = new AudioRecordView(activity);
		// records until the 2 s limit stops it
		view.record(null, 2000);
		File file = new File(view.getFile());
		long deadline = System.currentTimeMillis() + 30000;
		while ((view.isRecording() || !file.exists() || new SpeexDecoder(file).getDuration() < 2000)
				&& System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertFalse(view.isRecording());
		assertTrue(new SpeexDecoder(file).isSpxFile());
		
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				played.write(data, 0, data.length);
			}
		});
		final boolean[] completed = { false };
		SpeexPlayer player = new SpeexPlayer();
		player.setSpxFile(file.getPath());
		assertEquals(2000, player.getDuration());
		player.setPlayCompleteCallback(new Runnable() {
			@Override
			public void run() {
				completed[0] = true;
			}
		});
		player.play();
		while (!completed[0] && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(completed[0]);
		// 2 s of 8 kHz 16-bit mono
		byte[] pcm = played.toByteArray();
		assertEquals(32000, pcm.length);
		// the tone comes back, not silence (its RMS is 8000 / sqrt(2) = 5657)
		double sum = 0;
		for (int i = 0; i < pcm.length; i += 2) {
			short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			sum += (double) s * s;
		}
		double rms = Math.sqrt(sum / (pcm.length / 2));
		assertTrue("rms " + rms, rms > 3000 && rms < 8000);
	}
}
