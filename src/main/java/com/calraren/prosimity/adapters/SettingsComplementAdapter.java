package com.calraren.prosimity.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calraren.prosimity.R;
import com.calraren.prosimity.fragments.ProfileFragment;

import java.util.ArrayList;

/**
 * Lists selected complements, each with a delete icon. Deleting removes from the caller's list
 * itself, not a copy.
 */
public class SettingsComplementAdapter extends BaseAdapter
{
    private LayoutInflater              inflater;

    private ProfileFragment profileFragment;

    private ArrayList<String>           selectedComplements;

    public SettingsComplementAdapter(ProfileFragment profileFragment, ArrayList<String> selectedComplements)
    {
        this.selectedComplements = selectedComplements;
        this.profileFragment = profileFragment;
        inflater = LayoutInflater.from(profileFragment.getActivity());

    }

    @Override
    public int getCount()
    {
        return selectedComplements.size();
    }

    @Override
    public Object getItem(int position)
    {
        return selectedComplements.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder = null;

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.row_fragment_settings_lv_selected_complements, null);

            holder = new Holder();

            holder.tvComplement = (TextView) convertView.findViewById(R.id.row_settings_tv_selected_complement);
            holder.ivDelete = (ImageView) convertView.findViewById(R.id.row_settings_iv_delete_complement);

            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }

        holder.tvComplement.setText(selectedComplements.get(position));
        // Views are recycled, so the icon's index tag is rewritten on every bind.
        holder.ivDelete.setTag(position);

        holder.ivDelete.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Integer.valueOf is unboxed into an int here. That makes remove(int) delete by
                // index rather than remove(Object) by value.
                int delteIndex = Integer.valueOf(v.getTag().toString());
                selectedComplements.remove(delteIndex);
                notifyDataSetChanged();

                // After each removal the fragment gets false. It gets true only once the list is
                // empty.
                profileFragment.setLayoutVisiblity(false);

                if (selectedComplements.size() < 1)
                {
                    profileFragment.setLayoutVisiblity(true);
                }
            }
        });

        return convertView;
    }

    class Holder
    {
        ImageView ivDelete;
        TextView tvComplement;

    }
}
