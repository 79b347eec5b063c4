/*
 * Reads a container stream that opens with the four bytes F, E, T, 0 and two more header bytes,
 * followed by elements, each a header giving cipher format, flag, block size, padding count and
 * total length, and then its body. nextElement checks the file header once, then parses an element
 * header and returns an InputElement bound to the same stream. The caller pulls the body through
 * InputElement.read, which returns one decrypted block per call and trims the padding from the
 * last. Multi-byte numbers are little-endian, decoded by byteToInt.
 */
package com.gardenix.encrypt;

import cn.poco.utils.JniUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Decrypter
{
    public static final int DEFAULT_BLOCKSIZE = 1024 * 100;

    public static class InputElement
    {

        private InputStream stream;
        private int readedLength;
        private byte[] buffer;
        private byte[] key;
        private int totalLength;

        private boolean eof = false;

        public int getBlockSize()
        {
            return blockSize;
        }

        private int blockSize = DEFAULT_BLOCKSIZE;

        private int flag = 0;

        public int getFlag()
        {
            return flag;
        }

        public int getFormat()
        {
            return format;
        }

        private int format = 0; //0为不加密，1为TEA加密，2为HWQ加密

        private int padding = 0; // 被添加的字节

        public int getLength()
        {
            return totalLength - padding;
        }

        @Override
        public InputElement clone()
        {
            InputElement element = new InputElement();
            element.blockSize = this.blockSize;
            element.padding = this.padding;
            element.flag = this.flag;
            element.format = this.format;
            element.eof = this.eof;
            element.stream = this.stream;
            element.key = this.key;
            element.totalLength = this.totalLength;
            element.readedLength = this.readedLength;
            return element;
        }

        /**
         * Reads a full block while at least blockSize bytes remain, otherwise the remainder,
         * stopping early at end of stream; returns null once the element is done.
         */
        public byte[] read() throws IOException
        {
            if(eof)
            {
                return null;
            }

            int size = 0;

            int readLength = this.totalLength - readedLength;
            if(readLength >= blockSize)
            {
                if(buffer == null || buffer.length != blockSize)
                {
                    buffer = new byte[blockSize];
                }
                while(size < buffer.length)
                {
                    int len = stream.read(buffer, size, buffer.length - size);
                    if(len == -1)
                    {
                        eof= true;
                        break;
                    }
                    size = size + len;
                }
                if(size < buffer.length)
                {
                    buffer = Arrays.copyOf(buffer, size);
                }
                readedLength = readedLength + size;

            }else if(readLength > 0)
            {
                buffer = new byte[readLength];
                while(size < buffer.length)
                {
                    int len = stream.read(buffer, size, buffer.length - size);
                    if(len == -1)
                    {
                        eof = true;
                        break;
                    }
                    size = size + len;
                }
                if(size < buffer.length)
                {
                    buffer = Arrays.copyOf(buffer, size);
                }
                readedLength = readedLength + size;
            }


            if(readedLength >= totalLength)
            {
                eof = true;
            }

            // The buffer is handed to the native routine for the element's format; any other
            // format value leaves the bytes as read.
            switch(this.format)
            {
                case EncryptFormat.FORMAT_TEA:
                    JniUtils.teaDecrypt(buffer,key);
                    break;
                case EncryptFormat.FORMAT_HWQ:
                    JniUtils.hwqDecrypt(buffer, key);
                    break;
            }

            // 截掉被自己加的几个字节
            if(eof)
            {
                // Uses the bytes remaining before this call: with totalLength 250, blockSize 100
                // and padding 6, the third call reads 50 bytes and keeps 44.
                int len = readLength - padding;
                if(len > 0 && len < buffer.length)
                {
                    buffer = Arrays.copyOf(buffer, len);
                }
            }
            return buffer;
        }

        public boolean isReaded()
        {
            return this.eof;
        }

        public void setReadedLength(int readedLength)
        {
            this.readedLength = readedLength;
        }

        public void setStream(InputStream stream)
        {
            this.eof = false;
            this.stream = stream;
        }
    }

    private InputStream input;
    private InputElement currentElement;
    private byte[] key = null;

    public  Decrypter(InputStream input, byte[] key)
    {
        this.key = key;
        this.input = input;
    }

    private boolean headerChecked = false;
    /**
     * A short stream leaves zeros in the array, so the magic test fails; the two bytes after the
     * magic are read and ignored.
     */
    private boolean checkHeader()
    {
        boolean flag = true;

        byte[] head = new byte[2];
        byte[] bytes = new byte[4];

        try
        {
            readFully(bytes);
            if(bytes[0] != 'F' || bytes[1] != 'E' || bytes[2] != 'T' || bytes[3] != '0')
            {
                // 文件格式错误
                return false;
            }

            readFully(head);
        }catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return flag;
    }

    /**
     * Four or more bytes use the first four, two or three use the first two, otherwise the first
     * byte; e.g. {0x01, 0x02} gives 0x0201 = 513.
     */
    public int byteToInt(byte[] bytes)
    {
        int num = 0;
        if(bytes.length >= 4)
        {
            num =  (bytes[0]&0xff) | (bytes[1]<<8 & 0xff00)
                    | (bytes[2]<<16 & 0xff0000) | (bytes[3]<<24 & 0xff000000);
        }else if(bytes.length>=2)
        {
            num =  (bytes[0]&0xff) | (bytes[1]<<8 & 0xff00);
        }else
        {
            num = bytes[0] & 0xff;
        }
        return num;
    }

    /**
     * Loops because one read may return fewer bytes; returns -1 at end of stream, leaving the
     * array partly filled.
     */
    private int readFully(byte[] b) throws IOException
    {
        int size = 0;
        while(size < b.length)
        {
            int n = this.input.read(b, size, b.length - size);
            if(n == -1)
            {
                return -1;
            }
            size = size + n;
        }
        return size;
    }

    /**
     * The file header is checked until it passes once. Then, if there is no element or the last
     * one is fully read, a 14-byte element header is parsed and the new element returned;
     * otherwise null is returned.
     */
    public InputElement nextElement()
    {
        InputElement element = null;

        if(!headerChecked)
        {
            if(!checkHeader())
                return element;
            headerChecked = true;
        }
        if(currentElement == null || currentElement.isReaded())
        {
            element = new InputElement();
            element.key = this.key;
            byte[] txt = new byte[2];
            byte[] number = new byte[4];
            int len = 0;
            try
            {
                // 加密类型
                len = readFully(txt);
                element.format = byteToInt(txt);

                // 标志位
                len = readFully(txt);
                element.flag = byteToInt(txt);

                // 跳过一个字节
                len = this.input.read();

                len = readFully(number);
                element.blockSize = byteToInt(number);

                len = this.input.read();
                element.padding = len;

                len = readFully(number);
                element.totalLength = byteToInt(number);

                element.stream = this.input;
                // len holds the result of the last readFully here; a missing padding byte shows up
                // as padding -1.
                if(len == -1 || element.blockSize <= 0 || element.totalLength <= 0 || element.padding < 0)
                    element = null;

            }catch(Exception e)
            {
                e.printStackTrace();
                element = null;
            }
            // Format 0 and unknown formats are rejected, so any element returned has TEA or HWQ
            // format.
            if(element != null && element.format != EncryptFormat.FORMAT_HWQ && element.format != EncryptFormat.FORMAT_TEA)
                element = null;
            currentElement = element;
        }
        return element;
    }
}
