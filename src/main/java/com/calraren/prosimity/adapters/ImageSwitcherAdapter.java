/*
 * Supplies one rounded picture view per nearby user, loaded from each user's picture URL through
 * the application's shared image loader, with the blue avatar shown when a URL is missing or
 * fails. Views are recycled with a Holder stored as their tag, so each view is looked up only
 * once.
 */
package com.calraren.prosimity.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.FadeInRoundedBitmapDisplayer;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class ImageSwitcherAdapter extends BaseAdapter {

	private ArrayList<UsersAroundLocationModel>	usersAroundList;

	private LayoutInflater						inflater;
	private ProsimityApplication				application;
	
	private ImageLoader							imageLoader;
	private DisplayImageOptions					imageOptions;

	public ImageSwitcherAdapter(Context context, ArrayList<UsersAroundLocationModel> usersAroundList) {

		this.usersAroundList = usersAroundList;
		inflater = LayoutInflater.from(context);
		application = (ProsimityApplication) context.getApplicationContext();

		imageLoader = application.getImageLoader();
		// Images fade in through FadeInRoundedBitmapDisplayer, are cached on disk, decode as
		// ARGB_8888 and are scaled to exactly fit the target view.
		imageOptions = new DisplayImageOptions.Builder().displayer(new FadeInRoundedBitmapDisplayer(300, 13))
				.showImageForEmptyUri(R.drawable.blue_avatar).showImageOnFail(R.drawable.blue_avatar).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	@Override
	public int getCount() {
		return usersAroundList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the picture URL string rather than the user model.
		return usersAroundList.get(position).getPictureUrl();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		// A recycled view already carries its Holder, so only new views are inflated and searched.
		if (convertView == null) {

			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_view, null);

			holder.ivProfilePic = (ImageView) convertView.findViewById(R.id.image_switcher_iv);
			convertView.setTag(holder);

		} else
			holder = (Holder) convertView.getTag();

		// Runs on every bind, so a recycled view's earlier request is replaced by this position's
		// picture.
		imageLoader.displayImage(usersAroundList.get(position).getPictureUrl(), holder.ivProfilePic, imageOptions);

		return convertView;
	}

	class Holder {

		ImageView	ivProfilePic;

	}

}
