/*
 * Uploads each profile carried in an intent as a pending LinkedIn import through
 * WSSendPendingLinkedinImports, with one AsyncTask per profile. Each handled intent first clears
 * the stored last_import_linkedin_timestamp preference. Each upload task then acts on the web
 * service status. A 403 records the time of the first refusal. A 401 records the time and logs the
 * user out. An empty status starts a second task that reports the import status for the profile's
 * LinkedIn id. The context and application fields are set in onHandleIntent and are read by both
 * task classes.
 */
package com.calraren.prosimity.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.models.ProfileModel;
import com.calraren.prosimity.webservices.WSSendLinkedinImportStatus;
import com.calraren.prosimity.webservices.WSSendPendingLinkedinImports;

import java.util.ArrayList;

public class PendingLinkedinImportsService extends IntentService{

	/**
	 * Assigned in onHandleIntent before any task is created, so the tasks never see these as
	 * unset.
	 */
	private Context context;
	private ArrayList<ProfileModel> profileDataList;
	private ProsimityApplication prosimityApplication;
	
	public PendingLinkedinImportsService(){
		super(PendingLinkedinImportsService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent!=null){
			context = this.getApplicationContext();
			prosimityApplication = (ProsimityApplication) context.getApplicationContext();
			profileDataList = intent.getParcelableArrayListExtra("ProfileDataList");
			// Clearing the timestamp here means that, within this batch, the 403 check below
			// treats the first refusal as new.
			prosimityApplication.savePreferences("last_import_linkedin_timestamp", "");
			
			// A missing extra or an empty list starts no tasks. Null entries in the list are
			// skipped.
			if(profileDataList != null && profileDataList.size()>0){
				for(ProfileModel profileData : profileDataList){
					if(profileData != null){
						new PendingLinkedInImportsTask().execute(profileData);
					}
				}				
			}
		}
	}
	
	private class PendingLinkedInImportsTask extends AsyncTask<ProfileModel, Void, Void>{

		private WSSendPendingLinkedinImports wsSendPendingLinkedinImports;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(ProfileModel... profileData) {
			try {
				wsSendPendingLinkedinImports = new WSSendPendingLinkedinImports(context);	
				wsSendPendingLinkedinImports.executeService(profileData[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			// For example, if three uploads in one batch return 403, only the first writes the
			// current time, because the value is no longer empty for the later ones.
			if(wsSendPendingLinkedinImports.getWsStatus().equals("403")) {
				// Remember only the first time the import was refused
				if(prosimityApplication.getSharedPreferences().getString("last_import_linkedin_timestamp", "").equals("")){
					prosimityApplication.savePreferences("last_import_linkedin_timestamp", ""+System.currentTimeMillis());
					stopSelf();
				}
			}else if(wsSendPendingLinkedinImports.getWsStatus().equals("401")){
				prosimityApplication.savePreferences("last_import_linkedin_timestamp", ""+System.currentTimeMillis());
				prosimityApplication.logout(context);
				stopSelf();
			}else if(wsSendPendingLinkedinImports.getWsStatus().equals("")){
				
				// The status report runs on the thread pool, so reports for different profiles can
				// run at the same time.
				new SendLinkedInImportStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,wsSendPendingLinkedinImports.getProfileLinkedInId());
			}
		}
	}
	
	private class SendLinkedInImportStatusTask extends AsyncTask<String, Void, Void>{

		private WSSendLinkedinImportStatus wsSendLinkedinImportStatus;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... linkedinId) {
			try {
				wsSendLinkedinImportStatus = new WSSendLinkedinImportStatus(context);	
				wsSendLinkedinImportStatus.executeService(linkedinId[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			if(wsSendLinkedinImportStatus.getWsStatus() != null && wsSendLinkedinImportStatus.getWsStatus().equals("200")) {
			}
		}
	}
}
