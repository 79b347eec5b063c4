/*
 * Uploads local files to OSS using short-lived credentials from UploadTokenHelper, which also
 * supplies the object keys and public URLs. There are three paths: uploadFile does one blocking
 * put, asyncUploadFile queues a batch that issues one async put per file, and partUploadFile does
 * a resumable multipart upload. The multipart path saves its uploadId in ResourceConfig under the
 * file's MD5. Each path stores the fetched token in federationToken, and the single lazily built
 * OSSClient reads that field through its credential provider. The paused and deleted flags, set
 * through ResOperateActionListener, stop the multipart path at its checkpoints.
 */
package com.gardenix.yun;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.ListPartsRequest;
import com.alibaba.sdk.android.oss.model.ListPartsResult;
import com.alibaba.sdk.android.oss.model.PartETag;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.UploadPartRequest;
import com.alibaba.sdk.android.oss.model.UploadPartResult;
import com.gardenix.mine.resource.upload.ResOperateActionListener;
import com.gardenix.mine.resource.upload.ResourceConfig;
import com.gardenix.utils.MD5Utils;
import com.gardenix.utils.PLog;
import com.gardenix.yun.UploadTokenHelper.UploadInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AliYun implements ResOperateActionListener{
	private Context context;
	private OSSClient ossClient;
	/**
	 * Replaced by each upload path before its requests start, so all requests use the most
	 * recently fetched token.
	 */
	private OSSFederationToken federationToken;
	private volatile boolean paused; // 暂停上传
	private volatile boolean deleted; // 删除本次上传任务
	/**
	 * Single-thread pool created by the first asyncUploadFile, so queued batches start one after
	 * another.
	 */
	private ExecutorService executor = null;
	
	private static AliYun instance = null;
	
	/**
	 * Record saved in ResourceConfig for a multipart upload in progress and looked up by md5. A
	 * later partUploadFile on the same file content reuses its uploadId, bucket, key, URL and
	 * endpoint.
	 */
	public static class PartUploadInfo {
		public String md5; // file md5
		public String endpoint;
		public String keyId;
		public String keySecret;
		public String securityToken;
		public String bucketName; 
		public String expireIn;
		public String fileBaseName; // key = file url path
		public String url; // file url
		public String imgEndpoint;
		public String uploadId; // upload id
		public boolean uploadFinish;
	}
	/**
	 * Also sets the skip step used when resuming, which is chunkSize * 100; 128 * 1024 is 131072
	 * bytes.
	 */
	private static long chunkSize = 128 * 1024; // 128kb

	public AliYun(Context context) {
		this.context = context;
	}
	
	/**
	 * The client is built only once, and later calls return it unchanged, so the endpoint passed
	 * on those calls is ignored. Its provider returns federationToken at request time rather than
	 * a token captured here.
	 */
	private OSSClient createClient(String endpoint) {
		if (ossClient == null) {
			ClientConfiguration conf = new ClientConfiguration();
			conf.setConnectionTimeout(2 * 60 * 1000); // 连接超时 in ms
			conf.setSocketTimeout(2 * 60 * 1000); // socket超时 in ms
			conf.setMaxConcurrentRequest(1); // 同时最大并发请求数
			ossClient = new OSSClient(context.getApplicationContext(), endpoint, new OSSFederationCredentialProvider() {
				@Override
				public OSSFederationToken getFederationToken() {
					return federationToken;
				}
			}, conf);
		}
		return ossClient;
	}

	/**
	 * onProgress gets bytes sent so far and the total, and onComplete gets a null url when the
	 * upload fails.
	 */
	public interface OnUploadListener {
		public void onProgress(String filePath, long uploadedSize, long totalSize);
		public void onComplete(String filePath, String url, boolean success);
	}

	/**
	 * onProgress gets a whole percentage summed over the batch, onComplete fires per file, and
	 * onAllComplete fires when the number of reported files reaches the batch size.
	 */
	public interface OnMultiUploadListener {
		public void onProgress(int progress);
		public void onComplete(String filePath, String url, boolean success);
		public void onAllComplete(String[] fileArr, String[] urlArr, boolean success);
	}
	
	/**
	 * Asks for credentials plus count object keys and URLs, one per file to upload.
	 */
	private UploadInfo fetchUploadInfo(int count) {
		return UploadTokenHelper.getUploadInfo(context, count);
	}
	
	/**
	 * Checked between the steps of partUploadFile; it is true as soon as either onPause or
	 * onDelete has run.
	 */
	private synchronized boolean isStopped() {
		return paused || deleted;
	}

	/**
	 * asynchronous method
	 * @param filePathArr
	 * @param listener
	 */
	private OSSAsyncTask<?>[] uploadMultiFiles(final String[] filePathArr, final OnMultiUploadListener listener) {
		// A null array returns null with no callback. Otherwise the method returns once every put
		// has been queued, and results arrive through the listener.
		if(filePathArr == null) {
			return null;
		}
		
		final UploadInfo info = fetchUploadInfo(filePathArr.length);
		
		// Missing credentials or keys fail the whole batch through onAllComplete with null URLs.
		// The method then returns null, so UploadTask has nothing to cancel.
		if (info == null || info.access == null ||
				info.access.file_base_name_url_arr == null ||
				info.access.endpoint == null) {
			if (listener != null) 
				listener.onAllComplete(filePathArr, null, false);
			return null;
		}
		
		this.federationToken = new OSSFederationToken(info.access.access_key_id, info.access.access_key_secret, info.access.security_token, info.access.expire_in);

		// 执行上传
		OSSClient client = createClient(info.access.endpoint);

		final OSSAsyncTask<?>[] tasks = new OSSAsyncTask[filePathArr.length];
		// One-element arrays let the anonymous callbacks update the reported count and failure
		// flag, since captured locals must be effectively final.
		final int[] count_arr = {0};
		final boolean[] failed_arr = {false};
		final float[] progress_arr = new float[filePathArr.length];
		// Each file is worth an equal share of 100. With 4 files the step is 25, and a file that
		// is half sent adds 12.5 to the sum.
		final float progressStep = 100F / filePathArr.length;
		final String[] urlArr = new String[filePathArr.length];
		final int total = filePathArr.length;
		
		for(int i=0; i<filePathArr.length; i++) {
			final String filePath = filePathArr[i];
			String extension = getFileExtension(filePath);
			// urlArr is filled before any put starts, so onAllComplete receives every URL, even
			// those of files that failed; only the flag tells success apart.
			urlArr[i] = info.access.file_base_name_url_arr[i] + extension;

			// asynchronous puting object
			PutObjectRequest put = new PutObjectRequest(info.access.bucket_name, info.access.file_base_name_arr[i] + extension, filePath);
			
			final int idx = i;
			// 上传进度
			put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
				@Override
				public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
					if (listener != null) {
						// Example: currentSize 50 of totalSize 100 with a step of 25 stores 12.5
						// for this file. The sum over all files is truncated to int before it is
						// reported.
						progress_arr[idx] = (float)currentSize * progressStep / totalSize;
						float progress = 0;
						for(float p : progress_arr) {
							progress += p;
						}
						listener.onProgress((int) progress);
					}
				}
			});
			
 			// The handle is kept so that UploadTask.cancel can stop this put later.
 			tasks[i] = client.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
				@Override
				public void onSuccess(PutObjectRequest request, PutObjectResult result) {
					if (listener != null) 
						listener.onComplete(request.getUploadFilePath(), urlArr[idx], true);
					++count_arr[0];
					// onAllComplete fires once every file has reported, whether it succeeded or
					// failed. The flag is false if any file failed.
					if(count_arr[0] >= total && listener != null) 
						listener.onAllComplete(filePathArr, urlArr, !failed_arr[0]);
				}
				
				@Override
				public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
					if (listener != null) 
						listener.onComplete(request.getUploadFilePath(), null, false);
					// Setting the flag here matters when a success is the last file to report,
					// because it then passes !failed_arr[0], which is false.
					failed_arr[0] = true;
					++count_arr[0];
					if(count_arr[0] >= total && listener != null) 
						listener.onAllComplete(filePathArr, urlArr, false);
				}
			});
		}
		
		return tasks;
	}
	

	/**
	 * Returns the text from the last dot onward, including the dot, so "a/b.jpg" gives ".jpg". It
	 * returns "" when there is no dot and null for a null path.
	 */
	private String getFileExtension(String filePath) {
		String extension = null;
		if (filePath != null) {
			int p = filePath.lastIndexOf('.');
			if (p != -1) 
				extension = filePath.substring(p);
			else 
				extension = "";
		}
		return extension;
	}
	
	/**
	 * Returns null until getInstance(Context) has run.
	 */
	public static AliYun getInstance() {
		return instance;
	}
	
	/**
	 * Creates the shared instance from the first Context given; later Contexts are ignored.
	 */
	public static AliYun getInstance(Context context) {
		if (instance == null) {
			instance = new AliYun(context);
		}
		return instance;
	}
	
	/**
	 * Each UploadTask only starts its async puts and returns, so the puts of a later batch may
	 * begin before earlier ones finish.
	 */
	public void asyncUploadFile(String[] filePathArr, OnMultiUploadListener listener) {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(1);
		}
		executor.execute(new UploadTask(filePathArr, listener));
	}
	
	public void cancelAll() {
		// executor is null until asyncUploadFile has been called once. After shutdown it is
		// cleared, so asyncUploadFile creates a new one.
		if (executor == null) return;
		executor.shutdown();
		// shutdownNow interrupts the running task and returns the UploadTasks still waiting in the
		// queue, which are marked cancelled below.
		List<Runnable> list = executor.shutdownNow();
		executor = null;
		if (list != null) {
			for(Runnable r : list) {
				UploadTask task = (UploadTask)r;
				// A queued task that never ran has null tasks, so this only sets its flag, and its
				// run will not happen.
				task.cancel();
			}
		}
	}
	
	/**
	 * Starts one batch and keeps its OSS handles so the batch can be cancelled before or after the
	 * puts are issued.
	 */
	private class UploadTask implements Runnable {
		private boolean cancelled = false;
		private OSSAsyncTask<?>[] tasks;
		private String[] files;
		private OnMultiUploadListener listener;
		
		public UploadTask(String[] files, OnMultiUploadListener listener) {
			this.files = files;
			this.listener = listener;
		}
		
		public void cancel() {
			cancelled = true;
			if (tasks != null) {
				for(OSSAsyncTask<?> task : tasks) {
					task.cancel();
				}
			}
		}
		
		@Override
		public void run() {
			tasks = uploadMultiFiles(files, listener);
			
			// A cancel that arrived while uploadMultiFiles was running found tasks still null, so
			// those handles are cancelled here once they are known.
			if (tasks != null && cancelled) {
				for(OSSAsyncTask<?> task : tasks) {
					task.cancel();
				}
			}
		}
	}

	@Override
	public void onDelete() {
		// partUploadFile returns null at its next check without calling the listener, and the
		// saved record is left in ResourceConfig.
		this.deleted = true;
		PLog.out("************* onDelet");
	}

	@Override
	public void onPause() {
		// Stops partUploadFile at its next check. The saved uploadId and the parts already on the
		// server are kept.
		this.paused = true;
		PLog.out("************* onPause");
	}
	
	public String uploadFile(final String filePath, OnUploadListener listener) {
		// A blocking single put that uses the file's own extension for the key and URL.
		return uploadFile(filePath, getFileExtension(filePath), listener);
	}

	public String partUploadFile(final String filePath, OnUploadListener listener) {
		// A null path or missing file returns null without any listener callback.
		if (filePath == null) {
			return null;
		}
		
		File file = new File(filePath);
		if (!file.exists()) return null;
		
		// The content hash is the resume key, so the same bytes at another path resume the same
		// upload.
		String md5 = MD5Utils.getFileMD5String(filePath);
		String url = null;
		PartUploadInfo uploadInfo = null;
		InputStream input = null;
		
		try {
			String extension = getFileExtension(filePath);
			if (extension == null) {
				extension = "";
			}
			
			// A fresh token and key are fetched on every call, even when a saved upload will be
			// resumed.
			UploadInfo info = fetchUploadInfo(1);
			
			String bucketName = null, fileBaseName = null;
			String keyId = null, keySecret = null, securityToken = null;
			String expireIn = null, endpoint = null;
			
			if (isStopped()) return null;
			
			if (info != null && info.access != null) {
				bucketName = info.access.bucket_name;
				fileBaseName = info.access.file_base_name_arr[0] + extension;
				keyId = info.access.access_key_id;
				keySecret = info.access.access_key_secret;
				securityToken = info.access.security_token;
				expireIn = info.access.expire_in;
				endpoint = info.access.endpoint;
				url = info.access.file_base_name_url_arr[0] + extension;
			}
			
			// 查看该文件是否已经存在uploadId
			String uploadId = null;
			// A saved record replaces the bucket, key, URL and endpoint, but the credentials still
			// come from the fresh info.
			if (ResourceConfig.getInstance().containsInPartUpload(md5)) {
				uploadInfo = ResourceConfig.getInstance().getPartUploadInfo(md5);
				uploadId = uploadInfo.uploadId;
				bucketName = uploadInfo.bucketName;
				fileBaseName = uploadInfo.fileBaseName;
				url = uploadInfo.url;
				endpoint = uploadInfo.endpoint;
				PLog.out("**** already existing **** uploadId = " + uploadId);
			}
			
			// Resuming still needs fresh info; without it the call reports failure through
			// onComplete and returns null.
			if (info == null || info.access == null ||
					info.access.file_base_name_url_arr == null ||
					info.access.endpoint == null) {
				if (listener != null) listener.onComplete(filePath, null, false);
				return null;
			}
			
			federationToken = new OSSFederationToken(keyId, keySecret, securityToken, expireIn);

			// 执行上传
			ossClient = createClient(endpoint);
			// A new multipart upload starts only when none was saved. Its record is stored before
			// any part is sent, so an interrupted run can be resumed.
			if (TextUtils.isEmpty(uploadId)) {
				InitiateMultipartUploadRequest init = new InitiateMultipartUploadRequest(bucketName, fileBaseName);
				InitiateMultipartUploadResult initResult = ossClient.initMultipartUpload(init);
				uploadId = initResult.getUploadId();
				uploadInfo = new PartUploadInfo();
				uploadInfo.md5 = md5;
				uploadInfo.endpoint = info.access.endpoint;
				uploadInfo.keyId = info.access.access_key_id;
				uploadInfo.keySecret = info.access.access_key_secret;
				uploadInfo.securityToken = info.access.security_token;
				uploadInfo.bucketName = info.access.bucket_name;
				uploadInfo.expireIn = info.access.expire_in;
				uploadInfo.fileBaseName = info.access.file_base_name_arr[0] + extension;
				uploadInfo.url = info.access.file_base_name_url_arr[0] + extension;
				uploadInfo.imgEndpoint = info.access.img_endpoint;
				uploadInfo.uploadId = uploadId;
				ResourceConfig.getInstance().addPartUploadInfo(uploadInfo);
				
				PLog.out("**** create a new part upload **** uploadId = " + uploadId);
			}
			
			if (isStopped()) return null;
			
			// 开始上传文件块
			int partNumber = 1;
			File uploadFile = new File(filePath);
			input = new FileInputStream(uploadFile);
			// 文件总长度
			long totalLength = uploadFile.length();
			long partTotalLength = 0;
			List<PartETag> listPartETags = new ArrayList<PartETag>();;
			
			// List已经上传的块
			ListPartsRequest listParts = new ListPartsRequest(bucketName, fileBaseName, uploadId);
			// Parts already on the server are listed. For example, 3 listed parts of 131072 bytes
			// give partTotalLength 393216 and partNumber 4, and their ETags are kept for
			// completion.
			ListPartsResult listResult = ossClient.listParts(listParts);
			if (listResult != null) {
			    for (int i = 0; i < listResult.getParts().size(); i++) {
			        // add all history etags to list, in order to build complete request later
			        listPartETags.add(new PartETag(listResult.getParts().get(i).getPartNumber(), listResult.getParts().get(i).getETag()));
			        partTotalLength += listResult.getParts().get(i).getSize();
			        partNumber++;
			    }
			}
			
			if (isStopped()) return null;
			
			// skip history uploaded length
			PLog.out("**** upload history length **** = " + partTotalLength);
			long skipLength = partTotalLength;
			
			// Already-sent bytes are read and discarded in steps of at most 13107200, which keeps
			// each int cast in range.
			while(skipLength > 0) {
				if (skipLength < chunkSize * 100) {
					IOUtils.readStreamAsBytesArray(input, (int)skipLength);
					skipLength -= skipLength;
				} else {
					IOUtils.readStreamAsBytesArray(input, (int)chunkSize * 100);
					skipLength -= chunkSize * 100;
				}
			}
			
			// Each pass sends at most chunkSize bytes, so a 300000-byte file starting from zero
			// sends parts of 131072, 131072 and 37856 bytes, numbered 1 to 3.
			while(partTotalLength < totalLength) {
				// A break here still reaches the check after the loop, which returns null without
				// completing the upload.
				if (isStopped()) break;
				int chunkLength = (int) Math.min(chunkSize, totalLength - partTotalLength);
				byte[] chunkBytes = IOUtils.readStreamAsBytesArray(input, chunkLength);
				UploadPartRequest uploadPartRequest = new UploadPartRequest(bucketName, fileBaseName, uploadId, partNumber);
				uploadPartRequest.setPartContent(chunkBytes);
				UploadPartResult uploadPartResult = ossClient.uploadPart(uploadPartRequest);
				listPartETags.add(new PartETag(partNumber, uploadPartResult.getETag()));
				partTotalLength += chunkLength;
				partNumber++;
				if (listener != null) listener.onProgress(filePath, partTotalLength, totalLength);
			}
			
			if (input != null) input.close();
			
			if (isStopped()) return null;
			
			// 完成上传
			CompleteMultipartUploadRequest complete = new CompleteMultipartUploadRequest(
					bucketName, fileBaseName, uploadId, listPartETags);
			// Completion needs the ETags of both the listed and the new parts. A 200 status
			// deletes the saved record, so the next upload of this file starts fresh.
			CompleteMultipartUploadResult completeResult = ossClient.completeMultipartUpload(complete);
			if (completeResult != null && completeResult.getStatusCode() == HttpURLConnection.HTTP_OK) {
				PLog.out("**** complete **** ");
				ResourceConfig.getInstance().deletePartUploadInfo(uploadInfo);
				if (listener != null) {
					listener.onComplete(filePath, url, true);
				}
				return url;
			}
		} catch (ServiceException e1) {
			PLog.out("**** ServiceException **** " + e1.getMessage());
			e1.printStackTrace();
			ResourceConfig.getInstance().deletePartUploadInfo(uploadInfo);
			if (listener != null) {
				listener.onComplete(filePath, null, false);
			}
			return null;
		} catch (Exception e2) {
			PLog.out("**** Exception **** " + e2.getMessage());
			e2.printStackTrace();
			if (listener != null) listener.onComplete(filePath, null, false);
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e3) {
					e3.printStackTrace();
				}
			}
		}
		// Reached after a completion with a non-200 status.
		if (listener != null) listener.onComplete(filePath, null, false);
		return null;
	}
	
	/**
	 * @param filePath
	 * @param extension
	 * @return resource url path
	 */
	public String uploadFile(final String filePath, String extension, final OnUploadListener listener) {
		// A null path returns null with no callback, and a null extension becomes empty, so the
		// key is the base name alone.
		if (filePath == null) {
			return null;
		}
		
		if (extension == null) {
			extension = "";
		}
		
		// 获取临时验证身份对象UploadInfo
		UploadInfo info = fetchUploadInfo(1);
		
		String url = null;
		
		// Missing info, a non-200 status and an exception all fall through to the single failure
		// callback at the end.
		if (info != null) {
			if (info.access != null &&
					info.access.file_base_name_url_arr != null &&
					info.access.endpoint != null) {
				this.federationToken = new OSSFederationToken(info.access.access_key_id, info.access.access_key_secret, info.access.security_token, info.access.expire_in);
				
				// 执行上传
				OSSClient client = createClient(info.access.endpoint);
				url = info.access.file_base_name_url_arr[0] + extension;

				PutObjectRequest put = new PutObjectRequest(info.access.bucket_name, info.access.file_base_name_arr[0] + extension, filePath);

				// 上传进度
				put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
					
					@Override
					public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
						if (listener != null) {
							listener.onProgress(request.getUploadFilePath(), currentSize, totalSize);
						}
					}
				});
				
				try {
					// putObject blocks until the upload ends, while the progress callback above
					// reports bytes as they are sent.
					PutObjectResult result = client.putObject(put);
					if (result != null && result.getStatusCode() == HttpURLConnection.HTTP_OK) {
						if (listener != null) 
							listener.onComplete(filePath, url, true);
						return url;
					}
	 			} catch (Exception e) {
	 				e.printStackTrace();
	 			}
			}
		}
		
		if (listener != null) 
			listener.onComplete(filePath, null, false);
		return null;
	}
}
