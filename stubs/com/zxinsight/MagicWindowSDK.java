// Stand-in for the MagicWindow deep-link SDK (com.zxinsight), which no registry here serves.
// Replaces com.zxinsight.MagicWindowSDK: hands out the MLink that MLink.getInstance(Context) made.
package com.zxinsight;

public class MagicWindowSDK {
	public static MLink getMLink() {
		return MLink.getInstance();
	}
}
