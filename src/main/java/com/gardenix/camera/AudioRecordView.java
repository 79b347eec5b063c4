/*
 * Records a voice clip on a white screen with a top bar holding a close button and a WaveView
 * filling the rest. record names a fresh .spx file, starts an AudioRecordHandler on its own thread
 * and starts the wave. The handler reports amplitude and timeout through internalRecordListener,
 * which posts each report to the view's Handler, bound to the thread that built the view, so the
 * WaveView is updated there before the caller's listener is told. setPause and stop act on both
 * the handler and the wave. getFile, getRecordTime and the state queries read from the last
 * recording and give null, 0 or false before the first.
 */
package com.gardenix.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.gardenix.audio.AudioRecordHandler;
import com.gardenix.audio.TaskCallback;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.utils.AudioFocusUtils;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioRecordView extends RelativeLayout implements View.OnClickListener{
	public interface OnRecordFinishListener{
		void onRecordFinish(String path);
	}
	
	private WaveView waveView;
	private ImageButton backButton;
	private ImageButton closeButton;
	private String file;
	private AudioRecordHandler recordHandler;
	private Handler handler = new Handler();
	private AudioRecordHandler.OnRecordListener callbackListener;
	/**
	 * Called on the recording thread; each event is reposted through handler rather than handled
	 * here.
	 */
	private AudioRecordHandler.OnRecordListener internalRecordListener = new AudioRecordHandler.OnRecordListener() {
		@Override
		public void onAmplitudeChanged(final int amplitude, final short[] buffer, final int bufferSize) {
			// Read before posting, so the time paired with this amplitude is the time it was
			// measured, not when the post runs.
			final long curTime = recordHandler.getRecordTime();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Integer division scales the raw amplitude for the wave, e.g. 4000 becomes
					// 20.
					waveView.updateAmplitude(amplitude/200, (int) curTime);
					if(null != callbackListener){
						callbackListener.onAmplitudeChanged(amplitude, buffer, bufferSize);
					}
				}
			});
		}

		@Override
		public void onTimeout() {
			// Recording is switched off at once on the recording thread; only the caller's
			// notification waits for the post.
			recordHandler.setRecording(false);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(null != callbackListener){
						callbackListener.onTimeout();
					}
				}
			});
		}
	};
	
	/**
	 * Given to each AudioRecordHandler; whenever it is invoked, the wave is reset on the handler's
	 * thread.
	 */
	private TaskCallback taskCallback = new TaskCallback() {
		@Override
		public void callback(Object parameter) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					waveView.reset();
				}
			});
		}
	};
	
	public AudioRecordView(Context context) {
		super(context);
        initLayout(context);
	}

	/**
	 * Clips are placed under the SD card path in Dowhat/appdata/voice with the .spx extension.
	 */
	private String newRecordFilePath() {
		return buildFilePath(Utils.getSdcardPath() + "/Dowhat/appdata/voice", ".spx");
	}
	
	@SuppressLint("DefaultLocale")
	private String buildFilePath(String dir, String format){
		// Missing parent folders are created so the file can be written there.
		File fileDir = new File(dir);
		if(!fileDir.exists())
			fileDir.mkdirs();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		Date curDate = new Date();
		String dateStr = formatter.format(curDate);
		// random suffix, left-padded with zeros to four digits
		String randomStr = String.format("%d", (int)(Math.random()*100));
		// Math.random()*100 yields 0 to 99, so e.g. 7 becomes "0007" and 42 becomes "0042"; the
		// name is the 14-digit timestamp followed by these four digits.
		if(randomStr.length()<4){
			randomStr = "0000".substring(randomStr.length())+randomStr;
		}
		return dir+"/"+dateStr+randomStr+format;
	}
	
	private void initLayout(Context context) {
		setBackgroundColor(0xffffffff);
		
		RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(124));
		RelativeLayout topLayout = new RelativeLayout(context);
		addView(topLayout, layoutParams);
		topLayout.setBackgroundColor(0xfffafafa);

		RelativeLayout.LayoutParams closeButtonP = new LayoutParams(Utils.getRealPixel2(44), Utils.getRealPixel2(44));
		closeButtonP.addRule(RelativeLayout.CENTER_VERTICAL);
		closeButtonP.leftMargin = Utils.getRealPixel2(30);
		closeButton = new ImageButton(context);
		closeButton.setButtonImage(R.drawable.camera_close2_normal, R.drawable.camera_close2_press);
		// The context is cast to an Activity, so this view must be created with one.
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)getContext()).onBackPressed();
			}
		});
		topLayout.addView(closeButton,closeButtonP);
		
		// The bar needs an id before the BELOW rule for the wave can reference it.
		topLayout.setId(Utils.generateViewId());
		
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentParams.addRule(RelativeLayout.BELOW, topLayout.getId());
		waveView = new WaveView(context);
		addView(waveView, contentParams);
	}
	
	public String getFile() {
		return file;
	}
	
	public float getRecordTime() {
		// The division is done in floating point, so 2500 ms gives 2.5, not
		// 2.0.
		return recordHandler!=null?recordHandler.getRecordTime()/1000f:0f;
	}
	
	public boolean isPausing() {
		return recordHandler!=null?recordHandler.isPausing():false;
	}
	
	public boolean isRecording() {
		return recordHandler!=null?recordHandler.isRecording():false;
	}
	
	@Override
	public void onClick(View v) {
		// Recording is stopped before leaving, so the thread is told to end when the screen
		// closes.
		if(v == backButton) {
			if(recordHandler != null && recordHandler.isRecording()) {
				recordHandler.setRecording(false);
			}
			((Activity)getContext()).onBackPressed();
		}
	}
	
	public void record(AudioRecordHandler.OnRecordListener recordListener) {
		// -1 means no limit, because setMaxTime is only called for values above zero.
		record(recordListener, -1);
	}
	
	public void record(AudioRecordHandler.OnRecordListener recordListener, int max_time) {
		this.callbackListener = recordListener;
		file = newRecordFilePath();
		recordHandler = new AudioRecordHandler(file, taskCallback);
		// The recording flag, limit and listener are all set before the thread is started.
		recordHandler.setRecording(true);
		if(max_time > 0)
			recordHandler.setMaxTime(max_time);
		recordHandler.setRecordListener(internalRecordListener);
		new Thread(recordHandler).start();
		waveView.start();
		AudioFocusUtils.getInstanse().requestAudioFocus();
	}
	
	public void setPause(boolean pause) {
		if(recordHandler != null) {
			recordHandler.setPause(pause);
		}
		// The wave follows the pause flag even when no recording has begun.
		if(pause)
			waveView.stop();
		else
			waveView.start();
	}
	
	public void stop() {
		if(recordHandler != null) {
			recordHandler.setRecording(false);
		}
		waveView.stop();
		waveView.updateAmplitude(0, 0);
	}
}
