/*
 * Holds a per-fragment tag string and integer ID that subclasses may override, and sets a bitmap
 * on an ImageView by posting both through a Handler. The Handler is created with the fragment, so
 * the image update runs on the Looper of the thread that constructed it rather than on the
 * caller's thread.
 */
package com.zalmerio.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.zalmerio.base.MyExceptionHelper;

import java.util.HashMap;

/**
 * 共同功能
 */
public class MyFragmentBase extends Fragment {		
	protected String TAG = ".MyFragmentBase";
	protected int FRAG_ID = 0;				//状态控制ID

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	public String getFragTag() {
		return TAG;
	}
	
	public int getFragID() {
		return FRAG_ID;
	}
			
	//加载完成，更新控件图片
	public void onLoadImageFinish(ImageView img, Bitmap img_bmp) {
		// The keys "ImageView" and "Bitmap" must match the ones read back in handleMessage.
		HashMap<String, Object> img_info = new HashMap<String, Object>();
		img_info.put("ImageView", img);
		img_info.put("Bitmap", img_bmp);

		//更新图片
		Message updatePic = new Message();
		updatePic.obj = img_info;
		updateImageHandler.sendMessage(updatePic);
	}
	
	private Handler updateImageHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.obj != null) {
					HashMap<String, Object> img_info = (HashMap<String, Object>)msg.obj;
					ImageView img = (ImageView)img_info.get("ImageView");
					Bitmap img_bmp = (Bitmap)img_info.get("Bitmap");
					// A missing view or bitmap is skipped, and a failed cast is logged rather than
					// thrown.
					if (img != null && img_bmp != null) {
						img.setImageBitmap(img_bmp);
					}
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
	};
}
