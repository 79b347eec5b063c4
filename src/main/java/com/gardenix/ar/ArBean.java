package com.gardenix.ar;

/**
 * One AR target as ArPage hands it to the engine: the name the engine knows it by (the md5 of the
 * image path without its extension), the downloaded target image (a local file path) and the video
 * that plays while the target is seen.
 */
public class ArBean
{
	private String targetName;
	private String targetUrl;
	private String targetVideoUrl;

	public String getTargetName()
	{
		return targetName;
	}

	public void setTargetName(String targetName)
	{
		this.targetName = targetName;
	}

	public String getTargetUrl()
	{
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl)
	{
		this.targetUrl = targetUrl;
	}

	public String getTargetVideoUrl()
	{
		return targetVideoUrl;
	}

	public void setTargetVideoUrl(String targetVideoUrl)
	{
		this.targetVideoUrl = targetVideoUrl;
	}
}
