/*
 * Turns incoming push messages into a system notification. onHandleIntent runs on the
 * IntentService worker thread and checks that the message is a regular "gcm" message with extras.
 * It hands those extras to showNotification, which reloads the "alerta" layer, picks an icon and
 * tap target from the message's category and level, and posts under the fixed MESSAGE_ID. The
 * wakeful intent is completed on every path, so the wake lock taken by the starting broadcast
 * receiver is released.
 */
package com.dordaren.msmconectado;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.hacer.AlertasActivity;
import com.dordaren.msmconectado.hacer.MainTurnosOnlineActivity;

public class GcmIntentService extends IntentService {
	/**
	 * One notification id shared by every post, so a new alert replaces the previous one instead
	 * of stacking next to it.
	 */
	public static final int MESSAGE_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    private NotificationManager notificationManager;

    /**
     * Reads the extras keys titulo, contenido, categoria and nivel; the icon, tap target, priority
     * and extra action all come from categoria and nivel.
     */
    private void showNotification(Bundle extras) {
	    MunicipalApi.loadLayer(getApplicationContext(), "alerta");
		
    	// get notification content
    	String title = extras.getString("titulo");
    	String content = extras.getString("contenido");
    	String category = extras.getString("categoria");
    	String nivel = extras.getString("nivel");
    	int small_icon = R.drawable.ic_launcher;
    	
    	PendingIntent contentIntent = null;
    	PendingIntent turnosActionIntent = null;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// Other categories still post, with the app's icon and no content intent.
    	if (category != null) {
    		if (category.equals("alertas-de-salud") || category.equals("alertas-turnos-online")) {
        		
    			// health alert notification
    			contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, AlertasActivity.class), 0);
    			// Only a level of exactly "Alto" selects the critical icon variant; any other
    			// value gets the normal icon.
    			if (nivel.equals("Alto")) {
    				small_icon = R.drawable.ic_alerta_blue_salud_critico;
    			} else {
    				small_icon = R.drawable.ic_alerta_blue_salud;
    			}
    		} else if (category.equals("alertas-climaticas")) {
    			// weather alert notification
    			contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, AlertasActivity.class), 0);
    			if (nivel.equals("Alto")) {
    				small_icon = R.drawable.ic_alerta_blue_meteorologico_critico;
    			} else {
    				small_icon = R.drawable.ic_alerta_blue_meteorologico;
    			}
    		} else if (category.equals("alertas-viales")) {
    			// Traffic alerts open the search screen on the alert's own item: the "id" extra is
    			// copied into the intent and "capa" is set to "todas".
    			Intent intent = new Intent(getApplicationContext(), BuscarActivity.class);
    			intent.putExtra("id", extras.getString("id"));
    			Log.e("ID VIAL", extras.getString("id"));
    	    	intent.putExtra("capa", "todas");
    			
    			// traffic alert notification
    			contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    			if (nivel.equals("Alto")) {
    				small_icon = R.drawable.ic_alerta_blue_vial_critico;
    			} else {
    				small_icon = R.drawable.ic_alerta_blue_vial;
    			}
    		}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    		builder.setSmallIcon(small_icon);
			builder.setContentTitle(title);
			
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(); 
			// Html.fromHtml turns the HTML content into plain text, used both for the expanded
			// big-text body and for the one-line collapsed text.
			bigTextStyle.bigText(Html.fromHtml(content).toString());
			builder.setStyle(bigTextStyle);
			
			builder.setContentText(Html.fromHtml(content).toString());
			builder.setAutoCancel(true);
			builder.setColor(NotificationCompat.COLOR_DEFAULT);
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			
			// "Alto" alerts also get PRIORITY_MAX; every other level keeps the builder's default
			// priority.
			if (nivel.equals("Alto")) {
				builder.setPriority(NotificationCompat.PRIORITY_MAX);
			}
			// Appointment alerts also carry a "MIS TURNOS" action button that opens
			// MainTurnosOnlineActivity with the action "turnos_online", separate from the tap
			// target that opens the alerts list.
			if (category.equals("alertas-turnos-online")) {
				Intent intent = new Intent(this, MainTurnosOnlineActivity.class);
				intent.setAction("turnos_online");
				turnosActionIntent = PendingIntent.getActivity(this, 0, intent, 0);
		    	
		    	builder.addAction(R.drawable.ic_hacer_reclamos_resuelto, "MIS TURNOS", turnosActionIntent);
			}
			
			builder.setContentIntent(contentIntent);
	    	Notification notification = builder.build();

	    	notificationManager.notify(MESSAGE_ID, notification);
    	}
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only non-empty extras whose message type is "gcm" lead to a notification; other message
        // types fall straight through to completion.
        if (!extras.isEmpty()) {
            // If it's a regular GCM message, do some work.
            if ("gcm".equals(messageType)) {
                // Waits five steps of 5000 ms, about 25 seconds in total, logging each step before
                // the notification is posted; an interrupt only cuts the current step short.
                for (int i = 0; i < 5; i++) {
                    Log.i("GCM Demo", "Working... " + (i + 1)
                            + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
                // Post notification of received message.
                showNotification(extras);
            }
        }
        // Reached on every path, so the wake lock held since the broadcast receiver started this
        // service is always released.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

}
