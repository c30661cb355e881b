/*
 * Shows contacts offered for import as grid cells with a contacts-provider photo, first and last
 * name, and a check-mark overlay. The checked state lives in each ProfileModel. Tapping a cell
 * flips it, reports the position to ImportContactFragment.setSelectedList, and refreshes the grid
 * so every cell rebinds from the models. Each cell keeps its current position in a tag, so the
 * shared click code reads the right model after recycling.
 */
package com.calraren.prosimity.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.fragments.ImportContactFragment;
import com.calraren.prosimity.models.ProfileModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ImportContactsGridAdapter extends BaseAdapter {

	private ArrayList<ProfileModel>			connectionsList;
	private LayoutInflater					inflater;
	private ImageLoader						imageLoader;
	private DisplayImageOptions				imageOptions;
	private ProsimityApplication			application;

	private ImportContactFragment			fragment;
	private Context							context;

	public ImportContactsGridAdapter(ArrayList<ProfileModel> connectionsList, ImportContactFragment importContactFragment) {

		// context comes from the fragment's getActivity(), so the fragment must be attached when
		// the adapter is built.
		this.context = importContactFragment.getActivity();
		this.connectionsList = connectionsList;
		this.fragment = importContactFragment;
		
		application = (ProsimityApplication) context.getApplicationContext();
		inflater = LayoutInflater.from(context);
		imageLoader = application.getImageLoader();
		// The rounding radius is the import cell height dimension truncated to whole pixels; the
		// place holder covers loading, empty and failed images.
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer((int)context.getResources().getDimension(R.dimen.import_cell_height)))
				.showImageOnLoading(R.drawable.place_holder)
				.showImageForEmptyUri(R.drawable.place_holder)
				.showImageOnFail(R.drawable.place_holder)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return connectionsList.size();
	}

	@Override
	public Object getItem(int position) {
		return connectionsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Holder holder;
		if (convertView == null) {

			holder = new Holder();
			convertView = inflater.inflate(R.layout.cell_fragment_import_contact_grid, null);

			holder.ivProfilePic 		= (ImageView) 	convertView.findViewById(R.id.cell_rounded_image);
			holder.tvProfileFirstName 	= (TextView) convertView.findViewById(R.id.connection_name);
			holder.tvProfileLastName 	= (TextView) convertView.findViewById(R.id.connection_lastname);
			
			// The light typeface is set only when a cell is created, and recycled cells keep it.
			holder.tvProfileFirstName.setTypeface(Util.getTypefaceLight(context));
			holder.tvProfileLastName.setTypeface(Util.getTypefaceLight(context));
			
			holder.cbChecked 			= (CheckBox) 	convertView.findViewById(R.id.import_contact_check);
			holder.ivProfileSelector	= (ImageView) 	convertView.findViewById(R.id.cell_background_check);
			convertView.setTag(holder);

		} else 
			holder = (Holder) convertView.getTag();

		// Display Profile Image. Without a picture the loader gets no uri: that cancels the recycled
		// cell's pending load and shows the place holder.
		if(connectionsList.get(position).getPictureUrl() != null) {
			
			if(connectionsList.get(position).getPictureUrl().equals("avatar"))
				imageLoader.displayImage(null, holder.ivProfilePic, imageOptions);
			else {
				String pictureUri = "content://com.android.contacts/contacts/" + connectionsList.get(position).getPictureUrl() + "/";
				imageLoader.displayImage(pictureUri, holder.ivProfilePic, imageOptions);
			}
		} else
			imageLoader.displayImage(null, holder.ivProfilePic, imageOptions);
		
		// Null names clear the recycled view's previous text.
		if(connectionsList.get(position).getFirstName() != null)
			holder.tvProfileFirstName.setText(connectionsList.get(position).getFirstName().trim());
		else
			holder.tvProfileFirstName.setText("");
		
		if(connectionsList.get(position).getLastName() != null)
			holder.tvProfileLastName.setText(connectionsList.get(position).getLastName().trim());
		else
			holder.tvProfileLastName.setText("");

		boolean status = connectionsList.get(position).isChecked();

		// A listener left from an earlier binding may fire here, but it only shows or hides this
		// cell's own selector, which the next lines set anyway.
		holder.cbChecked.setChecked(status);
		
		if (status) 
			holder.ivProfileSelector.setVisibility(View.VISIBLE);
		else 
			holder.ivProfileSelector.setVisibility(View.GONE);

		// The position is stored under the image_id_tag key, separate from the Holder tag, so one
		// cell carries both.
		convertView.setTag(R.string.image_id_tag, position);
		// The checkbox carries its cell's selector view, so its listener reaches the overlay
		// without needing a position.
		holder.cbChecked.setTag(holder.ivProfileSelector);

		holder.cbChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				ImageView ivSelector = (ImageView) buttonView.getTag();

				if (isChecked)
					ivSelector.setVisibility(View.VISIBLE);
				else
					ivSelector.setVisibility(View.GONE);
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The position is read at tap time from the tag, which always holds the cell's
				// latest binding.
				int pos = (Integer) v.getTag(R.string.image_id_tag);
				boolean status = connectionsList.get(pos).isChecked();

				// The model is toggled before the fragment is told, and notifyDataSetChanged then
				// redraws checkbox and overlay from the models.
				connectionsList.get(pos).setChecked(!status);
				fragment.setSelectedList(pos);

				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	private class Holder {

		private ImageView	ivProfilePic;
		private TextView	tvProfileFirstName;
		private TextView	tvProfileLastName;
		private CheckBox	cbChecked;
		private ImageView	ivProfileSelector;
	}
}
