/*
 * Uploads a local video as an m3u8 playlist plus encrypted .ts segments to OSS object storage, and
 * can resume an interrupted upload. uploadVideo reads the video's duration and rotation, then uses
 * the file's MD5 as the key into a SharedPreferences cache. That cache holds the bucket, endpoint,
 * object key, public URL and the last uploaded cut time. On resume it downloads the
 * already-uploaded playlist to reseed the segment list and start time, then calls uploadNextTs
 * repeatedly. The uploadTs and updateM3u8Url overrides encrypt and upload each segment and put the
 * playlist. The volatile paused and deleted flags, set by onPause and onDelete, stop that loop
 * between segments.
 */
package com.gardenix.m3u8;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.gardenix.encrypt.EncryptUtils;
import com.gardenix.encrypt.Encrypter;
import com.gardenix.mine.resource.upload.ResOperateActionListener;
import com.gardenix.utils.HttpExecutor;
import com.gardenix.utils.JSONQuery;
import com.gardenix.utils.MD5Utils;
import com.gardenix.utils.PLog;
import com.gardenix.yun.AliYun;
import com.gardenix.yun.UploadTokenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Uploads a video in m3u8 form: the m3u8 playlist and the encrypted .ts segments are uploaded separately.
 */
public class M3u8UploaderImpl extends M3u8Uploader implements ResOperateActionListener{
	/**
	 * Milliseconds, since it is compared with METADATA_KEY_DURATION, which the retriever reports
	 * in milliseconds: 20000 is 20 seconds.
	 */
	public final static int DURATIONLIMIT = 20000;
	/**
	 * Bytes: 3 * 1024 * 1024 = 3,145,728.
	 */
	public final static int FILELENLIMIT = 3 * 1024 * 1024;
	/**
	 * Seconds of video already uploaded; it is the baseline for the progress percentage and is
	 * seeded from the cached cut timestamp on resume.
	 */
	private double uploadedDuration = 0;
	private OnUpdateM3u8UrlListener listener;
	private volatile boolean deleted;
	private volatile boolean paused;
	private OSSFederationToken federationToken;
	private OSSClient ossClient;
	/**
	 * Seconds, derived from the metadata duration in milliseconds; zero means the duration could
	 * not be read and makes uploadVideo fail.
	 */
	private double totalDuration;
	private String encryptKey = "12345678";
	/**
	 * Last percentage sent to the listener, so repeated byte callbacks that round to the same
	 * percent are not reported twice.
	 */
	private int lastProgress = 0;
    /**
     * Guards uploadVideo against a second concurrent run for the same instance.
     */
    private volatile boolean uploading = false;
	private int rotation = 0;
	/**
	 * Kept after the first playlist upload so later playlist puts and the cache all refer to the
	 * same object key.
	 */
	private UploadTokenHelper.UploadInfo uploadInfo;
    private AliYun aliYun = null;

	public interface OnUpdateM3u8UrlListener{
		void onM3u8UrlCreated(String m3u8Url);
		void onProgress(String videoFile, int progres);
		void onComplete(String videoFile, boolean success);
	}
	
	private Context context;
    private String m3u8Url;
    private String fileMd5;
    public M3u8UploaderImpl(Context context) {
    	this.context = context;
        this.aliYun = new AliYun(context);
    }

