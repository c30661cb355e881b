package com.calraren.prosimity.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

/**
 * Dialog-styled screen for an event push received while the app is in front. It shows the push
 * text and leads on to the event's detail screen.
 */
public class DialogActivity extends Activity implements View.OnClickListener {

	private ProsimityApplication application;
	private TextView tvMessage;
	private Button btnViewEvent;
	private Button btnClose;

	private String userId = "";
	private String eventId = "";
	private String message = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);

		application = (ProsimityApplication) getApplicationContext();

		tvMessage = (TextView) findViewById(R.id.activity_dialog_tv_message);
		btnViewEvent = (Button) findViewById(R.id.activity_dialog_btn_view_event);
		btnClose = (Button) findViewById(R.id.activity_dialog_btn_close);
		btnViewEvent.setOnClickListener(this);
		btnClose.setOnClickListener(this);

		showEvent(getIntent());
	}

	/**
	 * Started with SINGLE_TOP, so a second event push while this screen is open arrives here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showEvent(intent);
	}

	private void showEvent(Intent intent) {
		userId = intent.getStringExtra("userID");
		eventId = intent.getStringExtra("eventId");
		message = intent.getStringExtra("message");
		tvMessage.setText(message);
	}

	@Override
	public void onClick(View v) {
		if (v == btnViewEvent) {
			// Same route as a tapped event notification (SplashActivity, notiType 6): ImportActivity
			// opens EventDetailFragment, which reads the event id from the "eventId" preference.
			application.savePreferences("eventId", eventId);
			Intent intent = new Intent(this, ImportActivity.class);
			intent.putExtra("noti_user_id", userId);
			intent.putExtra("notiType", 6);
			intent.putExtra("eventId", eventId);
			intent.putExtra("message", message);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (v == btnClose) {
			finish();
		}
	}
}
