/*
 * Shows each emoticon drawable of MainApp.emos as an ImageView in a grid, so a grid position
 * equals the index of that emoticon's code in the same map's key order.
 */
package com.velveren.chatshqip.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velveren.chatshqip.MainApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Rrjeti i emoticoneve, ne renditjen e celesave te MainApp.emos: pozicioni i nje figure eshte
 * indeksi i kodit te saj.
 */
public class EmoGridAdapter extends BaseAdapter {

	private Context context;
	private List<Drawable> emos;

	public EmoGridAdapter(Context context) {
		this.context = context;
		// The values are copied once, so emoticons added to MainApp.emos later appear only in a
		// newly built adapter.
		this.emos = new ArrayList<>(MainApp.emos.values());
	}

	@Override
	public int getCount() {
		return emos.size();
	}

	@Override
	public Object getItem(int position) {
		return emos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled cell when the grid passes one.
		ImageView img = convertView == null ? new ImageView(context) : (ImageView) convertView;
		img.setImageDrawable(emos.get(position));
		return img;
	}
}
