/*
 * Plays audio through a new MediaPlayer. It reads a local file when one exists at the given path
 * and otherwise uses the URL, and the prepared listener starts playback. The caller keeps the
 * returned player and later hands it to stopPlay, which stops and frees it.
 */
package com.zalmerio.media.audio;

import android.media.MediaPlayer;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.utils.MyFileHelper;

public class MyAudioPlayer {
	public static MediaPlayer startPlay(final String Url, final String filePath, 
			MediaPlayer.OnErrorListener errorListener, MediaPlayer.OnInfoListener infoListener, 
			MediaPlayer.OnCompletionListener completeListener) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnErrorListener(errorListener);
		mediaPlayer.setOnInfoListener(infoListener);
		mediaPlayer.setOnCompletionListener(completeListener);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				//准备完成，立即播放
				mediaPlayer.start();
			}
		});
		
		try {
			mediaPlayer.reset();
			if (MyFileHelper.isFileExist(filePath)) {
				mediaPlayer.setDataSource(filePath);
			} else {
				mediaPlayer.setDataSource(Url);
			}
			
			// prepare() blocks the calling thread until the source is ready, so startPlay should
			// not run on the UI thread for slow URLs.
			mediaPlayer.prepare();
			return mediaPlayer;
		} catch (Exception ex) {
			MyExceptionHelper.printStackTrace(ex);
			// On any failure the player is released before returning null, so callers must check
			// the result.
			mediaPlayer.release();
			return null;
		}
	}

	public static void stopPlay(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
	}
	
}
