/*
 * Full-screen capture page that records video in segments, takes a batch of photos, records audio
 * or picks a file, and reports the result through OnCameraCompleteListener. The preview surface
 * drives the camera: surfaceCreated marks it ready and calls setMode, which opens the instance
 * returned by CameraManager.get() in recorder or picture mode. Audio and file modes hide the
 * SurfaceView, which releases its surface, so surfaceDestroyed closes the camera. Each video pause
 * moves the current file into videoSegments and starts a new path; finishing hands over one
 * segment or merges them all with mp4parser on a worker thread. Tabs in ModeSwitchBar and
 * horizontal swipes on the page both end in setMode.
 */
package com.gardenix.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.gardenix.audio.AudioRecordHandler;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.AudioFocusUtils;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.IntroPage;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;
import com.yypay.sdk.PLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Serves as the SurfaceHolder callback for its own preview; onResume registers it until the
 * surface first exists, and the BasePage hooks onResume, onPause, onClose and onBack tie the
 * camera to the page's lifetime.
 */
public class CameraPage extends BasePage implements SurfaceHolder.Callback {
    /**
     * Mode values do not follow tab order: tab 0 is MODE_VIDEO (1), tab 1 MODE_PICTURE (3), tab 2
     * MODE_AUDIO (2) and tab 3 MODE_FILE (4). Both switchListener and onTouchEvent convert an
     * index with the same switch.
     */
    public static final int MODE_VIDEO = 1;
    public static final int MODE_PICTURE = 3;
    public static final int MODE_AUDIO = 2;
    public static final int MODE_FILE = 4;

    /**
     * Receives one finished capture: a single video path, the photo paths in the order they were
     * taken or picked, the audio file from audioRecordView, or a path chosen in filePickerView.
     */
    public interface OnCameraCompleteListener {
        void onVideo(String file);
        void onPicture(String[] files);
        void onAudio(String file);
        void onFile(String file);
    }

    private ImageButton closeButton;
    private ImageButton flashButton;
    private ImageButton switchButton;
    private ModeSwitchBar modeBar;
    private PhotoEntryButton photoButton;
    private ImageButton shotButton;
    private AudioRecordView audioRecordView;
    private ImageButton cancelButton;
    private ImageButton okButton;
    private TextView timeText;
    private RelativeLayout topBar;

    private RelativeLayout bottomLayout;
    private FrameLayout previewContainer;
    private CameraManager cameraManager;
    private SurfaceView surfaceView;
    /**
     * Opaque black cover stacked between the preview and the controls. setMode shows it while the
     * camera is reopened on the next loop pass, and that pass hides it again.
     */
    private View maskView;
    /**
     * True between surfaceCreated and surfaceDestroyed. While it is false, setMode only makes the
     * surface visible so that surfaceCreated will call back into setMode.
     */
    private boolean surfaceReady;
    private Handler handler = new Handler();
    /**
     * Size last applied to the surface view; updatePreviewSize changes the layout only when the
     * camera reports a different size.
     */
    private Point previewSize = new Point();
    /**
     * Limit passed to startRecorder on each call, so it applies to every segment separately.
     */
    private int maxVideoMillis = 15 * 60 * 1000;
    /**
     * Sum of the lengths of the segments already paused. timerRunnable adds the live segment's
     * time on top of it, and only clearVideoSegments resets it to 0.
     */
    private int recordedMillis = 0;
    private RelativeLayout contentLayout;
    private int mode = MODE_VIDEO;
    private Point touchDownPoint = new Point();
    private boolean swipeHandled = false;
    private FilePickerView filePickerView;
    /**
     * Target of the next photo. It gets a fresh path after each successful save, so no two shots
     * share a file.
     */
    private String imageFile;
    /**
     * Finished segment paths in recording order; the merge joins them in this order. It also
     * serves as the merge's result flag, because only a successful merge empties it.
     */
    private ArrayList<String> videoSegments = new ArrayList<>();
    /**
     * Path of the segment being recorded; after finishVideoRecord it holds the single or merged
     * result.
     */
    private String videoFile;
    private ArrayList<String> imageList = new ArrayList<>();
    /**
     * Limit on total recorded time across all segments. timerRunnable compares against it, and
     * reaching it acts like a tap on okButton.
     */
    private int maxDuration = 15 * 60 * 1000;

    private OnCameraCompleteListener completeListener;

    /**
     * Device rotation snapped to 0, 90, 180 or 270 by orientationListener. It is passed to the
     * recorder and used to rotate saved JPEGs.
     */
    private int orientation = 0;
    /**
     * Full-page overlay with a spinner, shown while a photo is saved or segments are merged.
     */
    private RelativeLayout progressLayout;
    private int maxPictures = 30;
    /**
     * Receives the index of the tapped tab. By that point ModeSwitchBar has already drawn that tab
     * as selected.
     */
    private OnSwitchListener switchListener = new OnSwitchListener() {
        @Override
        public void onSwitch(int index) {
            int newMode = MODE_VIDEO;
            switch (index) {
                case 0:
                    newMode = MODE_VIDEO;
                    break;

                case 1:
                    newMode = MODE_PICTURE;
                    break;

                case 2:
                    newMode = MODE_AUDIO;
                    break;

                case 3:
                    newMode = MODE_FILE;
                    break;

                default:
                    break;
            }
            // a recording that is too short keeps the video tab selected
            if (mode == MODE_VIDEO && cameraManager.isRecording() && cameraManager.getRecorderTime() < 1500) {
                modeBar.setSelectedIndex(0);
            } else {
                setMode(newMode);
            }
        }
    };
    private OrientationEventListener orientationListener;

    /**
     * Builds every view. The camera opens only after onResume registers the surface callback and
     * the surface is created.
     */
    public CameraPage(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Replaces the path made in initViews, so the next photo is saved there.
     */
    public void setImageFile(String file) {
        imageFile = file;
    }

    /**
     * Replaces the path that the next or current segment is recorded to.
     */
    public void setVideoFile(String file) {
        videoFile = file;
    }

    public void setOnCameraCompleteListener(OnCameraCompleteListener listener) {
        completeListener = listener;
    }

    /**
     * Runs once the surface exists. It fetches the camera manager and replays the current mode;
     * because surfaceReady is now true, setMode takes the branch that opens the camera.
     */
    private void onSurfaceReady(SurfaceHolder surfaceHolder) {
        // if only have back camera. hide switch camera button
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras > 1) {
            switchButton.setVisibility(View.VISIBLE);
        } else {
            switchButton.setVisibility(View.GONE);
        }

        cameraManager = CameraManager.get();
        setMode(mode);
    }

