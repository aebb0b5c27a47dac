/*
 * Applies image-loading results to views on this handler's thread, reading every view and value
 * from a HashMap<String, Object> in msg.obj under fixed string keys. A what=0 message with arg1=0
 * hides the progress bar, shows the bitmap and binds tap and zoom callbacks to the dialog. A
 * what=0 message with arg1=6 hides the progress bar and shows an error text instead. A what=1
 * message flips the visibility of the title and bottom bars it carries. Any failed cast or
 * unboxing of a missing value is caught and only logged.
 */
package com.zalmerio.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;

import java.util.HashMap;
import java.util.Map;

class ImageUpdateHandler extends Handler {

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
		try {
			if (msg.what == 0) {
				if (msg.obj != null) {
					HashMap<String, Object> returnParams = (HashMap<String, Object>) msg.obj;
					if (msg.arg1 == 0) {
						// 显示图片
						// 关闭圆形进度条
						ProgressBar progressBar = (ProgressBar) returnParams
								.get("ProgressBar");
						progressBar.setVisibility(View.INVISIBLE);

						// 找到ImageView, 显示bitmap
						ImageView keyView = (ImageView) returnParams
								.get("ImageView");
						Bitmap bitmap = (Bitmap) returnParams.get("Bitmap");
						// ScreenWidth and ScreenHeight are unboxed before the bitmap is set, so if
						// either is missing the exception skips showing the image entirely.
						int screenWidth = (Integer) returnParams.get("ScreenWidth");
						int screenHeight = (Integer) returnParams.get("ScreenHeight");
						if (keyView != null && bitmap != null) {
							keyView.setImageBitmap(bitmap);
							
							// The dialog and both bars are copied into final locals so the
							// callbacks can still reach them long after this message has been
							// handled.
							final AlertDialog dialog = (AlertDialog)returnParams.get("AlertDialog");
							final Object titleBar = returnParams.get("TitleBar");
							final Object bottomBar = returnParams.get("BottomBar");
							MyImageViewControler.bindControler(keyView, bitmap, screenWidth, screenHeight,
									new MyImageViewControler.MyImageViewControlerCallback() {
										@Override
										public void onSingleClick(boolean bChanged) {
											MyLogger.d(false, ".MyUIHelper", "onSingleClick");
											
											// Only an unchanged image with no bars closes the
											// dialog; otherwise the tap asks for the bars to be
											// toggled. If bChanged is true but both bars are null,
											// the map stays empty, nothing is posted and the
											// dialog stays open.
											if (bChanged || titleBar != null || bottomBar != null) {
												Map<String, Object> viewArray = new HashMap<String, Object >();
												if (titleBar != null) {
													viewArray.put("TitleBar", titleBar);
												}
												
												if (bottomBar != null) {
													viewArray.put("BottomBar", bottomBar);
												}
												
												if (viewArray.size() > 0) {
													Message handlerMsg = new Message();
													handlerMsg.what = 1;
													handlerMsg.obj = viewArray;
													// The toggle is posted to
													// MyUIHelper.updateImageHandler as a what=1 message,
													// the case this class's what=1 branch handles.
													MyUIHelper.updateImageHandler.sendMessage(handlerMsg);
												}
											} else {
												dialog.dismiss();
											}
										}
										
										@Override
										public void onDoubleClick() {
											MyLogger.d(false, ".MyUIHelper", "onDoubleClick");
											// A double tap closes the dialog whatever the zoom or
											// bar state.
											dialog.dismiss();
										}
										
										@Override
										public void onMartixChange(boolean bChanged) {
											MyLogger.d(false, ".MyUIHelper", "onMartixChange, bChanged=" + bChanged);
										}
									});
						}
					} else if (msg.arg1 == 6) {
						// 图片加载失败
						// 关闭圆形进度条
						ProgressBar progressBar = (ProgressBar) returnParams
								.get("ProgressBar");
						progressBar.setVisibility(View.INVISIBLE);
						// 提示文本
						TextView hintViewer = (TextView) returnParams
								.get("HintViewer");
						// The empty-string prefix turns a missing ErrMsg into the text "null"
						// instead of throwing.
						hintViewer.setText("" + returnParams.get("ErrMsg"));
						hintViewer.setVisibility(View.VISIBLE);
					}
				}
			} else if (msg.what == 1) {
				if (msg.obj != null) {
					HashMap<String, Object> returnParams = (HashMap<String, Object>) msg.obj;
					
					Object titleBar = returnParams.get("TitleBar");
					Object bottomBar = returnParams.get("BottomBar");
					
					View view = null;
					// Each bar is flipped on its own, so a title bar and bottom bar that start in
					// different states stay out of step.
					if (titleBar != null) {
						view = (View)titleBar;
						if (view.getVisibility() == View.VISIBLE) {
							view.setVisibility(View.INVISIBLE);
						} else {
							view.setVisibility(View.VISIBLE);
						}
					}
					
					if (bottomBar != null) {
						view = (View)bottomBar;
						if (view.getVisibility() == View.VISIBLE) {
							view.setVisibility(View.INVISIBLE);
						} else {
							view.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		} catch (Exception e) {
			// The exception is logged and the message is dropped, which leaves any views not yet
			// updated in their previous state.
			MyExceptionHelper.printStackTrace(e);
		}
	}
}
