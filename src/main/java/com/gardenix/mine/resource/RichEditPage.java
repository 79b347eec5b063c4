/*
 * Builds a full-screen editor for mixed text and images, with a top bar holding back and save
 * actions, a bottom bar holding gallery and camera buttons, and a RichEditView between them.
 * Images picked in the gallery or taken with the camera are uploaded through AliYun, and the
 * returned server URLs and local paths are then inserted into the editor, or replace an item in
 * it, on the main thread. Image count is checked against maxPicNumber before adding an image, and
 * text length is checked against maxCharNumber on save. Back and save both pass the editor's
 * RichObject list to the result listener and then trigger the activity's back press. The camera
 * flow works only if onActivityResult_2 receives UPLOAD_RESULTCODE after openCamera has asked the
 * camera to write to tempImagePath.
 */
package com.gardenix.mine.resource;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.common.photopicker.ChatPhotoPickerPage;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.common.richtextview.RichObject;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;
import com.gardenix.yun.AliYun;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Each of the three constructors builds the same view tree through init, so the page behaves the
 * same whether it is created in code or inflated.
 */
public class RichEditPage extends BasePage {
	private TopBar topBar;
	private ImageButton backButton;
	private TextView saveText;
	private TextView titleText;
	private ImageButton photoButton;
	private ImageButton cameraButton;
	private RichEditView richEditView;
	
	/**
	 * Checked by the inline insert, gallery and camera paths; replacing an image is not checked
	 * because it swaps one image for another and the count stays the same.
	 */
	private int maxPicNumber = 20;
	/**
	 * Enforced only when save is tapped; the back button passes the content on without this check.
	 */
	private int maxCharNumber = 5000;
	
	private ProgressDialog progressDialog;
	
	private OnResultReturnListener resultListener;
	
	/**
	 * Upload callbacks are posted through this handler so that dialog and editor updates run on
	 * the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Request code passed to startActivityForResult in openCamera and matched again in
	 * onActivityResult_2.
	 */
	public final static int UPLOAD_RESULTCODE = 123;
	
	/**
	 * One fixed file is reused for every capture; openCamera deletes it first, so a file found
	 * here after capture comes from the latest shot.
	 */
	private String tempImagePath = Utils.getSdcardPath() + "/Dowhat/appdata/cache/webtemp"+".img";
	
	public RichEditPage(Context context) {
		super(context);
		init(context);
	}
	
