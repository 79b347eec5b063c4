/*
 * Voice and video tests that open the send settings page through PublishTest and press its free
 * preview row. They then drive the preview setting page that is the topmost popup and check what
 * it writes into the page's ResourceInfo and the row's text. openSettingPage sets the settingPage
 * field that rowText and the final top-page checks read, so it has to run first in each test.
 * topPage always takes the last entry of SendMsgPage's popup list.
 */
package com.gardenix.freepreviewsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gardenix.audio.AudioRecordHandler;
import com.gardenix.audio.SpeexDecoder;
import com.gardenix.framework.IPage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.sendmsg.PublishTest;
import com.gardenix.sendmsg.SendMsgPage;
import com.gardenix.sendmsg.SendMsgSettingPage;
import com.gardenix.testing.AppHost;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The free preview range chosen on the preview setting pages goes into the resource the send
 * settings page is sending, as SendMsgSettingPage opens them for voice and video works.
 */
@RunWith(RobolectricTestRunner.class)
public class FreePreviewSettingTest {
	/**
	 * Set by openSettingPage in each test; rowText reads its freePreviewItem.
	 */
	private SendMsgSettingPage settingPage;

	@After
	public void tearDown() {
		// Removes the audio source the voice test installs, so it does not carry into other tests.
		ShadowAudioRecord.clearSource();
	}

	private ResourceInfo openSettingPage(String type, String file) {
		settingPage = PublishTest.toSettings(PublishTest.lecturerStarHome(), type, file, false, "3");
		// the first commit's SendMsgSettingPage keeps this item GONE: the test presses it anyway
		((View) AppHost.field(settingPage, "freePreviewItem")).performClick();
		AppHost.idle(300);
		// Read before the preview page is used, so the later assertions rely on that page filling
		// in this same object.
		return (ResourceInfo) AppHost.field(settingPage, "resourceInfo");
	}

	private IPage topPage() {
		List<?> popups = (List<?>) AppHost.field(SendMsgPage.getInstance(), "popupPages");
		// The last popup is the topmost one; an empty list throws here.
		return (IPage) popups.get(popups.size() - 1);
	}

	private String rowText() {
		return ((TextView) AppHost.field(AppHost.field(settingPage, "freePreviewItem"), "rightText")).getText().toString();
	}

	/** a finger put down on the middle of a slider and lifted */
	private static void touchMiddle(View slider) {
		// A zero width means the slider was never laid out, and the touch would land on its left
		// padding.
		assertTrue(slider.getWidth() > 0);
		// The middle of the content area: a width of 300 with 10 px padding on each side gives 10
		// + 280 / 2 = 150.
		float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) / 2f;
		long t = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
	}

	@Test
	public void voicePreviewRangeReachesTheSendSettings() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Carried across reads, so the sine wave continues from one buffer into the next
			// instead of restarting.
			long n = 0;
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (6000 * Math.sin(n++ / 3.0));
				return size;
			}
		});
		// The nanoTime in the name keeps runs from reusing an older file.
		String voice = new File(System.getProperty("java.io.tmpdir"), "preview" + System.nanoTime() + ".spx").getPath();
		AudioRecordHandler recorder = new AudioRecordHandler(voice, null);
		recorder.setMaxTime(4000);
		recorder.setRecording(true);
		// run() is called directly on this thread rather than started as a thread.
		recorder.run();
		// The duration decoded from the file, not the 4000 max time, is the reference for the end
		// time below.
		long duration = new SpeexDecoder(new File(voice)).getDuration();

		ResourceInfo info = openSettingPage("voice", voice);
		AudioFreePreviewSettingPage page = (AudioFreePreviewSettingPage) topPage();
		touchMiddle((View) AppHost.field(page, "seekBar"));
		((View) AppHost.field(page, "finishButton")).performClick();
		AppHost.idle(300);

		assertEquals("0", info.previewStartTime);
		int end = Integer.parseInt(info.previewEndTime);
		// The end must lie within 5% of half the voice: a duration of 4000 means 2000 ± 200.
		assertEquals(duration / 2, end, duration / 20);
		// The row rounds the end up to whole seconds: 1950 gives (1950 + 999) / 1000 = 2, shown as
		// 00:00~00:02.
		assertEquals(String.format("00:00~00:%02d", (end + 999) / 1000), rowText());
		// After finish the preview page is gone and the settings page is on top again.
		assertTrue(topPage() == settingPage);
	}

	@Test
	public void videoPreviewRangeReachesTheSendSettings() throws Exception {
		String video = new File("src/test/data/clip.mp4").getAbsolutePath();
		// The shadow retriever reports 25000 for this path's duration.
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "25000");
		ResourceInfo info = openSettingPage("video", video);
		final VideoFreePreviewSettingPage page = (VideoFreePreviewSettingPage) topPage();
		final View slider = (View) AppHost.field(page, "slider");
		// a tenth of the video is offered first
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				// The slider's progress counts in the same unit as the 25000 duration.
				return (Integer) AppHost.field(slider, "progress") == 2500;
			}
		}, 10000));
		touchMiddle(slider);
		((View) AppHost.field(page, "confirmButton")).performClick();
		AppHost.idle(300);

		assertEquals("0", info.previewStartTime);
		int end = Integer.parseInt(info.previewEndTime);
		// A touch at the middle must give half the duration, 12500, within 10%.
		assertEquals(12500, end, 1250);
		// For example, 12500 gives (12500 + 999) / 1000 = 13, shown as 00:00~00:13.
		assertEquals(String.format("00:00~00:%02d", (end + 999) / 1000), rowText());
		assertTrue(topPage() == settingPage);
	}
}
