/*
 * Blocks the user while the GPS provider is off. Back navigation works only when GPS is on, and
 * onResume requests a location and closes the screen once it is. A "gps_broadcast_listener"
 * broadcast either starts the splash screen or tries to go back.
 */
package com.calraren.prosimity.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

public class NoGPSActivity extends BaseActivity {
	private ProsimityApplication application;
	private String TAG=getClass().getSimpleName();
	/**
	 * A broadcast with a "splash" extra starts SplashActivity without closing this screen. Any
	 * other broadcast goes through onBackPressed, which leaves only when GPS is on.
	 */
	BroadcastReceiver mreceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG,"This is last activity in the stack");
			if (intent.hasExtra("splash")) {
				Intent splashIntent = new Intent(NoGPSActivity.this,SplashActivity.class);
				startActivity(splashIntent);
			}
			else
			{
				try 
				{
					onBackPressed();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_gps);
		application=(ProsimityApplication) getApplicationContext();
		application.setCurrentContext(this);
		
		
		View view=findViewById(android.R.id.content);
		overrideFonts(this, view);
		
		IntentFilter filter=new IntentFilter("gps_broadcast_listener");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mreceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mreceiver, filter);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "No GPS onRESUME called");
		LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// On return from settings with GPS now enabled, it requests the current location and then
		// leaves.
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			application.getCurrentLocation(this);
			onBackPressed();
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mreceiver);
	}
	
	@Override
	public void onBackPressed() {
		// While GPS is off the back press is swallowed, so this screen cannot be dismissed.
		LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			try 
			{
				super.onBackPressed();
			}
			catch (Exception e )
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
	    // The menu key is consumed. Every other key returns false without calling super.
	    switch(keycode) {
	        case KeyEvent.KEYCODE_MENU:
	            return true;
	        default:
	            return false;
	    }
	}
}
