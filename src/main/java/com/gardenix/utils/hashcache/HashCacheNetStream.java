/*
 * Presents a URL's body from position onward as an InputStream, taking bytes from a HashCache file
 * when enough are cached and otherwise over HTTP, copying each network block into the cache. read
 * tries readFromCache first, falls back to fetchFromNetwork, then advances position by the count
 * returned. The connection opens lazily with a Range header at the current position and begins a
 * cache segment there. closeNetwork ends that segment and drops the connection whenever position
 * stops matching it: after a cache hit, at end of data, on skip and on close.
 */
package com.gardenix.utils.hashcache;

import com.yypay.sdk.PLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HashCacheNetStream extends InputStream {
    
    private HttpURLConnection connection;
    private InputStream input;
    private HashCache cache;
    
    /**
     * A cached run shorter than this is used only on the first read or while already reading from
     * cache; otherwise the network is used.
     */
    private int minValidCacheSize = 1024;
    private int position;
    /**
     * Inclusive last byte for the Range header, or -1 for an open-ended range.
     */
    private int rangeEnd = -1;
    private boolean readingFromCache = false;
    /**
     * True only until the first cache hit, so the first read takes any cached bytes however few.
     */
    private boolean preferCache = true; 
    private String url;
    private boolean lengthFetched = false;
    private int contentLength = 0;

    public HashCacheNetStream(String url, String cachePath){
        this.url = url;
        cache = new HashCache(cachePath);
    }
    
    /**
     * Reads the next block from the network, opening the connection on first use; on IOException
     * the connection is dropped so the next call reopens it at the current position.
     */
    private int fetchFromNetwork(byte[] buf, int offset, int length) throws IOException{
        readingFromCache = false;
        try{
            if(input == null){
                URL remote = new URL(url);
                connection = (HttpURLConnection) remote.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                
                // Range ends are inclusive in HTTP, so setRange(0, 99) asks for 100 bytes.
                if(rangeEnd != -1){
                    String range = "bytes=" + position + "-" + rangeEnd;
                    connection.setRequestProperty("Range", range);
                }else{
                    String range = "bytes=" + position + "-";
                    connection.setRequestProperty("Range", range);
                }
                input = connection.getInputStream(); 
                // A full response from offset zero is advanced to the current position.
                if(position > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    long remaining = position;
                    while(remaining > 0){
                        long n = input.skip(remaining);
                        if(n <= 0){
                            if(input.read() == -1){
                                throw new IOException("unexpected end of stream");
                            }
                            n = 1;
                        }
                        remaining -= n;
                    }
                }
                
                // The result is not checked: if another instance holds the cache lock, writeCache
                // refuses the data and the bytes are still returned to the caller.
                cache.beginCache(position);
            }
            int rc = -1;
            if(input != null){
                rc = input.read(buf, offset, length);
                if(rc > 0){
                    cache.writeCache(buf, offset, rc);
                }
            }
            return rc;
        }catch(IOException e){
            e.printStackTrace();
            if(connection != null){
                connection.disconnect();
            }
            connection = null;
            input = null;
            throw e;
        }
        
    }
    
    /**
     * Ends any open cache segment even when no connection exists, so the cache lock is released
     * before the connection is dropped.
     */
    private void closeNetwork() throws IOException{
        cache.endCache();
        if(connection != null){
            connection.disconnect();
            connection = null;
        }
        if(input != null){
            try{
                input.close();
            }catch(IOException e){
                
            }
            input = null;
        }
    }
    
    private int readFromCache(byte[] buf, int offset, int length) throws IOException{
        int avail = cache.queryCache(position);
        // With minValidCacheSize 1024, a 500-byte cached run is used on the first read or during a
        // cache read, but a network read already under way keeps going.
        if(avail > 0 && (readingFromCache || preferCache|| avail >= minValidCacheSize)){
            int rc = -1;
            readingFromCache = true;
            preferCache = false;
            rc = cache.readCache(position, buf, offset, length); 
            if(rc > 0){
                // After a cache hit the connection no longer matches position, so it is closed and
                // the next network read reopens at the new position.
                closeNetwork();
            }
            return rc;
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        // The segment and connection are ended before the cache file closes, because
        // HashCache.close does not end segments.
        super.close();
        closeNetwork();
        cache.close();
        PLog.out("hwq", "close hashcache stream");
    }

    /**
     * Sends a separate GET without a Range header and keeps the reported length after the first
     * call that raises no exception; it returns -1 on failure or when the server gives no length,
     * and a failed call is tried again next time.
     */
    public int getContentLength() {
        if(lengthFetched){
            return contentLength;
        }        
        contentLength = -1;
        HttpURLConnection connection = null;
        try{
            URL remote = new URL(url);
            connection = (HttpURLConnection) remote.openConnection();
            connection.setRequestMethod("GET");
            contentLength = connection.getContentLength();
            lengthFetched = true;            
        }catch(Exception e){
            e.printStackTrace();
        }
        if(connection != null){
            connection.disconnect();
        }
        return contentLength;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        // Returns the byte as 0..255, or the count unchanged when no byte came back.
        byte[] buf = new byte[1];
        int rc = read(buf);
        if(rc > 0){
            rc = buf[0] & 0xFF;
        }
        return rc;
    }

    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        int rc = readFromCache(buf, offset, length);
        if(rc <= 0){
            rc = fetchFromNetwork(buf, offset, length);
            if(rc == -1){
                //network eof, close connection
                closeNetwork();
            }
        }
       
        // Position moves only by bytes delivered, whichever source supplied them.
        if(rc > 0){
            position += rc;
        }
        return rc;
    }

    public void setMinValidCacheSize(int minValidCacheSize){
        this.minValidCacheSize = minValidCacheSize;
    }
    
    /**
     * The new position applies to cache lookups at once, and the range to the Range header of the
     * next connection opened.
     */
    public void setRange(int start, int end){
        position = start;
        rangeEnd = end;
    }
    
    @Override
    public long skip(long byteCount) {
        // No bytes are read; data from the new position comes from the cache or from a new ranged
        // request.
        position += byteCount;
        // An open connection no longer matches the position, so it is dropped.
        try{
            closeNetwork();
        }catch(IOException e){
            e.printStackTrace();
        }
        return byteCount;
    }
}