    /**
     * Fits the surface view inside the page at the camera's aspect ratio, centred by the gravity
     * set in initViews. It does nothing until the camera is open, so it is called again after each
     * open and after each switch of camera.
     */
    private void updatePreviewSize() {
        int w = getWidth();
        int h = getHeight();

        if (cameraManager == null || !cameraManager.isOpen()) {
            return;
        }

        Point pt = null;
        // Picture mode uses the preview size with width and height swapped, and video mode uses
        // the video size unchanged. Either way pt holds the width:height the surface must show.
        if (!cameraManager.isRecorder()) {
            pt = new Point();
            Point previewSize = cameraManager.getPreviewSize();
            pt.x = previewSize.y;
            pt.y = previewSize.x;
        } else {
            pt = cameraManager.getVideoSize();
        }

        // Skipping equal sizes avoids a layout pass on every onSizeChanged.
        if (previewSize.x != pt.x || previewSize.y != pt.y) {
            previewSize.x = pt.x;
            previewSize.y = pt.y;

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            // For example, pt 720x1280 gives a ratio of 0.5625. On a 1200x1600 page (0.75) the
            // full-height branch sets 900x1600; on a 1080x2340 page (about 0.46) the full-width
            // branch sets 1080x1920.
            float parentRatio = (float)pt.x / pt.y;
            if (parentRatio < (float) w / h) {
                // use full height
                lp.height = h;
                lp.width = (int) (parentRatio * h);
            } else {
                // use full width
                lp.width = w;
                lp.height = (int) (w / parentRatio);
            }
            surfaceView.setLayoutParams(lp);
        }
    }

    /**
     * Creates the page's views in z-order: the preview container with surface, mask and controls,
     * then the progress overlay above everything. It also initialises CameraManager and the
     * orientation listener before any surface callback can use them.
     */
    private void initViews(Context ctx) {
        CameraManager.init(ctx);
        // Snaps the sensor angle into quarters: 100 gives 90, 200 gives 180, 300 gives 270, and 10
        // or 320 give 0.
        orientationListener = new OrientationEventListener(ctx, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int angle) {
                if (angle >= 45 && angle < 135) {
                    orientation = 90;
                } else if (angle >= 135 && angle < 225) {
                    orientation = 180;
                } else if (angle >= 225 && angle < 315) {
                    orientation = 270;
                } else if (angle >= 315 && angle <= 360) {
                    orientation = 0;
                } else if (angle < 45) {
                    orientation = 0;
                }
                PLog.out("CameraPage", "Orientation changed to " + orientation);
            }
        };
        // Without an orientation sensor, orientation stays 0, so photos and videos are saved
        // without rotation.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
        Activity activity = (Activity) ctx;
        // Keeps the screen on while the page is open; onClose clears the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setBackgroundColor(0xff000000);
        // Both targets exist before any capture, so the first shot or segment has a path. Each one
        // is replaced after use.
        imageFile = createImagePath();
        videoFile = createVideoPath();

        RelativeLayout.LayoutParams rlp;
        FrameLayout.LayoutParams flp;

        // Children are added surface first, then mask, then controls, so the mask covers only the
        // preview and the buttons stay usable.
        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        previewContainer = new FrameLayout(ctx);
        previewContainer.setLayoutParams(rlp);
        addView(previewContainer);

        flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        flp.gravity = Gravity.CENTER;
        surfaceView = new SurfaceView(ctx);
        previewContainer.addView(surfaceView, flp);

        flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        maskView = new View(ctx);
        maskView.setBackgroundColor(0xff000000);
        previewContainer.addView(maskView, flp);
        maskView.setVisibility(View.GONE);

        flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        flp.gravity = Gravity.CENTER;
        contentLayout = new RelativeLayout(ctx);
        previewContainer.addView(contentLayout, flp);


        // top bar
        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rlp.topMargin = Utils.getRealPixel2(40);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topBar = new RelativeLayout(ctx);
        contentLayout.addView(topBar, rlp);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.leftMargin = Utils.getRealPixel2(30);
        closeButton = new ImageButton(ctx);
        closeButton.setButtonImage(R.drawable.camera_close_normal, R.drawable.camera_close_press);
        closeButton.setOnClickListener(clickListener);
        topBar.addView(closeButton, rlp);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        flashButton = new ImageButton(ctx);
        flashButton.setButtonImage(R.drawable.camera_flashlight_close_press, R.drawable.camera_flashlight_close_press);
        flashButton.setOnClickListener(clickListener);
        topBar.addView(flashButton, rlp);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.rightMargin = Utils.getRealPixel2(30);
        switchButton = new ImageButton(ctx);
        switchButton.setButtonImage(R.drawable.camera_switch_photo_normal, R.drawable.camera_switch_photo_press);
        switchButton.setOnClickListener(clickListener);
        topBar.addView(switchButton, rlp);

