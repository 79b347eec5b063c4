// Stand-in for the MagicWindow deep-link SDK (com.zxinsight), which no registry here serves.
// Replaces com.zxinsight.mlink.MLinkCallback: what the app runs when MLink routes a link to it.
package com.zxinsight.mlink;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

public interface MLinkCallback {
	/** params: the link's query parameters (name to value). */
	void execute(Map params, Uri uri, Context context);
}
