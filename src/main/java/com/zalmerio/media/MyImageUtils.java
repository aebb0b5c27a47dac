/*
 * Starts camera capture or a gallery pick for a result. The camera target is kept in
 * imageUriFromCamera so that onActivityResult can find the photo the camera app wrote.
 */
package com.zalmerio.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Camera and gallery pickers; results come back to the activity's onActivityResult (5001 camera,
 * 5002 gallery).
 */
public class MyImageUtils {
	// 拍照输出的临时文件
	public static Uri imageUriFromCamera = null;
	// 裁剪输出 (5004)
	public static Uri cropImageUri = null;

	// 拍照, 保存到 tempFile
	public static void openCameraImage(Activity activity, String tempFile) {
		// The parent folders are created first so the camera app has a place to write the file.
		File file = new File(tempFile);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		imageUriFromCamera = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriFromCamera);
		activity.startActivityForResult(intent, 5001);
	}

	// 从相册选择
	public static void openLocalImage(Activity activity, Uri collection, String mime) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(collection, mime);
		activity.startActivityForResult(intent, 5002);
	}
}
