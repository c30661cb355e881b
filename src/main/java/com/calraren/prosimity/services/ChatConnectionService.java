/*
 * Checks the application's shared XMPP connection and, when it is missing or no longer connected,
 * asks Util.chatConnection to open one; a live connection is left as it is.
 */
package com.calraren.prosimity.services;

import android.app.IntentService;
import android.content.Intent;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.common.Util;

import org.jivesoftware.smack.XMPPConnection;

public class ChatConnectionService extends IntentService{

	public ChatConnectionService(){
		super(ChatConnectionService.class.getSimpleName());
	}
	
	public ChatConnectionService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		ProsimityApplication prosimityApplication = (ProsimityApplication) getApplicationContext();
		XMPPConnection xmppConnection = prosimityApplication.getConnection();
		
		// Null is tested first, so isConnected is only called on an existing connection.
		if(xmppConnection == null || !xmppConnection.isConnected()){
			Util.chatConnection(this);
		}
	}
}
