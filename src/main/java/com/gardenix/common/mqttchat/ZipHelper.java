package com.gardenix.common.mqttchat;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates the zlib blocks that carry a batch of history messages (see
 * MQTTConnection.subscribeComplete).
 */
public class ZipHelper {

	/**
	 * Returns the inflated bytes of a zlib stream. A broken stream gives the bytes inflated
	 * before the fault.
	 */
	public static byte[] unZipByte(byte[] data) {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		byte[] buffer = new byte[1024];
		try {
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buffer, 0, count);
			}
		} catch (DataFormatException e) {
			e.printStackTrace();
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