    /**
     * Both conditions must hold: file size at least FILELENLIMIT and duration above DURATIONLIMIT.
     * For example, a 5 MB file lasting 15 s returns false. Smaller files are never probed, and any
     * exception also yields false.
     */
    public static boolean canUploadByM3u8(String videoFile) {
    	if (videoFile != null) {
            try {
            	int duration = 0;
                if (new File(videoFile).length() >= FILELENLIMIT) {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(videoFile);
                    	String s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    	if(s != null) {
                    		duration = Integer.parseInt(s);
                    	}
                    } finally {
                    	mmr.release();
                    }
                	if(duration > DURATIONLIMIT) {
                		return true;
                	}
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean isStopped() {
        return paused || deleted;
    }

    @Override
    public void onDelete() {
        deleted = true;
        // Besides stopping the segment loop, the event is passed to the AliYun helper as well.
        aliYun.onDelete();
    }

    @Override
    public void onPause() {
        paused = true;
        aliYun.onPause();
    }

    public void setKey(String key){
    	encryptKey = key;
    }
    
    public void setOnUpdateM3u8UrlListener(OnUpdateM3u8UrlListener listener){
    	this.listener = listener;
    }

    /**
     * May be called many times; each call re-puts the playlist to the same object. The listener
     * hears about the URL only once, because m3u8Url stays set after the first success. The return
     * value reflects only whether this put succeeded.
     */
    @Override
    public boolean updateM3u8Url(String playlist) {
        boolean success = false;
        if(playlist != null) {
            String url = uploadM3u8(playlist.getBytes());
            if (url != null && m3u8Url == null) {
            	// The rotate query parameter is added only for a positive rotation and when the
            	// clipper reports H.264.
            	if(rotation > 0 && clipper.isH264()){
            		url += "?rotate=" + rotation;
            	}
            	m3u8Url = url;
                if (listener != null) {
                    listener.onM3u8UrlCreated(m3u8Url);
                }
            }
            success = url != null;
        }
        return success;
    }

    @Override
    public String uploadTs(final TSInfo tsInfo) {
        String file = tsInfo.file;
        String result = null;
    	// A segment not yet in FET form is encrypted into a sibling .tmp file, e.g. "dir/seg1.ts"
    	// becomes "dir/seg1.tmp". The original is then deleted and the .tmp renamed over it, so
    	// the upload sends the encrypted bytes under the original name. Any failure returns null
    	// and the segment is not uploaded.
    	if(!EncryptUtils.isFETFile(file)){
    		try {
    			String output = null;
    			int dotPos = file.lastIndexOf('.');
    			if(dotPos != -1){
    				output = file.substring(0, dotPos) + ".tmp";
    			}else{
    				output = file + ".tmp";
    			}
    			FileInputStream is = new FileInputStream(file);
    			boolean ret;
    			try {
    				FileOutputStream os = new FileOutputStream(output);
    				try {
    					Encrypter encrypter = new Encrypter(os, encryptKey.getBytes());
    					ret = encrypter.writeStream(is, (short)0, (short)2);
    				} finally {
    					os.close();
    				}
    			} finally {
    				is.close();
    			}
        		if(ret){
        			File of = new File(file);
        			of.delete();
        			of = new File(output);
        			ret = of.renameTo(new File(file));
        			// After a successful rename the .tmp path no longer exists; this removes a
        			// leftover only when the rename failed.
        			of.delete();
        			if(!ret){
        				return null;
        			}
        		}else{
        			return null;
        		}
    		} catch (Exception e) {
    			return null;
    		}
    	}

        // The segment's uploaded URL is whatever partUploadFile returns synchronously; the
        // completion callback is left empty.
        result = aliYun.partUploadFile(file, new AliYun.OnUploadListener() {
            @Override
            public void onComplete(String source, String url, boolean success) {
            	
            }

            @Override
            public void onProgress(String source, long transferedBytes, long totalBytes) {
            	// Progress covers the whole video, not just this segment. Example: a 4 s segment
            	// at 50 %, with 10 s already uploaded of 40 s total, gives d = 50*4/100 + 10 = 12
            	// and v = 12*100/40 = 30.
            	int percent = (int)(transferedBytes * 100 / totalBytes);
            	if(totalDuration > 0){
            		double d = percent * tsInfo.duration / 100 + uploadedDuration;
            		int v = (int)(d*100/totalDuration);
            		if(lastProgress != v) {
            			lastProgress = v;
            			PLog.out("M3u8Up", "" + lastProgress);
            			if(listener != null){
            				listener.onProgress(videoFile, lastProgress);
            			}
            		}
            	}
            }
        });
        return result;
    }

    private String uploadM3u8(byte[] m3u8Data) {
    	// Upload info is fetched once per instance. If a cache exists for this file, its bucket,
    	// endpoint, key and URL replace the fresh ones, so a resumed upload overwrites the same
    	// playlist object it wrote before.
    	UploadTokenHelper.UploadInfo uploadInfo = this.uploadInfo;
		if(uploadInfo == null){
			uploadInfo = UploadTokenHelper.getUploadInfo(context, 1);
    		CachedUpload cache = loadCachedConfig();
    		if(uploadInfo != null && uploadInfo.access != null && cache != null && cache.bucketName != null && cache.endpoint != null && cache.objectKey != null && cache.objectUrl != null){
    			uploadInfo.access.bucket_name = cache.bucketName;
    			uploadInfo.access.endpoint = cache.endpoint;
    			uploadInfo.access.file_base_name_arr = new String[1];
    			uploadInfo.access.file_base_name_arr[0] = cache.objectKey;
    			uploadInfo.access.file_base_name_url_arr = new String[1];
    			uploadInfo.access.file_base_name_url_arr[0] = cache.objectUrl;
    		}
			this.uploadInfo = uploadInfo;
		}
    	String url = null;
		if(uploadInfo != null && uploadInfo.access != null && uploadInfo.access.file_base_name_url_arr != null && uploadInfo.access.endpoint != null){
	        // The token is rebuilt on every call; the credential provider created in getOssClient
	        // returns this field, so the single client always uses the newest token.
	        federationToken = new OSSFederationToken(uploadInfo.access.access_key_id, uploadInfo.access.access_key_secret,
                    uploadInfo.access.security_token, uploadInfo.access.expire_in);
			OSSClient ossClient = getOssClient(uploadInfo.access.endpoint);
			// Both the public URL and the object key get ".m3u8" appended to the base name; only
			// an HTTP 200 result counts as success.
			url = uploadInfo.access.file_base_name_url_arr[0] + ".m3u8";
			PLog.out("M3u8Up", url);
			PutObjectRequest request = new PutObjectRequest(uploadInfo.access.bucket_name, uploadInfo.access.file_base_name_arr[0] + ".m3u8", m3u8Data);
            try {
                PutObjectResult result = ossClient.putObject(request);
                if(result == null || result.getStatusCode() != HttpURLConnection.HTTP_OK) {
                    url = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                url = null;
            }
		}
        return url;
    }
    
    /**
     * A call made while an upload is already running only clears the pause and delete flags, so
     * the running loop keeps going, and returns true at once without waiting for the result.
     */
    public boolean uploadVideo(String videoFile) {
    	boolean success = false;
    	if(uploading){
    		deleted = false;
    		paused = false;
    		return true;
    	}else{
    		uploading = true;
    	}
    	try {
        	int duration = 0;
        	String s;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(videoFile);
            	s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            	if(s != null) {
            		duration = Integer.parseInt(s);
            		// For example, "65432" ms becomes 65.432 s.
            		totalDuration = duration / 1000.0;
            	}
            	s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            } finally {
            	mmr.release();
            }
        	PLog.out("M3u8Up", "video rotation:" + s);
        	if(s != null && s.length() > 0){
        		// Rotation is in degrees; a parse failure lands in the catch and returns false
        		// without notifying the listener.
        		rotation = Integer.parseInt(s);
        	}
		} catch (Exception e) {
			uploading = false;
			return success;
		}
    	
        fileMd5 = MD5Utils.getFileMD5String(videoFile);
    	// The MD5 is the cache key, and a zero duration means the metadata was missing; either
    	// case fails before any network work.
    	if(fileMd5 == null || totalDuration == 0){
    		if(listener != null) {
    			listener.onComplete(videoFile, false);
    		}
    		uploading = false;
            return success;
    	}     
        setVideoFile(videoFile);
        // A cache entry means an earlier run uploaded part of this file. Its playlist is
        // downloaded, and if the download succeeds the URL is reused and uploading restarts at the
        // cached cut time. That time also seeds uploadedDuration, so progress continues from where
        // it stopped.
        CachedUpload cache = loadCachedConfig();
        if(cache != null) {
        	String playlist = cache.objectUrl + ".m3u8";
        	boolean ret = parsePlaylist(playlist);
        	if(ret){
        		m3u8Url = playlist;
        		if(rotation > 0 && clipper.isH264()){
        			m3u8Url += "?rotate=" + rotation;
        		}
        		setStartTime(cache.cutTimestamp);
        		uploadedDuration = cache.cutTimestamp;
        		if(listener != null){
        			listener.onM3u8UrlCreated(m3u8Url);
            	}
        	}
        }
        while(!deleted && !paused) {
            TSUploadResponse resp = uploadNextTs();
            if(resp.success && resp.info != null) {
            	// Recording the segment's end time after each success lets a later run skip every
            	// segment already uploaded.
            	saveCachedConfig(resp.info.end);
            }
            if(resp.info != null){
            	// Duration is counted whenever segment info is present, even for a failed
            	// response.
            	uploadedDuration += resp.info.duration;
            }
            if(deleted || paused) {
                success = false;
                break;
            }
            success = resp.success;
            // The loop also ends when a response carries no segment info, keeping that response's
            // success flag as the result.
            if(!success || resp.info == null) {
                break;
            }
        }
        
        // Video duration is longer than 10s and uploaded duration is lower than 90%,so upload failed
        if(success && totalDuration > 10 && (uploadedDuration/totalDuration) < 0.9){
        	success = false;
        }
    	
        if(listener != null){
        	listener.onComplete(videoFile, success);
    	}
        
        if(success){
        	// The cache is removed only on success, so failed or paused uploads can resume later.
        	clearCachedConfig();
        }	
        
        uploading = false;
        return success;
    }

    /**
     * Finds each "#EXTINF:" tag, parses the duration up to the comma, and takes the next line,
     * minus any trailing \r, as the segment URL. For example "#EXTINF:4.0,\nseg0.ts\n" adds
     * duration 4.0 and URL "seg0.ts" to tsList. Returns true whenever the body was fetched, even
     * if it has no entries.
     */
    private boolean parsePlaylist(final String playlistUrl) {
        HttpExecutor httpExec = new HttpExecutor();
        String plString = httpExec.openUrl(playlistUrl, "GET", null, null, null);
        boolean ret = false;
        if(plString != null) {
            ret = true;
            int start = -1, end;
            do {
            	double duration = 0;
                start = plString.indexOf("#EXTINF:", start);
                if(start != -1) {
                    end = plString.indexOf(',', start);
                    if(end != -1) {
                    	String dstr = plString.substring(start + "#EXTINF:".length(), end);
                    	if(dstr != null && !dstr.isEmpty()){
                    		duration = Double.parseDouble(dstr);
                    	}
                    }
                    // If the tag is on the last line with no newline after it, start becomes -1
                    // and no entry is added for it.
                    start = plString.indexOf('\n', start);
                }
                if(start != -1) {
                	start++;
                    end = plString.indexOf('\n', start);
                    if(end == -1) {
                        end = plString.length();
                    }
                    if(end > 0 && plString.charAt(end - 1) == '\r') {
                        end--;
                    }
                    String url = plString.substring(start, end);
                    TSInfo tsInfo = new TSInfo();
                    tsInfo.duration = duration;
                    tsInfo.url = url;
                    tsList.add(tsInfo);
                }
            } while(start != -1);
        }
        return ret;
    }

    /**
     * The client is built once, with the first endpoint seen; later calls reuse it whatever
     * endpoint they pass. It uses 120 s timeouts and one request at a time.
     */
    private OSSClient getOssClient(String endpoint) {
        if(ossClient == null) {
        	ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(120 * 1000);
            conf.setSocketTimeout(120 * 1000);
            conf.setMaxConcurrentRequest(1);
            
        	ossClient = new OSSClient(
                    context.getApplicationContext(),
                    endpoint,
                    new OSSFederationCredentialProvider() {
                        @Override
                        public OSSFederationToken getFederationToken() {
                            return federationToken;
                        }
                    },
                    conf);
        }
        return ossClient;
    }
    
    private CachedUpload loadCachedConfig() {
    	CachedUpload cache = null;
    	if(fileMd5 != null){
        	// All entries live in the "m3u8_up_config" preferences under the file's MD5; any
        	// missing key or bad JSON yields no cache.
        	SharedPreferences sp = context.getSharedPreferences("m3u8_up_config", Context.MODE_MULTI_PROCESS);
        	String json = sp.getString(fileMd5, null);
        	if(json != null){
        		try {
        			cache = new CachedUpload();
        			JSONQuery jr = new JSONQuery(json);
        			cache.cutTimestamp = jr.getDouble("video_cut_timestamp");
        			cache.endpoint = jr.getString("endpoint");
        			cache.objectKey = jr.getString("object_key");
        			cache.objectUrl = jr.getString("object_url");
        			cache.bucketName = jr.getString("bucket_name");
				} catch (Exception e) {
					cache = null;
				}
        	}
    	}
		return cache;
	}
    
    /**
     * Fields come from the live upload info when present, otherwise they are copied from the
     * previous cache entry; with neither, only the timestamp is stored. commit writes
     * synchronously, and any error is ignored.
     */
    private void saveCachedConfig(double endTime) {
    	UploadTokenHelper.UploadInfo uploadInfo = this.uploadInfo;
    	String md5 = fileMd5;
    	if(md5 == null){
    		return;
    	}
        try {
			JSONObject json = new JSONObject();
			if(uploadInfo != null){
    			json.put("bucket_name", uploadInfo.access.bucket_name);
    			json.put("object_key", uploadInfo.access.file_base_name_arr[0]);
    			json.put("object_url", uploadInfo.access.file_base_name_url_arr[0]);
    			json.put("endpoint", uploadInfo.access.endpoint);
	        }else{
	        	CachedUpload cache = loadCachedConfig();
	        	if(cache != null){
	    			json.put("bucket_name", cache.bucketName);
	    			json.put("object_key", cache.objectKey);
	    			json.put("object_url", cache.objectUrl);
	    			json.put("endpoint", cache.endpoint);
	        	}
	        }
			json.put("video_cut_timestamp", endTime);
			SharedPreferences sp = context.getSharedPreferences("m3u8_up_config", Context.MODE_MULTI_PROCESS);
			sp.edit().putString(md5, json.toString()).commit();
		} catch (Exception e) {}
	}
    
    private void clearCachedConfig(){
    	String md5 = fileMd5;
    	if(md5 == null){
    		return;
    	}
        SharedPreferences sp = context.getSharedPreferences("m3u8_up_config", Context.MODE_MULTI_PROCESS);
        sp.edit().remove(md5).commit();
	}
    
    /**
     * Holds one parsed cache entry; the fields mirror the JSON keys written by saveCachedConfig,
     * with cutTimestamp in seconds.
     */
    private class CachedUpload{
    	public String bucketName;
    	public String objectKey;
    	public String objectUrl;
    	public String endpoint;
    	public double cutTimestamp;
    }
}
