package com.calraren.prosimity.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.webservices.WSUpdateLocation;

import java.util.ArrayList;

public class UpdateLocationService extends IntentService{

	private Context context;
	private UpdateLocationTask updateLocationTask;
	private UpdateLocationTimer updateLocationTimer;
	/**
	 * One minute between location sends; the one-second ticks do nothing.
	 */
	private final long TOTAL_TIME = 60000L;
	private final long TICK_TIME = 1000L;
	
	public UpdateLocationService(){
		super(UpdateLocationService.class.getSimpleName());
	}
	
	public UpdateLocationService(String name) {
		super(UpdateLocationService.class.getSimpleName());
	}

	public void findNewUpdateLocationWS(){
		
		if(Util.isNetworkAvailable(context)){
			// A task that is still running is left alone, so sends never overlap.
			if(updateLocationTask.getStatus() == AsyncTask.Status.PENDING){
				updateLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else if(updateLocationTask.getStatus() == AsyncTask.Status.FINISHED){
				// An AsyncTask can be executed only once, so a finished task is replaced by a new
				// instance.
				updateLocationTask = new UpdateLocationTask();
				updateLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		context = this.getApplicationContext();
		// Created before the timer starts, because the timer calls findNewUpdateLocationWS, which
		// reads this task.
		updateLocationTask = new UpdateLocationTask();
		updateLocationTimer = new UpdateLocationTimer(TOTAL_TIME, TICK_TIME);
		updateLocationTimer.start();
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
			// With no network this round is skipped; the next one is already scheduled.
			findNewUpdateLocationWS();
		}
		
	}
}
