/*
 * Stand-in for the Pili PLDroid player's com.pili.pldroid.player.IMediaController (not served on
 * Maven Central): the controller a PLVideoView / PLVideoTextureView shows over the video, and the
 * player interface it drives.
 */
package com.pili.pldroid.player;

import android.view.View;

public interface IMediaController {
	interface MediaPlayerControl {
		void start();
		void pause();
		long getDuration();
		long getCurrentPosition();
		void seekTo(long pos);
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
	}

	void setMediaPlayer(MediaPlayerControl player);
	void setAnchorView(View view);
	void show();
	void show(int timeout);
	void hide();
	boolean isShowing();
}
