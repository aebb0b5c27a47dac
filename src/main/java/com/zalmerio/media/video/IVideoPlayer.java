/*
 * Callbacks a player reports to its screen: playback started, paused, and buffering percent.
 */
package com.zalmerio.media.video;

public interface IVideoPlayer {
	void onVideoPlay();
	void onVideoPause();
	void onVideoBufferingUpdate(int percent);
}