        // bottom bar
        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(380));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout = new RelativeLayout(ctx);
        bottomLayout.setId(Utils.generateViewId());
        bottomLayout.setBackgroundColor(0x66000000);
        contentLayout.addView(bottomLayout, rlp);

        // Titles are in tab-index order, which the index-to-mode switches depend on.
        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(88));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        modeBar = new ModeSwitchBar(ctx);
        modeBar.setTitles(new String[]{"视频", "照片", "音频", "文件"});
        modeBar.setOnSwitchListener(switchListener);
        contentLayout.addView(modeBar, rlp);
        modeBar.setId(Utils.generateViewId());

        // The timer stays hidden until recording starts. Its visibility also decides whether
        // onTouchEvent accepts swipes.
        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.topMargin = Utils.getRealPixel2(43);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        timeText = new TextView(ctx);
        timeText.setTextColor(0xffffffff);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        timeText.setText("00:00");
        timeText.setId(Utils.generateViewId());
        timeText.setVisibility(View.GONE);
        timeText.setGravity(Gravity.CENTER_VERTICAL);
        timeText.setCompoundDrawablePadding(Utils.getRealPixel2(10));
        bottomLayout.addView(timeText, rlp);


        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rlp.bottomMargin = Utils.getRealPixel2(34);
        RelativeLayout btnLayout = new RelativeLayout(ctx);
        bottomLayout.addView(btnLayout, rlp);
        btnLayout.setId(Utils.generateViewId());

        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.leftMargin = Utils.getRealPixel2(100);
        photoButton = new PhotoEntryButton(ctx);
        photoButton.setButtonImage(R.drawable.camera_photo_normal, R.drawable.camera_photo_press);
        photoButton.setOnClickListener(clickListener);
        btnLayout.addView(photoButton, rlp);

        // Sits in the same slot as photoButton. Starting or stopping a recording swaps which of
        // the two is visible.
        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.leftMargin = Utils.getRealPixel2(100);
        cancelButton = new ImageButton(ctx);
        cancelButton.setButtonImage(R.drawable.camera_cancelbtn_normal, R.drawable.camera_cancelbtn_press);
        cancelButton.setOnClickListener(clickListener);
        btnLayout.addView(cancelButton, rlp);
        cancelButton.setVisibility(View.GONE);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        shotButton = new ImageButton(ctx);
        shotButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
        shotButton.setOnClickListener(clickListener);
        btnLayout.addView(shotButton, rlp);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.rightMargin = Utils.getRealPixel2(100);
        okButton = new ImageButton(ctx);
        okButton.setButtonImage(R.drawable.camera_okbtn_normal, R.drawable.camera_okbtn_press);
        okButton.setOnClickListener(clickListener);
        btnLayout.addView(okButton, rlp);
        okButton.setVisibility(View.GONE);

        // The recorder view fills the area above bottomLayout. The file picker below fills
        // everything above modeBar, so the bottom panel stays on top of it.
        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
        audioRecordView = new AudioRecordView(ctx);
        audioRecordView.setVisibility(View.GONE);
        contentLayout.addView(audioRecordView, rlp);

        // full filled file picker
        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ABOVE, modeBar.getId());
        filePickerView = new FilePickerView(ctx);
        filePickerView.setVisibility(View.GONE);
        contentLayout.addView(filePickerView, rlp);
        // A chosen file is reported straight to the listener, with no capture step.
        filePickerView.setOnFileSelectedListener(new FilePickerView.OnFileSelectedListener() {
            @Override
            public void onSelected(String file) {
                if (completeListener != null) {
                    completeListener.onFile(file);
                }
            }
        });

        // progressBar for on processing
        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        progressLayout = new RelativeLayout(ctx);
        addView(progressLayout, rlp);
        // Being clickable, the overlay consumes touches, so nothing underneath can be tapped while
        // it is shown.
        progressLayout.setClickable(true);
        progressLayout.setVisibility(View.GONE);

        rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(80));
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        ProgressBar progressBar = new ProgressBar(ctx);
        progressLayout.addView(progressBar, rlp);


        // A tap on an empty part of the page triggers autofocus; taps on the buttons are consumed
        // by the buttons themselves.
        setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if (cameraManager != null) {
                    cameraManager.autoFocus(null);
                }
			}
		});
		// The guide is shown once: the help flag is cleared before the first display.
		if(Configure.queryHelpFlag("camera_guide_tips_110")){
			Configure.clearHelpFlag("camera_guide_tips_110");
			// Posting delays the popup until the constructor and the caller's setup have finished.
			handler.post(new Runnable() {
				@Override
				public void run() {
					showGuide();
				}
			});
		}
    }

    /**
     * Shows five guide images in a popup page that closes itself when the last one is done.
     */
    private void showGuide() {
        final IntroPage page = new IntroPage(getContext());
        page.setAnimation(false);
        page.showDots(false);
        page.setScaleType(ImageView.ScaleType.FIT_XY);
        page.setImageResources(new int[]{
                R.drawable.guide_upwork_step1,
                R.drawable.guide_upwork_step2,
                R.drawable.guide_upwork_step3,
                R.drawable.guide_upwork_step4,
                R.drawable.guide_upwork_step5
        });
        page.setCompleteListener(new Runnable() {
            @Override
            public void run() {
                Main.getInstance().closePopupPage(page);
            }
        });
        Main.getInstance().popupPage(page);
    }

    /**
     * Starts a new segment into videoFile with the current orientation. On success it shows the
     * running time, which includes earlier segments through recordedMillis, and swaps the photo
     * button for cancel and ok.
     */
    private void startVideoRecord() {
        // Runs when the recorder stops itself at maxVideoMillis. The live segment's file is not in
        // videoSegments, so clearVideoSegments inside stopVideoRecord leaves that file on disk,
        // and it is the path the listener receives.
        boolean recordSuccess = cameraManager.startRecorder(videoFile, orientation, maxVideoMillis, new CameraManager.OnRecorderAutoFinishListener() {
            @Override
            public void onFinish() {
                shotButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
                stopVideoRecord();

                if (completeListener != null) {
                    completeListener.onVideo(videoFile);
                }
            }
        });

        if (recordSuccess) {
            AudioFocusUtils.getInstanse().requestAudioFocus();
            shotButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_stoprecorder_normal, R.drawable.camera_stoprecorder_normal));
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(formatTime(recordedMillis));


            // Removing the callback first keeps exactly one timer chain running, even after a
            // pause and resume.
            handler.removeCallbacks(timerRunnable);
            handler.postDelayed(timerRunnable, 1000);

            // The camera cannot be switched during a recording; stopVideoRecord enables it again.
            switchButton.setEnabled(false);
            photoButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getContext(), "无法录制视频！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends video capture. It expects the live segment to be already paused into videoSegments.
     */
    private void finishVideoRecord() {
        cameraManager.stopPreview();

        // One segment needs no merge: its file becomes the result as is.
        if (videoSegments.size() == 1) {
            videoFile = videoSegments.get(0);

            if (completeListener != null) {
                completeListener.onVideo(videoFile);
            }
        } else {
            // With no segments, the merge does nothing and the list is already empty, so the
            // listener receives the current videoFile.
            progressLayout.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mergeVideoSegments();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.GONE);
                            // A non-empty list after the merge means mergeVideoSegments threw
                            // before clearVideoSegments ran.
                            if (!videoSegments.isEmpty()) {
                                Toast.makeText(getContext(), "视频合并失败！", Toast.LENGTH_SHORT).show();
                            } else if (completeListener != null) {
                                completeListener.onVideo(videoFile);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Abandons the whole recording. It deletes every paused segment, resets the running total and
     * restores the controls shown before recording.
     */
    private void stopVideoRecord() {
        clearVideoSegments();

        shotButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
        cameraManager.stopRecorder();

        timeText.setVisibility(View.GONE);
        handler.removeCallbacks(timerRunnable);

        switchButton.setButtonImage(R.drawable.camera_switch_photo_normal, R.drawable.camera_switch_photo_press);
        switchButton.setEnabled(true);
        photoButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
    }

    /**
     * Ends the live segment but keeps the recording: its length is added to the total, and its
     * file joins the list.
     */
    private void pauseVideoSegment() {
        // The recorder time is read before stopRecorder, while it still describes the segment just
        // recorded.
        recordedMillis += (int) cameraManager.getRecorderTime();

        shotButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
        cameraManager.stopRecorder();

        handler.removeCallbacks(timerRunnable);

        // The next startVideoRecord writes to a fresh path, so earlier segments are never
        // overwritten.
        videoSegments.add(videoFile);
        videoFile = createVideoPath();
    }

    /**
     * Joins the segments into a new MP4 on a worker thread. All audio tracks and all video tracks
     * are each concatenated in segment order with AppendTrack. The segment files are deleted only
     * after the output has been written.
     */
    private void mergeVideoSegments() {
        if (videoSegments.size() > 0) {
            FileOutputStream fos = null;
            try {
                Movie movie = new Movie();
                ArrayList<Track> audioTracks = new ArrayList<Track>();
                ArrayList<Track> videoTracks = new ArrayList<Track>();

                for (int i = 0; i < videoSegments.size(); i++) {
                    String segment = videoSegments.get(i);
                    Movie sm = MovieCreator.build(segment);

                    for (Track track : sm.getTracks()) {
                        // "soun" and "vide" are the MP4 handler types for audio and video; tracks
                        // of any other type are dropped.
                        if (track.getHandler().equals("soun")) {
                            audioTracks.add(track);
                        } else if (track.getHandler().equals("vide")) {
                            videoTracks.add(track);
                        }
                    }
                }

                if (!audioTracks.isEmpty()) {
                    movie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }

                if (!videoTracks.isEmpty()) {
                    movie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }

                // The output gets a new path rather than reusing a segment path that is about to
                // be deleted.
                videoFile = createVideoPath();
                Container out = new DefaultMp4Builder().build(movie);
                fos = new FileOutputStream(videoFile);
                out.writeContainer(fos.getChannel());
                fos.close();
                fos = null;

                // Reached only when every step above succeeded. Emptying the list here tells
                // finishVideoRecord that the merge worked.
                clearVideoSegments();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // fos is non-null here only when the write threw after the stream was opened.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Deletes each segment file, empties the list and resets recordedMillis to 0. The live segment
     * at videoFile is untouched.
     */
    private void clearVideoSegments() {
        for (int i = 0; i < videoSegments.size(); i++) {
            String segment = videoSegments.get(i);
            File file = new File(segment);
            file.delete();
        }
        videoSegments.clear();
        recordedMillis = 0;
    }

    /**
     * With no photos, it shows the plain photo button and hides ok. Otherwise it shows the newest
     * photo, decoded and scaled at 100 scaled units, with the count as a badge. A failed decode
     * still shows the badge, with no image.
     */
    private void refreshThumbnail() {
        if (imageList.size() == 0) {
            photoButton.showPhotoButton();
            okButton.setVisibility(View.GONE);
        } else {
            String imageFile = imageList.get(imageList.size() - 1);
            Bitmap bmp = Utils.decodeFile(imageFile, Utils.getRealPixel2(100));
            if (bmp != null) {
                bmp = Utils.scaleBitmap(bmp, Utils.getRealPixel2(100));
            }
            photoButton.showThumbnail(bmp, imageList.size());
            okButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ticks once a second while recording. For example, paused segments of 5000 and 7000 ms plus
     * 3000 ms live give 15000, shown as "00:15".
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (cameraManager != null) {
                // Rescheduling comes first, so the chain continues until a stop or pause removes
                // it.
                handler.postDelayed(timerRunnable, 1000);
                long time = recordedMillis + cameraManager.getRecorderTime();
                timeText.setText(formatTime(time));
                // Reaching the total limit goes through the ok path: the live segment is paused
                // and the recording finished.
                if (time >= maxDuration) {
                    clickListener.onClick(okButton);
                }
            }
        }
    };

    /**
     * Handles every button on the page. shotButton and okButton depend on the mode and on whether
     * the camera is in recorder mode.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == closeButton) {
                Activity activity = (Activity) getContext();
                activity.onBackPressed();
            } else if (v == flashButton) {
                // closeFlashLight returning true means the light went off, so flashOn becomes its
                // negation. A failed open leaves flashOn false.
                if (flashOn) {
                    flashOn = !cameraManager.closeFlashLight();
                } else {
                    flashOn = cameraManager.openFlashLight();
                }

                if (flashOn) {
                    flashButton.setButtonImage(R.drawable.camera_flashlight_open_normal, R.drawable.camera_flashlight_open_normal);
                } else {
                    flashButton.setButtonImage(R.drawable.camera_flashlight_close_press, R.drawable.camera_flashlight_close_press);
                }
            } else if (v == shotButton) {
                // In audio mode the shot button starts recording on the first press and then
                // toggles pause and resume.
                if (mode == MODE_AUDIO) {
                    if (audioRecordView.isRecording()) {
                        if (audioRecordView.isPausing()) {
                            shotButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_stoprecorder_normal, R.drawable.camera_stoprecorder_normal));
                            audioRecordView.setPause(false);
                        } else {
                            shotButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
                            audioRecordView.setPause(true);
                        }
                    } else {
                        timeText.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        okButton.setVisibility(View.VISIBLE);

                        shotButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_stoprecorder_normal, R.drawable.camera_stoprecorder_normal));
                        audioRecordView.record(recordListener);
                    }
                } else {
                    if (cameraManager != null) {
                        // In picture mode each press takes one photo, up to maxPictures.
                        if (!cameraManager.isRecorder()) {
                            if (imageList.size() < maxPictures) {
                                cameraManager.takePicture(pictureCallback);
                            } else {
                                String s = "最多只能拍摄" + maxPictures + "张照片";
                                Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
                            }
                        } else if (!cameraManager.isRecording()) {
                            startVideoRecord();
                        } else if (cameraManager.getRecorderTime() > 1500) {
                            // avoid fastly click rcord button
                            pauseVideoSegment();
                        }
                    }
                }
            } else if (v == okButton) {
                // Stops the audio recorder and reports its file.
                if (mode == MODE_AUDIO) {
                    shotButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
                    audioRecordView.stop();
                    if (completeListener != null) {
                        completeListener.onAudio(audioRecordView.getFile());
                    }
                    cancelButton.setVisibility(View.GONE);
                    okButton.setVisibility(View.GONE);
                } else if (mode == MODE_VIDEO || mode == MODE_PICTURE) {
                    if (cameraManager != null) {
                        if (!cameraManager.isRecorder()) {
                            // A photo batch needs at least two images before it is reported.
                            if (imageList.size() >= 2) {
                                if (completeListener != null) {
                                    completeListener.onPicture(imageList.toArray(new String[imageList.size()]));
                                }
                            }else{
                                Toast.makeText(getContext(), "图片张数不可小于2张", Toast.LENGTH_SHORT).show();
                            }
                        } else if (cameraManager.getRecorderTime() > 1500) {
                            // avoid fastly click rcord button
                            if (cameraManager.isRecording()) {
                                pauseVideoSegment();
                            }

                            finishVideoRecord();
                        }
                    }
                }
            } else if (v == switchButton) {
                if (cameraManager != null) {
                    cameraManager.switchCamera(surfaceView.getHolder(), new Point(getWidth(), getHeight()));
                }
                // The preview is resized after the switch because the other camera can report a
                // different size.
                updatePreviewSize();
            } else if (v == cancelButton) {
                if (mode == MODE_AUDIO) {
                    if (audioRecordView.isRecording()) {
                        shotButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
                        audioRecordView.stop();
                        cancelButton.setVisibility(View.GONE);
                        okButton.setVisibility(View.GONE);
                    }
                    timeText.setVisibility(View.GONE);
                } else if (mode == MODE_VIDEO) {
                    // Cancelling in video mode deletes every recorded segment.
                    if (cameraManager != null && cameraManager.isRecorder()) {
                        stopVideoRecord();
                    }
                    timeText.setVisibility(View.GONE);
                }
            } else if (v == photoButton) {
                // pickerOpen blocks a second popup until the first one reports a choice or a
                // cancel.
                if(!pickerOpen){
                    pickerOpen = true;
                    if(imageList.size() == 0){
                        final PhotoPickerPage picker = new PhotoPickerPage(getContext());

                        if (mode != MODE_VIDEO) {
                            picker.setMode(PhotoPickerPage.MODE_MULTI);
                            picker.setChooseMaxNumber(maxPictures);
                            picker.showPreViewBtn(false);
                            picker.setOkBtnText("确定");
                        } else {
                            picker.setMode(PhotoPickerPage.MODE_SINGLE);
                        }
                        // data type 2 picks videos, 1 picks photos
                        picker.setDataType(cameraManager.isRecorder() ? 2 : 1);

                        Main.getInstance().popupPage(picker);
                        // The popup closes only when something was chosen. A picked video is
                        // reported at once; picked photos are appended to the batch.
                        picker.setOnChooseListener(new PhotoPickerPage.OnChooseImageListener() {
                            @Override
                            public void onChoose(ImageStore.ImageInfo[] images) {
                                pickerOpen = false;
                                if (images != null && images.length > 0) {
                                    if (picker.getDataType() == PhotoPickerPage.DATA_VIDEO) {
                                        completeListener.onVideo(images[0].image);
                                    } else {
                                        for (ImageStore.ImageInfo image : images) {
                                            imageList.add(image.image);
                                        }
                                        refreshThumbnail();
                                    }
                                    Main.getInstance().closePopupPage(picker);
                                }
                            }
                        });
                        picker.setOnCancelListener(new PhotoPickerPage.OnCancelListener() {
                            @Override
                            public void onCancel(View v) {
                                pickerOpen = false;
                            }
                        });
                    }else{
                        // With photos already taken, it opens the settings page on the same list
                        // object, and the thumbnail is rebuilt from imageList once that page
                        // reports.
                        PhotoSettingPage psp = new PhotoSettingPage(getContext());
                        psp.setImages(imageList);
                        psp.setMax(maxPictures);
                        psp.setOnChooseListener(new PhotoSettingPage.OnChooseListener() {
                            @Override
                            public void onChoose(ArrayList<String> images) {
                                pickerOpen = false;
                                refreshThumbnail();
                            }
                        });
                        Main.getInstance().popupPage(psp);
                    }

                }
            }
        }
    };

    /**
     * Set while a picker or settings page opened from photoButton is showing.
     */
    private boolean pickerOpen = false;
    /**
     * Tracks whether the flash is lit, to decide between open and close and to pick the icon.
     */
    private boolean flashOn = false;

    private AudioRecordHandler.OnRecordListener recordListener = new AudioRecordHandler.OnRecordListener() {
        @Override
        public void onAmplitudeChanged(int amplitude,short[] data, int count) {
            // The record time is treated as seconds and rounded up, so 2.1 shows as "00:03".
            int sec = (int) Math.ceil(audioRecordView.getRecordTime());
            timeText.setText(formatTime(sec * 1000));
        }

        @Override
        public void onTimeout() {
            if (completeListener != null) {
                completeListener.onAudio(audioRecordView.getFile());
            }
            modeBar.setEnabled(true);
        }
    };

    /**
     * Receives the JPEG bytes of each photo. The save runs on a new thread, and the result is
     * posted back through handler, which belongs to the thread that built the page.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            progressLayout.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    try {
                        // The stream is closed even if the write fails. Any exception skips
                        // success = true, and the failure is shown as a toast.
                        FileOutputStream fos = new FileOutputStream(imageFile);
                        try {
                            fos.write(data);
                        } finally {
                            fos.close();
                        }
                        // The rotation is written into the saved JPEG, not applied to the pixels
                        // here; at 0 the file is left as captured.
                        if (orientation != 0) {
                            Utils.setJpgRotation(imageFile, orientation);
                        }

                        success = true;
                    } catch (Exception e) {
                    }

                    final boolean bsuc = success;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.GONE);

                            if (bsuc){
                                // The saved path joins the batch, and a new path is made for the
                                // next shot.
                                imageList.add(imageFile);
                                imageFile = createImagePath();
                                refreshThumbnail();
                            } else {
                                Toast.makeText(getContext(), "图片保存失败!", Toast.LENGTH_LONG).show();
                            }

                            // restart the preview for the next shot
                            if (cameraManager != null) {
                                // Runs whether or not the save worked, so the camera can take the
                                // next shot in either case.
                                cameraManager.startPreview();
                            }
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Refits the preview whenever the page changes size, for example at first layout.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        updatePreviewSize();
    }

    /**
     * If the surface already exists, the camera is reopened through onSurfaceReady; otherwise
     * surfaceCreated will do it once the callback is registered.
     */
    @Override
    public void onResume() {
        SurfaceHolder holder = surfaceView.getHolder();
        if (surfaceReady) {
            onSurfaceReady(holder);
        } else {
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * Closes the camera through CameraManager.get(), so it closes even when the cameraManager
     * field is already null.
     */
    @Override
    public void onPause() {
        CameraManager.get().close();
    }

    /**
     * Undoes everything initViews and recording started: the screen-on flag, the camera, any audio
     * recording and the orientation sensor.
     */
    @Override
    public void onClose() {
        super.onClose();
        Activity activity = (Activity) getContext();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (cameraManager != null) {
            cameraManager.stopPreview();
            cameraManager.close();
        }
        if (audioRecordView != null && audioRecordView.isRecording()) {
            audioRecordView.stop();
        }

        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /**
     * In file mode, back first goes up in the file picker; only when the picker declines does the
     * page handle it.
     */
    @Override
    public boolean onBack() {
        if (filePickerView.getVisibility() != View.GONE && filePickerView.back()) {
            return true;
        } else {
            return super.onBack();
        }
    }

    /**
     * The guard keeps onSurfaceReady to one call per surface, even if onResume already ran it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        PLog.out("CameraPage", "surfaceCreated");
        if (!surfaceReady) {
            surfaceReady = true;
            onSurfaceReady(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        // Do nothing
    }

    /**
     * Also runs when setMode hides the surface for audio or file mode. The camera is closed and
     * the field cleared, so later handlers that check cameraManager for null do nothing.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        PLog.out("CameraPage", "surfaceDestroyed");
        surfaceReady = false;

        if (cameraManager != null) {
            cameraManager.close();
            cameraManager = null;
        }
    }

    /**
     * Builds a photo path in the camera folder, creating the folder if needed. The name is a
     * yyyyMMddHHmmss stamp followed by four digits.
     */
    private String createImagePath() {
        String baseDir = Utils.getSdcardPath() + "/Dowhat/camera";
        File dir = new File(baseDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        String timestamp = sdf.format(now);

        // A random number from 0 to 99 is left-padded to four digits: 7 becomes "0007" and 42
        // becomes "0042".
        String rand = String.format(Locale.getDefault(), "%d", (int) (Math.random() * 100));
        StringBuilder sb = new StringBuilder();
        sb.append("0000".substring(rand.length()));
        sb.append(rand);

        return baseDir + "/" + timestamp + sb.toString() + ".jpg";
    }

    /**
     * Same naming as createImagePath, with an .mp4 suffix. A merge uses it for the output as well
     * as for each segment.
     */
    private String createVideoPath() {
        String baseDir = Utils.getSdcardPath() + "/Dowhat/camera";
        File dir = new File(baseDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        String timestamp = sdf.format(now);

        String rand = String.format(Locale.getDefault(), "%d", (int) (Math.random() * 100));
        StringBuilder sb = new StringBuilder();
        sb.append("0000".substring(rand.length()));
        sb.append(rand);

        return baseDir + "/" + timestamp + sb.toString() + ".mp4";
    }

    /**
     * Formats as mm:ss, switching to hh:mm:ss from one hour on. 65000 gives "01:05" and 3725000
     * gives "01:02:05".
     */
    private String formatTime(long millis) {
        int sec = (int) (millis / 1000);
        int hour = sec / 3600;
        int min = sec / 60 % 60;
        sec %= 60;

		if (hour > 0) {
			return String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec).toString();
		} else {
			return String.format(Locale.US, "%02d:%02d", min, sec).toString();
		}
	}
    
    /**
     * Applies a mode to the whole page. Every call stops any audio recording and hides the timer,
     * ok and cancel; leaving video mode discards recorded segments. Camera modes open the camera
     * only when the surface is ready; other modes hide the surface.
     */
    public void setMode(int newMode) {
        PLog.out("CameraPage", "setMode:" + newMode);
        mode = newMode;

        if (mode == MODE_VIDEO) {
            timeText.setTextColor(0xffffffff);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        } else {
			timeText.setTextColor(0xffaaaaaa);
			timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        }

        // Stopping here means an audio recording never continues into another mode.
        audioRecordView.stop();
        timeText.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        if (mode != MODE_VIDEO) {
            clearVideoSegments();
        }

        switch (newMode) {
            case MODE_VIDEO: {
                // Making the surface visible leads to surfaceCreated, which calls setMode again
                // with surfaceReady true, so the branch below then runs.
                if (!surfaceReady) {
                    surfaceView.setVisibility(View.VISIBLE);
                } else {
                    flashButton.setVisibility(View.VISIBLE);
                    switchButton.setVisibility(View.VISIBLE);
                    audioRecordView.setVisibility(View.GONE);
                    filePickerView.setVisibility(View.GONE);
                    modeBar.setSelectedIndex(0);
                    bottomLayout.setBackgroundColor(0x66000000);

                    if (cameraManager != null) {
                        photoButton.setVisibility(View.VISIBLE);
                        photoButton.showPhotoButton();
                        photoButton.setButtonImage(R.drawable.camera_video_normal, R.drawable.camera_video_press);
                        shotButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
                        // The camera is reopened as a recorder only when it is in picture mode or
                        // closed, so staying in video mode keeps the current recorder.
                        if (!cameraManager.isRecorder() || !cameraManager.isOpen()) {
                            maskView.setVisibility(View.VISIBLE);
                            // The open is posted so the mask is shown first. The mask is hidden
                            // when the posted task starts, just before the camera opens.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    maskView.setVisibility(View.GONE);
                                    if (cameraManager != null) {
                                        if (!cameraManager.openRecorder(surfaceView.getHolder(), new Point(getWidth(), getHeight()))) {
                                            Toast.makeText(getContext(), "切换到录像模式失败！", Toast.LENGTH_SHORT).show();
                                        } else {
                                            updatePreviewSize();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
                break;
            }

            case MODE_PICTURE: {
                if (!surfaceReady) {
                    surfaceView.setVisibility(View.VISIBLE);
                } else {
                    flashButton.setVisibility(View.VISIBLE);
                    switchButton.setVisibility(View.VISIBLE);
                    audioRecordView.setVisibility(View.GONE);
                    filePickerView.setVisibility(View.GONE);

                    modeBar.setSelectedIndex(1);
                    bottomLayout.setBackgroundColor(0x66000000);
                    if (cameraManager != null) {
                        photoButton.setVisibility(View.VISIBLE);
                        photoButton.setButtonImage(R.drawable.camera_photo_normal, R.drawable.camera_photo_press);
                        refreshThumbnail();
                        shotButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
                        // The opposite test from video: the camera is reopened only when it is a
                        // recorder or closed.
                        if (cameraManager.isRecorder() || !cameraManager.isOpen()) {
                            maskView.setVisibility(View.VISIBLE);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    maskView.setVisibility(View.GONE);

                                    if (!cameraManager.openCamera(surfaceView.getHolder(), new Point(getWidth(), getHeight()))) {
                                        Toast.makeText(getContext(), "切换到拍照模式失败！", Toast.LENGTH_SHORT).show();
                                    } else {
                                        updatePreviewSize();
                                    }
                                }
                            });
                        }
                    }
                }
                break;
            }

            case MODE_AUDIO: {
                photoButton.setVisibility(View.GONE);
                photoButton.showPhotoButton();
                flashButton.setVisibility(View.GONE);
                switchButton.setVisibility(View.GONE);
                // Hiding the surface releases it, which closes the camera through
                // surfaceDestroyed.
                surfaceView.setVisibility(View.GONE);
                audioRecordView.setVisibility(View.VISIBLE);
                filePickerView.setVisibility(View.GONE);
                modeBar.setSelectedIndex(2);
                bottomLayout.setBackgroundColor(0xffffffff);
                break;
            }

            case MODE_FILE: {
                photoButton.setVisibility(View.GONE);
                photoButton.showPhotoButton();
                flashButton.setVisibility(View.GONE);
                switchButton.setVisibility(View.GONE);
                surfaceView.setVisibility(View.GONE);
                audioRecordView.setVisibility(View.GONE);
                filePickerView.setVisibility(View.VISIBLE);
                modeBar.setSelectedIndex(3);
                bottomLayout.setBackgroundColor(0xffffffff);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Hides the mode bar so tabs cannot be tapped; swipes in onTouchEvent still change the mode.
     */
    public void hideTypeBar(String bar){
        modeBar.setVisibility(GONE);
    }

    /**
     * Turns a horizontal swipe into a move to the neighbouring mode. Swipes are ignored while the
     * timer is visible, which covers video and audio recording.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (timeText.getVisibility() == View.VISIBLE) {
            return super.onTouchEvent(event);
        } else {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownPoint.x = x;
                touchDownPoint.y = y;
                swipeHandled = false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                int dx = Math.abs(x - touchDownPoint.x);
                int dy = Math.abs(y - touchDownPoint.y);
                // A swipe must move more than 50 scaled units sideways and less than 100
                // vertically.
                if (dx > Utils.getRealPixel2(50) && dy < Utils.getRealPixel2(100)) {
                    if (!swipeHandled) {
                        int mIndex = modeBar.getSelectedIndex();
                        // A rightward swipe moves to the previous tab and a leftward one to the
                        // next. The index stays within 0..3, so a swipe past either end reapplies
                        // the current mode.
                        if (x - touchDownPoint.x > 0) {
                            if (mIndex > 0) {
                                mIndex--;
                            }
                        } else {
                            if (mIndex < 3) {
                                mIndex++;
                            }
                        }
                        int mode = MODE_VIDEO;
                        switch (mIndex) {
                            case 0:
                                mode = MODE_VIDEO;
                                break;

                            case 1:
                                mode = MODE_PICTURE;
                                break;

                            case 2:
                                mode = MODE_AUDIO;
                                break;

                            case 3:
                                mode = MODE_FILE;
                                break;

                            default:
                                break;
                        }
                        setMode(mode);

                        // Only one mode change is allowed per gesture; ACTION_DOWN resets the
                        // flag.
                        swipeHandled = true;
                    }
                }
            }


            return super.onTouchEvent(event);
        }
    }

    public interface OnSwitchListener {
        void onSwitch(int index);
    }

    /**
     * Draws the mode tabs as evenly spaced titles, with the selected one in yellow and underlined,
     * and reports taps on a tab. The tab rectangles are computed in onDraw, so taps are detected
     * only after the first draw.
     */
    private class ModeSwitchBar extends View {

        private Paint selectedPaint;
        private Paint normalPaint;

        private int selectedIndex = 0;
        private String[] titles;
        private RectF[] tabRects;
        private OnSwitchListener switchListener;
        private Rect textBounds = new Rect();

        public ModeSwitchBar(Context context) {
            super(context);
            initPaints(context);
        }

        public ModeSwitchBar(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPaints(context);
        }

        public ModeSwitchBar(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initPaints(context);
        }

        /**
         * Converts dp to pixels with rounding; at density 3, 14 dp gives 42.
         */
        private int dp(float v) {
            return (int) (getContext().getResources().getDisplayMetrics().density * v + 0.5f);
        }

        private void initPaints(Context context) {
            selectedPaint = new Paint();
            selectedPaint.setColor(0xfffebf27);
            selectedPaint.setTextSize(dp(14));
            // The stroke width is used only for the underline drawn under the selected title.
            selectedPaint.setStrokeWidth(Utils.getRealPixel2(4));

            normalPaint = new Paint();
            normalPaint.setColor(0xffc4c4c4);
            normalPaint.setTextSize(dp(14));

            setClickable(true);
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        /**
         * Redraws only when the index actually changes; it never calls the listener.
         */
        public void setSelectedIndex(int index) {
            if (selectedIndex != index) {
                selectedIndex = index;
                invalidate();
            }
        }

        public void setOnSwitchListener(OnSwitchListener l) {
            switchListener = l;
        }

        /**
         * Must run before any touch reaches the bar, because dispatchTouchEvent reads tabRects.
         * The rectangles start empty and are filled in by onDraw.
         */
        public void setTitles(String[] titles) {
            this.titles = titles;

            tabRects = new RectF[titles.length];
            for (int i = 0; i < tabRects.length; i++) {
                tabRects[i] = new RectF();
            }

            setSelectedIndex(selectedIndex);
        }

        /**
         * Only ACTION_DOWN picks a tab. The first rectangle containing the point is selected and
         * reported; a point outside every tab changes nothing.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                int newSelectedIndex = -1;
                for (int i = 0; i < tabRects.length; i++) {
                    RectF rf = tabRects[i];
                    if (rf.contains(x, y)) {
                        newSelectedIndex = i;
                        break;
                    }
                }
                if (newSelectedIndex != -1) {
                    setSelectedIndex(newSelectedIndex);

                    if (switchListener != null) {
                        switchListener.onSwitch(newSelectedIndex);
                    }
                }
            }

            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            super.onSizeChanged(w, h, oldW, oldH);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (w > 0 && h > 0 && titles != null && titles.length > 0) {
                // For example, a width of 1080 with four titles gives 270 per tab; tab 2 spans 540
                // to 810.
                float tabWidth = w / (float) titles.length;
                for (int i = 0; i < titles.length; i++) {
                    RectF rf = tabRects[i];
                    rf.left = i * tabWidth;
                    rf.right = rf.left + tabWidth;
                    rf.top = 0;
                    rf.bottom = h;
                }

                Paint.FontMetrics selectedFM = selectedPaint.getFontMetrics();
                Paint.FontMetrics normalFM = normalPaint.getFontMetrics();
                // Half the difference between the two paints' line heights; both use dp(14), so it
                // is zero here.
                int fontHOffset = (int) ((selectedFM.bottom - selectedFM.top - (normalFM.bottom - normalFM.top)) / 2);

                // Vertical offset that centres a line of the selected paint's height in the bar.
                float textYOffset = (h - (selectedFM.bottom - selectedFM.top)) / 2;

                for (int i = 0; i < titles.length; i++) {
                    String title = titles[i];
                    RectF rf = tabRects[i];
                    if (i != selectedIndex) {
                        normalPaint.getTextBounds(title, 0, title.length(), textBounds);
                        // Each title is centred horizontally in its tab using its measured width.
                        canvas.drawText(title, rf.left + (tabWidth - textBounds.width()) / 2, -normalFM.top + fontHOffset + textYOffset, normalPaint);
                    } else {
                        selectedPaint.getTextBounds(title, 0, title.length(), textBounds);
                        canvas.drawText(title, rf.left + (tabWidth - textBounds.width()) / 2, -selectedFM.top + fontHOffset + textYOffset, selectedPaint);
                        // The underline matches the title's width and sits 3 scaled units above
                        // the bottom edge.
                        canvas.drawLine(rf.left + (tabWidth - textBounds.width()) / 2, h - Utils.getRealPixel2(3),
                                rf.left + (tabWidth - textBounds.width()) / 2 + textBounds.width(), h - Utils.getRealPixel2(3), selectedPaint);
                    }
                }
            }
        }
    }

    /**
     * Shows either the plain photo icon or a rounded thumbnail with a count badge. Clicks on
     * either are reported with this view as the source.
     */
    private class PhotoEntryButton extends FrameLayout {
        private ImageButton photoImageButton;
        private FrameLayout thumbContainer;
        private RoundedImageView thumbView;
        private OnClickListener clickListener;
        private TextView countText;
        private LinearLayout countBadge;

        public PhotoEntryButton(Context ctx) {
            super(ctx);

            LayoutParams lp = null;
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            photoImageButton = new ImageButton(ctx);
            addView(photoImageButton, lp);
            photoImageButton.setButtonImage(R.drawable.camera_photo_normal, R.drawable.camera_photo_press);
            // The inner button consumes clicks, so they are passed on with PhotoEntryButton.this
            // as the view, which is what the page's v == photoButton check expects.
            photoImageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(PhotoEntryButton.this);
                    }
                }
            });

            // The thumbnail container is slightly wider and taller than the 92x92 thumbnail,
            // leaving room for the badge at its top-right.
            lp = new LayoutParams(Utils.getRealPixel2(102), Utils.getRealPixel2(112));
            lp.gravity = Gravity.CENTER;
            thumbContainer = new FrameLayout(ctx);
            addView(thumbContainer, lp);
            thumbContainer.setVisibility(View.GONE);

            lp = new LayoutParams(Utils.getRealPixel2(92), Utils.getRealPixel2(92));
            lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            thumbView = new RoundedImageView(ctx);
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbView.setCornerRadius(Utils.getRealPixel2(4));
            thumbContainer.addView(thumbView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(34));
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            countBadge = new LinearLayout(ctx);
            countBadge.setOrientation(LinearLayout.HORIZONTAL);
            thumbContainer.addView(countBadge, lp);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(0xfffebf27);
            gradientDrawable.setCornerRadius(Utils.getRealPixel2(34));
            countBadge.setBackgroundDrawable(gradientDrawable);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            llp.leftMargin = Utils.getRealPixel2(10);
            ImageView arrowImageView = new ImageView(ctx);
            arrowImageView.setImageResource(R.drawable.camera_photo_arrow);
            countBadge.addView(arrowImageView, llp);

            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            llp.leftMargin = Utils.getRealPixel2(4);
            llp.rightMargin = Utils.getRealPixel2(10);
            countText = new TextView(ctx);
            countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            countText.setGravity(Gravity.CENTER);
            countText.setTextColor(0xffffffff);
            countBadge.addView(countText, llp);
        }

        /**
         * Shows the plain icon and hides any thumbnail and count.
         */
        public void showPhotoButton() {
            photoImageButton.setVisibility(View.VISIBLE);
            thumbContainer.setVisibility(View.GONE);
        }

        public void setButtonImage(int normalRes, int pressRes) {
            photoImageButton.setButtonImage(normalRes, pressRes);
        }

        /**
         * Replaces the icon with the given thumbnail and count. bmp may be null, which leaves the
         * image area empty.
         */
        public void showThumbnail(Bitmap bmp, int count) {
            photoImageButton.setVisibility(View.GONE);
            thumbContainer.setVisibility(View.VISIBLE);
            thumbView.setImageBitmap(bmp);
            countText.setText(Integer.toString(count));
        }

        /**
         * The listener is kept for forwarding from the inner button and also set on the frame
         * itself.
         */
        @Override
        public void setOnClickListener(OnClickListener l) {
            this.clickListener = l;
            super.setOnClickListener(l);
        }
    }
}