	public RichEditPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public RichEditPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Each view id is assigned before another view's layout rule reads it, so RIGHT_OF, BELOW and
	 * ABOVE resolve to real views.
	 */
	private void init(Context context) {
		setBackgroundColor(Color.WHITE);
		
		RelativeLayout.LayoutParams lp = null;
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topBar = new TopBar(context);
		topBar.setId(Utils.generateViewId());
		addView(topBar, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		backButton.setOnClickListener(clickListener);
		topBar.addView(backButton, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(88));
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		saveText = new TextView(context);
		saveText.setPadding(Utils.getRealPixel2(30), 0, Utils.getRealPixel2(30), 0);
		saveText.setTextColor(Utils.createColorStateList(0xfffebf27, 0xfffebf27));
		saveText.setText("保存");
		saveText.setGravity(Gravity.CENTER);
		saveText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		saveText.setOnClickListener(clickListener);
		topBar.addView(saveText, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText = new TextView(context);
		titleText.setSingleLine();
		titleText.setTextColor(0xff333333);
		titleText.setTextSize(18);
		titleText.setText("图文详情");
		titleText.setGravity(Gravity.CENTER);
		topBar.addView(titleText, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout bottomBar = new RelativeLayout(getContext());
		bottomBar.setBackgroundColor(0xfffafafa);
		addView(bottomBar, lp);
		// The id is set after addView but before the editor's ABOVE rule below reads
		// bottomBar.getId().
		bottomBar.setId(Utils.generateViewId());
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		photoButton = new ImageButton(getContext());
		photoButton.setButtonImage(R.drawable.ubb_edit_detail_photo_normal, R.drawable.ubb_edit_detail_photo_normal);
		photoButton.setOnClickListener(clickListener);
		bottomBar.addView(photoButton, lp);
		photoButton.setId(Utils.generateViewId());
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, photoButton.getId());
		cameraButton = new ImageButton(getContext());
		cameraButton.setButtonImage(R.drawable.ubb_edit_detail_camera_normal, R.drawable.ubb_edit_detail_camera_normal);
		cameraButton.setOnClickListener(clickListener);
		bottomBar.addView(cameraButton, lp);
		
		// The editor fills the space between the two bars, with margins on the top and both sides.
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, topBar.getId());
		lp.addRule(RelativeLayout.ABOVE, bottomBar.getId());
		lp.topMargin = Utils.getRealPixel2(23);
		lp.leftMargin = Utils.getRealPixel2(30);
		lp.rightMargin = Utils.getRealPixel2(30);
		richEditView = new RichEditView(context);
		addView(richEditView, lp);
		richEditView.setTipsText("介绍一下让你生活变得更美好的技能(比如烘焙/摄影/花艺/或者其他),描述一下你想在分享会分享的技能、个人主页等");
		// The editor reports an index for an inline insert; the same cap as the gallery button
		// applies, and the uploaded image goes in at that index.
		richEditView.setInsertClickListener(new RichEditView.OnInsertClickListener() {
			
			public void onClick(final int index) {
				int picNumber = getPicNumber();
				if (maxPicNumber - picNumber <= 0) {
					Toast.makeText(getContext(), "图片数量已达上限(" + maxPicNumber + "张)", Toast.LENGTH_SHORT).show();
				} else {
					showPicker(new ChatPhotoPickerPage.OnChooseImageListener() {
						
						public void onChoose(ImageStore.ImageInfo[] imageInfos) {
							// Null means the picker was cancelled, because showPicker forwards a
							// cancel as null; only the first chosen image is uploaded.
							if (imageInfos != null) {
								uploadImage(imageInfos[0].image, new OnRichImageUpLoadFinishListener() {
									
									@Override
									public void onFinish(String[] slocalPaths, String[] surls, boolean success) {
										if (success && surls != null && surls.length > 0 && slocalPaths != null && slocalPaths.length > 0) {
											richEditView.addImage(surls, slocalPaths, index);
										}
									}
								});
							}
						}
					});
				}
			}
		});
		
		// Swaps the image at index for the newly uploaded one, taking the first URL and the first
		// local path.
		richEditView.setReplaceClickListener(new RichEditView.OnReplaceClickListener() {
			@Override
			public void onClick(final int index) {
				showPicker(new ChatPhotoPickerPage.OnChooseImageListener() {
					
					public void onChoose(ImageStore.ImageInfo[] imageInfos) {
						if (imageInfos != null) {
							uploadImage(imageInfos[0].image, new OnRichImageUpLoadFinishListener() {
								
								@Override
								public void onFinish(String[] slocalPaths, String[] surls, boolean success) {
									if (success && surls != null && surls.length > 0 && slocalPaths != null && slocalPaths.length > 0) {
										richEditView.replaceImage(index, surls[0], slocalPaths[0]);
									}
								}
							});
						}
					}
				});
			}
		});
		
		// Starts the editor with empty content until a caller supplies data through one of the
		// setters.
		setUBBString("");
	}
	
	/**
	 * Opens a PhotoPickerPage as a popup; on choose it closes the popup before calling the
	 * listener, and on cancel it calls the listener with null.
	 */
	private void showPicker(final ChatPhotoPickerPage.OnChooseImageListener listener) {
		final PhotoPickerPage page = new PhotoPickerPage(getContext());
		page.setDataType(1);
		page.setMode(0);
		page.setOnCancelListener(new PhotoPickerPage.OnCancelListener() {
			
			@Override
			public void onCancel(View v) {
				if (listener != null) {
					listener.onChoose(null);
				}
			}
		});
		page.setOnChooseListener(new PhotoPickerPage.OnChooseImageListener() {
			
			@Override
			public void onChoose(ImageStore.ImageInfo[] imageInfos) {
				Main.getInstance().closePopupPage(page);
				if (listener != null) {
					listener.onChoose(imageInfos);
				}
			}
		});
		Main.getInstance().popupPage(page);
	}
	
	/**
	 * Uploads one local file; an empty path reports failure at once without starting an upload.
	 */
	private void uploadImage(String simagePath, final OnRichImageUpLoadFinishListener callback) {
		if (TextUtils.isEmpty(simagePath)) {
			if (callback != null)
				callback.onFinish(null, null, false);
			return;
		}
		// The path is wrapped in a one-element array, and only the aggregate onAllComplete result
		// is used, so callers receive arrays and read their first element.
		AliYun.getInstance().asyncUploadFile(new String[]{ simagePath }, new AliYun.OnMultiUploadListener() {
			
			@Override
			public void onAllComplete(final String[] localpaths, final String[] serverUrls, final boolean success) {
				// Dismisses the progress dialog, if one was ever shown, before the result reaches
				// the caller.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						callback.onFinish(localpaths, serverUrls, success);
					}
				});
			}
			
			@Override
			public void onComplete(String slocalPath, String serverUrl, boolean success) {
				
			}
			
			@Override
			public void onProgress(final int progress) {
				// One dialog is created lazily and reused for later uploads; for progress 45 the
				// message ends in "45%".
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(getContext());
						}
						progressDialog.setMessage("请稍候..." + progress + "%");
						progressDialog.show();
					}
				});
			}
		});
	}
	
	/**
	 * One listener is shared by the back, save, photo and camera views and picks its branch by
	 * view identity.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		public void onClick(View v) {
			// Back also passes the current content to the listener, so edits are handed over
			// without the character limit check.
			if (v == backButton) {
				notifyResult();
				((Activity)getContext()).onBackPressed();
			} else if (v == photoButton) {
				// The soft keyboard is hidden before the picker or camera opens.
				Utils.hideInput((Activity)getContext());
				int picNumber = getPicNumber();
				// With maxPicNumber 20 and 20 images already present, 20 - 20 = 0 shows the limit
				// toast; with 19, one more image may be added.
				if (maxPicNumber - picNumber <= 0) {
					Toast.makeText(getContext(), "图片数量已达上限(" + maxPicNumber + "张)", Toast.LENGTH_SHORT).show();
				} else {
					showPicker(new ChatPhotoPickerPage.OnChooseImageListener() {
						
						public void onChoose(ImageStore.ImageInfo[] imageInfos) {
							if (imageInfos != null) {
								uploadImage(imageInfos[0].image, new OnRichImageUpLoadFinishListener() {
									
									@Override
									public void onFinish(String[] slocalPaths, String[] surls, boolean success) {
										if (success && surls != null && surls.length > 0 && slocalPaths != null && slocalPaths.length > 0) {
											// Uses the two-argument addImage without an index,
											// unlike the inline insert path, which passes one.
											richEditView.addImage(surls, slocalPaths);
										}
									}
								});
							}
								
						}
					});
				}
			} else if (v == cameraButton) {
				Utils.hideInput((Activity)getContext());
				int picNumber = getPicNumber();
				if (maxPicNumber - picNumber <= 0) {
					Toast.makeText(getContext(), "图片数量已达上限(" + maxPicNumber + "张)", Toast.LENGTH_SHORT).show();
				} else {
					openCamera();
				}
			} else if (v == saveText) {
				Utils.hideInput((Activity)getContext());
				// With the default limit, 5001 characters block saving while 5000 pass.
				if (getCharNumber() > maxCharNumber) {
					Toast.makeText(getContext(), "输入的字数不能超过" + maxCharNumber + "字", Toast.LENGTH_SHORT).show();
				} else {
					notifyResult();
					((Activity)getContext()).onBackPressed();
				}
			}
		}
	};
	
	/**
	 * Makes sure the cache directory exists, removes any earlier capture, and asks the camera app
	 * to write the photo to tempImagePath.
	 */
	private void openCamera(){
		String cacheDir = Utils.getSdcardPath() + "/Dowhat/appdata/cache";
		File dir = new File(cacheDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		File file = new File(tempImagePath);
		if (file.exists()) {
			file.delete();
		}
		
		Uri imageUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("orientation", 0);						//照相图像显示角度
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);		// 拍照输出文件
		// If no camera activity can be started, the exception is caught and only a toast is shown.
		try {
			((Activity)getContext()).startActivityForResult(intent, UPLOAD_RESULTCODE);
		} catch (Exception e){
			Toast.makeText(getContext(), "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Nothing is sent when the editor returns null or no listener is set.
	 */
	private void notifyResult() {
		ArrayList<RichObject> richObjs = richEditView.getRichObjs();
		if (richObjs != null && resultListener != null) {
			resultListener.onResult(richObjs);
		}
	}
	
	/**
	 * Sums String.length() over text objects, so the count is in UTF-16 code units; image objects
	 * add nothing.
	 */
	private int getCharNumber() {
		ArrayList<RichObject> richObjs = richEditView.getRichObjs();
		int charNumber = 0;
		if (richObjs != null) {
			for (RichObject richObj : richObjs) {
				// type 0 is text
				if (richObj.type == 0) {
					charNumber += richObj.string.length();
				}
			}
		}
		return charNumber;
	}
	
	/**
	 * Counts image objects one each; the limit checks use this count.
	 */
	private int getPicNumber() {
		ArrayList<RichObject> richObjs = richEditView.getRichObjs();
		int picNumber = 0;
		if (richObjs != null) {
			for (RichObject richObj : richObjs) {
				// type 1 is image
				if (richObj.type == 1) {
					picNumber += 1;
				}
			}
		}
		return picNumber;
	}
	
	/**
	 * Loads editor content from a JSONArray; parsing is done by RichEditView.
	 */
	public void setDetailArr(JSONArray array) {
		richEditView.setJSONArrayData(array);
	}
	
	public void setOnResultReturnListener(OnResultReturnListener listener) {
		resultListener = listener;
	}
	
	/**
	 * Makes the same titleText change as setTitle.
	 */
	public void setPageTitle(String title) {
		titleText.setText(title);
	}
	
	/**
	 * Makes the same editor call as setUBBJsonObj.
	 */
	public void setRichObjects(ArrayList<RichObject> richObjects) {
		richEditView.setRichObjects(richObjects);
	}
	
	/**
	 * Makes the same editor call as setTipsText.
	 */
	public void setTipsString(String tip) {
		richEditView.setTipsText(tip);
	}
	
	public void setTipsText(String tip) {
		richEditView.setTipsText(tip);
	}
	
	public void setTitle(String title) {
		titleText.setText(title);
	}
	
	public void setUBBJsonObj(ArrayList<RichObject> richObjects) {
		richEditView.setRichObjects(richObjects);
	}
	
	public void setUBBString(String ubb) {
		richEditView.setUBBString(ubb);
	}

	/**
	 * Returns true for the camera request code even when capture was cancelled, so the base class
	 * never sees it; other codes go to super.
	 */
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		if (requestCode == UPLOAD_RESULTCODE) {
			File file = new File(tempImagePath);
			// Upload starts only when the camera reported success and the output file exists.
			if (resultCode == Activity.RESULT_OK && file.exists()) {
				uploadImage(tempImagePath, new OnRichImageUpLoadFinishListener() {
					
					@Override
					public void onFinish(String[] slocalPaths, String[] surls, boolean success) {
						if (success && surls != null && surls.length > 0 && slocalPaths != null && slocalPaths.length > 0) {
							richEditView.addImage(surls, slocalPaths);
						}
					}
				});
			}
			return true;
		}
		return super.onActivityResult_2(requestCode, resultCode, data);
	}
	
	/**
	 * Receives the editor's RichObject list when back or a valid save is tapped.
	 */
	public interface OnResultReturnListener {
		public void onResult(ArrayList<RichObject> richObjs);
	}
	
	/**
	 * Receives upload results; arrays may be null when success is false.
	 */
	public interface OnRichImageUpLoadFinishListener {
		public void onFinish(String[] slocalPaths, String[] surls, boolean success);
	}
}
