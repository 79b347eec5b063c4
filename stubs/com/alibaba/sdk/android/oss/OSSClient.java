// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.OSSClient. It really stores what is uploaded, in a local folder
// in place of the cloud: the system property "oss.stub.dir", by default <java.io.tmpdir>/oss-stub.
//   <dir>/<bucket>/<object key>                    a stored object
//   <dir>/.multipart/<uploadId>/target             bucket and key of an open multipart upload
//   <dir>/.multipart/<uploadId>/<partNumber>.part  its stored parts
// ETags are the upper-case hex MD5 of the bytes. Every request first asks the credential provider
// for a token and fails (ClientException) without one. The endpoint is not used.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.ListPartsRequest;
import com.alibaba.sdk.android.oss.model.ListPartsResult;
import com.alibaba.sdk.android.oss.model.PartETag;
import com.alibaba.sdk.android.oss.model.PartSummary;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.UploadPartRequest;
import com.alibaba.sdk.android.oss.model.UploadPartResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Unlike the SDK, which sends each request over HTTP, every call here works on local files. The
 * synchronous calls run on the caller's thread, and only puts have an asynchronous form
 * (asyncPutObject), which runs on the worker pool sized from ClientConfiguration; the SDK also
 * offers asynchronous forms of the multipart calls.
 */
public class OSSClient {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int BLOCK = 64 * 1024;
	private static final Object storeLock = new Object();

	private final OSSFederationCredentialProvider credentialProvider;
	private final ExecutorService executor;

