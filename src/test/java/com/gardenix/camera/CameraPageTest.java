/*
 * Robolectric tests of the capture page reached through the create chooser: setup registers a back
 * camera and a 480P camcorder profile before the app starts, then each test fires the preview
 * surface's creation by hand, switches between video (the default), photo and voice tabs, presses
 * the capture buttons and checks what the send flow's preview page receives: joined video
 * segments, distinct photo files, a Speex recording that plays back the same tone, or the photo
 * browser opening on the tapped picture.
 */
package com.gardenix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.CamcorderProfile;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.gardenix.audio.SpeexDecoder;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.player.MediaPlayerView;
import com.gardenix.edit.ImageBrowserNoTitle;
import com.gardenix.home.CreateChoosePage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.sendmsg.PreviewAndTypeSetPage;
import com.gardenix.sendmsg.SendMsgPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.Supe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * The create chooser's "私货" opens SendMsgPage on the capture page (PageLoader page 2); what is
 * captured there goes on to the preview page of the send flow.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {
	private Supe supe;
	private CameraPage camera;

	@Before
	public void openCapturePage() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		// Camera 0 is the back camera mounted at 90 degrees; it and the 480P profile below are
		// registered before AppHost.start, ahead of the capture page opening.
		ShadowCamera.addCameraInfo(0, info);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
				ShadowCamcorderProfile.createProfile(10, 3, 2, 2, 1500000, 30, 720, 480, 3, 96000, 44100, 1));
		supe = AppHost.start();
		CreateChoosePage choose = new CreateChoosePage(supe);
		Main.getInstance().popupPage(choose);
		((View) AppHost.field(choose, "imageButton")).performClick();
		AppHost.idle(100);
		// The capture page is SendMsgPage's active page right after the chooser's button.
		camera = (CameraPage) AppHost.field(SendMsgPage.getInstance(), "activePage");
	}

	@After
	public void tearDown() {
		// Shadow camera, profile and audio state is static, so each is reset for the next test.
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.resetTest();
		ShadowCamera.clearCameraInfo();
		ShadowCamcorderProfile.reset();
	}

	/** the system creating the preview surface */
	private void surfaceCreated() {
		SurfaceView surface = (SurfaceView) AppHost.field(camera, "surfaceView");
		SurfaceHolder holder = surface.getHolder();
		// No real surface is ever created, so every callback registered on the fake holder is told
		// directly.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(holder);
		AppHost.idle(50);
	}

	private void press(String button) {
		((View) AppHost.field(camera, button)).performClick();
	}

	/**
	 * Switches tabs through the page's own listener; index 1 is photos and 2 is voice, while no
	 * switch leaves the video recorder.
	 */
	private void tab(int index) {
		((CameraPage.OnSwitchListener) AppHost.field(camera, "switchListener")).onSwitch(index);
		AppHost.idle(50);
	}

	private ResourceInfo previewed() {
		PreviewAndTypeSetPage preview = (PreviewAndTypeSetPage) AppHost.field(SendMsgPage.getInstance(), "activePage");
		return (ResourceInfo) AppHost.field(preview, "resource");
	}

	@Test
	public void recordedVoicePlaysBackOnThePreviewPage() throws Exception {
		// a microphone giving a 440 Hz tone of amplitude 8000 at 8 kHz, in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// n runs on across reads, so the sine has no jumps between buffers.
			long n = 0;
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / 8000));
				try {
					// At 8000 samples per second, 8 samples take 1 ms, so a 1600-sample read
					// sleeps 200 ms and the recording time follows the wall clock.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		surfaceCreated();
		tab(2);
		press("shotButton");
		final AudioRecordView recordView = (AudioRecordView) AppHost.field(camera, "audioRecordView");
		// Waits up to 20 s for at least 2 s of recording before confirming.
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return recordView.getRecordTime() >= 2;
			}
		}, 20000));
		press("okButton");
		AppHost.idle(300);

		ResourceInfo voice = previewed();
		assertEquals("voice", voice.resourceType);
		assertEquals(recordView.getFile(), voice.resourceFiles.get(0));
		long duration = new SpeexDecoder(new File(recordView.getFile())).getDuration();
		// Recording stops once at least 2 s have passed, so the Speex file should last at least
		// 2000 ms and well under 3000.
		assertTrue("duration " + duration, duration >= 2000 && duration < 3000);

		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				synchronized (played) {
					played.write(data, 0, data.length);
				}
			}
		});
		PreviewAndTypeSetPage preview = (PreviewAndTypeSetPage) AppHost.field(SendMsgPage.getInstance(), "activePage");
		MediaPlayerView media = (MediaPlayerView) AppHost.field(preview, "mediaView");
		((View) AppHost.field(AppHost.field(media, "audioPlayer"), "playButton")).performClick();
		// the whole recording comes back: 8 kHz 16-bit mono, and the tone, not silence (RMS 5657)
		final int bytes = (int) (duration * 16);
		// 16 bytes per ms is 8000 samples of 2 bytes each per second; a 2400 ms recording needs
		// 38400 bytes before the wait ends.
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return played.size() >= bytes;
			}
		}, 20000));
		byte[] pcm = played.toByteArray();
		double sum = 0;
		for (int i = 0; i < pcm.length; i += 2) {
			// Rebuilds each little-endian 16-bit sample; the high byte keeps its sign.
			short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			sum += (double) s * s;
		}
		double rms = Math.sqrt(sum / (pcm.length / 2));
		// The tone's RMS is 8000 / sqrt 2, about 5657, and silence would give 0, so the band
		// 3000..8000 tells them apart.
		assertTrue("rms " + rms, rms > 3000 && rms < 8000);
	}

	@Test
	public void photosTakenGoToThePreviewPage() throws Exception {
		surfaceCreated();
		tab(1);
		// The photo tab must leave the camera open.
		assertTrue(CameraManager.get().isOpen());
		press("shotButton");
		AppHost.idle(100);
		press("shotButton");
		AppHost.idle(100);
		press("okButton");
		AppHost.idle(100);

		ResourceInfo image = previewed();
		assertEquals("image", image.resourceType);
		assertEquals(2, image.resourceFiles.size());
		for (String f : image.resourceFiles)
			assertTrue(f, f.endsWith(".jpg") && new File(f).isFile());
		// Two shots must give two distinct files.
		assertTrue(!image.resourceFiles.get(0).equals(image.resourceFiles.get(1)));
	}

	@Test
	public void tappedPhotoOpensInTheBrowser() throws Exception {
		surfaceCreated();
		tab(1);
		press("shotButton");
		AppHost.idle(100);
		press("shotButton");
		AppHost.idle(100);
		press("photoButton");
		AppHost.idle(100);

		// the settings page shows the newest photo first; tapping it opens the browser on it
		PhotoSettingPage settings = (PhotoSettingPage) Main.getInstance().getTopPage();
		GridView grid = (GridView) AppHost.field(settings, "gridView");
		// Child 1 is the cell tapped; its item's path is what the browser must show.
		View cell = grid.getChildAt(1);
		String tapped = (String) AppHost.field(AppHost.field(cell, "item"), "path");
		cell.performClick();
		AppHost.idle(100);
		ImageBrowserNoTitle browser = (ImageBrowserNoTitle) Main.getInstance().getTopPage();
		ImageStore.ImageInfo[] shown = (ImageStore.ImageInfo[]) AppHost.field(browser, "images");
		ViewPager pager = (ViewPager) AppHost.field(browser, "viewPager");
		// The browser's current page must show the tapped photo's file.
		assertEquals(tapped, shown[pager.getCurrentItem()].image);
	}

	@Test
	public void recordedSegmentsAreJoinedIntoOneVideo() throws Exception {
		surfaceCreated();
		// With no tab switch the page starts in video recording mode.
		assertTrue(CameraManager.get().isRecorder());
		File clip = new File("src/test/data/clip.mp4");
		for (int i = 0; i < 2; i++) {
			// Each pair of presses starts and stops one segment.
			press("shotButton");
			assertTrue(CameraManager.get().isRecording());
			// the recorder writing the segment
			Files.copy(clip.toPath(), new File((String) AppHost.field(camera, "videoFile")).toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Each segment gets 1.6 s of real recording time before the stop.
			Thread.sleep(1600);
			press("shotButton");
		}
		press("okButton");
		// Waits up to 20 s after okButton for the preview page to become the active page.
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return SendMsgPage.getInstance() != null && AppHost.field(SendMsgPage.getInstance(), "activePage") instanceof PreviewAndTypeSetPage;
			}
		}, 20000));

		ResourceInfo video = previewed();
		assertEquals("video", video.resourceType);
		Movie joined = MovieCreator.build(video.resourceFiles.get(0));
		Movie one = MovieCreator.build(clip.getPath());
		assertEquals(2, joined.getTracks().size());
		for (Track t : joined.getTracks()) {
			Track single = null;
			// Pairs each joined track with the clip's track of the same handler type.
			for (Track s : one.getTracks())
				if (s.getHandler().equals(t.getHandler()))
					single = s;
			// Each joined track holds exactly twice the clip's samples: the two copied segments
			// end to end.
			assertEquals(t.getHandler(), 2 * single.getSamples().size(), t.getSamples().size());
		}
	}
}
