/*
 * Loads a local picture scaled to 400 by 400, sets it as the view's background, and returns
 * whether that picture, rather than the fallback, was shown.
 */
package com.zalmerio.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zalmerio.media.MyPictureHelper;
import com.zalmerio.utils.MyUtils;

/**
 * ImageView helpers for local pictures.
 */
public class MyImageViewHelper {
	// 本地图片缩小后设为背景; 文件不存在或无法解码时显示 defaultImage (可为null) 并返回 false
	public static boolean showLocalImage(ImageView view, String localPath, Drawable defaultImage) {
		// A blank path never reaches the loader and is treated the same as a failed decode.
		Bitmap bmp = MyUtils.isBlank(localPath) ? null : MyPictureHelper.getPicFromLocal(localPath, 400, 400);
		if (bmp == null) {
			if (defaultImage != null)
				view.setBackgroundDrawable(defaultImage);
			return false;
		}
		view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bmp));
		return true;
	}
}
