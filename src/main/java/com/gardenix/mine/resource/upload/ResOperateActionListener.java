package com.gardenix.mine.resource.upload;

/**
 * Actions the user takes on a running transfer; each uploader/downloader stops its own work on
 * them.
 */
public interface ResOperateActionListener {
	/**
	 * The transfer was deleted: stop and do not resume it.
	 */
	void onDelete();

	/**
	 * The transfer was paused: stop, a later start resumes it.
	 */
	void onPause();
}
