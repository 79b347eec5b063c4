/*
 * File-level helpers around Encrypter and Decrypter: they decrypt a FET file to a temp file or
 * straight to a Bitmap, test for the FET magic, make random keys and encrypt a file into the app
 * temp folder. The decrypt helpers build on each other: decrypterImage goes through the
 * context-free decrypter, which names the output file and calls the stream-level decrypter.
 */
package com.gardenix.encrypt;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.gardenix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

public class EncryptUtils
{
    /**
     * Writes only the first element's body to outfilePath and returns that path; with no valid
     * element no output file is made and null is returned. Both streams are closed in finally.
     */
    public static String decrypter(String filepath, String outfilePath, byte[] key) throws IOException
    {

        InputStream input = null;

        input = new FileInputStream(filepath);
        OutputStream output = null;
        String outFile = null;
        try
        {
            Decrypter decrypter = new Decrypter(input, key);
            Decrypter.InputElement element = decrypter.nextElement();
            if(element != null)
            {
                outFile = outfilePath;
                byte[] bssss = null;
                output = new FileOutputStream(outfilePath);
                while((bssss = element.read()) != null){
                    output.write(bssss);
                };
            }
        }
        finally
        {
            if(output != null)
                output.close();
            input.close();
        }

        return outFile;
    }

    public static String decrypter(String filepath, byte[] key, Context cxt) throws IOException // 自定义解密(只需传要解密的文件路径)
    {
        String outFile = null;
        // Returns null for an empty path or a null key, and also when the stream-level call finds
        // no valid element.
        if(! TextUtils.isEmpty(filepath) && key != null)
        {
            String filedir = null;
            String extraName = null;
            // Output goes to the app files dir when a context is given, else to the shared temp
            // folder. The name is temp, then the current millis, then the source extension:
            // /x/pic.png becomes temp<millis>.png, and .jpg is used when the path has no dot.
            if(cxt == null)
            {
                filedir = Utils.getSdcardPath()+"/Dowhat/appdata/temp";
            }else
            {
                filedir = cxt.getFilesDir().getAbsolutePath();
            }
            File dir = new File(filedir);
            if(!dir.exists())
            {
                dir.mkdirs();
            }

            if (filepath.lastIndexOf(".") >= 0)
                extraName = filepath.substring(filepath.lastIndexOf("."), filepath.length());
            if(extraName == null || extraName.length() == 0)
                extraName = ".jpg";
            String outfile = filedir + "/temp" + System.currentTimeMillis() + extraName;
            outFile = decrypter(filepath, outfile, key);
        }
        return outFile;
    }

    public static Bitmap decrypterImage(String filepath, byte[] key)
    {
        if(! TextUtils.isEmpty(filepath) && key != null)
        {
            try
            {
                String path = decrypter(filepath, key, null);
                // The temp file is decoded at Utils.getRealPixel2(640) and deleted right after;
                // any exception yields null.
                Bitmap bmp = Utils.decodeFile(path, Utils.getRealPixel2(640));
                Utils.delFiles(new String[]{path});
                return bmp;
            }catch(Exception e)
            {

            }
        }
        return null;
    }

    /**
     * Keys are 16 symbols from 36 lowercase letters and digits, 36^16 ≈ 8e24, about 82 bits.
     */
    private static byte[] alphabet = new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
            'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
    public static byte[] getKey()
    {
        // Each byte is drawn uniformly by SecureRandom from the alphabet, so the key is printable
        // ASCII.
        SecureRandom random = new SecureRandom();
        byte[] key = new byte[16];
        for(int i = 0; i < key.length; i++)
        {
            key[i] = alphabet[random.nextInt(alphabet.length)];
        }
        return key;
    }

    /**
     * 判断是否为FET文件
     * @param filepath 文件路径
     */
    public static boolean isFETFile(String filepath)
    {
        boolean flag = false;
        try
        {
            FileInputStream input = null;
            // Any exception, such as a missing file, gives false; a file shorter than four bytes
            // leaves zeros in head and fails the test.
            input = new FileInputStream(filepath);
            byte[] head = new byte[4];
            input.read(head);
            if(head[0] == 'F' && head[1] == 'E' && head[2] == 'T' && head[3] == '0')
                flag = true;
            input.close();
        }catch(Exception e)
        {

        }
        return flag;
    }

    /***
     *
     * @param filepath 文件（绝对）路径
     * @param key key
     * @param format 加密算法格式，参见EncryptFormat
     * @param flag 标志位
     * @throws FileNotFoundException
     */
    public static String encrypt(String filepath, byte[] key, short format, short flag) throws FileNotFoundException
    {
        String outFile = null;
        if(!TextUtils.isEmpty(filepath))
        {
            String filename = null;
            // The output name is the last path segment, e.g. /x/y/photo.jpg gives
            // .../Dowhat/appdata/temp/photo.jpg; an existing file of that name is overwritten.
            if(filepath.contains("/") && !filepath.endsWith("/"))
            {
                filename = filepath.substring(filepath.lastIndexOf("/")+1, filepath.length());
            }else
            {
                filename = filepath;
            }

            if(TextUtils.isEmpty(filename))
                filename = System.currentTimeMillis() + "";

            String outfilePath = Utils.getSdcardPath()+"/Dowhat/appdata/temp"+File.separator + filename;

            File outdir = new File(Utils.getSdcardPath()+"/Dowhat/appdata/temp"+File.separator);
            if(!outdir.exists())
                outdir.mkdirs();

            File outfile = new File(outfilePath);
            OutputStream output = new FileOutputStream(outfile.getAbsolutePath());
            Encrypter encrypter = new Encrypter(output, key);
            encrypter.setBlockSize(1024);
            File file = new File(filepath);
            // A missing source file makes the method return null.
            if(file.exists())
            {
                InputStream input = new FileInputStream(filepath);
                boolean success = encrypter.writeStream(input, format, flag);
                if(input != null)
                {
                    try
                    {
                        input.close();
                    }catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                // The output path is returned only when writeStream reports success; the input is
                // closed either way.
                if(!success)
                {
                    outFile = null;
                }else
                {
                    outFile = outfilePath;
                }

            }
        }
        return outFile;
    }
}
