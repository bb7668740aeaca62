/*
 * Reads which activity and package are on top of the device by asking ActivityManager for the
 * single most recent running task. The two lookups catch every exception, print it, and return
 * null in that case.
 */
package com.pelsavio.vpn.dryamato;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.pelsavio.vpn.utils.Log;

import java.util.List;

public class ActivityStatus {

	/**
	 * Returns the class name of the top task's topActivity and only logs its package. An empty
	 * task list makes get(0) throw, and the catch turns that into null.
	 */
	public static String getCurrentForegroundActivity(Context mContext){
		try{
			ActivityManager mActivityManager =(ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> RunningTask = mActivityManager.getRunningTasks(1);
			Log.v("charon_ui","Current activity: "+RunningTask.get(0).topActivity.getClassName());

			ComponentName ar =  RunningTask.get( 0 ).topActivity;
			String activit = RunningTask.get( 0 ).topActivity.getClassName();
			String app = ar.getPackageName();
			Log.v("charon_ui","Current top application:"+app);

			return activit;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * topPkg starts as null, so any exception before it is assigned yields null. That includes an
	 * empty task list, which already throws in the log call below.
	 */
	public static String getCurrentForegroundApp(Context mContext){
		String topPkg = null;
		try{
			ActivityManager mActivityManager =(ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> RunningTask = mActivityManager.getRunningTasks(1);
			Log.v("charon_ui","Current activity: "+RunningTask.get(0).topActivity.getClassName());

			// Above API 20 the result is the processName of the first getRunningAppProcesses
			// entry, not a package taken from the task list.
			if (Build.VERSION.SDK_INT > 20) {
				topPkg = mActivityManager.getRunningAppProcesses().get(0).processName;
			}else
			topPkg = RunningTask.get( 0 ).baseActivity.getPackageName();

			Log.v("charon_ui","Current top application:"+topPkg);

		}catch(Exception e){
			e.printStackTrace();

		}
		return topPkg;
	}

	public static String getCurrentTopAppPkg(Context context) {
		String foreGroundApp = null;
		Log.e("DEBUG", "getCurrentTopAppPkg SDK ver:" + Build.VERSION.SDK_INT);
		return foreGroundApp;
	}


}
