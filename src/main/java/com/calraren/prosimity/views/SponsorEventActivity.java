/*
 * Shows a sponsor event whose title and image URL come from the starting intent's extras. The same
 * URL serves as the image source and as the link: tapping the image opens it through an
 * ACTION_VIEW intent.
 */
package com.calraren.prosimity.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.Util;

public class SponsorEventActivity extends Activity implements View.OnClickListener {
	
	private ImageView imgViewSponsorEventImage;
	private TextView txtSponsorEventName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_sponsor_event);
		initComponents();
	} 
	
	private void initComponents(){
		imgViewSponsorEventImage = (ImageView) findViewById(R.id.activity_sponsor_event_imgview_sponsor_image);
		txtSponsorEventName = (TextView) findViewById(R.id.activity_sponsor_event_txt_event_name);
		
		TextView txtTitle = (TextView) findViewById(R.id.activity_sponsor_event_txt_welcome);
		// Only the welcome title gets the app's regular typeface; the event name keeps the
		// layout's font.
		txtTitle.setTypeface(Util.getTypefaceRegular(this));
		// The sponsor event comes in the extras, under the keys of SponsorEventFragment's arguments.
		txtSponsorEventName.setText(getIntent().getStringExtra(getString(R.string.param_event_title)));
		((ProsimityApplication) getApplication()).getImageLoader().displayImage(
				getIntent().getStringExtra(getString(R.string.param_sponsor_url)), imgViewSponsorEventImage);
		imgViewSponsorEventImage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == imgViewSponsorEventImage){
			// The URL is read again from the intent on each tap rather than kept in a field.
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(getIntent().getStringExtra(getString(R.string.param_sponsor_url)))));
		}
	}

}
