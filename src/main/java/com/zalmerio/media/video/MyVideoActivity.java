/*
 * Full-screen video screen that hands playback to a background task queue instead of driving
 * MediaPlayer itself. Once the surface exists it queues task 5 with the URL, the surface and
 * itself as listener, and the built player comes back through refresh into mediaPlayer. Stopping
 * goes the other way: the back button, completion or onPause queue task 6 with the player, and
 * refresh for type 6 clears the field and finishes. Player callbacks reach the views through
 * msgHandler, which drives the seek bar and the control and loading panels. A wake lock keeps the
 * screen on between onResume and onPause.
 */
package com.zalmerio.media.video;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalmerio.base.MyLogger;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.activity.IActivity;
import com.zensaro.teachers.R;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyVideoActivity extends Activity implements IActivity,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, IVideoPlayer {
	private static String TAG = ".MyVideoActivity";
	private static boolean DEBUG = false;

	private SeekBar skbProgress = null;
	/**
	 * Screen-bright lock created in onCreate and held from onResume until onPause;
	 * ON_AFTER_RELEASE keeps the screen lit a little longer after release.
	 */
	PowerManager.WakeLock mWakeLock = null;
	/**
	 * Null until refresh receives the player from task 5, and set back to null once task 6 reports
	 * back.
	 */
	private MediaPlayer mediaPlayer = null;
	private SurfaceHolder surfaceHolder = null;
	private String url;
	private String fileName;
	private String filePath;
	/**
	 * Seek target in milliseconds, updated while the thumb moves and applied when the drag ends.
	 */
	int progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLogger.d(DEBUG, TAG, "onCreate");

		// Registered with TaskService here and removed by name in onDestroy.
		TaskService.putToActivityList(this);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.videoplayer_activity);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
				PowerManager.ON_AFTER_RELEASE, TAG);

		this.mediaPlayer = null;

		// 获取输入参数
		this.fileName = this.getIntent().getStringExtra("FileName");
		MyLogger.d(DEBUG, TAG, "getIntent, FilePath=" + filePath);
		this.filePath = this.getIntent().getStringExtra("FilePath");
		MyLogger.d(DEBUG, TAG, "getIntent, FilePath=" + filePath);
		// FileName is only used as the title text; Url is what surfaceCreated passes to the
		// playback task.
		this.url = this.getIntent().getStringExtra("Url");
		MyLogger.d(DEBUG, TAG, "getIntent, Url=" + url);

		SurfaceView surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView1);
		surfaceView.setOnClickListener(this);
		surfaceHolder = surfaceView.getHolder();
		// 通过该方法使SurfaceHolder.Callback回调方法可用
		surfaceHolder.addCallback(this);
		// Older Android needs push buffers for MediaPlayer to render into this surface; newer
		// versions set it on their own.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		TextView txvTitle = (TextView) findViewById(android.R.id.title);
		txvTitle.setText(this.fileName);

		((CheckBox) findViewById(R.id.btn_play)).setOnCheckedChangeListener(
				new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton btnView, boolean isCheck) {
						// Checked means paused: checking pauses only a playing player, unchecking
						// starts any existing one.
						if (isCheck) {
							if (mediaPlayer != null && mediaPlayer.isPlaying()) {
								mediaPlayer.pause();
							}
						} else {
							if (mediaPlayer != null) {
								mediaPlayer.start();
							}
						}
					}
				});
		this.skbProgress = (SeekBar) this.findViewById(R.id.skbProgress);
		this.skbProgress.setOnSeekBarChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyLogger.d(DEBUG, TAG, "onResume");
		mWakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyLogger.d(DEBUG, TAG, "onPause");
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		if (this.mediaPlayer != null) {
			this.onBackClick(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyLogger.d(DEBUG, TAG, "onDestroy");
		TaskService.removeActivityByName("MyVideoActivity");
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (mediaPlayer != null) {
			// Maps the bar position to milliseconds, e.g. progress 25 on a bar of max 100 with a
			// 200000 ms clip gives 25 * 200000 / 100 = 50000. This also runs for setProgress calls
			// from msgHandler, since fromUser is not checked.
			this.progress = progress * mediaPlayer.getDuration() / seekBar.getMax();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mediaPlayer != null) {
			// Seeking only when the finger lifts avoids a seek for every step of the drag.
			mediaPlayer.seekTo(progress);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		MyLogger.d(DEBUG, TAG, "surfaceCreated called");

		// Now that there is a surface to draw on, task 5 is queued to build and start the player;
		// this object serves as completion, size-change and IVideoPlayer callback, and the result
		// returns through refresh.
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("URL", this.url);
		param.put("Location", "");
		param.put("FileType", 1);
		param.put("SurfaceHolder", surfaceHolder);
		param.put("CompleteListener", this);
		param.put("VideoSizeChangedListener", this);
		param.put("IVideoPlayer", this);
		taskList.add(new ServiceTask(5, param));
		TaskService.AddToTaskQuene(false, taskList);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		MyLogger.d(DEBUG, TAG, "surfaceChanged called");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		MyLogger.d(DEBUG, TAG, "surfaceDestroyed called");
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
		MyLogger.d(DEBUG, TAG, "onVideoSizeChanged called");
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		MyLogger.d(DEBUG, TAG, "onPrepared called");
		mediaPlayer.start();
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		MyLogger.d(DEBUG, TAG, "onCompletion called");
		// The end of the clip stops without asking, through the same task 6 path as leaving.
		this.onBackClick(false);
	}

	@Override
	public void onVideoPlay() {
		// Message 2 hides the control and loading panels; going through msgHandler moves the view
		// change onto the main thread.
		msgHandler.sendEmptyMessage(2);
	}

	@Override
	public void onVideoPause() {
	}
	
	@Override
	public void onVideoBufferingUpdate(int percent) {
		// Sends message 0, which redraws the seek bar from the current playback position; arg1
		// carries the buffered percent.
		Message dmsg = msgHandler.obtainMessage();
		dmsg.what = 0;
		dmsg.arg1 = percent;
		msgHandler.sendMessage(dmsg);
	}

	/**
	 * With bAsk, a confirm dialog guards the stop and Cancel only dismisses it; without it, task 6
	 * is queued at once. Either way the activity finishes only when refresh sees task 6 come back.
	 */
	private void onBackClick(boolean bAsk) {
		if (bAsk) {
			MyUIHelper.showConfirmDialog(MyVideoActivity.this, 
					this.getString(R.string.app_name), "是否退出播放？", this.getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							List<ServiceTask> taskList = new ArrayList<ServiceTask>();
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("FileType", 1);
							param.put("MediaPlayer", mediaPlayer);
							taskList.add(new ServiceTask(6, param));
							TaskService.AddToTaskQuene(false, taskList);
						}
					}, this.getString(R.string.btn_cancel), MyUIHelper.DismissClick);
		} else {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("FileType", 1);
			param.put("MediaPlayer", mediaPlayer);
			taskList.add(new ServiceTask(6, param));
			TaskService.AddToTaskQuene(false, taskList);
		}
	}
	
	/**
	 * Created as a field, so it runs on the main thread and may touch views. Message 0 syncs the
	 * seek bar to the playback position, 1 shows and 2 hides the control and loading panels, and 3
	 * sets the buffered secondary progress.
	 */
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				int currentPosition = mediaPlayer.getCurrentPosition();
				int duration = mediaPlayer.getDuration();
				if (duration > 0) {
					// Inverse of onProgressChanged: 50000 ms into a 200000 ms clip on a bar of max
					// 100 gives 100 * 50000 / 200000 = 25. It is skipped while the duration is 0
					// or less.
					long pos = skbProgress.getMax() * currentPosition / duration;
					skbProgress.setProgress((int) (pos));
				}
			} else if (msg.what == 1) {
				MyVideoActivity.this.findViewById(R.id.field_control).setVisibility(View.VISIBLE);
				MyVideoActivity.this.findViewById(R.id.field_loading).setVisibility(View.VISIBLE);
			} else if (msg.what == 2) {
				MyVideoActivity.this.findViewById(R.id.field_control).setVisibility(View.INVISIBLE);
				MyVideoActivity.this.findViewById(R.id.field_loading).setVisibility(View.INVISIBLE);
			} else if (msg.what == 3) {
				int percent = msg.arg1;
				skbProgress.setSecondaryProgress(percent);
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btn_back:
			this.onBackClick(true);
			break;
		case R.id.surfaceView1:
			View fieldControl = (View)findViewById(R.id.field_control);
			// Tapping the video toggles the control panel between visible and invisible; GONE is
			// left as it is.
			int nVisible = fieldControl.getVisibility();
			if (nVisible == View.VISIBLE) {
				fieldControl.setVisibility(View.INVISIBLE);
			} else if (nVisible == View.INVISIBLE) {
				fieldControl.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// BACK键
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				onBackClick(true);
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void init(int taskType, Object result) {
		
	}

	@Override
	public void refresh(int taskType, Object result) {
		// The task 5 result is a map whose Result of 0 means a player was built; for any other
		// value mediaPlayer stays null.
		if (taskType == 5) {
			@SuppressWarnings("unchecked")
			Map<String, Object> res = (Map<String, Object>) result;

			int nResult = (Integer) res.get("Result");
			if (nResult == 0) {
				this.mediaPlayer = (MediaPlayer) res.get("MediaPlayer");
			}
		} else if (taskType == 6) {
			// The reference is dropped before finishing so later callbacks see no player.
			this.mediaPlayer = null;
			this.finish();
		}
	}

}
