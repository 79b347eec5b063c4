/*
 * Records play time for one audio item under a string key through PlayerTimeRecoder; position
 * stores the last total, so onComplete records the item as played to its end and saves.
 */
package com.gardenix.common.player;

public class PlayTimePersistence {
	private String key = null;
	private long position = 0;
	
	public PlayTimePersistence(String key) {
		this.key = key;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public void onComplete()
	{
		PlayerTimeRecoder.setTime(key, position, position);
		PlayerTimeRecoder.saveRecorder();
	}
	
	public void onProgress(long pos, long total)
	{
		position = total;
		PlayerTimeRecoder.setTime(key, pos, total);
	}
	
	public void save()
	{
		PlayerTimeRecoder.saveRecorder();
	}
}
