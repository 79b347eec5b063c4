/*
 * Format ids for element headers; Decrypter reads only these two.
 */
package com.gardenix.encrypt;

public class EncryptFormat
{
    public static final short FORMAT_TEA = 1;
    public static final short FORMAT_HWQ = 2;
}
