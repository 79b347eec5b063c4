package com.gardenix.encrypt;

import cn.poco.utils.JniUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the format Decrypter reads: the magic "FET0" and 2 reserved bytes once, then per
 * writeStream call one element: 2-byte format, 2-byte flag, 1 reserved byte, 4-byte block size,
 * 1-byte padding, 4-byte total length (plaintext plus padding), all little-endian, followed by the
 * body. The body is padded with zero bytes to a multiple of 8 (the TEA block) and encrypted chunk by
 * chunk in the block size, the same chunks Decrypter.InputElement.read() decrypts.
 */
public class Encrypter
{
    private OutputStream output;
    private byte[] key;
    private int blockSize = Decrypter.DEFAULT_BLOCKSIZE;
    private boolean headerWritten = false;

    public Encrypter(OutputStream output, byte[] key)
    {
        this.output = output;
        this.key = key;
    }

    /**
     * Rounded down to a multiple of 8 so that every chunk but the last holds whole TEA blocks.
     */
    public void setBlockSize(int blockSize)
    {
        blockSize = blockSize - blockSize % 8;
        this.blockSize = blockSize < 8 ? 8 : blockSize;
    }

    /**
     * Writes the rest of input as one element. format is one of EncryptFormat, or 0 for the
     * default, TEA (the callers pass 0 and want the data encrypted; a 0 in the header would mean
     * "not encrypted", which Decrypter refuses). HWQ cannot be written: no HWQ cipher is available
     * (cn.poco.utils.JniUtils offers none). flag is stored as it is. Returns false on a read or
     * write error, an empty input, an input of 2 GB or more, or a format other than 0 or TEA.
     */
    public boolean writeStream(InputStream input, short format, short flag)
    {
        if(format == 0)
            format = EncryptFormat.FORMAT_TEA;
        if(format != EncryptFormat.FORMAT_TEA)
            return false;
        try
        {
            long length;
            byte[] data = null;
            if(input instanceof FileInputStream)
            {
                // A file is streamed; its remaining length gives the header's total length.
                FileInputStream fis = (FileInputStream) input;
                length = fis.getChannel().size() - fis.getChannel().position();
            }else
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int len;
                while((len = input.read(buf)) != -1)
                {
                    bos.write(buf, 0, len);
                }
                data = bos.toByteArray();
                length = data.length;
            }
            int padding = (int) ((8 - length % 8) % 8);
            if(length <= 0 || length + padding > Integer.MAX_VALUE)
                return false;
            int totalLength = (int) length + padding;

            if(!headerWritten)
            {
                output.write(new byte[]{'F', 'E', 'T', '0', 0, 0});
                headerWritten = true;
            }
            output.write(shortToBytes(format));
            output.write(shortToBytes(flag));
            output.write(0);
            output.write(intToBytes(blockSize));
            output.write(padding);
            output.write(intToBytes(totalLength));

            int dataPos = 0;
            int written = 0;
            while(written < totalLength)
            {
                int chunkLength = Math.min(blockSize, totalLength - written);
                byte[] chunk = new byte[chunkLength];
                // The padding bytes at the end of the last chunk stay 0.
                int want = (int) Math.min(chunkLength, length - written);
                if(data != null)
                {
                    System.arraycopy(data, dataPos, chunk, 0, want);
                    dataPos += want;
                }else
                {
                    int size = 0;
                    while(size < want)
                    {
                        int len = input.read(chunk, size, want - size);
                        if(len == -1)
                            return false;
                        size += len;
                    }
                }
                JniUtils.teaEncrypt(chunk, key);
                output.write(chunk);
                written += chunkLength;
            }
            output.flush();
            return true;
        }catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] shortToBytes(int value)
    {
        return new byte[]{(byte) (value & 0xff), (byte) (value >> 8 & 0xff)};
    }

    private static byte[] intToBytes(int value)
    {
        return new byte[]{(byte) (value & 0xff), (byte) (value >> 8 & 0xff),
                (byte) (value >> 16 & 0xff), (byte) (value >> 24 & 0xff)};
    }
}
