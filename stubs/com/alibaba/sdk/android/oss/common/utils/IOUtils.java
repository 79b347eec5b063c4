// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.common.utils.IOUtils.
package com.alibaba.sdk.android.oss.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class IOUtils {
	/**
	 * Reads length bytes from the stream, fewer only if it ends first (the array is then cut to
	 * what was read).
	 */
	public static byte[] readStreamAsBytesArray(InputStream in, int length) throws IOException {
		byte[] buffer = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(buffer, read, length - read);
			if (n == -1) {
				return Arrays.copyOf(buffer, read);
			}
			read += n;
		}
		return buffer;
	}
}
