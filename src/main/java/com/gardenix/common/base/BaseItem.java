/*
 * A list row view that keeps the data it was last bound to, so a subclass's click handling can act
 * on that row's data.
 */
package com.gardenix.common.base;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * BaseAdapter的一行。itemData是当前绑定的数据，子类在bindData里刷新界面，在onClick里按itemData处理点击。
 */
public abstract class BaseItem<T> extends RelativeLayout implements View.OnClickListener {
	protected T itemData;

	public BaseItem(Context context) {
		super(context);
	}

	/**
	 * itemData is assigned before bindData runs, so the subclass already sees the new value there.
	 */
	void setItemData(T data, boolean showDivider) {
		itemData = data;
		bindData(data, showDivider);
	}

	public abstract void bindData(T data, boolean showDivider);

	@Override
	public void onClick(View v) {
	}
}
