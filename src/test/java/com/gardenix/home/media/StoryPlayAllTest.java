package com.gardenix.home.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;

import com.gardenix.audio.SpeexPlayer;
import com.gardenix.common.player.AudioListPlayer;
import com.gardenix.common.player.PlayerTimeRecoder;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.Screens;
import com.gardenix.home.StoryTellingListPage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.ApiServer;

/**
 * "Play all" on the story list puts the voice works the listener may hear into the audio bar and
 * plays them one after another; each played to its end is kept as played.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryPlayAllTest {
	@After
	public void tearDown() {
		ShadowMediaPlayer.resetStaticState();
		AudioListPlayer.getInstance().clear();
	}

	@Test
	public void playAllPlaysTheStoriesInOrderAndKeepsThemPlayed() throws Exception {
		// the player gets the downloaded wav files: 8 kHz 16-bit mono after a 44-byte header
		final List<String> played = new ArrayList<String>();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				String path = (String) AppHost.field(source, "dataSource");
				if (path == null) {
					return new ShadowMediaPlayer.MediaInfo(0, 0); // not a story (a sound of another page)
				}
				synchronized (played) {
					if (played.isEmpty() || !played.get(played.size() - 1).equals(path))
						played.add(path);
				}
				return new ShadowMediaPlayer.MediaInfo((int) ((new File(path).length() - 44) / 16), 0);
			}
		});
		AppHost.start();
		// 阿杰 pays the sample order of 2002; 2004 is free
		assertTrue(ApiServer.markPaid("8001"));
		AppHost.login("13800000003", "maker123");
		// the story section's 更多 on the star home page opens the story list
		Main.getInstance().openHomePage(2);
		IPage star = Screens.tab(PageLoader.PAGE_STAR_HOME);
		Screens.shows(star, "夜拍前的准备");
		Screens.tap((View) AppHost.field(star, "storySection"), "更多");
		final StoryTellingListPage page = (StoryTellingListPage) Main.getInstance().getTopPage();
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return ((List<?>) AppHost.field(page, "items")).size() == 2;
			}
		}, 10000));
		final boolean[] complete = { false };
		AudioListPlayer.OnPlayListListener listener = new AudioListPlayer.OnPlayListListener() {
			public void onListChanged() {}
			public void onChanged(ResourceInfo info, int pos) {}
			public void onClear() {}
			public void onPause(ResourceInfo info) {}
			public void onComplete() { complete[0] = true; }
			public void onPlayProgress(long current, long total) {}
		};
		AudioListPlayer.getInstance().addListener(listener);

		((View) AppHost.field(page, "playAllButton")).performClick();
		AudioControl control = (AudioControl) AppHost.field(page, "audioControl");
		assertEquals(View.VISIBLE, control.getVisibility());
		assertTrue(AppHost.texts(control).startsWith("夜拍前的准备"));
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return complete[0];
			}
		}, 20000));

		// newest first: 2004 (1 s), then 2002 (2 s)
		assertEquals(2, played.size());
		assertTrue(played.get(0), new File(played.get(0)).length() == 44 + 16000);
		assertTrue(played.get(1), new File(played.get(1)).length() == 44 + 32000);
		String prep = "https://media.example/files/sample/story_prep.wav";
		String story = "https://media.example/files/sample/story.wav";
		assertEquals(100, PlayerTimeRecoder.getPercent(prep));
		assertEquals(100, PlayerTimeRecoder.getPercent(story));
		assertEquals(2000, PlayerTimeRecoder.getTime(story));
		// the rows show both as played to the end
		AppHost.idle(200);
		String texts = AppHost.texts(page);
		assertEquals(texts, 3, texts.split("已播完", -1).length);
	}

	private static ResourceInfo voice(String id, String name) throws Exception {
		// 10 s of 8 kHz 16-bit mono after the 44-byte header, so it is still playing when paused
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), new byte[44 + 160000]);
		ResourceInfo info = new ResourceInfo();
		info.resourceId = id;
		info.resourceType = "voice";
		info.resourceFiles.add(file.getPath());
		return info;
	}

	@Test
	public void removingThePausedStoryPlaysTheNextOneOnResume() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				String path = (String) AppHost.field(source, "dataSource");
				return new ShadowMediaPlayer.MediaInfo(path == null ? 0 : (int) ((new File(path).length() - 44) / 16), 0);
			}
		});
		AppHost.start();
		ResourceInfo first = voice("7001", "first.wav");
		ResourceInfo second = voice("7002", "second.wav");
		final AudioListPlayer player = AudioListPlayer.getInstance();
		player.setPlayList(Arrays.asList(first, second));
		player.start(0);
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return player.getCurrentPosition() > 0;
			}
		}, 10000));

		// the listener pauses, then takes the first story off the list and plays on
		player.pause();
		player.remove(0);
		player.play();
		AppHost.idle(300);

		assertEquals(second, player.getCurrentResource());
		MediaPlayer playing = (MediaPlayer) AppHost.field(SpeexPlayer.getInstance(), "mediaPlayer");
		assertEquals(second.resourceFiles.get(0), AppHost.field(Shadows.shadowOf(playing).getDataSource(), "dataSource"));
		assertTrue(playing.isPlaying());
	}
}
