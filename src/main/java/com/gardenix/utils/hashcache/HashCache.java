/*
 * Keeps a local file of cached byte ranges from a larger logical stream and serves reads from it.
 * The file is a run of segments, each a 14-byte header (CR LF, big-endian logical start and end,
 * CR LF CR LF) followed by its payload; loadIndex walks these into the entries list and places
 * writePos after the last payload. Writers call beginCache, then writeCache repeatedly, then
 * endCache: beginCache takes the per-path HashCachFileLock and writes a placeholder header, and
 * endCache rewrites that header with the real end and releases the lock. queryCache and readCache
 * chain entries that meet end to start. After close, the other public methods do nothing.
 */
package com.gardenix.utils.hashcache;

import com.gardenix.utils.PLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class HashCache {
    /**
     * Maps the logical range [logicalStart, logicalEnd) to the payload bytes [fileOffset, fileEnd)
     * in the file, so both spans have the same length.
     */
    private class CacheEntry{
        int logicalStart;
        int logicalEnd;
        int fileOffset;
        int fileEnd;
    }
    private String path;
    private RandomAccessFile writeStream;
    private RandomAccessFile readStream;
    /**
     * File offset where the next header or payload byte goes, kept in step with writeStream's file
     * pointer.
     */
    private int writePos;
    private int cacheStart;
    private int cacheLength;
    /**
     * Bytes still to drop from incoming data, because queryCache found them already cached at the
     * offset given to beginCache.
     */
    private int pendingSkip;
    private boolean caching;
    private boolean closed;
    /**
     * Two marker bytes, two 4-byte ints and four marker bytes give 2 + 4 + 4 + 4 = 14.
     */
    private final int headerSize = 14;
    /**
     * Shared index guarded by synchronizing on itself; readers copy it under that lock and then
     * work on the copy.
     */
    private ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();
    
    public HashCache(String path){
        closed = false;
        this.path = path; 
    }
    
    /**
     * Big-endian decode; each byte is masked after shifting, so a negative byte's sign extension
     * cannot reach the higher bits (byte 0x80 at offset + 3 adds 0x80, not 0xFFFFFF80).
     */
    private int readInt(byte[] data, int offset) {  
        return ((data[offset + 0] << 24) & 0xFF000000|
                      (data[offset + 1] << 16) & 0x00FF0000|  
                      (data[offset + 2] << 8) & 0x0000FF00|  
                      (data[offset + 3] ) & 0x000000FF);  
    }  
    
    /**
     * Clears entries, rebuilds them from the file only when readStream is not yet open, then opens
     * writeStream at writePos; an I/O failure leaves the matching stream null, which callers
     * check.
     */
    private void loadIndex(){
        if(closed){
            return;
        }
        int maxFileEnd = 0;
        int baseFilePos = 0;
        synchronized(entries){
            entries.clear();
        }
        File f = new File(path);
        if(readStream == null){
            try {
                int filesize = (int) f.length();
                readStream = new RandomAccessFile(f, "r");
                // walk the segment headers until the end of file or an invalid header
                for(;;){
                    byte[] buf = new byte[headerSize];
                    readStream.read(buf);
                    // A header counts only if its two leading and four trailing marker bytes
                    // match; anything else, including the zero-filled buffer left by a read at end
                    // of file, stops the walk.
                    if(buf[headerSize - 1] == '\n' &&
                            buf[headerSize - 2] == (byte)'\r' &&
                            buf[headerSize - 3] == '\n' &&
                            buf[headerSize - 4] == (byte)'\r' &&
                            
                            buf[0] == (byte)'\r' &&
                            buf[1] == '\n'
                            ){
                        // The payload starts right after the header and spans logicalEnd -
                        // logicalStart bytes: a header at 0 with start 1000 and end 1500 gives
                        // fileOffset 14 and fileEnd 514, and the next header is read at 514.
                        baseFilePos += headerSize;
                        CacheEntry entry = new CacheEntry();
                        entry.logicalStart  = readInt(buf, 2);
                        entry.logicalEnd    = readInt(buf, 6);
                        entry.fileOffset    = baseFilePos;
                        baseFilePos         += entry.logicalEnd - entry.logicalStart;
                        entry.fileEnd       = baseFilePos;
                        // An empty segment, such as a placeholder left by beginCache, moves the
                        // walk only past its header; it is not indexed and does not move writePos.
                        if(entry.logicalEnd > entry.logicalStart){
                            synchronized (entries) {
                                entries.add(entry); 
                            }
                            if(entry.fileEnd > maxFileEnd){
                                maxFileEnd = entry.fileEnd; 
                            } 
                        }
                        readStream.seek(baseFilePos);
                        if(baseFilePos < filesize){
                            continue;
                        }                         
                    }
                    break;                
                }
                // New segments are appended after the furthest indexed payload, so any bytes after
                // it are overwritten.
                writePos = maxFileEnd;
            } catch (IOException e) {
                readStream = null;
                e.printStackTrace();
                PLog.out("hwq", "fail to create read stream");
            }
        }
    
        if(writeStream == null){
            try {
                writeStream = new RandomAccessFile(f, "rw");
                writeStream.seek(writePos);
            } catch (IOException e) {
                writeStream = null;
                e.printStackTrace();
                PLog.out("hwq", "fail to create write stream");
            }
        }
    }

    private void writeInt(int value, byte[] data, int offset){
        data[offset + 0] = (byte)((value >> 24) & 0xFF);
        data[offset + 1] = (byte)((value >> 16) & 0xFF);
        data[offset + 2] = (byte)((value >> 8) & 0xFF);
        data[offset + 3] = (byte)(value & 0xFF);
    }
    
    /**
     * Starts a segment at logical offset offset, first ending any segment still open here; it
     * returns true only if writeStream is open and the path lock was free, and after false
     * writeCache refuses data.
     */
    public boolean beginCache(int offset) throws IOException{
        boolean rv = false;
        if(closed){
            return rv;
        }
        if(writeStream == null){
            loadIndex();
        }
        if(writeStream != null){
            if(caching){
                endCache(); 
            }
            if(HashCachFileLock.lock(path)){
                // Another instance may have appended since the index was loaded, so reload it and
                // continue writing after the last segment in the file.
                if(readStream != null){
                    try {
                        readStream.close();
                    } catch (IOException e) {
                    }
                    readStream = null;
                }
                loadIndex();
                writeStream.seek(writePos);
                // Bytes already cached from offset are not written again: with 100..400 cached,
                // beginCache(100) sets pendingSkip 300 and cacheStart 400.
                pendingSkip = queryCache(offset);
                cacheStart = offset + pendingSkip;
                cacheLength = 0;
                
                byte[] headerBuf = new byte[headerSize];
                // Start equals end, marking the segment empty until endCache writes the real end.
                writeInt(cacheStart, headerBuf, 2);
                writeInt(cacheStart, headerBuf, 6);
                headerBuf[0] = (byte)'\r';
                headerBuf[1] = (byte)'\n';
                headerBuf[10] = (byte)'\r';
                headerBuf[11] = (byte)'\n';
                headerBuf[12] = (byte)'\r';
                headerBuf[13] = (byte)'\n';                
                writeStream.write(headerBuf);
                writePos += headerBuf.length;
                caching = true;
                rv = true; 
            }
        }
        return rv;
    }
    
    /**
     * Does not call endCache, so callers end any open segment first, as HashCacheNetStream.close
     * does.
     */
    public void close(){
        if(readStream != null){
            try {
                readStream.close();
            } catch (IOException e) {
            }
            readStream = null;
        }
        if(writeStream != null){
            try {
                writeStream.close();
            } catch (IOException e) {
            }
            writeStream = null;
        }
      
        closed = true;
    }
    
    /**
     * Releases the lock, then either commits the header and index entry or, if nothing was
     * written, rewinds over the placeholder header so the next segment reuses its space.
     */
    public void endCache() throws IOException{
        if(closed){
            return;
        }
        if(caching){
            caching = false;
            HashCachFileLock.unlock(path);
            if(cacheLength > 0){
                // create header
                byte[] headerBuf = new byte[headerSize];
                writeInt(cacheStart, headerBuf, 2);
                writeInt(cacheStart + cacheLength, headerBuf, 6);
                headerBuf[0] = (byte)'\r';
                headerBuf[1] = (byte)'\n';
                headerBuf[10] = (byte)'\r';
                headerBuf[11] = (byte)'\n';
                headerBuf[12] = (byte)'\r';
                headerBuf[13] = (byte)'\n'; 
                // write header
                writeStream.seek(writePos - cacheLength - headerSize);
                writeStream.write(headerBuf);
                writeStream.seek(writePos);
                // push cache entry
                synchronized(entries){
                    CacheEntry entry = new CacheEntry();
                    entry.logicalStart = cacheStart;
                    entry.logicalEnd = cacheStart + cacheLength;
                    entry.fileOffset = writePos - cacheLength;
                    entry.fileEnd = writePos;
                    entries.add(entry);
                }                
            }else{
                // seek write position back by header size
                writePos -= headerSize;
                writeStream.seek(writePos);                
            }
        }
    }
    
    /**
     * query cache with specified start offset
     * @param start
     * @return valid length starts from offset(param start)
     */
    public int queryCache(int start){
        // Returns 0 when closed or when the file cannot be opened for reading, the same as an
        // offset with nothing cached.
        if(closed){
            return 0;
        }
        if(readStream == null){
            loadIndex();
        }
        if(readStream == null){
            return 0;
        }
        // A snapshot, so an endCache on another thread cannot change the list during the walk.
        ArrayList<CacheEntry> copy = new ArrayList<CacheEntry>();
        synchronized(entries){
            copy.addAll(entries);
        }
        
        int size = copy.size();
        
        int pos = start;
        // follow contiguous cached segments
        for(int i = 0; i < size; ++i){
            CacheEntry data = copy.get(i);
            // With entries [100,250) and [0,100) and start 50, the second entry moves pos to 100,
            // and the restart lets the first move it to 250, giving 200; removing each used entry
            // keeps the loop finite.
            if(pos >= data.logicalStart && pos < data.logicalEnd){
                pos = data.logicalEnd; 
                // reset loop
                copy.remove(i);
                --size;
                i = -1;
            }
        }
        return pos - start;
    }
    
    public int readCache(int start, byte[] buf) throws IOException{
        return readCache(start, buf, 0, buf.length);
    }
    
    /**
     * Copies the cached bytes from logical offset start into buf, walking contiguous entries as
     * queryCache does; it returns -1 if nothing is cached at start, otherwise the count read,
     * which is below length when the cached run ends first.
     */
    public int readCache(int start, byte[] buf, int offset, int length) throws IOException {
        if(closed){
            return -1;
        }
        if(readStream == null){
            loadIndex();
        }
        if(readStream == null){
            return -1;
        }
        
        int pos = start;        
        int bytesRead = 0;
        int bytesToRead = length;
        int bytesLeft = bytesToRead;
        
        int avail = queryCache(start);
        if(avail <= 0){
            return -1;            
        }
        
        ArrayList<CacheEntry> copy = new ArrayList<CacheEntry>();
        synchronized(entries){
            copy.addAll(entries);
        }
        
        int size = copy.size();
        
        for(int i = 0; i < size; ++i){
            CacheEntry data = copy.get(i);

            if(pos >= data.logicalStart && pos < data.logicalEnd){                        
                // With an entry of logical 1000..1500 at file 14..514 and pos 1200, f_pos is 214
                // and f_end is 514; with 100 bytes left, f_end is cut to 314.
                int f_pos = data.fileOffset + pos - data.logicalStart;
                int f_end = data.fileEnd;
                // crop to the remaining length
                if(f_end - f_pos > bytesLeft){
                    f_end = f_pos + bytesLeft;
                }
                readStream.seek(f_pos);
                int rc = readStream.read(buf, offset, f_end - f_pos);
                bytesLeft   -= rc;
                offset      += rc;
                bytesRead   += rc;
   
                if(bytesLeft == 0){
                    return bytesRead;
                }
                // The next contiguous bytes continue at this entry's logical end.
                pos = data.logicalEnd;
                // reset loop
                copy.remove(i);
                --size;
                i = -1;
            }
        }
            
        return bytesRead;
    }
    
    /**
     * write a block to hash cache
     * @param buf       data buffer
     * @param offset    data offset in buffer
     * @param length    data length
     * @throws IOException
     */
    public boolean writeCache(byte[] buf, int offset, int length) throws IOException {
        // Appends to the open segment after dropping pendingSkip bytes; it returns false when
        // closed, when no segment is open, or when the whole block was skipped.
        if(closed || !caching){
            return false;
        }
        // With pendingSkip 300, a 200-byte block is dropped, leaving 100, and a following 250-byte
        // block writes its last 150 bytes.
        if(pendingSkip > length){
            pendingSkip -= length;
            return false;
        }else{
            int skip = pendingSkip;
            pendingSkip = 0;
            offset += skip;
            length -= skip;
        }
        writeStream.write(buf, offset, length);
        cacheLength += length;
        writePos += length;
        return true;
    }
}
