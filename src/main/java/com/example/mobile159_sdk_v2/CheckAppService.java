/*
 * Background service that periodically checks whether any app listed in the download table is
 * installed. onStart loads the list from the database and schedules the first check after 10
 * seconds. Each check reschedules itself every ICHECK_TIME, logs each package's status until it
 * finds the first installed one, then reloads the list. onDestroy cancels the pending check.
 * httpGET is a separate helper that issues a GET request built from the shared static params.
 */
package com.example.mobile159_sdk_v2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import com.Fenravo.Data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CheckAppService extends Service {
	private Handler handler = new Handler();
	public int ICHECK_TIME = 1000 * 60 * 1; // 1 min

	private Cursor m_cursor = null;
	private Vector<DownLoadAppInfo> downloadApps = new Vector<DownLoadAppInfo>();
	protected static ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

	public CheckAppService() {
		// Permitting all thread operations above Gingerbread lets network calls such as httpGET
		// run on the main thread without StrictMode throwing.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void onStart(Intent intent, int startId) {
		LoadAppInfoDB();
		// Each run reposts itself, so this single post starts the repeating cycle.
		handler.postDelayed(checkApps, 1000 * 10);
		super.onStart(intent, startId);
	}

	public void onDestroy() {
		// Removing the pending callback ends the repeating cycle.
		handler.removeCallbacks(checkApps);
		handler = null;
		super.onDestroy();
	}

	private Runnable checkApps = new Runnable() {
		public void run() {
			Date dt = new Date();
			Log.i("time checkApkExist:", dt.toString());
			// The next run is scheduled before the scan, so the cycle continues even if the scan
			// throws.
			handler.postDelayed(this, ICHECK_TIME);
			for (int i = 0; i < downloadApps.size(); i++) {
				boolean installed = CheckAppService.checkApkExist(CheckAppService.this,downloadApps.get(i).sAppID);
				if (installed) {
					Log.i("checkApkExist:", "OK=>"+ downloadApps.get(i).sAppID);
					// The scan stops at the first installed app, so later entries are not checked
					// in that run.
					break;					
				} else {
					Log.i("checkApkExist:", "NO OK=>" + downloadApps.get(i).sAppID);
				}
			}
			// Reloading after each scan picks up rows added to or removed from the database since
			// the last run.
			LoadAppInfoDB();
		}
	};

	/**
	 * A null or empty name returns false without querying PackageManager. An app that was removed
	 * but kept its data is not installed.
	 */
	public static boolean checkApkExist(Context context, String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			context.getPackageManager()
					.getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void LoadAppInfoDB(){
		// Clearing first stops rows from piling up across reloads. Column 0 becomes iid and column
		// 1 the package name.
		downloadApps.clear();
		m_cursor = Data.getData(this).getDownloadApps();
		while (m_cursor.moveToNext()) {
			DownLoadAppInfo info = new DownLoadAppInfo();
			info.iid = m_cursor.getString(0);
			info.sAppID = m_cursor.getString(1);
			downloadApps.add(info);
		}
		m_cursor.close();
	}
    protected  String httpGET(String strURL){
    	StringBuilder sb = new StringBuilder();
    	 sb.append(strURL).append("?");
	     for(NameValuePair nvp : params){
	     	sb.append(Uri.encode(nvp.getName())).append("=").append(Uri.encode(nvp.getValue()));
	         sb.append('&');
	     }
	     // Removes the trailing '&', or the '?' when params is empty; for example, the single pair
	     // a=1 gives "url?a=1&", which becomes "url?a=1".
	     sb.deleteCharAt(sb.length() - 1);
	     HttpGet request = new HttpGet(sb.toString());
	     DefaultHttpClient client = new DefaultHttpClient();
	     try {
		     HttpResponse response = client.execute(request);
		     // Only status 200 returns the body; any other status, or an IOException, gives null,
		     // and the client is shut down in every case.
		     if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		         String result = EntityUtils.toString(response.getEntity());
		         return result;
		     }
		     return null;
		     } catch (IOException e) {
		         e.printStackTrace();
		      } finally {
		         client.getConnectionManager().shutdown();
		      }
	  return null;
    }
}
