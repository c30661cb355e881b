/*
 * Periodically sends the device location through WSUpdateLocation while the service exists.
 * onCreate builds one UpdateLocationTask and a one-minute countdown. Each time the countdown ends,
 * it restarts itself and calls findNewUpdateLocationWS. That method runs the upload only when the
 * network is available. onBind returns null, so the service can be started but not bound.
 */
package com.calraren.prosimity.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.webservices.WSUpdateLocation;

import java.util.ArrayList;

public class UpdateLocationService extends Service{

	private Context context;
	private UpdateLocationTask updateLocationTask;
	private UpdateLocationTimer updateLocationTimer;
	/**
	 * With 60000 ms in total and a 1000 ms interval, onTick fires about every second with no
	 * effect, and onFinish fires about once a minute.
	 */
	private final long TOTAL_TIME = 60000L;
	private final long TICK_TIME = 1000L;
	
	public UpdateLocationService(){
	}
	
	public UpdateLocationService(String name) {
	}

	/**
	 * An AsyncTask can run only once, so a finished task is replaced by a new instance. A task
	 * that is still RUNNING is left alone, so a minute that ends mid-upload skips its update
	 * rather than queuing one.
	 */
	public void findNewUpdateLocationWS(){
		
		if(Util.isNetworkAvailable(context)){
			if(updateLocationTask.getStatus() == AsyncTask.Status.PENDING){
				updateLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else if(updateLocationTask.getStatus() == AsyncTask.Status.FINISHED){
				updateLocationTask = new UpdateLocationTask();
				updateLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	/**
	 * The timer runs on the main thread for as long as the service is started (until logout stops
	 * it); further starts find it running.
	 */
	@Override
	public void onCreate() {
		context = this.getApplicationContext();
		updateLocationTask = new UpdateLocationTask();
		updateLocationTimer = new UpdateLocationTimer(TOTAL_TIME, TICK_TIME);
		updateLocationTimer.start();
	}
	
	@Override
	public void onDestroy() {
		// Cancelling stops the self-restarting countdown. Without it, onFinish would keep
		// rescheduling uploads after the service is destroyed.
		updateLocationTimer.cancel();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private class UpdateLocationTask extends AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>>{

		private WSUpdateLocation wsUpdateLocation;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<UsersAroundLocationModel> doInBackground(Void... voids) {
			try {
				wsUpdateLocation = new WSUpdateLocation(context);	
				wsUpdateLocation.executeService();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<UsersAroundLocationModel> locationProfileList) {
		}
	}
	
	private class UpdateLocationTimer extends CountDownTimer{

		public UpdateLocationTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			// Restart the countdown so the location is sent periodically
			start();
			findNewUpdateLocationWS();
		}
		
	}
}
