/*
 * Builds and controls a video MediaPlayer that renders into a given SurfaceHolder. initPlayer
 * wires listeners and a data source but does not prepare. startPlay then calls prepareAsync, and
 * the prepared listener starts playback and tells the screen through IVideoPlayer. The
 * IVideoPlayer sits in a static field shared by every player, so the most recent initPlayer call
 * decides which screen gets play and buffering callbacks. stopPlay stops and releases a player,
 * which must not be used afterwards.
 */
package com.zalmerio.media.video;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyUtils;

import java.io.File;
import java.io.FileInputStream;

public class MyVideoPlayer {
	private static final String TAG = ".MyVideoPlayer";
	private static final boolean DEBUG = false;
	/**
	 * Replaced on each initPlayer call; the listeners read it at callback time and skip
	 * notification when it is null.
	 */
	private static IVideoPlayer iVideoPlayer;
	
	/**
	 * Forwards the buffered percent unchanged, and catches exceptions thrown by the screen so they
	 * stay inside this callback.
	 */
	private static MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			try {
				//percent为当前已经缓冲的文件百分比
				if (iVideoPlayer != null) {
					iVideoPlayer.onVideoBufferingUpdate(percent);
				}
			} catch (Exception ex) {
				MyExceptionHelper.printStackTrace(ex);
			}
		}
	};
	
	private static MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			//准备完成，立即播放
			mediaPlayer.start();
						
			if (iVideoPlayer != null) {
				iVideoPlayer.onVideoPlay();
			}
		}
	};
	
	private static MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(android.media.MediaPlayer mp, int what, int extra) { 
			MyLogger.e(DEBUG, TAG, "OnErrorListener(" + what + "," + extra + ")");
			if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
				MyLogger.e(DEBUG, TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
			} else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
				MyLogger.e(DEBUG, TAG, "MEDIA_ERROR_SERVER_DIED");
			} else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				MyLogger.e(DEBUG, TAG, "MEDIA_ERROR_UNKNOWN");
			}
			// Returning false leaves the error unhandled, so MediaPlayer goes on to call the
			// completion listener.
			return false; 
		} 
	}; 
	
	private static MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) { 
			MyLogger.e(DEBUG, TAG, "OnInfoListener(" + what + "," + extra + ")");
			
	        if (what == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
	        	// This case logs even when DEBUG is off.
	        	MyLogger.e(true, TAG, "音频和视频数据不正确地交错");
	        } else if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
	        	MyLogger.e(DEBUG, TAG, "媒体不能正确定位");
	        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
	        	MyLogger.e(DEBUG, TAG, "设备无法播放视频");
	        } else if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
	        	MyLogger.e(DEBUG, TAG, "新的元数据可用");
	        } else if (what == MediaPlayer.MEDIA_INFO_UNKNOWN) {
	        	MyLogger.e(DEBUG, TAG, "未知提示信息");
	        }
			return false; 
		} 
	}; 
	
	public static MediaPlayer initPlayer(final String Url, final String filePath, 
			SurfaceHolder surfaceHolder, MediaPlayer.OnCompletionListener completeListener,
			MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener,
			IVideoPlayer iVideoPlayer) {
		// Set before the player exists so its first callbacks already reach this caller.
		MyVideoPlayer.iVideoPlayer = iVideoPlayer;
		
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
		mediaPlayer.setOnCompletionListener(completeListener);
		mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
		
		if (errorListener != null) { 
			mediaPlayer.setOnErrorListener(errorListener); 
		}      
        if (infoListener != null) { 
        	mediaPlayer.setOnInfoListener(infoListener); 
        } 
         
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);// 设置播放类型
			// A blank or missing path falls back to the URL; otherwise the file is opened and
			// passed as a descriptor.
			if (MyUtils.isBlank(filePath) || !MyFileHelper.isFileExist(filePath)) {
				mediaPlayer.setDataSource(Url);
			} else {
				File file = new File(filePath);
				FileInputStream fis = new FileInputStream(file);
				try {
					mediaPlayer.setDataSource(fis.getFD());   
				} finally {
					// The stream is closed whether or not setDataSource succeeds.
					fis.close();
				}
			}
	        mediaPlayer.setDisplay(surfaceHolder);        
		} catch (Exception ex) {
			MyExceptionHelper.printStackTrace(ex);
			// Any failure releases the half-built player and returns null, so callers must check
			// before startPlay.
			mediaPlayer.release();
			return null;
		}
		
        return mediaPlayer;
	}
	
	public static void startPlay(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			// Asynchronous, so this returns at once; playback begins in preparedListener.
			mediaPlayer.prepareAsync();
		}
	}
	
	public static void pause(MediaPlayer mediaPlayer) {
	
	}
	
	public static void resume(MediaPlayer mediaPlayer) {
	
	}

	public static void stopPlay(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
	}
	
}
