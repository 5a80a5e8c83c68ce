/*
 * Handles GCM intents. For send errors, deleted-message notices, and ordinary messages with a
 * "message" extra, sendNotification decodes the text and adds it with the current date to
 * tempMensajesCentral. It then sets banderaMensajePush, commits GlobalVars and posts a
 * notification that opens SplashActivity. Intents with empty extras, an unrecognized type, or a
 * message with no text post nothing. The wake lock from GcmBroadcastReceiver is released at the
 * end of onHandleIntent, whichever branch ran.
 */
package com.dranefen.luxortaxista;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Calendar;

import objetos.MensajePushObjeto;

import utils.GlobalVars;

public class GcmIntentService extends IntentService {
	/**
	 * Every notification uses this one id, so each new message replaces the previous notification
	 * instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;

	NotificationCompat.Builder builder;
	public GcmIntentService() {
		super("GcmIntentService");
	}
	
	private static final String TAG = "GCMDemo";
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging
				.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; message types that are
			 * not recognized are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// Errors and deletions take the same path as messages, so they are also stored and
				// shown as messages from the central.
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				
				Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
				// Post notification of received message.
				
				if(extras.get("message")!=null){
					sendNotification(extras.get("message").toString());
					Log.i(TAG, "Received: " + extras.get("message").toString());
				}else{
					Log.i(TAG, "Received: Vacio");
				}
				
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg) {
		String mensaje = "";
    	try {
			// '+' decodes to a space. Text that is not validly encoded is kept as it came.
			mensaje = URLDecoder.decode(msg, "UTF-8").replace("%27", "'").replace("%22", "\"");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			mensaje = msg;
			e.printStackTrace();
			Log.e("Error", "Error GCMIntentService:"+e.toString());
		}
    	
    	String mydate = "";
    	try {
    		// Uses the default locale's date-time format; if formatting fails, the date stays
    		// empty.
    		mydate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
		} catch (Exception e) {
			Log.e("Error", "Error GCMIntentService Date:"+e.toString());
		}
		
		MensajePushObjeto tempMensaje = new MensajePushObjeto();
		tempMensaje.mensaje = mensaje;
		tempMensaje.fecha = mydate;
		// The message is stored and committed before the notification is built, so it is kept even
		// if building the notification throws.
		GlobalVars.getSigleObject(this).tempMensajesCentral.add(tempMensaje);
		GlobalVars.getSigleObject(this).banderaMensajePush = true;
		GlobalVars.commitGlobal();

		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),  R.drawable.logo_utaxi);
		NotificationCompat.Builder mBuilder = 
		        new NotificationCompat.Builder(getApplicationContext())
		        .setAutoCancel(true)
        		.setSound(alarmSound)
        		.setLights(Color.YELLOW, 500, 500)
				.setVibrate(new long[] {500,500,500,500})
        		.setSmallIcon(R.mipmap.ic_launcher)
		        .setLargeIcon(largeIcon);
		
		NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
		bigText.setBigContentTitle(getString(R.string.nuevoMensaje));
		bigText.bigText(mensaje);
		bigText.setSummaryText(getString(R.string.mensajeCentral));
		
		Intent intent = new Intent(this,SplashActivity.class);
		// FLAG_ACTIVITY_SINGLE_TOP reuses SplashActivity when it is already on top instead of
		// starting another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		mBuilder.setContentIntent(contentIntent);
		mBuilder.setStyle(bigText);
		mBuilder.setPriority(Notification.PRIORITY_MAX);
		
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		
	}
}
