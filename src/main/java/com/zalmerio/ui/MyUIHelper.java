/*
 * Static helpers that every screen calls for routine UI work, with no state kept between calls
 * except the shared image handler. Head images and the full-size viewer go through the loader
 * singleton. A bitmap it already has is used at once; otherwise a callback delivers it later,
 * either by posting to the view or by sending the shared handler a message holding a map of views.
 * The slide-menu helpers depend on resizeLayout having first set each menu's width and negative
 * margins, because slide reads those margins to tell whether a menu is showing.
 */
package com.zalmerio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.media.MyImageLoaderThread;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.R;

import java.util.HashMap;

/**
 * UI helpers shared by every screen: fragment switching, toasts, dialogs, progress overlay,
 * head images, the full-size picture viewer, notifications and the slide menus.
 */
public class MyUIHelper {
	/**
	 * Passed to MyLogger.d when a head image fails to load.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = ".MyUIHelper";

	// 创建于主线程 (MyUIHelper is first used by the screens)
	public static Handler updateImageHandler = new ImageUpdateHandler();

	/**
	 * Shared default for cancel buttons: it only closes the dialog, so the caller gets no cancel
	 * callback of its own.
	 */
	public static final DialogInterface.OnClickListener DismissClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	// 切换 R.id.container 中的 fragment; anim 0 无, 1 前进, 2 后退
	public static void changeFragment(FragmentActivity activity, Fragment fragment, int anim) {
		if (activity == null || fragment == null)
			return;
		FragmentManager fm = activity.getSupportFragmentManager();
		// Replacing a fragment with itself would tear it down and add it again, so a fragment that
		// is already the live content of the container is left alone.
		if (fm.findFragmentById(R.id.container) == fragment && fragment.isAdded() && !fragment.isRemoving())
			return;
		FragmentTransaction ft = fm.beginTransaction();
		// Any anim value other than 1 or 2 gives a plain replace with no animation.
		if (anim == 1)
			ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
		else if (anim == 2)
			ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
		ft.replace(R.id.container, fragment);
		// Unlike commit, this does not throw when called after the activity has saved its state;
		// the cost is that the change may be lost if the activity is later restored.
		ft.commitAllowingStateLoss();
	}

