package com.calraren.prosimity.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.ImageDragShadowBuilder;
import com.calraren.prosimity.common.RoundedImageView;
import com.calraren.prosimity.fragments.ReferralFragment;
import com.calraren.prosimity.models.ProfileModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Grid of profiles in which touching a picture starts a drag. The adapter itself is the touch
 * listener for every cell image.
 */
public class ReferralGridAdapter extends BaseAdapter implements View.OnTouchListener
{
	private LayoutInflater				inflater;
	private Context						context;
	private ArrayList<ProfileModel>		connectionsList;

	private DisplayImageOptions			imageOptions;
	private ImageLoader					imageLoader;
	private ProsimityApplication				application;

	private ReferralFragment			fragment;

	ImageView							image;

	/**
	 * The list is kept by reference, not copied. The fragment must already be attached, because
	 * its activity supplies the context and the inflater.
	 */
	public ReferralGridAdapter(ArrayList<ProfileModel> arrayList, ReferralFragment referralFragment)
	{
		this.context = referralFragment.getActivity();
		this.connectionsList = arrayList;
		this.fragment = referralFragment;
		inflater = LayoutInflater.from(context);

		application = (ProsimityApplication) context.getApplicationContext();

		imageLoader = application.getImageLoader();

		// The placeholder covers loading, an empty URL and a failure alike. RGB_565 uses 2 bytes
		// per pixel instead of 4 for ARGB_8888, which halves bitmap memory.
		imageOptions = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.place_holder)
						.showImageForEmptyUri(R.drawable.place_holder)
						.showImageOnFail(R.drawable.place_holder)
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.considerExifParams(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
	}

	@Override
	public int getCount()
	{
		return connectionsList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return connectionsList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;

		if (convertView == null)
		{
			holder = new Holder();

			convertView = inflater.inflate(R.layout.cell_fragment_referral_grid, null);

			holder.ivProfilePic = (RoundedImageView) convertView.findViewById(R.id.cell_rounded_image);

			holder.tvName = (TextView) convertView.findViewById(R.id.connection_name);

			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		imageLoader.displayImage(
						connectionsList.get(position).getPictureUrl(),
						holder.ivProfilePic,
						imageOptions);

		holder.tvName.setText(connectionsList.get(position).getFirstName() + " "
						+ connectionsList.get(position).getLastName());

		// Cells are recycled, so the position must be rewritten on every bind. onTouch reads it
		// back to find the profile this view shows now.
		holder.ivProfilePic.setTag(R.string.image_id_tag, position);
		holder.ivProfilePic.setOnTouchListener(this);

		return convertView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The view is passed as the drag's local state for the drop side. Returning true consumes
		// the rest of the gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			ImageDragShadowBuilder shadowBuilder = new ImageDragShadowBuilder(v);

			v.startDrag(null, shadowBuilder, v, 0);

            int pos = (Integer) v.getTag(R.string.image_id_tag);
            fragment.setImageUri(
                    connectionsList.get(pos).getPictureUrl(),
                    connectionsList.get(pos).getFirstName(),
                    connectionsList.get(pos).getLastName());

            fragment.setDraggingProfile(connectionsList.get(pos));
			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{

		}

		// On release the image is made visible again. Any other action is left unconsumed.
		if (event.getAction() == MotionEvent.ACTION_UP) v.setVisibility(View.VISIBLE);

		return false;
	}

	class Holder
	{
        RoundedImageView ivProfilePic;
        TextView tvName;
	}
}
