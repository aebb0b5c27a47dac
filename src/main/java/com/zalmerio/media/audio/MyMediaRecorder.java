/*
 * Starts a microphone recording to a raw AMR-NB file and stops it later. The caller holds the
 * returned MediaRecorder between the two calls.
 */
package com.zalmerio.media.audio;

import android.media.MediaRecorder;

import com.zalmerio.base.MyExceptionHelper;

import java.io.File;

/**
 * Voice recording to an AMR file from the microphone.
 */
public class MyMediaRecorder {
	// 开始录音, 失败返回 null
	public static MediaRecorder startRecord(String fileName) {
		MediaRecorder recorder = new MediaRecorder();
		try {
			File file = new File(fileName);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			// MediaRecorder requires this order (source, format, encoder, file) before prepare.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(fileName);
			recorder.prepare();
			recorder.start();
			return recorder;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			// Released on failure so the microphone is not held by a recorder nobody owns.
			recorder.release();
			return null;
		}
	}

	// 停止录音 (录音太短时 stop 会抛出 RuntimeException)
	public static void stopRecord(MediaRecorder recorder) {
		if (recorder == null)
			return;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			MyExceptionHelper.printStackTrace(e);
		}
		// release runs even when stop threw, so the recorder is always freed.
		recorder.release();
	}
}
