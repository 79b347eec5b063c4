/*
 * Round-trip tests for the encryption stream classes: bytes that Encrypter writes with a given
 * format and flag are read back through a Decrypter and compared with the input. A PNG sealed with
 * EncryptUtils is also opened again as a Bitmap. The decrypt helper drains the Decrypter's first
 * element, so each encrypted stream here is read as a single element.
 */
package com.gardenix.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncrypterTest {

	/**
	 * Concatenates the chunks of the first element until read() returns null; any later elements
	 * are ignored.
	 */
	static byte[] decrypt(byte[] file, byte[] key) throws Exception {
		Decrypter.InputElement element = new Decrypter(new ByteArrayInputStream(file), key).nextElement();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf;
		while ((buf = element.read()) != null)
			out.write(buf);
		return out.toByteArray();
	}

	@Test
	public void encryptedFileDecryptsToTheSameBytes() throws Exception {
		// several 1024-byte blocks and a last one that needs padding
		byte[] plain = new byte[3 * 1024 + 501];
		// A fixed seed keeps the 3 * 1024 + 501 = 3573 bytes the same on every run.
		new Random(7).nextBytes(plain);
		File src = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plain.bin");
		FileOutputStream fos = new FileOutputStream(src);
		fos.write(plain);
		fos.close();
		byte[] key = "ab12cd34".getBytes();

		// as M3u8UploaderImpl and EncryptUtils write (format 0: the default, TEA; flag 2), from a file
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Encrypter encrypter = new Encrypter(out, key);
		// Set before writeStream; the second case below leaves the block size at its default.
		encrypter.setBlockSize(1024);
		FileInputStream in = new FileInputStream(src);
		assertTrue(encrypter.writeStream(in, (short) 0, (short) 2));
		in.close();
		byte[] file = out.toByteArray();
		// The output starts with the four ASCII bytes FET0.
		assertTrue(new String(file, 0, 4, "US-ASCII").equals("FET0"));
		// The bytes ending three before the end of the output, as long as the input, must not
		// equal the input, so the payload is not stored as plain bytes.
		assertFalse(Arrays.equals(plain, Arrays.copyOfRange(file, file.length - plain.length - 3, file.length - 3)));
		assertArrayEquals(plain, decrypt(file, key));

		Decrypter.InputElement element = new Decrypter(new ByteArrayInputStream(file), key).nextElement();
		// The format and flag passed to writeStream come back from the element.
		assertEquals(EncryptFormat.FORMAT_TEA, element.getFormat());
		assertEquals(2, element.getFlag());

		// TEA named explicitly, from a plain stream, with the default block size
		out = new ByteArrayOutputStream();
		assertTrue(new Encrypter(out, key).writeStream(new ByteArrayInputStream(plain), EncryptFormat.FORMAT_TEA, (short) 0));
		assertArrayEquals(plain, decrypt(out.toByteArray(), key));
		// no HWQ cipher to write with
		assertFalse(new Encrypter(new ByteArrayOutputStream(), key).writeStream(new ByteArrayInputStream(plain), EncryptFormat.FORMAT_HWQ, (short) 0));
	}

	/** A picture sealed as a published work is, under a name without a dot, opens again with its key of 16 symbols. */
	@Test
	public void sealedPictureWithoutExtensionOpensAgain() throws Exception {
		byte[] key = EncryptUtils.getKey();
		// The round trip below uses this 16-byte key.
		assertEquals(16, key.length);
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo");
		FileOutputStream out = new FileOutputStream(photo);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		String sealed = EncryptUtils.encrypt(photo.getPath(), key, (short) 0, (short) 2);
		// Before decoding, the key goes through a String and back to bytes with the platform
		// default charset.
		Bitmap shown = EncryptUtils.decrypterImage(sealed, new String(key).getBytes());
		// The centre pixel of the 40 by 30 bitmap must still be the colour it was erased to.
		assertEquals(Color.RED, shown.getPixel(20, 15));
	}
}
