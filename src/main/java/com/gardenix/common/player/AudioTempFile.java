/*
 * Returns a path in an SD-card cache directory, creating it if needed; successive calls alternate
 * between two file names, starting with suffix 1.
 */
package com.gardenix.common.player;

import com.gardenix.utils.Utils;

import java.io.File;

public class AudioTempFile {
	private static int counter = 0;
	
	// Alternates between two temp files
	public static String getTempFile()
	{
		counter = (counter + 1) % 2;
		String cacheDir = Utils.getSdcardPath() + "/Dowhat/appdata/cache";
		
		File f = new File(cacheDir);
		if(!f.exists())
			f.mkdirs();
		return cacheDir + "/audiotempfile" + counter + ".tmp";
	}
}
