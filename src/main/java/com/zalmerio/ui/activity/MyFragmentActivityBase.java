/*
 * Base fragment activity that keeps a static registry of fragments and the ID of the current one.
 * It sends back presses, version-check results, picture results and scan results to the current
 * fragment through IFragment. putToFragmentList registers a fragment and makes its ID current, and
 * lookups match by tag or by ID with a linear scan. init task 7 shows the same upgrade dialog as
 * MyActivityBase, and refresh forwards to the current fragment. onActivityResult builds the same
 * task-4 picture maps and passes scan text as task 99; the registry and curFragID are static, so
 * every instance of this class and its subclasses shares them.
 */
package com.zalmerio.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.media.MyImageUtils;
import com.zalmerio.media.MyPictureHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.R;
import com.zensaro.teachers.service.UpdateService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyFragmentActivityBase extends FragmentActivity implements IActivity {

	private boolean DEBUG = false;
	private String TAG = ".MyFragmentActivityBase";
	
	/**
	 * Starts at -1. While no registered fragment reports this ID, back presses move the app to the
	 * background and forwarded results are dropped.
	 */
	protected static int curFragID = -1;
	/**
	 * Because this is a HashSet, iteration order is unspecified, so when several entries share a
	 * tag or ID, which one a lookup returns is not fixed.
	 */
	protected static Set<MyFragmentBase> allFragment = new HashSet<MyFragmentBase >();
	
	/**
	 * remove(arg) removes only an entry equal to arg under its equals, which need not be the entry
	 * whose tag matched, and add then ignores an entry that is already equal. fragID becomes
	 * current even when it differs from arg.getFragID(), which is what the ID lookups compare
	 * against.
	 */
	public static void putToFragmentList(int fragID, MyFragmentBase arg) {
		if (isExitsFragment(arg.getFragTag())) {
			allFragment.remove(arg);
		} 
		curFragID = fragID;
		allFragment.add(arg);
	}
	
	/**
	 * Tags are compared with equals on the stored tag, so a registered fragment whose getFragTag
	 * returns null throws NullPointerException here; a null name simply matches nothing.
	 */
	public static boolean isExitsFragment(String name) {
		boolean bExists = false;
		if (allFragment.size() <= 0) {
			return bExists;
		}
		
		Iterator<MyFragmentBase> iterator = allFragment.iterator();
		while(iterator.hasNext()) {
			MyFragmentBase fragEntity = iterator.next();
			String tag = fragEntity.getFragTag();
			if (tag.equals(name)) {
				bExists = true;
				break;
			}
		}
		
		return bExists;
	}
	
	/**
	 * Returns the first entry in iteration order whose tag equals name, or null for an empty
	 * registry or no match.
	 */
	public static MyFragmentBase getFragmentByName(String name) {
		MyFragmentBase bHitFrag = null;
		if (allFragment.size() <= 0) {
			return bHitFrag;
		}
		
		Iterator<MyFragmentBase> iterator = allFragment.iterator();
		while(iterator.hasNext()) {
			MyFragmentBase fragEntity = iterator.next();
			String tag = fragEntity.getFragTag();
			if (tag.equals(name)) {
				bHitFrag = fragEntity;
				break;
			}
		}
		
		return bHitFrag;
	}
	
	/**
	 * Same scan as getFragmentByName but by getFragID, which is how the current fragment is found
	 * from curFragID.
	 */
	public static MyFragmentBase getFragmentByFragID(int fragID) {
		MyFragmentBase bHitFrag = null;
		if (allFragment.size() <= 0) {
			return bHitFrag;
		}
		
		Iterator<MyFragmentBase> iterator = allFragment.iterator();
		while(iterator.hasNext()) {
			MyFragmentBase fragEntity = iterator.next();
			int id = fragEntity.getFragID();
			if (id == fragID) {
				bHitFrag = fragEntity;
				break;
			}
		}
		
		return bHitFrag;
	}
	
	/**
	 * Removes every entry with the tag through the iterator, because removing from the set
	 * directly while iterating would throw ConcurrentModificationException.
	 */
	public static void removeFragmentByName(String name) {
		if (allFragment.size() <= 0) {
			return;
		}
		
		Iterator<MyFragmentBase> it = allFragment.iterator();
		while(it.hasNext()) {
			MyFragmentBase fragEntity = (MyFragmentBase)it.next();
			String tag = fragEntity.getFragTag();
			if (tag.equals(name)) {
				it.remove();
			}
		}
	}
	
	/**
	 * Removes every entry with this ID; curFragID is left unchanged even if it names a removed
	 * fragment.
	 */
	public static void removeFragmentByID(int fragID) {
		if (allFragment.size() <= 0) {
			return;
		}
		
		Iterator<MyFragmentBase> it = allFragment.iterator();
		while(it.hasNext()) {
			MyFragmentBase fragEntity = (MyFragmentBase)it.next();
			int id = fragEntity.getFragID();
			if (id == fragID) {
				MyLogger.e(false, ".MyMainFragmentActivity", "removeFragmentByID, fragID=" + fragID);
				it.remove();
			}
		}
	}
	
	/**
	 * curFragID is not reset, so it keeps pointing at an ID that no longer resolves until the next
	 * registration.
	 */
	public static void removeAllFragment() {
		// 清空集合
		allFragment.clear();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 获取屏幕宽、高...
		APP_DATA.SCREEN_WIDTH = MyUtils.getScreenWidth(this);
		// These are the same shared APP_DATA fields the other base activity writes, overwritten on
		// each creation.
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
	 * Same dialog as in MyActivityBase: a forced update turns the negative button into quit, which
	 * finishes this activity.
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
	
	private void startUpdateService(String apkUrl, String apkSave) {
        Intent intent = new Intent();
        intent.setClass(this, UpdateService.class);
        intent.putExtra("apkURL", apkUrl);
        intent.putExtra("apkSave", apkSave);
        startService(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				MyLogger.i(DEBUG, TAG, "KEYCODE_BACK, ACTION_DOWN, fragID=" + curFragID);
				// The current fragment decides what back does, and only when none is found does
				// the app go to the background. A registered MyFragmentBase that is not an
				// IFragment would throw ClassCastException at this cast.
				IFragment iFragment = (IFragment)MyFragmentActivityBase.getFragmentByFragID(curFragID);
				if(iFragment != null) {
					iFragment.onBackClick();
				} else {
					MyUIHelper.quitToBackground(this);
				}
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
				// This unboxing sits outside the try, so a missing Result throws to the caller.
				int result = (Integer)data.get("Result");
				if (result == 0) {
					try {
						String versionCode = "" + data.get("VersionCode");
						String msgContent = "版本" + versionCode + "：";
						String tmpContent = "" + data.get("Content");
						// Content is split on '|' with blank pieces dropped, exactly as in
						// MyActivityBase.
						String[] tmpStrArr = tmpContent.split("\\|");
						for (String tempStr : tmpStrArr) {
							if (!MyUtils.isBlank(tempStr)) {
								msgContent += ("\n" + tempStr);
							}
						}
						
						APP_DATA.APK_URL = "" + data.get("URL");
						int forceUpgrade = (Integer)data.get("ForceUpgrade");
						if (forceUpgrade == 1) {
							showUpgradeDialog(msgContent, true);
						} else {
							showUpgradeDialog(msgContent, false);
						}
					} catch(Exception ex) {
						MyExceptionHelper.printStackTrace(ex);
					}
				} else {
					// A failed check is shown as a toast only while the current fragment ID is 1;
					// otherwise it passes silently.
					if (curFragID == 1) {
						MyUIHelper.showShortToast(this, this.getString(R.string.errmsg_no_update));
					}
				}
				break;
			}
		}
	}

	@Override
	public void refresh(int taskID, Object arg) {
		// Results for a missing current fragment are dropped without notice.
		IFragment iFragment = (IFragment)MyFragmentActivityBase.getFragmentByFragID(curFragID);
		if(iFragment != null) {
			iFragment.refresh(taskID, arg);
		}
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
					// The temp photo is loaded with 1080 by 1080 limits, re-saved as JPEG at
					// quality 100 without the _temp suffix, and the temp file is deleted before
					// the path is forwarded.
					Bitmap bitmap = MyPictureHelper.getPicFromLocal(tempCameraPic, 1080, 1080);
					MyPictureHelper.saveBitmap(pictureFile, bitmap, Bitmap.CompressFormat.JPEG, 100);
					// 删除临时文件
					MyFileHelper.deleteFile(tempCameraPic);
					
					map1.put("Data", pictureFile);
				}
				
				// The Type key lets the fragment tell the four picture sources apart, because all
				// of them arrive as task 4.
				IFragment iFragment = (IFragment)MyFragmentActivityBase.getFragmentByFragID(curFragID);
				if(iFragment != null) {
					iFragment.refresh(4, map1);
				}
				break;
	
			case 5002:
				// 相册
				Map<String, Object> map2 = new HashMap<String, Object>();
				map2.put("Type", 5002);
				if (data != null) {
					if (data.getData() != null) {
						// The picked content URI goes out as Data, or Data is left out when the
						// intent has no data.
						map2.put("Data", data.getData()); 	
					}
				}
				
				IFragment iFragment2 = (IFragment)MyFragmentActivityBase.getFragmentByFragID(curFragID);
				if(iFragment2 != null) {
					iFragment2.refresh(4, map2);
				}
				break;
			case 5003:
				// 多图选择
				Map<String, Object> map3 = new HashMap<String, Object>();
				map3.put("Type", 5003);
				if (data != null) {
					if (data.getStringArrayListExtra("PicList") != null) {
						List<String> picList = data.getStringArrayListExtra("PicList");
						map3.put("Data", picList); 	
					}
				}
				
				IFragment iFragment3 = (IFragment)MyFragmentActivityBase.getFragmentByFragID(curFragID);
				if(iFragment3 != null) {
					iFragment3.refresh(4, map3);
				}
				break;
			case 5004:
				// 裁剪
				Map<String, Object> map4 = new HashMap<String, Object>();
				map4.put("Type", 5004);
				if (MyImageUtils.cropImageUri != null) {
					// The crop result goes out under "Uri", not "Data", and comes from
					// MyImageUtils.cropImageUri rather than the intent.
					map4.put("Uri", MyImageUtils.cropImageUri);
				}
				
				IFragment iFragment4 = (IFragment)MyFragmentActivityBase.getFragmentByFragID(curFragID);
				if(iFragment4 != null) {
					iFragment4.refresh(4, map4);
				}
				
				break;
			default:
				// Any other request code with RESULT_OK is read as a scan: the ScanCodeResult
				// extra becomes text and is forwarded as task 99 unless it is blank or "-1". A
				// null intent or null extras throws, which is caught and logged. Cancelled results
				// go to super, and other result codes are ignored.
				if (resultCode == Activity.RESULT_OK) {
					// 处理扫描结果
					try {
						Bundle bundle = data.getExtras();  
						String scanResult = "" + bundle.get("ScanCodeResult");
						if (!MyUtils.isBlank(scanResult) && !scanResult.equals("-1")) {
							IFragment iFragment5 = (IFragment)MyFragmentActivityBase.getFragmentByFragID(curFragID);
							if(iFragment5 != null) {
								iFragment5.refresh(99, scanResult);
							}
						}
					} catch (Exception ex) {
						MyExceptionHelper.printStackTrace(ex);
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {  
					super.onActivityResult(requestCode, resultCode, data);
				}
				break;
		}
	}
}
