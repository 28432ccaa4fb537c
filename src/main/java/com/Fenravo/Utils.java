/*
 * Gathers device, screen, network and location details into static fields, and sends form-encoded
 * POST requests to a configurable API base URL. getSystemInfo must run first, because it stores
 * the Activity that getScreenInfo and ishaveInternet later read from. doPost stands alone: it
 * pairs key and value arrays by index and returns the response body or "-1". The two image methods
 * are instance methods that chain, with getURLBitmapString downloading through getURLBitmap and
 * re-encoding the result as Base64 JPEG text. internet records the connection type and copies the
 * last network location into Data.
 */
package com.Fenravo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class Utils {
	public static boolean deBug = false;
	public static float density;
	protected static int hPixels;
	protected static int wPixels;

	protected static int xdpi;
	protected static int ydpi;
	protected static String sdkName;
	protected static String phoneManufacturer;
	protected static String phoneModel;
	protected static String phoneService;
	/**
	 * Holds the device id from TelephonyManager, or the Wi-Fi MAC address when no id can be read.
	 */
	protected static String IMEI_MAC;
	// activity
	private static Activity activity;
	/**
	 * internet sets this to 'W' for Wi-Fi or '3' for mobile data, and leaves it unchanged for any
	 * other network or when there is none.
	 */
	public static char internetProvider;
	// request parameter keys

	protected static final String getMidKey[] = { "os", "bad", "mod", "did",
			"size", "dpi", "app" };
	protected static final String getUserPageKey[] = { "mid", "app", "lng",
			"lat", "lt", "wg", "tc" };

	/**
	 * doPost pairs key i with value i, so a value array sent with one of these key lists must
	 * follow the same order.
	 */
	public static final String getAdkey[] = { "mid", "app", "pid", "pt", "lng",
			"lat", "lt", "wg", "demo" };

	public static final String clickAdkey[] = { "mid", "adid", "app", "pid",
			"lng", "lat", "lt", "wg", "install" };

	public static final String installAdkey[] = { "mid", "adid", "app", "pid",
			"lng", "lat", "lt", "wg" };
	/**
	 * doPost appends the service path to this base URL, unless the system property mobile159.url
	 * overrides it.
	 */
	private static String clientUrl = "https://www.adservice.example/Service/api/";

	// Connectivity
	private static ConnectivityManager connMgr;
	/**
	 * Shared by every call to ishaveInternet and refreshed on each one; that method is
	 * synchronized so concurrent callers do not interleave on it.
	 */
	private static NetworkInfo info;

	public static void getSystemInfo(Context context) {
		// The cast requires an Activity, and any other Context throws ClassCastException. The
		// stored Activity is later used by getScreenInfo and ishaveInternet.
		activity = (Activity) context;
		TelephonyManager telMgr = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		int type = telMgr.getPhoneType();
		// A device with no telephony radio reports no phone type, so the Wi-Fi MAC address becomes
		// the identifier instead.
		if (type == TelephonyManager.PHONE_TYPE_NONE) {
			WifiManager wifi = (WifiManager) activity
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo winfo = wifi.getConnectionInfo();
			IMEI_MAC = winfo.getMacAddress();
		} else
				try {
					// A null device id, or a RuntimeException such as a denied permission, falls
					// back to the Wi-Fi MAC address in the same way.
					if ((IMEI_MAC = telMgr.getDeviceId()) == null) {
						// no device id, fall back to the wifi MAC address
						WifiManager wifi = (WifiManager) activity
								.getSystemService(Context.WIFI_SERVICE);
						WifiInfo winfo = wifi.getConnectionInfo();
						IMEI_MAC = winfo.getMacAddress();
					}
				} catch (RuntimeException e) {
					Log.w("", e.toString());
					WifiManager wifi = (WifiManager) activity
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo winfo = wifi.getConnectionInfo();
					IMEI_MAC = winfo.getMacAddress();
				}
		// Any state past unknown and absent means a SIM is present, so the operator name is read.
		if (telMgr.getSimState() > TelephonyManager.SIM_STATE_ABSENT)
			phoneService = telMgr.getNetworkOperatorName();
		else
			phoneService = "No";
		if (deBug)
			Log.v("","DID : "+IMEI_MAC+" phoneService : "+phoneService);
		// Runs last because it reads the Activity stored at the top of this method.
		getScreenInfo();
		
	}

	/*
	 * get screen information
	 */
	private static void getScreenInfo() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The longer side always goes into hPixels, so the values do not depend on orientation:
		// 1920x1080 landscape metrics give hPixels 1920 and wPixels 1080, the same as 1080x1920
		// portrait.
		if (dm.widthPixels > dm.heightPixels) {
			hPixels = dm.widthPixels;
			wPixels = dm.heightPixels;
		} else {
			hPixels = dm.heightPixels;
			wPixels = dm.widthPixels;
		}
		// The cast truncates fractional dpi values, so 403.4 becomes 403.
		xdpi = (int) dm.xdpi;
		ydpi = (int) dm.ydpi;
		density = dm.density;

	}

	/**
	 * getSystemInfo does not call this, so these Build fields stay null until it runs.
	 */
	protected static void getBuildInfo() {
		sdkName = Build.VERSION.RELEASE;
		phoneManufacturer = Build.MANUFACTURER;
		phoneModel = Build.MODEL;
	}

	/**
	 * Checks whether the active network is connected and available
	 */

	public synchronized static boolean ishaveInternet() {
		// The manager is fetched once from the Activity set by getSystemInfo and then reused.
		// Calling this before getSystemInfo throws a NullPointerException.
		if (connMgr == null) {
			connMgr = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = connMgr.getActiveNetworkInfo();
		} else
			info = connMgr.getActiveNetworkInfo();
		// Returns true only when an active network exists and reports both connected and
		// available; if there is no active network, the result is false.
		if (info != null && info.isConnected()) {
			if (!info.isAvailable())
				return false;
			else
				return true;
		}
		return false;
	}

	// Load image from URL and convert it to a JPEG Base64 string
	// input : URL String
	protected String getURLBitmapString(String url) {
		String img = null;
		Bitmap bitmap = getURLBitmap(url);
		// A failed download returns null, not an empty string.
		if (bitmap == null)
			return img;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 100 re-encodes at maximum JPEG quality, and Base64.DEFAULT inserts line breaks
		// into the output text.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] bytes = stream.toByteArray();
		img = Base64.encodeToString(bytes, Base64.DEFAULT);
		return img;
	}

	// Load image from URL and decode it into a Bitmap
	// input : URL String
	protected Bitmap getURLBitmap(String url) {
		Bitmap bitmap = null;
		URL i_url = null;
		try {
			// A malformed URL leaves i_url null, so openConnection throws a NullPointerException
			// that the generic catch logs, and null is returned.
			i_url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) i_url.openConnection();
			// Connecting and reading each time out after 3 seconds; a timeout is an IOException
			// and yields null.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.connect();
			InputStream is = conn.getInputStream();
			// decodeStream returns null for data that is not a decodable image.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.d("getURLBitmap", " UT-getURLBitmap IOException->"
					+ e.toString());
		} catch (Exception e) {
			Log.d("getURLBitmap", " UT-getURLBitmap Exception->" + e.toString());
		}
		return bitmap;
	}

	/**
	 * servicePath : service path appended to the API url
	 * readResult : read the response body as result ("-1" otherwise)
	 */
	public static String doPost(String servicePath, String[] arrKey,
			String[] arrValue, boolean readResult) {

		// When the system property is set, it replaces the base URL. servicePath is appended with
		// no separator, so it must carry its own path text.
		String client = System.getProperty("mobile159.url", clientUrl) + servicePath;
		URL url = null;
		// Stays "-1" when readResult is false, or when a caught exception happens before the body
		// is read.
		String laststr = "-1";
		HttpURLConnection conn = null;// new http connection

		try {
			Log.e("Test", "1");
			String values = "";
			// The comma-joined copies of the values and keys are built only for logging.
			for (int i = 0; i < arrValue.length; i++) {
				values += "," + arrValue[i];
			}
			Log.i("doPost values", values);

			String keys = "";
			for (int i = 0; i < arrKey.length; i++) {
				keys += "," + arrKey[i];
			}

			Log.i("doPost keys", keys);
			url = new URL(client);
			conn = (HttpURLConnection) url.openConnection();
			// setting
			conn.setConnectTimeout(10000); // 10s timeout
			conn.setReadTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");// POST METHOD
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Charset", "utf-8");// UTF-8
			conn.connect();
			Log.e("Test", "2" + servicePath);
			DataOutputStream dop = new DataOutputStream(conn.getOutputStream());// open
																				// upload
			for (int i = 0; i < arrValue.length; i++) {// parameter suit up
				// The first pair has no leading ampersand; each later pair is prefixed with one.
				if (i == 0) {
					dop.writeBytes(arrKey[i] + "=" + URLEncoder.encode(arrValue[i], "UTF-8"));// first
																	// value
																	// don't
																	// need
																	// "&"
																	// before
				} else {
					dop.writeBytes("&" + arrKey[i] + "=");
					dop.write(URLEncoder.encode(arrValue[i], "UTF-8").getBytes());
				}
			}
			dop.flush();
			dop.close();// close output stream

			Log.e("Test", "3");
			if (readResult) {// read server result
				InputStreamReader in = new InputStreamReader(
						conn.getInputStream());// in put stream
				BufferedReader bufferedReader = new BufferedReader(in); // read
																		// the
																		// result
				String readAline = null;
				StringBuilder str = new StringBuilder();

				// readLine strips line breaks, so a multi-line response is joined into one string
				// with no separators.
				while ((readAline = bufferedReader.readLine()) != null) {
					str.append(readAline);
				}

				laststr = str.toString();
				in.close();
				Log.e("Test", "4");
			}

		} catch (SocketTimeoutException stex) {
			if (deBug)
				Log.d("HttpConnection", "Socket Timeout Exception");
			stex.printStackTrace();
		} catch (MalformedURLException mu) {
			if (deBug)
				Log.d("HttpConnection", "Malformed URL Exception");
			mu.printStackTrace();
		} catch (SocketException se) {
			if (deBug)
				Log.d("HttpConnection", "Socket Exception");
			se.printStackTrace();
		} catch (FileNotFoundException e2) {
			if (deBug)
				Log.d("HttpConnection", "File Not Found Exception");
			e2.printStackTrace();
		} catch (IOException e) {
			if (deBug)
				Log.d("HttpConnection", "IO Exception");
			e.printStackTrace();
		} finally {
			Log.e("Test", "5" + laststr);
			// disconnect runs on success and on failure alike.
			if (conn != null) {
				conn.disconnect();// close connection
			}
		}

		return laststr;
	}

	protected static void internet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ninfo = cm.getActiveNetworkInfo();
		// Any network type other than Wi-Fi or mobile leaves internetProvider at its previous
		// value.
		if (ninfo != null && ninfo.getType() == ConnectivityManager.TYPE_WIFI) {
			internetProvider = 'W';

		} else if (ninfo != null
				&& ninfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			internetProvider = '3';

		}

		LocationManager locMgr = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Only the cached network-provider fix is read and no new location request is made; a null
		// result leaves the Data fields unchanged.
		Location location = locMgr.getLastKnownLocation("network");
		if (location != null) {
			Data.lat = location.getLatitude();
			Data.lng = location.getLongitude();
			Data.locatProvider = 'A';
		}

	}
}