	public static void showShortToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void hideKeyBoard(Activity activity) {
		// Without a focused view there is no window token to close the keyboard against.
		if (activity == null || activity.getCurrentFocus() == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	// 进度遮罩: 界面中的 R.id.progress / R.id.progress_message
	public static void showProgressView(Activity activity, String msg, int textColor) {
		// Screens whose layout has no progress overlay make this a no-op, and the same holds for
		// the hide and visibility checks below.
		View progress = activity == null ? null : activity.findViewById(R.id.progress);
		if (progress == null)
			return;
		TextView text = (TextView) activity.findViewById(R.id.progress_message);
		if (text != null) {
			text.setText(msg);
			text.setTextColor(textColor);
		}
		progress.setVisibility(View.VISIBLE);
	}

	public static void hideProgressView(Activity activity) {
		View progress = activity == null ? null : activity.findViewById(R.id.progress);
		// INVISIBLE keeps the overlay's place in the layout, so hiding it does not move other
		// views.
		if (progress != null)
			progress.setVisibility(View.INVISIBLE);
	}

	public static boolean isProgressViewVisible(Activity activity) {
		View progress = activity == null ? null : activity.findViewById(R.id.progress);
		return progress != null && progress.getVisibility() == View.VISIBLE;
	}

	public static ProgressDialog showProgressDialog(Context context, String title, String msg) {
		return showProgressDialog(context, title, msg, false);
	}

	public static ProgressDialog showProgressDialog(Context context, String title, String msg, boolean cancelable) {
		// Shows an indeterminate spinner. When cancelable is false the back key cannot close it,
		// so the caller must later pass it to hideProgressDialog.
		return ProgressDialog.show(context, title, msg, true, cancelable);
	}

	public static void hideProgressDialog(ProgressDialog dialog) {
		// Null or already closed dialogs are skipped, so a second call does nothing.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	public static void showConfirmDialog(Context context, String title, String msg, DialogInterface.OnClickListener okListener) {
		showConfirmDialog(context, title, msg, context.getString(R.string.btn_ok), okListener,
				context.getString(R.string.btn_cancel), DismissClick);
	}

	public static void showConfirmDialog(Context context, String title, String msg, String okText,
			DialogInterface.OnClickListener okListener, String cancelText, DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(okText, okListener).setNegativeButton(cancelText, cancelListener).show();
	}

	// 错误码 (MyErrorCode) 提示
	public static void showErrMsg(Context context, int errCode) {
		if (context == null)
			return;
		// An entry's position in this array is the error code minus one, so the order must follow
		// codes 1 to 12; for example, code 4 gives errmsg_connect_fail.
		int[] msgs = { R.string.errmsg_invalid_username, R.string.errmsg_invalid_password, R.string.errmsg_invalid_param,
				R.string.errmsg_connect_fail, R.string.errmsg_no_data, R.string.errmsg_action_fail,
				R.string.errmsg_not_support, R.string.errmsg_action_duplication, R.string.errmsg_no_network,
				R.string.errmsg_offline, R.string.errmsg_outtime, R.string.errmsg_no_login };
		// Codes outside 1 to 12, including 0 and negatives, fall back to errmsg_unknown instead of
		// indexing out of bounds.
		int id = errCode >= 1 && errCode <= msgs.length ? msgs[errCode - 1] : R.string.errmsg_unknown;
		showShortToast(context, context.getString(id));
	}

	// 头像作为背景显示: "Local:system"/空/其它"Local:xxx" = 默认头像, "Local:<资源ID>", 否则网络图片 (缓存在 USER_DATA_HEAD)
	public static Drawable showHeadImage(final ImageView view, String url) {
		// The drawable set here may be the default or an already available one; when a download
		// finishes later, the callback replaces the background with the loaded head.
		Drawable drawable = getHeadImage(view, url, new HeadTarget() {
			public void show(Drawable d) {
				view.setBackgroundDrawable(d);
			}
		});
		view.setBackgroundDrawable(drawable);
		return drawable;
	}

	public static void showCircleHeadImage(final MyCircleImageView view, String url) {
		// Same two-step display as showHeadImage, but set as the image drawable rather than the
		// background.
		view.setImageDrawable(getHeadImage(view, url, new HeadTarget() {
			public void show(Drawable d) {
				view.setImageDrawable(d);
			}
		}));
	}

	/**
	 * Lets getHeadImage update either the background or the image drawable of whichever view
	 * asked, once a download completes.
	 */
	private interface HeadTarget {
		void show(Drawable d);
	}

	/**
	 * Returns what to show right away: the default head, a resource head or an already loaded
	 * bitmap. For a network head the loader does not yet have, it returns the default, and the
	 * loader's callback shows the real head later through target.
	 */
	private static Drawable getHeadImage(final View view, String url, final HeadTarget target) {
		final Resources res = view.getResources();
		Drawable def = res.getDrawable(R.drawable.default_head_online);
		if (MyUtils.isBlank(url) || url.equals("Local:system"))
			return def;
		try {
			if (url.startsWith("Local:")) // "Local:man"/"Local:woman" 等无资源ID的用默认头像
				return url.substring(6).matches("\\d+") ? res.getDrawable(Integer.parseInt(url.substring(6))) : def;
			// The cache name is the last path segment with its slash, so ".../a.jpg" is cached as
			// USER_DATA_HEAD + "/a.jpg". A url with no slash makes substring(-1) throw, and the
			// default is returned.
			String cacheFile = APP_DATA.USER_DATA_HEAD + url.substring(url.lastIndexOf("/"));
			// Requests the image at 200 by 200; a non-null result is wrapped and shown at once.
			Bitmap bmp = MyImageLoaderThread.getInstance(view.getContext()).getT(url, 200, 200,
					new MyImageLoaderThread.ImageLoadCallback() {
						@Override
						public void onImageLoaded(String u, final Bitmap bitmap, boolean isInCache) {
							// The callback is not assumed to run on the UI thread, so the drawable
							// change is posted to the view.
							view.post(new Runnable() {
								public void run() {
									target.show(new BitmapDrawable(res, bitmap));
								}
							});
						}

						@Override
						public void onImageLoadError(String error) {
							// A failed load is only logged, and the head set earlier stays in
							// place.
							MyLogger.d(DEBUG, TAG, "head image error: " + error);
						}
					}, cacheFile);
			if (bmp != null)
				return new BitmapDrawable(res, bmp);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return def;
	}

	// 全屏显示大图: 先显示预览, 再加载 cacheFile (没有则下载到 cacheFile)
	public static void showFullPicture(Activity activity, Drawable preview, String url, String cacheFile) {
		// The dialog layout holds the image, the loading spinner, the error hint and an optional
		// back button.
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_photo, null);
		final ImageView imageView = (ImageView) view.findViewById(R.id.dialogView);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.hint_loading);
		final TextView hint = (TextView) view.findViewById(R.id.hint_error);
		if (preview != null)
			imageView.setImageDrawable(preview);
		// The full-screen theme makes the dialog cover the whole display.
		final AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).create();
		dialog.setView(view);
		View back = view.findViewById(R.id.btn_back);
		if (back != null)
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		// The dialog is shown before loading starts, so the preview and spinner are visible while
		// the picture arrives.
		dialog.show();
		progressBar.setVisibility(View.VISIBLE);
		// The screen size is the requested bitmap size and is also passed to the handler in the
		// map.
		final int w = activity.getResources().getDisplayMetrics().widthPixels;
		final int h = activity.getResources().getDisplayMetrics().heightPixels;
		MyImageLoaderThread.ImageLoadCallback cb = new MyImageLoaderThread.ImageLoadCallback() {
			@Override
			public void onImageLoaded(String u, Bitmap bitmap, boolean isInCache) {
				post(0, bitmap, null);
			}

			@Override
			public void onImageLoadError(String error) {
				post(6, null, "图片加载失败");
			}

			// Success and failure both go through the handler with the same map; they differ only
			// in result (0 or 6), the bitmap and the error text.
			void post(int result, Bitmap bitmap, String errMsg) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ProgressBar", progressBar);
				map.put("ImageView", imageView);
				map.put("Bitmap", bitmap);
				map.put("ScreenWidth", w);
				map.put("ScreenHeight", h);
				map.put("AlertDialog", dialog);
				map.put("HintViewer", hint);
				map.put("ErrMsg", errMsg);
				updateImageHandler.sendMessage(updateImageHandler.obtainMessage(0, result, 0, map));
			}
		};
		// When getT returns the picture directly, the callback is invoked by hand, so the same
		// handler path hides the spinner and shows the image.
		Bitmap bmp = MyImageLoaderThread.getInstance(activity).getT(url, w, h, cb, cacheFile);
		if (bmp != null)
			cb.onImageLoaded(url, bmp, true);
	}

	// 状态栏通知, 点击启动 target (extra TargetFragID)
	@SuppressWarnings("deprecation")
	public static void showNotification(int id, Context context, int icon, String ticker, String title, String text,
			Class<?> target, int targetFragID) {
		// The target activity reads TargetFragID to decide which screen to open.
		Intent intent = new Intent(context, target);
		intent.putExtra("TargetFragID", targetFragID);
		// Needed because the context may be a service or application context, which cannot start
		// an activity outside a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The id is both the request code and the notification id. A different id gives a separate
		// notification and PendingIntent. The same id replaces the earlier notification and,
		// through FLAG_UPDATE_CURRENT, its extras.
		PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(ticker)
				.setContentTitle(title).setContentText(text).setContentIntent(pi).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND).setWhen(System.currentTimeMillis()).getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	public static void quitToBackground(Activity activity) {
		// true moves the task back even when this is not the root activity, so the app goes to the
		// background instead of finishing.
		activity.moveTaskToBack(true);
	}

	// 按屏幕宽度设置侧滑菜单: 左菜单在左侧屏幕外, 右菜单在右侧屏幕外
	public static void resizeLayout(View root, Resources res) {
		// Example: on a 1080-pixel-wide screen, a menu whose layout width is not positive gets 810
		// pixels. The left menu then sits at leftMargin -810, and the right menu is pushed 810
		// pixels past the right edge.
		int screenW = res.getDisplayMetrics().widthPixels;
		View left = root.findViewById(R.id.leftLayout);
		if (left != null) {
			// The cast requires both menus to be direct children of a RelativeLayout.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) left.getLayoutParams();
			lp.width = menuWidth(lp, screenW);
			lp.leftMargin = -lp.width;
			left.setLayoutParams(lp);
		}
		View right = root.findViewById(R.id.rightLayout);
		if (right != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) right.getLayoutParams();
			lp.width = menuWidth(lp, screenW);
			// Once the menu is aligned to the parent's right edge, the negative right margin
			// pushes it off that edge.
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.leftMargin = lp.width;
			lp.rightMargin = -lp.width;
			right.setLayoutParams(lp);
		}
	}

	private static int menuWidth(RelativeLayout.LayoutParams lp, int screenW) {
		// A positive width from the layout is kept. MATCH_PARENT and WRAP_CONTENT are negative
		// constants, so either one gets three quarters of the screen.
		return lp.width > 0 ? lp.width : screenW * 3 / 4;
	}

	public static void showLeftSlideMenu(View root, View.OnClickListener maskListener) {
		slide(root, R.id.leftLayout, true, maskListener);
	}

	public static void hideLeftSlideMenu(View root) {
		slide(root, R.id.leftLayout, false, null);
	}

	public static void showRightSlideMenu(View root, View.OnClickListener maskListener) {
		slide(root, R.id.rightLayout, true, maskListener);
	}

	public static void hideRightSlideMenu(View root) {
		slide(root, R.id.rightLayout, false, null);
	}

	private static void slide(View root, int menuId, boolean show, View.OnClickListener maskListener) {
		if (root == null)
			return;
		// The menu id must exist under root and name a RelativeLayout whose parent is also a
		// RelativeLayout.
		RelativeLayout menu = (RelativeLayout) root.findViewById(menuId);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menu.getLayoutParams();
		boolean left = menuId == R.id.leftLayout;
		// Falls back to the measured width when the layout width is not positive.
		int width = lp.width > 0 ? lp.width : menu.getWidth();
		// 已显示时 leftMargin 为 0 (左菜单) 或 rightMargin 为 0 (右菜单)
		boolean shown = left ? lp.leftMargin >= 0 : lp.rightMargin >= 0;
		// The mask is updated even when the menu is already in the requested state; its listener
		// is replaced only when showing.
		View mask = root.findViewById(R.id.mask);
		if (mask != null) {
			mask.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			if (show)
				mask.setOnClickListener(maskListener);
		}
		// There is nothing to animate when the menu is already where it should be or has no width
		// yet.
		if (show == shown || width <= 0)
			return;
		// The slide takes about eight steps of at least one pixel each; a width of 810 moves 101
		// pixels per step.
		int step = Math.max(1, width / 8);
		// 左菜单显示时右移, 右菜单显示时左移
		if (left != show)
			step = -step;
		// The menu goes in the second slot when it is the left one and in the third slot when it
		// is the right one; execute receives the full width and the signed step.
		new MySlideMenu(null, left ? menu : null, left ? null : menu).execute(width, step);
	}
}
