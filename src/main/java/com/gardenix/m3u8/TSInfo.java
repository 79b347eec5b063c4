package com.gardenix.m3u8;

/**
 * One MPEG-TS piece of a video cut by TSClipper: its local file, its place in the video in seconds,
 * and the url it was uploaded to (set by M3u8Uploader).
 */
public class TSInfo {
	public String file;
	public double start;
	public double end;
	public double duration;
	public String url;
}
