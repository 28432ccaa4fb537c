/*
 * Keeps one instance, made from the application context on the first getData call. The instance
 * holds SharedPreferences for the registration and a SQLite table of package names. The static
 * fields hold the position, demo value, CPI flags and the full-screen flag for every caller. The
 * registration comes in through setDefaultAD and setPage, and isDataReady says whether both have
 * arrived. setAppKeyName reaches the instance through the static field, so getData must have run
 * first.
 */
package com.Fenravo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one store of the SDK, shared by every container: the device's registration (kept across
 * runs in SharedPreferences), the app's ad slots, the state of the last clicked download ad (its
 * package recorded in SQLite for CheckAppService) and the device's position.
 */
public class Data {
	public static double lat;
	public static double lng;
	/**
	 * Set to 'A' by locate when a network position was found; otherwise it keeps the char default.
	 */
	public static char locatProvider;
	public static int demo;
	public static boolean fullScreenAdShow = false;
	public static List<Map<String, Object>> mListAd;
	public static LocationManager locationManager;

	private static Data data;
	private static boolean isCPI;
	private static boolean isINSTALL;

	private final SharedPreferences prefs;
	private final SQLiteOpenHelper appDB;
	// slot type ("1" banner, "2" full screen, "3" list, or a default's name) -> {1: width, 2: height}
	private final Map<String, SparseArray<Object>> pages = new ConcurrentHashMap<String, SparseArray<Object>>();

	private Data(Context context) {
		prefs = context.getSharedPreferences("mobile159", Context.MODE_PRIVATE);
		appDB = new SQLiteOpenHelper(context, "mobile159.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The UNIQUE column lets each package be stored only once.
				db.execSQL("CREATE TABLE downloadapp (iid INTEGER PRIMARY KEY AUTOINCREMENT, sAppID TEXT UNIQUE)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Three named default slots are present from the start, so getPageSize is never below 3.
		putPage("banner", "320", "50");
		putPage("dialog", "-1", "-1");
		putPage("list", "320", "50");
	}

	public static synchronized Data getData(Context context) {
		// The application context outlives any Activity, so the singleton keeps no screen alive.
		if (data == null)
			data = new Data(context.getApplicationContext());
		return data;
	}

	public static void locate(LocationManager manager) {
		locationManager = manager;
		// Only the network provider's last fix is read. With none, lat and lng keep their earlier
		// values.
		Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
			locatProvider = 'A';
		}
	}

	public static void setIsCPI(boolean cpi) {
		isCPI = cpi;
	}

	public static void setIsINSTALL(boolean install) {
		isINSTALL = install;
	}

	/**
	 * Records the package of a clicked CPI download ad, so that CheckAppService checks it.
	 */
	public static void setAppKeyName(String appKeyName) {
		if (appKeyName.equals(""))
			return;
		ContentValues values = new ContentValues();
		values.put("sAppID", appKeyName);
		// With CONFLICT_IGNORE, a second click on the same package adds no row and raises no
		// error.
		data.appDB.getWritableDatabase().insertWithOnConflict("downloadapp", null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	public Cursor getDownloadApps() {
		return appDB.getReadableDatabase().query("downloadapp", new String[] { "iid", "sAppID" },
				null, null, null, null, null);
	}

	public boolean getIsCPI() {
		return isCPI;
	}

	public boolean getIsINSTALL() {
		return isINSTALL;
	}

	public String getMID() {
		return prefs.getString("mid", "");
	}

	/**
	 * Keeps the getmid answer: MID, rotation seconds, offline banner image in Base64.
	 */
	public void setDefaultAD(Activity activity, String[] request) {
		prefs.edit().putString("mid", request[0].trim()).putString("time", request[1].trim())
				.putString("banner", request[2].trim()).commit();
	}

	public int getTime() {
		// Throws NumberFormatException if the kept value is not a whole number; before
		// setDefaultAD has run it reads 0.
		return Integer.parseInt(prefs.getString("time", "0"));
	}

	public ByteArrayInputStream getBanner() {
		return new ByteArrayInputStream(Base64.decode(prefs.getString("banner", ""), Base64.DEFAULT));
	}

	/**
	 * Adds the getallapppage answer: TYPE,WIDTH,HEIGHT for each slot.
	 */
	public void setPage(String[] request) {
		// Takes whole triples only. With 7 items, triples start at 0 and 3, and the seventh item
		// is dropped. A repeated type keeps its last size.
		for (int i = 0; i + 2 < request.length; i += 3)
			putPage(request[i].trim(), request[i + 1].trim(), request[i + 2].trim());
	}

	/**
	 * Width and height stay strings under keys 1 and 2, and a type already present is replaced.
	 */
	private void putPage(String type, String width, String height) {
		SparseArray<Object> size = new SparseArray<Object>();
		size.put(1, width);
		size.put(2, height);
		pages.put(type, size);
	}

	public SparseArray<Object> getPage(String type) {
		// Null for a type that was never put.
		return pages.get(type);
	}

	public int getPageSize() {
		return pages.size();
	}

	public boolean isDataReady() {
		// More than 3 means the answer added at least one type besides the three defaults. For
		// example, with slots 1, 2 and 3 the size is 6.
		return !getMID().equals("") && getPageSize() > 3;
	}

	/**
	 * Closes the database; it opens again at its next use.
	 */
	public void destroy() {
		appDB.close();
	}
}
