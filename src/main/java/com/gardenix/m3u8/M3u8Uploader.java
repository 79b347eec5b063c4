/*
 * Cuts a local video into TS segments with TSClipper, uploads each through the subclass's
 * uploadTs, and republishes the whole playlist through updateM3u8Url after every successful
 * upload. Each setter pushes the video file, temp directory and start time together to the
 * clipper, so they can be set in any order. A subclass then calls uploadNextTs repeatedly; tsList
 * grows and startTime advances to each segment's end. When the clipper returns no more segments,
 * the playlist is published once more with an end marker.
 */
package com.gardenix.m3u8;

import java.io.File;
import java.util.ArrayList;

public abstract class M3u8Uploader {
	
	/**
	 * Result of one uploadNextTs call; info stays null when no segment was produced.
	 */
	public static class TSUploadResponse
	{
		public TSInfo info;
		public boolean success;
	}
	
	protected String tempDir;
	protected String videoFile;
	
	protected double startTime = 0;
	/**
	 * Every segment handed out, including ones whose upload returned null; buildPlaylist skips
	 * those.
	 */
	protected ArrayList<TSInfo> tsList = new ArrayList<TSInfo>();
	protected TSClipper clipper = new TSClipper();
	
	/**
	 * 上传ts
	 * @param tsInfo @see {@link TSInfo}
	 * @return 返回ts的url
	 */
	public abstract String uploadTs(TSInfo tsInfo);
	
	/**
	 * 更新m3u8文件 此方法应当同步执行
	 * @param m3u8Data  m3u8文件的内容
	 * @return 是否成功
	 */
	public abstract boolean updateM3u8Url(String m3u8Data);
	
	/**
	 * Writes the header plus one EXTINF and url pair per uploaded segment; done appends ENDLIST.
	 * Returns whatever the subclass's updateM3u8Url returns.
	 */
	private boolean buildPlaylist(boolean done)
	{
		StringBuffer M3u8String=new StringBuffer();

		M3u8String.append("#EXTM3U\r\n");
		M3u8String.append("#EXT-X-VERSION:6\r\n");
		M3u8String.append("#EXT-X-TARGETDURATION:100\r\n");
		M3u8String.append("#EXT-X-MEDIA-SEQUENCE:1\r\n");

		for (TSInfo info : tsList) {
			if(info.url == null)
				continue;
			M3u8String.append("#EXTINF:").append(info.duration).append(",").append("\r\n");
			M3u8String.append(info.url).append("\r\n");
		}
		if(done)
			M3u8String.append("#EXT-X-ENDLIST\r\n");
		return updateM3u8Url(M3u8String.toString());
	}
	
	/**
	 * 设置视频的存储目录
	 * @param dir
	 */
	public void setTempDir(String dir)
	{
		tempDir = dir;
		File fd = new File(dir);
		if(!fd.exists())
		{
			fd.mkdirs();
		}
		clipper.setParams(videoFile, tempDir, startTime, 10);
	}
	
	/**
	 * 设置M3u8文件中的视频起始播放时间
	 * @param start
	 */
	public void setStartTime(double start)
	{
		startTime = start;
		clipper.setParams(videoFile, tempDir, startTime, 10);
	}
	
	/**
	 * 设置视频文件路径
	 * @param file
	 */
	public void setVideoFile(String file)
	{
		videoFile = file;
		clipper.setParams(videoFile, tempDir, startTime, 10);
	}
	
	
	/**
	 * 子类可调用此方法上传下一个文件
	 */
	public TSUploadResponse uploadNextTs()
	{
		TSUploadResponse response = new TSUploadResponse();
		response.success = false;
		// Path for the segment about to be listed, e.g. with 3 segments already in tsList it is
		// tempDir/4.ts; it is deleted only after the playlist update succeeds.
		String localTsFile = tempDir+"/"+(tsList.size()+1)+".ts";
		TSInfo info = clipper.nextTs();
		if(info != null)
		{
			// Checked after clipping, so a segment cut while stopping is neither listed nor
			// uploaded.
			if(isStopped())
				return response;
			response.info = info;
			startTime = info.end;
			tsList.add(info);
			String url = uploadTs(info);
			if(url != null)
			{
				info.url = url;
				response.success = buildPlaylist(false);	
				if(response.success)
				{
					new File(localTsFile).delete();
				}
			}
		}
		else
		{
			// With no more segments, the playlist is finalised only when at least one segment was
			// listed.
			if(tsList.size() > 0)
				response.success = buildPlaylist(true);
			else
				response.success = false;
		}
		return response;
	}
	
	public abstract boolean isStopped();
	
	
}
