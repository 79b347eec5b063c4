/*
 * Backs an Android list with an ArrayList of rows. getView reuses a recycled BaseItem when the
 * list hands one back, otherwise asks the subclass's buildItem for a new one, then binds the row
 * through setItemData. The list redraws only when the caller notifies it after changing data.
 */
package com.gardenix.common.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：数据放在items里，行视图由子类的buildItem创建(BaseItem)，复用时只重新绑定数据。
 * replaceAll/addAll/remove/clearAll只改数据，不通知刷新，调用方自行notifyDataSetChanged。
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {
	protected ArrayList<T> items = new ArrayList<T>();

	public abstract BaseItem<T> buildItem(Context context);

	/**
	 * 复制一份列表，调用方之后改自己的列表不影响这里
	 */
	public void replaceAll(List<T> list) {
		items.clear();
		if (list != null) {
			items.addAll(list);
		}
	}

	public void addAll(List<T> list) {
		if (list != null) {
			items.addAll(list);
		}
	}

	public void remove(T item) {
		items.remove(item);
	}

	public void clearAll() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so after remove or addAll the same item can report a
		// different id.
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseItem<T> item;
		// Any recycled BaseItem is reused and only rebound, so buildItem's rows must be
		// interchangeable with each other.
		if (convertView instanceof BaseItem) {
			item = (BaseItem<T>) convertView;
		} else {
			item = buildItem(parent.getContext());
		}
		// 最后一行不显示分割线
		item.setItemData(items.get(position), position < items.size() - 1);
		return item;
	}
}
