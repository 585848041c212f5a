/*
 * Shows a status-bar notification each time the service is started, built from the intent extras
 * msgid, icon, title, msg and clazz. Tapping the notification opens the activity named by clazz.
 * Any failure is printed, and the call still goes on to EminService.onStartCommand.
 */
package com.rennelin.eminview.mobile.plt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class EminNoticeService extends EminService{

	public static final Integer MSGID_DEFAULT = 1;
	public static final Integer MSGID_NOTICE = 2;
	public static final Integer MSGID_DIALOG = 3;
	public static final Integer MSGID_GPS = 4;
	public static final Integer MSGID_WORKSIGN = 5;
	
    @SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			 // msgid is the notification id, so a new notice with the same id replaces the old
			 // one. It defaults to 1.
			 Integer msgid = intent.getIntExtra("msgid", MSGID_DEFAULT);
			 Integer iconres = intent.getIntExtra("icon", android.R.drawable.ic_dialog_alert);
			 String title = intent.getStringExtra("title");
			 String msg = intent.getStringExtra("msg"); 
			 String clazz = intent.getStringExtra("clazz"); 
			 	
			 Context context = getApplicationContext();
			 
	         NotificationManager noticemanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	
	         Notification notification = new Notification();
	         notification.icon = iconres;
	         // A missing title or msg extra is shown as "null" in the ticker text.
	         notification.tickerText = title+":"+msg;
	         notification.defaults = Notification.DEFAULT_SOUND;
	         notification.flags = Notification.FLAG_AUTO_CANCEL;
		        
		    PendingIntent pendingIntent;
		    Intent intent1;
		    try{
		    	// A null or unloadable class name falls back to an empty Intent.
		    	intent1 = new Intent(this,Class.forName(clazz));
		    }catch(Exception e){
		    	intent1 = new Intent();
		    }
	        // Request code 0 and FLAG_ONE_SHOT; the notification also cancels itself on tap.
	        pendingIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_ONE_SHOT);
	        
	        notification.setLatestEventInfo(context, title, msg, pendingIntent);
			 
	        noticemanager.notify(msgid, notification);
		}catch(Exception e){
			e.printStackTrace();
		}
        return super.onStartCommand(intent, flags, startId);
     }
}
