/*
 * Base activity that stores the screen size in the shared APP_DATA fields when it is created and
 * turns the back key into a move to the background. init with task 7 turns a version-check map
 * into an upgrade dialog, whose upgrade button starts UpdateService with APP_DATA.APK_URL and
 * APK_SAVE. onActivityResult packs camera, gallery, multi-pick and crop results into maps whose
 * "Type" key holds the request code. It passes those maps to refresh as task 4, which is empty
 * here, so a subclass must override refresh to use them.
 */
package com.zalmerio.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.media.MyImageUtils;
import com.zalmerio.media.MyPictureHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.R;
import com.zensaro.teachers.service.UpdateService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyActivityBase extends Activity implements IActivity {

	private boolean DEBUG = false;
	private String TAG = ".MyActivityBase";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 获取屏幕宽、高...
		APP_DATA.SCREEN_WIDTH = MyUtils.getScreenWidth(this);
		// These static fields are overwritten whenever an instance of this class or a subclass is
		// created, so they hold the values from the most recent creation.
		APP_DATA.SCREEN_HEIGHT = MyUtils.getScreenHeight(this);
		
		// 获取系统信息
		String info = MyUtils.getSystemInfo();
		MyLogger.d(DEBUG, TAG, info);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyLogger.e(DEBUG, TAG, "onResume");
	}
	
	/**
	 * When bForceUpdate is set, the message gains an extra line and the negative button becomes
	 * quit, which finishes this activity; otherwise that button only closes the dialog. The
	 * upgrade button reads APP_DATA.APK_URL at click time, so init sets it before calling this.
	 */
	protected void showUpgradeDialog(String upgradeContent, final boolean bForceUpdate) {
		// 创建对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getResources().getString(R.string.app_name));
		builder.setMessage(upgradeContent + (bForceUpdate ? "\n\n" + getString(R.string.label_update2) : ""));
		builder.setPositiveButton(this.getString(R.string.btn_upgrade), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startUpdateService(APP_DATA.APK_URL, APP_DATA.APK_SAVE);
			}
		});
		
		builder.setNegativeButton(bForceUpdate ? this.getString(R.string.btn_quit) : this.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (bForceUpdate) {
					finish();
				}
			}
		});
		
		// 显示对话框
		AlertDialog confirmDialog = builder.create();
		confirmDialog.show();
	}
	
	/**
	 * UpdateService receives the download URL and save path as the string extras apkURL and
	 * apkSave.
	 */
	private void startUpdateService(String apkUrl, String apkSave) {
        Intent intent = new Intent();
        intent.setClass(this, UpdateService.class);
        intent.putExtra("apkURL", apkUrl);
        intent.putExtra("apkSave", apkSave);
        startService(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the down and up events of the back key are consumed, so the default back handling
		// of Activity never runs; only the down event moves the app to the background.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				MyUIHelper.quitToBackground(this);
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				return true;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void init(int taskID, Object args) {
		switch(taskID) {
			case 7:{
				// 版本升级检查结果
				@SuppressWarnings("unchecked")
				Map<String, Object> data = (Map<String, Object>)args;
				// Result must be present as an Integer; this unboxing sits outside the try, so a
				// missing key throws to the caller.
				int result = (Integer)data.get("Result");
				if (result == 0) {
					try {
						String versionCode = "" + data.get("VersionCode");
						String msgContent = "版本" + versionCode + "：";
						String tmpContent = "" + data.get("Content");
						// Content uses '|' to separate lines: VersionCode 12 with Content "Fix
						// A|Fix B" yields "版本12：\nFix A\nFix B". Pieces that MyUtils.isBlank
						// accepts are skipped.
						String[] tmpStrArr = tmpContent.split("\\|");
						for (String tempStr : tmpStrArr) {
							if (!MyUtils.isBlank(tempStr)) {
								msgContent += ("\n" + tempStr);
							}
						}
						
						APP_DATA.APK_URL = "" + data.get("URL");
						// Only the value 1 forces the upgrade. A missing ForceUpgrade fails on
						// unboxing and is caught, so no dialog appears, although APK_URL has
						// already been replaced.
						int forceUpgrade = (Integer)data.get("ForceUpgrade");
						if (forceUpgrade == 1) {
							showUpgradeDialog(msgContent, true);
						} else {
							showUpgradeDialog(msgContent, false);
						}
					} catch(Exception ex) {
						MyExceptionHelper.printStackTrace(ex);
					}
				}
				break;
			}
		}
	}

	/**
	 * Empty here, so the task-4 picture maps from onActivityResult have no effect unless a
	 * subclass overrides this method.
	 */
	@Override
	public void refresh(int taskID, Object arg) {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG) Log.d(TAG, "onActivityResult(requestCode)");
		switch (requestCode) {
			case 0:
				break;
			case 5001:
				// 拍照
				Map<String, Object> map1 = new HashMap<String, Object>();
				map1.put("Type", 5001);
				if (MyImageUtils.imageUriFromCamera != null) {
					String tempCameraPic = "" + MyImageUtils.imageUriFromCamera.toString();
					tempCameraPic = tempCameraPic.replace("file://", "");
					
					String pictureFile = tempCameraPic.replace("_temp.jpg", ".jpg");
					// The temp image is loaded with 1080 by 1080 passed as limits and re-saved as
					// JPEG at quality 100 under the name without _temp. The temp file is then
					// deleted, and the new path goes out as Data.
					Bitmap bitmap = MyPictureHelper.getPicFromLocal(tempCameraPic, 1080, 1080);
					MyPictureHelper.saveBitmap(pictureFile, bitmap, Bitmap.CompressFormat.JPEG, 100);
					// 删除临时文件
					MyFileHelper.deleteFile(tempCameraPic);
					
					map1.put("Data", pictureFile);
				}
				
				// Picture results reach the activity as refresh task 4, "Type" carrying the request code.
				refresh(4, map1);
				break;
	
			case 5002:
				// 相册
				Map<String, Object> map2 = new HashMap<String, Object>();
				map2.put("Type", 5002);
				// Data holds the content URI of the picked image and is left out when the result
				// carries none.
				if (data != null) {
					if (data.getData() != null) {
						map2.put("Data", data.getData()); 	
					}
				}
				
				refresh(4, map2);
				break;
			case 5003:
				// 多图选择
				Map<String, Object> map3 = new HashMap<String, Object>();
				map3.put("Type", 5003);
				if (data != null) {
					// Data holds the PicList string list from the picker result, read a second
					// time once it is known to be non-null.
					if (data.getStringArrayListExtra("PicList") != null) {
						List<String> picList = data.getStringArrayListExtra("PicList");
						map3.put("Data", picList); 	
					}
				}
				
				refresh(4, map3);
				break;
			case 5004:
				// 裁剪
				Map<String, Object> map4 = new HashMap<String, Object>();
				map4.put("Type", 5004);
				// Unlike the other cases, the crop result is sent under the key "Uri" rather than
				// "Data", and comes from MyImageUtils.cropImageUri instead of the intent.
				if (MyImageUtils.cropImageUri != null) {
					map4.put("Uri", MyImageUtils.cropImageUri);
				}
				
				refresh(4, map4);
				break;
			default:
				// Request codes other than 0 and 5001 to 5004 get the default Activity handling.
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
}
