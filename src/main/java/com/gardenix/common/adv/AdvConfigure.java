/*
 * Keeps a per-location list of ads in static state, saves it as an XML file on external storage,
 * and hands out at most one ad per key while the process runs. Every public entry point first
 * calls loadConfig, which reloads the ads and displayed ids and rebuilds the download cache
 * whenever Configure reports a different location id. setAdvInfos filters incoming ads, replaces
 * the list, starts image downloads and saves. getAdvInfo picks a live, cached, unshown ad.
 * adClicked drops an ad and records its id so it is not offered again.
 */
package com.gardenix.common.adv;

import android.util.Xml;

import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnFile;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class AdvConfigure {
	/**
	 * Placement keys that getAdvInfo compares against AdvInfo.key.
	 */
	public static final String KEY_BOOTSCREEN = "bootscreen";
	public static final String KEY_HOME = "home";
	public static final String KEY_FIND = "find";
	public static final String KEY_PINLEI = "pinlei";
	
	private static ArrayList<AdvInfo> advInfos = new ArrayList<AdvInfo>();
	/**
	 * Ids of ads already clicked or dismissed; saved comma-joined and excluded by both setAdvInfos
	 * and getAdvInfo.
	 */
	private static ArrayList<String> displayedIds = new ArrayList<String>();
	/**
	 * Not saved and never cleared here, so each key yields at most one ad per process.
	 */
	private static ArrayList<String> usedKeys = new ArrayList<String>();
	/**
	 * Location the in-memory lists were loaded for; loadConfig compares it with the current one to
	 * decide whether to reload.
	 */
	private static String locationId = "";
	
	private static boolean initialized = false;
	
	/**
	 * Null until the first loadConfig call, which every public method makes before touching it.
	 */
	private static DnFile downloadCache = null;
	
	/**
	 * Builds the whole file as one string: strings go in CDATA, numbers as plain text, and ids are
	 * joined with a trailing comma, so a and b become "a,b,", whose empty tail loadConfig's split
	 * ignores. Returns false if opening or writing the file throws.
	 */
	private static boolean saveConfig() {
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("<config>");
		{
			xmlBuffer.append("<advs>");
			
			// Locks the list while iterating, as loadConfig does when it appends parsed entries.
			synchronized (advInfos) {
				for (int i = 0; i < advInfos.size(); ++i) {
					AdvInfo advInfo = advInfos.get(i);
					if (advInfo != null) {
						xmlBuffer.append("<adv>");
						xmlBuffer.append("<id>" + advInfo.id + "</id>");
						xmlBuffer.append("<srcurl><![CDATA[" + advInfo.srcUrl + "]]></srcurl>");
						xmlBuffer.append("<key><![CDATA[" + advInfo.key + "]]></key>");
						xmlBuffer.append("<clickurl><![CDATA[" + advInfo.clickUrl + "]]></clickurl>");
						xmlBuffer.append("<timestart>" + advInfo.timeStart + "</timestart>");
						xmlBuffer.append("<timeend>" + advInfo.timeEnd + "</timeend>");
						xmlBuffer.append("<timeshow>" + advInfo.timeShow + "</timeshow>");
						xmlBuffer.append("</adv>");
					}
				}
			}
			
			xmlBuffer.append("</advs>");
			
			StringBuffer sb = new StringBuffer();
			for (String id : displayedIds) {
				sb.append(id);
				sb.append(",");
			}
			
			xmlBuffer.append("<displayedids>").append(sb.toString()).append("</displayedids>");
		}
		xmlBuffer.append("</config>");
		
		byte[] data = xmlBuffer.toString().getBytes();
		
		String dataPath = Utils.getSdcardPath() + "/Dowhat/appdata/adv";
		File dir = new File(dataPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		// Same naming as loadConfig, including the "advcfg" fallback, so the file written here is
		// the one read back for this location.
		String fileName = Configure.getLocationId();
		if (fileName == null || fileName.length() == 0) {
			fileName = "advcfg";
		}
		fileName += ".xml";
		
		String path = dataPath + "/" + fileName;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			fos.write(data);
			fos.flush();
			fos.close();
			return true;
        } catch (Exception e) {
        	// On failure the stream is closed quietly and the method falls through to return
        	// false.
        	try {
        		if (fos != null) {
        			fos.close();
        		}
        	} catch (Exception e2) {
        		
        	}
        }
		return false;
	}
	
	/**
	 * Removes only the first entry with a matching id.
	 */
	private static void removeAdv(String id) {
		for (int i = 0; i < advInfos.size(); ++i) {
			AdvInfo info = advInfos.get(i);
			if (info != null && info.id.equals(id)) {
				advInfos.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Also reached when the popup is closed, so dismissing counts like clicking. The contains
	 * check keeps each id in displayedIds once, and the result is saved at once.
	 */
	public static void adClicked(String id) {
		loadConfig();
		removeAdv(id);
		
		if (!displayedIds.contains(id)) {
			displayedIds.add(id);
		}
		
		saveConfig();
	}
	
	/**
	 * Reloads only on the first call or when the location id changes, using a null-safe
	 * comparison. Both lists are cleared first so entries from another location never mix in.
	 */
	private static void loadConfig() {
		String tmpLocationId = Configure.getLocationId();
		boolean sameLocation = locationId == null ? tmpLocationId == null : locationId.equals(tmpLocationId);
		if (!initialized || !sameLocation) {
			locationId = tmpLocationId;
			initialized = true;
			
			advInfos.clear();
			displayedIds.clear();
			
			String tmpLocationId2 = locationId;
			// A null or empty location falls back to "advcfg", matching saveConfig.
			if (tmpLocationId2 == null || tmpLocationId2.length() == 0) {
				tmpLocationId2 = "advcfg";
			}
			
			downloadCache = new DnFile(Utils.getSdcardPath() + "/Dowhat/appdata/adv/" + tmpLocationId2, 20 * 1024 * 1024, 1);
			
			String fileName = tmpLocationId2 + ".xml";
			String dir = Utils.getSdcardPath() + "/Dowhat/appdata/adv";
			File xmlFile = new File(dir, fileName);
			
			if (xmlFile.exists())
			{
	        	FileInputStream fis = null;
	        	InputStreamReader reader = null;
				try {
	                fis = new FileInputStream(xmlFile);
	                reader = new InputStreamReader(fis);
	                
                    XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
                    parser.setInput(reader); //设置输入流
                    
                    int eventType = parser.getEventType();
					AdvInfo curInfo = null;
					
                    // A START_TAG for adv starts a fresh AdvInfo, child tags fill it through
                    // nextText, and the matching END_TAG appends it. displayedids is read into
                    // displayedIds. Any exception, such as a non-numeric timestart, ends parsing
                    // and keeps the ads already added.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                    	String name = parser.getName();
                        switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                        {
                        	if (name.equals("adv")) {
                        		curInfo = new AdvInfo();
                        	} else {
                            	if (name.equals("id")) {
                            		String text = parser.nextText();
                            		curInfo.id = text;
                            	} else if (name.equals("srcurl")) {
                            		String text = parser.nextText();
                            		curInfo.srcUrl = text;
                            	} else if (name.equals("clickurl")) {
                            		String text = parser.nextText();
                            		curInfo.clickUrl = text;
                            	} else if (name.equals("key")) {
                            		String text = parser.nextText();
                            		curInfo.key = text;
                            	} else if (name.equals("timestart")) {
                            		String text = parser.nextText();
                            		curInfo.timeStart = Long.parseLong(text);
                            	} else if (name.equals("timeend")) {
                            		String text = parser.nextText();
                            		curInfo.timeEnd = Long.parseLong(text);
                            	} else if (name.equals("timeshow")) {
                            		String text = parser.nextText();
                            		curInfo.timeShow = Integer.parseInt(text);
                            	} else if(name.equals("displayedids")){
                            		String text = parser.nextText();
                            		
                            		if(text != null && text.length() > 0){
                            			String[] ids = text.split(",");
                            			for(int i = 0; i < ids.length; i++){
                            				if(ids[i].length() > 0){
                            					// Once more than 50 ids are held, the last one is
                            					// replaced. At 51 entries, removing one leaves 50
                            					// and adding one brings it back to 51, so the list
                            					// stays at 51.
                            					if(displayedIds.size() > 50) 
                            						displayedIds.remove(displayedIds.size() - 1);
                            					
                            					displayedIds.add(ids[i]);
                            				}
                            			}
                            		}
                            	}
                        	}
                        	break;
                        }
                        case XmlPullParser.END_TAG:
                        {
                        	if (name.equals("adv")) {
                        		synchronized (advInfos) {
									advInfos.add(curInfo);
								}
                        	}
                            break;
                        }
                        default:
                            break;
                        }
                        
                        eventType = parser.next(); //获取下一个触发事件
                    }
                } catch (Exception e) {

                }
                
                // Runs whether or not parsing succeeded, closing the reader before the stream.
                try {
                	if (reader != null) {
                        reader.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
				} catch (Exception e) {
					
				}
			}
			
			// Runs only on a reload, against the ads just read.
			purgeUnusedFiles();
		}
	}
	
	private static boolean isDisplayed(String id) {
		boolean existed = false;
		for (int i = 0; i < displayedIds.size(); ++i) {
			if (displayedIds.get(i).equals(id)) {
				existed = true;
				break;
			}
		}
		return existed;
	}
	
	/**
	 * Collects the cache paths of current ads whose images DnFile reports as cached, then deletes
	 * each entry in adv/files whose absolute path doesn't end with one of them. With no ads
	 * loaded, every entry there is deleted.
	 */
	private static void purgeUnusedFiles(){
		ArrayList<String> filePaths = new ArrayList<String>();
		for (int i = 0; i < advInfos.size(); ++i) {
			AdvInfo info = advInfos.get(i);
			if(downloadCache.isCached(info.srcUrl)){
				filePaths.add(downloadCache.getCacheFile(info.srcUrl));
			}
		}
		
		String dataPath = Utils.getSdcardPath() + "/Dowhat/appdata/adv/files";
		File dir = new File(dataPath);
		// listFiles returns null when the directory is missing, hence the check.
		File[] files = dir.listFiles();
		if(files != null){
			for(File file : files){
				boolean fined = false;
				for(String path : filePaths){
					if(file.getAbsolutePath().endsWith(path)){
						fined = true;
						break;
					}
				}
				
				if(!fined){
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Returns null when there is no network. Otherwise returns the first ad for this key that is
	 * inside its time window, not displayed, has its image cached, and whose key hasn't served an
	 * ad yet. It then sets srcFile and marks the key used.
	 */
	public static AdvInfo getAdvInfo(String key){
		if(!Utils.hasNetwork(Main.getInstance().getContext()))
			return null;
		
		AdvInfo r = null;
		loadConfig();
		
        // Times are compared in Unix seconds, inclusive at both ends. With timeStart 100 and
        // timeEnd 200, now = 200 matches and 201 does not.
        long utcSeconds = System.currentTimeMillis() / 1000;
		for (int i = 0; i < advInfos.size(); ++i) {
			AdvInfo info = advInfos.get(i);
			if (info.key != null && info.key.equals(key)) {
				boolean match = utcSeconds >= info.timeStart && utcSeconds <= info.timeEnd;
				if (match && info.id != null && !isDisplayed(info.id) && !usedKeys.contains(key) && downloadCache.isCached(info.srcUrl)) {
					info.srcFile = downloadCache.getCacheFile(info.srcUrl);
					usedKeys.add(key);
					r = info;
					break;
				}
			}
		}
		
		return r;
	}
	
	/**
	 * The parameter shadows the static field, which is reached through the class name. The list is
	 * replaced by incoming ads that are in their time window, have non-empty id, key and srcUrl,
	 * and haven't been displayed.
	 */
	public static void setAdvInfos(ArrayList<AdvInfo> advInfos) {
		loadConfig();
		
		ArrayList<AdvInfo> outAdvInfos = new ArrayList<AdvInfo>();
		
        long utcSeconds = System.currentTimeMillis() / 1000;
		for (int i = 0; i < advInfos.size(); ++i) {
			AdvInfo info = advInfos.get(i);
			boolean match = utcSeconds >= info.timeStart && utcSeconds <= info.timeEnd;
			if (match && info.id != null && info.id.length() > 0 && !isDisplayed(info.id)
					&& info.key != null && info.key.length() > 0
					&& info.srcUrl != null && info.srcUrl.length() > 0) {
				outAdvInfos.add(info);
			}
		}
		
		AdvConfigure.advInfos.clear();
		if(outAdvInfos.size() > 0){
			AdvConfigure.advInfos.addAll(outAdvInfos);
		}
		
		
		// At most five downloads start per call, counting only uncached images in list order. The
		// rest wait for a later call, and getAdvInfo won't offer an ad until its image is cached.
		int dnCount = 0;
		for (int i = 0; i < outAdvInfos.size() && dnCount < 5; ++i) {
			AdvInfo info = outAdvInfos.get(i);
			if(!downloadCache.isCached(info.srcUrl)){
				downloadCache.dnFile(info.srcUrl, null);
				dnCount++;
			}
		}
		
		saveConfig();
	}
}