	public OSSClient(Context context, String endpoint, OSSFederationCredentialProvider credentialProvider, ClientConfiguration conf) {
		this.credentialProvider = credentialProvider;
		this.executor = Executors.newFixedThreadPool(Math.max(1, conf.getMaxConcurrentRequest()), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "oss-stub");
				t.setDaemon(true);
				return t;
			}
		});
	}

	private static File storeDir() {
		return new File(System.getProperty("oss.stub.dir", System.getProperty("java.io.tmpdir") + File.separator + "oss-stub"));
	}

	/* ---------- simple upload ---------- */

	public PutObjectResult putObject(PutObjectRequest request) throws ClientException, ServiceException {
		return putObject(request, null);
	}

	public OSSAsyncTask<PutObjectResult> asyncPutObject(final PutObjectRequest request,
			final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
		final OSSAsyncTask<PutObjectResult> task = new OSSAsyncTask<PutObjectResult>();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					PutObjectResult result = putObject(request, task);
					if (callback != null) callback.onSuccess(request, result);
				} catch (ClientException e) {
					if (callback != null) callback.onFailure(request, e, null);
				} catch (ServiceException e) {
					if (callback != null) callback.onFailure(request, null, e);
				}
			}
		});
		return task;
	}

	private PutObjectResult putObject(PutObjectRequest request, OSSAsyncTask<?> task) throws ClientException, ServiceException {
		checkCredentials();
		File target = objectFile(request.getBucketName(), request.getObjectKey());
		InputStream in;
		long total;
		if (request.getUploadFilePath() != null) {
			File source = new File(request.getUploadFilePath());
			try {
				in = new FileInputStream(source);
			} catch (IOException e) {
				throw new ClientException("cannot read " + source, e);
			}
			total = source.length();
		} else if (request.getUploadData() != null) {
			in = new ByteArrayInputStream(request.getUploadData());
			total = request.getUploadData().length;
		} else {
			throw new ClientException("nothing to upload: neither a file nor data");
		}
		try {
			store(in, total, target, request, request.getProgressCallback(), task);
			return new PutObjectResult(200);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/* ---------- multipart (resumable) upload ---------- */

	public InitiateMultipartUploadResult initMultipartUpload(InitiateMultipartUploadRequest request) throws ClientException, ServiceException {
		checkCredentials();
		objectFile(request.getBucketName(), request.getObjectKey());
		String uploadId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		File dir = uploadDir(uploadId);
		try {
			if (!dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			String target = request.getBucketName() + "\n" + request.getObjectKey();
			Files.write(new File(dir, "target").toPath(), target.getBytes(UTF8));
		} catch (IOException e) {
			throw new ServiceException(500, "InternalError", e.getMessage());
		}
		return new InitiateMultipartUploadResult(uploadId);
	}

	public UploadPartResult uploadPart(UploadPartRequest request) throws ClientException, ServiceException {
		checkCredentials();
		File dir = openUpload(request.getBucketName(), request.getObjectKey(), request.getUploadId());
		byte[] content = request.getPartContent();
		if (content == null) {
			throw new ClientException("part " + request.getPartNumber() + " has no content");
		}
		if (request.getPartNumber() < 1 || request.getPartNumber() > 10000) {
			throw new ServiceException(400, "InvalidArgument", "part number " + request.getPartNumber());
		}
		String eTag = store(new ByteArrayInputStream(content), content.length, new File(dir, request.getPartNumber() + ".part"), null, null, null);
		return new UploadPartResult(eTag);
	}

	public ListPartsResult listParts(ListPartsRequest request) throws ClientException, ServiceException {
		checkCredentials();
		synchronized (storeLock) {
			File dir = openUpload(request.getBucketName(), request.getObjectKey(), request.getUploadId());
			// All stored parts come back in one result with no paging, unlike OSS ListParts, which
			// returns at most a page of parts (1000 by default) and a marker for the next page.
			List<PartSummary> parts = new ArrayList<PartSummary>();
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					String name = f.getName();
					if (name.endsWith(".part")) {
						parts.add(new PartSummary(Integer.parseInt(name.substring(0, name.length() - 5)), md5Of(f), f.length()));
					}
				}
			}
			Collections.sort(parts, new Comparator<PartSummary>() {
				@Override
				public int compare(PartSummary a, PartSummary b) {
					return a.getPartNumber() - b.getPartNumber();
				}
			});
			return new ListPartsResult(parts);
		}
	}

	public CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request) throws ClientException, ServiceException {
		checkCredentials();
		synchronized (storeLock) {
			File dir = openUpload(request.getBucketName(), request.getObjectKey(), request.getUploadId());
			List<PartETag> tags = request.getPartETags();
			if (tags == null || tags.isEmpty()) {
				throw new ServiceException(400, "InvalidPart", "no parts given");
			}
			// Unlike OSS, which rejects a completion in which any part but the last is under 100
			// KB (EntityTooSmall), this stub joins listed parts of any size.
			List<File> parts = new ArrayList<File>();
			int last = 0;
			for (PartETag tag : tags) {
				if (tag.getPartNumber() <= last) {
					throw new ServiceException(400, "InvalidPartOrder", "part " + tag.getPartNumber() + " after " + last);
				}
				last = tag.getPartNumber();
				File part = new File(dir, tag.getPartNumber() + ".part");
				if (!part.isFile() || !md5Of(part).equals(tag.getETag())) {
					throw new ServiceException(400, "InvalidPart", "part " + tag.getPartNumber() + " is not stored with ETag " + tag.getETag());
				}
				parts.add(part);
			}
			File target = objectFile(request.getBucketName(), request.getObjectKey());
			File tmp = new File(target.getPath() + ".joining");
			try {
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(tmp);
				try {
					byte[] buffer = new byte[BLOCK];
					for (File part : parts) {
						InputStream in = new FileInputStream(part);
						try {
							int n;
							while ((n = in.read(buffer)) != -1) {
								out.write(buffer, 0, n);
							}
						} finally {
							in.close();
						}
					}
				} finally {
					out.close();
				}
				Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				tmp.delete();
				throw new ServiceException(500, "InternalError", e.getMessage());
			}
			// The upload is closed: its parts go, as OSS drops them once joined.
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
			dir.delete();
			return new CompleteMultipartUploadResult(200);
		}
	}

	/* ---------- storage ---------- */

	private void checkCredentials() throws ClientException {
		OSSFederationToken token = credentialProvider != null ? credentialProvider.getFederationToken() : null;
		if (token == null || isEmpty(token.getTempAK()) || isEmpty(token.getTempSK()) || isEmpty(token.getSecurityToken())) {
			throw new ClientException("no valid federation token");
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	private static File objectFile(String bucket, String key) throws ServiceException {
		// Bucket names are checked here only for emptiness, a leading dot and slashes, whereas OSS
		// allows just 3 to 63 lower-case letters, digits and hyphens, so names such as "My_Bucket"
		// pass here but fail on OSS.
		if (isEmpty(bucket) || bucket.startsWith(".") || bucket.contains("/") || bucket.contains("\\")) {
			throw new ServiceException(400, "InvalidBucketName", "bucket " + bucket);
		}
		// OSS refuses only an empty key, a key over 1023 bytes or one starting with / or \; this
		// stub also refuses a backslash anywhere and any ".." path segment, e.g. "a/../b", yet
		// does not check the length.
		if (isEmpty(key) || key.startsWith("/") || key.contains("\\") || ("/" + key + "/").contains("/../")) {
			throw new ServiceException(400, "InvalidObjectName", "object " + key);
		}
		return new File(new File(storeDir(), bucket), key);
	}

	private static File uploadDir(String uploadId) {
		return new File(new File(storeDir(), ".multipart"), uploadId);
	}

	/** The folder of an open multipart upload of bucket/key. */
	private static File openUpload(String bucket, String key, String uploadId) throws ServiceException {
		if (isEmpty(uploadId) || !uploadId.matches("[0-9A-F]+")) {
			throw new ServiceException(404, "NoSuchUpload", "upload " + uploadId);
		}
		File dir = uploadDir(uploadId);
		String target;
		try {
			target = new String(Files.readAllBytes(new File(dir, "target").toPath()), UTF8);
		} catch (IOException e) {
			throw new ServiceException(404, "NoSuchUpload", "upload " + uploadId);
		}
		if (!target.equals(bucket + "\n" + key)) {
			throw new ServiceException(404, "NoSuchUpload", "upload " + uploadId + " is not of " + bucket + "/" + key);
		}
		return dir;
	}

	/**
	 * Copies total bytes into target (through a temporary file, so a broken copy leaves no
	 * object), reporting progress, and returns their ETag. A cancelled task stops the copy.
	 */
	private static <T> String store(InputStream in, long total, File target, T request, OSSProgressCallback<T> progress,
			OSSAsyncTask<?> task) throws ClientException, ServiceException {
		File tmp = new File(target.getPath() + "." + UUID.randomUUID() + ".tmp");
		try {
			target.getParentFile().mkdirs();
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			long written = 0;
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[BLOCK];
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (task != null && task.isCanceled()) {
						throw new ClientException("task cancelled");
					}
					out.write(buffer, 0, n);
					md5.update(buffer, 0, n);
					written += n;
					if (progress != null) {
						progress.onProgress(request, written, total);
					}
				}
			} finally {
				out.close();
			}
			synchronized (storeLock) {
				Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return hex(md5.digest());
		} catch (ClientException e) {
			tmp.delete();
			throw e;
		} catch (IOException e) {
			tmp.delete();
			throw new ClientException("upload broke off: " + e.getMessage(), e);
		} catch (Exception e) {
			tmp.delete();
			throw new ServiceException(500, "InternalError", e.getMessage());
		}
	}

	private static String md5Of(File f) throws ServiceException {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
		} catch (Exception e) {
			throw new ServiceException(500, "InternalError", e.getMessage());
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
