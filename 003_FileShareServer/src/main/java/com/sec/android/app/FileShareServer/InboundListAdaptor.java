/*
 * Backs a list of received files: each row shows a thumbnail, the file name, and a line with the
 * size and a status label. The two-argument constructor copies the file list from an InboundInfo
 * and creates the ThumbnailManager that getView relies on. getView reuses recycled rows through
 * ViewHolder. It then asks the ThumbnailManager for the bitmap and uses its isBroken result to
 * decide whether the border and video-play overlays show. getConvertSize formats the byte count.
 */
package com.sec.android.app.FileShareServer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class InboundListAdaptor extends BaseAdapter {

	/**
	 * Cached child views stored in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	static class ViewHolder {
		ImageView thumbnailView, videoPlayThumbnailView;
		ImageView imageBorderView;
		TextView fileName, fileInfo;
	}

	private LayoutInflater mInflator;
	private ArrayList<File> mItemList;
	private InboundInfo mInboundInfo;
	private ThumbnailManager mThumbnailer;
	private Context mContext;

	public InboundListAdaptor(Context c) {
		super();
		mContext = c;
		mInflator = LayoutInflater.from(c);
		mItemList = new ArrayList<File>();
		mThumbnailer = new ThumbnailManager(mContext);
	}

	/**
	 * Copies the file list element by element into a separate list, so later addItem calls leave
	 * the InboundInfo's list untouched.
	 */
	public InboundListAdaptor(Context c, InboundInfo inboundInfo) {
		super();
		mContext = c;
		mInflator = LayoutInflater.from(mContext);
		mInboundInfo = inboundInfo;
		mItemList = new ArrayList<File>();
		for (File itemFile : mInboundInfo.getFileList()) {
			mItemList.add(itemFile);
		}
		mThumbnailer = new ThumbnailManager(mContext);
	}

	public int getCount() {
		return mItemList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public void addItem(File inboundFile) {
		mItemList.add(inboundFile);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final File file = mItemList.get(position);
		String path = file.getAbsolutePath();

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflator.inflate(R.layout.inbound_list_item_adaptor, parent, false);

			holder.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbNail_imageView);
			holder.videoPlayThumbnailView = (ImageView) convertView.findViewById(R.id.videoThumbnail_imageView);
			holder.imageBorderView = (ImageView) convertView.findViewById(R.id.border_imageView);

			holder.fileName = (TextView) convertView.findViewById(R.id.fileName_textView);
			holder.fileInfo = (TextView) convertView.findViewById(R.id.fileInfo_textView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (convertView != null) {
			// Reset both overlays on every call, because a recycled row may still show them from a
			// previous file.
			holder.imageBorderView.setVisibility(View.GONE);
			holder.videoPlayThumbnailView.setVisibility(View.GONE);
			
			mThumbnailer.getBitmap(path, holder.thumbnailView);
			
			// The border only appears for a thumbnail that is not broken, and the play icon only
			// on top of that border for video files.
			if(mThumbnailer.isBroken(path) == false) {
				holder.imageBorderView.setVisibility(View.VISIBLE);
				if (FileTypeManager.isVideoFileType(path) == true) {
					holder.videoPlayThumbnailView.setVisibility(View.VISIBLE);
				}
			}
			
			holder.fileName.setText(file.getName());
			// A missing file still shows a size: File.length returns 0 for it, giving "0Bytes"
			// followed by the unknown-file label.
			if (file.exists() == false) {
				holder.fileInfo.setText(getConvertSize(file.length()) + " " + mContext.getString(R.string.unknown_file));
			} else {
				holder.fileInfo.setText(getConvertSize(file.length()) + " " + mContext.getString(R.string.tap_to_open));
			}

		}

		return convertView;
	}


	/**
	 * Divides by 1024 while the value exceeds 1024, so exactly 1024 stays "1024Bytes", while 1536
	 * becomes 1.5 with index 1 and prints "1.50KB"; there is no space between number and unit.
	 */
	private String getConvertSize(long size) {
		String[] unit = { "Bytes", "KB", "MB", "GB", "TB" };
		int index = 0;
		double convertSize = size;

		while (convertSize > 1024) {
			convertSize /= 1024;
			index++;
		}

		// Negative sizes skip the loop and land here; so do sizes above 1024^5 bytes, which push
		// the index past "TB".
		if (size < 0 || index >= unit.length) {
			return "Wrong size";
		}

		if (index == 0) {
			return String.format("%d" + unit[index], size);
		}

		return String.format("%.2f" + unit[index], convertSize);
	}
}
