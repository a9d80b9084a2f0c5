/*
 * Runs a one-second countdown on a Handler, keeping two counters in the "TimeToNotify" preferences
 * and posting a notification as each crosses zero. onCreate resets the static flags and posts the
 * first tick. Each tick in updateTime loads the stored values only on its first run, writes the
 * decremented values back, and reposts itself until both counters are past their window. Other
 * code can set StopService, which zeroes the stored values and stops the service on the next tick.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service{

	/**
	 * Counted in milliseconds, 1000 per tick, while reminderTimeLeft drops by 1 per tick.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;

	Bitmap bmp = null;
	
	//Handler
	private final Handler mHandler = new Handler();
	
	/**
	 * While false, the next tick reloads both counters from preferences instead of using the
	 * fields.
	 */
	public static boolean isServiceActive = false;
	
	public static String EnergyText;
	public static String ReminderText;
	public static String PackageName;
	
	public static boolean StopService = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		isServiceActive = false;
		StopService = false;
		// Clears any pending tick so only one tick chain runs after the post below.
		stopTimer();
		
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime, 1000);
	}

	/**
	 * A sticky restart runs onCreate again, which resumes from the values last written to
	 * preferences.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//We want this service to continue running until it is explicitly
	     // stopped, so return sticky.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		stopTimer();
		super.onDestroy();
	}
	
	/**
	 * updateTime reposts this runnable, so each run schedules the next tick.
	 */
	Runnable mUpdateTime = new Runnable() {
		public void run() {
			try{
			updateTime();
			}catch (Exception e) {
				// Any failure is logged and stops the service without scheduling another tick.
				Log.e("", " update failed", e);
				stopSelf();
			}
		}
	};
	
	void updateTime(){
		Log.e("", " timer started ");
		int energyPushTimeStored = 0;
		int reminderTimeStored = 0;
		if (StopService) {
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();
			
			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();
			
			isServiceActive = false;
			//Stop the service
			stopSelf();
		} else{
			if (MyService.isServiceActive == false) {
				isServiceActive = true;
				SharedPreferences settings = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
				energyPushTimeStored = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTimeStored);

				reminderTimeStored = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + reminderTimeStored);

				energyPushTimeLeft = energyPushTimeStored;
				reminderTimeLeft = reminderTimeStored;
			}

			// Writing back every tick lets a recreated service resume near where it stopped.
			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("",""+energyPushTimeLeft);
			// Energy Push
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			//Reminder Push
			reminderTimeLeft = reminderTimeLeft - 1;
			Log.e("",""+reminderTimeLeft);

			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();

			// Fires on the single tick that lands in [-1000, 0): a stored 3000 gives 2000, 1000,
			// 0, then -1000, which pushes on the fourth tick. A stored 0 pushes on the first tick.
			if ((energyPushTimeLeft < 0) && (energyPushTimeLeft >= -1000)) {

				showPush("Your Energy is Full!!",
						"Kill all the Halloween monsters in subway.", 1);
			}


			// The reminder only moves by 1, so it fires exactly when it reaches -1.
			if ((reminderTimeLeft < 0) && (reminderTimeLeft >= -1)) {

				showPush("You are being missed!!",
						"There are some real monster in subway this Halloween.", 2);
			}


			// Don't schedule an update if the Energy Left time and ReminderTime Left is over
				
			if(reminderTimeLeft<-1 && energyPushTimeLeft<-1000)
			// Stopping the Service
			{
				Log.e("", " Stopping Service ");
				// Both counters must be one step past their push tick, energy below -1000 and
				// reminder at -2, so neither push is skipped.
				stopSelf();
			} else {
				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}
		
	}        

	//Creating Notification
	void showPush(CharSequence title, CharSequence disc, int id){

		Log.e("showPush", title.toString());

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Resources res = getResources();
		int icon;

		try {
			// Falls back to looking up a drawable by name when the application info is not found.
			icon = getPackageManager().getApplicationInfo("com.gs.zombies.halloween.warfare3d", 0).icon;
		}  catch (PackageManager.NameNotFoundException e) {

			icon = res.getIdentifier("app_icon", "drawable", "com.gs.zombies.halloween.warfare3d");
			e.printStackTrace();
		}


		Notification notification = new Notification(icon, title, System.currentTimeMillis());

		Intent intent=getPackageManager().getLaunchIntentForPackage("com.gs.zombies.halloween.warfare3d");
		// The id serves as request code, so the two pushes keep separate intents;
		// FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(this, 
				title, disc, pendingIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;


		if (mNotificationManager != null) {
			// The same id means a repeated push replaces the earlier notification of that kind.
			mNotificationManager.notify(id, notification);
		}

	}
	
	//Stopping Handler
	public void stopTimer(){

		try{
			mHandler.removeCallbacks(mUpdateTime);
		}catch(Exception e){
		}

	}

}
