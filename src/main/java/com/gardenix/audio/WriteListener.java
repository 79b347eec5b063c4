package com.gardenix.audio;

/**
 * Receives the bytes of a recording as they are written to its file (the Ogg Speex stream, page by
 * page), so a caller can forward them while recording goes on.
 */
public interface WriteListener {
	void onStart();
	void onWrite(byte[] buffer);
	void onWrite(byte[] buffer, int offset, int len);
	void onClose();
}
