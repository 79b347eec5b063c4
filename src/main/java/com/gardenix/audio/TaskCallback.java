package com.gardenix.audio;

/**
 * Called once when a recording task has finished and its file is closed. AudioRecordHandler
 * passes the path of the file it wrote.
 */
public interface TaskCallback {
	void callback(Object parameter);
}
