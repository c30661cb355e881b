package com.calraren.prosimity.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.database.DBHelper;
import com.calraren.prosimity.fragments.RightMenuFragment;
import com.calraren.prosimity.models.DBContactsModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

/**
 * List of connected contacts showing online state, an unread chat count and a per-row delete
 * button. showDeleteOption keeps delete visible on at most one row.
 */
public class RightMenuAdapter extends BaseAdapter
{
	private ProsimityApplication				application;
	private LayoutInflater				inflater;
	private Context						context;

	private DisplayImageOptions			imageOptions;
	private ImageLoader					imageLoader;
	private ArrayList<DBContactsModel>	connectedUsersList;
    private DBHelper dbHelper;

	private Animation					animFadeIn, animSlideLeft, animFadeOut;
	private RightMenuFragment	rightMenuFragment;

	private int							selectedPosition;

	public RightMenuAdapter(RightMenuFragment rightMenuFragment, ArrayList<DBContactsModel> arrayList)
	{
		this.context = rightMenuFragment.getActivity();
		this.rightMenuFragment = rightMenuFragment;
		connectedUsersList = arrayList;
		inflater = LayoutInflater.from(context);

        application = (ProsimityApplication) context.getApplicationContext();

		imageLoader = application.getImageLoader();

		// The corner radius is the import_cell_height dimension, truncated to whole pixels.
		imageOptions = new DisplayImageOptions.Builder()
						.displayer(new RoundedBitmapDisplayer((int) context.getResources().getDimension(R.dimen.import_cell_height)))
						.showImageOnLoading(R.drawable.place_holder).showImageForEmptyUri(R.drawable.place_holder)
						.showImageOnFail(R.drawable.place_holder).cacheInMemory(true).cacheOnDisc(true)
						.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        dbHelper = application.getDbHelper();
		// The delete button's fade-in, started by ViewAnimationListener.
		animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
	}

	@Override
	public int getCount()
	{
		return connectedUsersList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return connectedUsersList.get(position);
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

			convertView = inflater.inflate(R.layout.row_right_menu_list, null);

			holder.ivProfilePic = (ImageView)convertView.findViewById(R.id.row_right_menu_iv_rounded_image);

			holder.tvName = (TextView) convertView.findViewById(R.id.row_right_menu_tv_name);

			holder.cbIsOnline = (CheckBox) convertView.findViewById(R.id.row_right_menu_cb_isonline);

			holder.cbIsRadius = (CheckBox) convertView.findViewById(R.id.row_right_menu_cb_isradius);

			holder.tvChatCount = (TextView) convertView.findViewById(R.id.row_right_menu_tv_chatCount);

			holder.btnDelete = (Button) convertView.findViewById(R.id.row_right_menu_rel_right_inner_btn_delete);

			holder.frmImageLayout = (FrameLayout) convertView.findViewById(R.id.row_right_menu_rel_image);

			convertView.setTag(holder);
		}
		else
		{

			holder = (Holder) convertView.getTag();
		}

		DBContactsModel contactsModel = connectedUsersList.get(position);

		imageLoader.displayImage(contactsModel.getPictureUrl(), holder.ivProfilePic, imageOptions);
		holder.tvName.setText(contactsModel.getName());
		holder.cbIsOnline.setChecked(contactsModel.getStatus());

		// Both jabber ids are lowercased, so the lookup ignores case on each side. This runs one
		// database query per row bind.
		int count =dbHelper.getIndividualCount(application.getJabberId().toLowerCase(),contactsModel.getJabberId().toLowerCase());
		// Recycled rows keep old state, so both branches must set the count visibility and the
		// checkbox drawable. A positive count swaps the online dot for a red dot.
		if(count > 0)
		{
			holder.tvChatCount.setText(String.valueOf(count));
			holder.tvChatCount.setVisibility(View.VISIBLE);
			holder.cbIsOnline.setButtonDrawable(R.drawable.red_dot);
		}
		else
		{
			holder.cbIsOnline.setButtonDrawable(R.drawable.right_menu_online_selector);
			holder.tvChatCount.setVisibility(View.GONE);
		}

		// Showing delete hides the image frame in the same row. The position tag is written here
		// for the click handler.
		if (contactsModel.isDeleteVisible())
		{
			Log.e("Position : ", " " + position + "  Delete Visible : " + contactsModel.isDeleteVisible());

			holder.btnDelete.setTag(Integer.valueOf(position));

			holder.btnDelete.setVisibility(View.VISIBLE);
			holder.frmImageLayout.setVisibility(View.GONE);

		}
		else
		{
			holder.btnDelete.setVisibility(View.GONE);
			holder.frmImageLayout.setVisibility(View.VISIBLE);
		}

		// A new listener is attached on every bind. It takes the row index from the button's tag
		// through toString and parseInt.
		holder.btnDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rightMenuFragment.removeContact(Integer.parseInt(v.getTag().toString()));

			}
		});

		return convertView;
	}

	/**
	 * Only the given position can get the flag, and only when isDeleteSelected is true. Every
	 * other row is cleared, and a position outside the list clears all rows. The list is then
	 * redrawn.
	 */
	public void showDeleteOption(int position, boolean isDeleteSelected)
	{
		for (int index = 0; index < connectedUsersList.size(); index++)
		{
			if (position == index)
			{
				if (isDeleteSelected)
				{
					connectedUsersList.get(index).setDeleteVisible(true);
				}
				else
				{
					connectedUsersList.get(index).setDeleteVisible(false);
				}
			}
			else
			{
				connectedUsersList.get(index).setDeleteVisible(false);
			}
		}

		notifyDataSetChanged();
	}

	class Holder
	{
		ImageView ivProfilePic;
		TextView tvName;
		CheckBox cbIsOnline;
		CheckBox cbIsRadius;
		TextView tvChatCount;
		Button btnDelete;
		FrameLayout frmImageLayout;
	}

	/**
	 * On start, the delete button fades in. On end, the image frame is hidden and the button is
	 * shown. setView must be called before the animation runs, or the fields are null.
	 */
	public class ViewAnimationListener implements Animation.AnimationListener
	{
		Button	btnDelete;
		FrameLayout  frmImageLayout;

		public ViewAnimationListener()
		{

		}

		public void setView(Button animView, FrameLayout frameImage)
		{
			btnDelete = animView;
			this.frmImageLayout = frameImage;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			frmImageLayout.setVisibility(View.GONE);
			btnDelete.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation)

		{
		}

		@Override
		public void onAnimationStart(Animation animation)

		{
			btnDelete.startAnimation(animFadeIn);
		}

	}
}
