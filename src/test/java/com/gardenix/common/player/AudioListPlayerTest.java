package com.gardenix.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.gardenix.audio.AudioRecordHandler;
import com.gardenix.audio.SpeexPlayer;
import com.gardenix.mine.resource.upload.ResourceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioListPlayerTest {
	private static final int[] LENGTHS = { 600, 400, 800 };
	
	@Test
	public void playsTheListInOrderAndRemembersThePlayTime() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long n = 0;
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (6000 * Math.sin(n++ / 3.0));
				return size;
			}
		});
		PlayerTimeRecoder.init(RuntimeEnvironment.getApplication());
		List<ResourceInfo> list = new ArrayList<ResourceInfo>();
		for (int i = 0; i < LENGTHS.length; i++) {
			String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice" + i + ".spx").getPath();
			AudioRecordHandler recorder = new AudioRecordHandler(path, null);
			recorder.setMaxTime(LENGTHS[i]);
			recorder.setRecording(true);
			recorder.run();
			ResourceInfo info = new ResourceInfo();
			info.resourceId = "r" + i;
			info.resourceType = "voice";
			info.resourceFiles.add(path);
			info.resourceUrls.add("https://res.example/voice" + i + ".spx");
			list.add(info);
		}
		
		// the track written plays in real time, as AudioTrack.write blocks on a device
		final List<String> playedFiles = new ArrayList<String>();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			AudioTrack last;
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				if (track != last) {
					last = track;
					playedFiles.add(SpeexPlayer.getInstance().getSpxFile());
				}
				try {
					Thread.sleep(data.length / 16);
				} catch (InterruptedException e) {
				}
			}
		});
		final List<Integer> changes = new ArrayList<Integer>();
		final boolean[] complete = { false };
		AudioListPlayer.OnPlayListListener listener = new AudioListPlayer.OnPlayListListener() {
			public void onListChanged() {}
			public void onChanged(ResourceInfo info, int pos) { changes.add(pos); }
			public void onClear() {}
			public void onPause(ResourceInfo info) {}
			public void onComplete() { complete[0] = true; }
			public void onPlayProgress(long current, long total) {}
		};
		AudioListPlayer player = AudioListPlayer.getInstance();
		player.addListener(listener);
		player.setPlayList(list);
		player.start(0);
		long deadline = System.currentTimeMillis() + 30000;
		while (!complete[0] && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		
		assertTrue(complete[0]);
		assertEquals("[0, 1, 2, 0]", changes.toString());
		assertEquals(3, playedFiles.size());
		for (int i = 0; i < LENGTHS.length; i++) {
			assertTrue(playedFiles.get(i).endsWith("voice" + i + ".spx"));
			// played to its end: the time kept is the whole length
			assertEquals(LENGTHS[i], PlayerTimeRecoder.getTime("https://res.example/voice" + i + ".spx"));
			assertEquals(100, PlayerTimeRecoder.getPercent("https://res.example/voice" + i + ".spx"));
		}
		// and kept in the preferences
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("player_recorder", 0)
				.getString("data", "").contains("voice2.spx\",\"time\":800"));
		player.removeListener(listener);
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.resetTest();
	}
}
