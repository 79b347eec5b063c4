package com.gardenix.msgs;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Panel view of the group chat page. ChatGroupPage only declares a field of this type and calls
 * nothing on it, so it is a plain container.
 */
public class ChatGroupPanel extends RelativeLayout {

	public ChatGroupPanel(Context context) {
		super(context);
	}
}
