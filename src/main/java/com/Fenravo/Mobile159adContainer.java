/*
 * A FrameLayout that fetches ads from a server, shows them in a WebView, swaps them on a timer,
 * and shows a cached offline image when there is no network. The constructor or a network check
 * calls prepareData, which queues the next missing step on a one-thread scheduler: device
 * registration (getUserMIDRunnable), page sizes (getUserPageRunnable), then the RotateAdRunnable
 * loop. Each step calls prepareData again when it ends, so the steps form a chain. The flags
 * adPlay, playAct and hasWindow decide whether the loop goes on, and window visibility changes
 * start and stop it. Links clicked in the ad go through dolink to an Intent, and ReturnAdRunnable
 * reports the click.
 */
package com.Fenravo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All instances share the static activity, data, my159appID, Linkcheck and finishView. Building a
 * second container replaces the activity and app id that runnables of the first one read.
 */
@SuppressLint("ViewConstructor")
public class Mobile159adContainer extends FrameLayout {
	/*需要讓廣告頁面被看到而增加之屬性*/
	static Activity activity;//控制Activity
	/**
	 * Set by getBamnnreAd or getListAd and played by startMyAnimation once a WebView page reaches
	 * 100% progress.
	 */
	private Animation myAnimation;//動畫物件
	
	protected String myPageID;//頁面ID
	private static String my159appID;//廣告商的授權碼
	/**
	 * Static and shared. It is assigned in the constructor before any runnable is queued, because
	 * every runnable reads it.
	 */
	public static Data data;//View 下廣告版位的資料
	
	/*裝置資訊及廣告更新器*/
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);//緒管理員
	/**
	 * Bound to the looper of the thread that builds the view. prepareData posts the location setup
	 * to it.
	 */
	private final Handler handler = new Handler();//主執行緒
	/**
	 * The checkInternetRunnable constructor sets it to true. It is cleared when the network
	 * returns or when the view has no window. Callers test it so that only one checker loop runs
	 * at a time.
	 */
	private boolean linkchecking = false;//是否正在檢查網路連線,true:是
	
	/*Ad參數*/
	static Drawable offlineBanner = null;//離線廣告圖片
	
	/**
	 * Changed only in onWindowVisibilityChanged. The rotation and checker loops stop doing work
	 * while it is false.
	 */
	private boolean hasWindow = false;//view目前是否有被看到
	protected advertisement myContent = null;//廣告內容
	/**
	 * Set to true by the ad request methods. It is cleared when a list request fails to start or
	 * the server answers "-3", which keeps prepareData from restarting rotation.
	 */
	private boolean adPlay = false;//是否要播放廣告
	/**
	 * True while a RotateAdRunnable chain is live. Setting it to false does not interrupt the
	 * current run; the run finishes its sleep and then does not queue itself again.
	 */
	private boolean playAct = false;//廣告輪播是否啟動,true:是
	/**
	 * True only for banner requests. checkInternetRunnable shows the offline image only when it is
	 * set.
	 */
	private boolean offplay = false;
	/**
	 * Set to true at 100% WebView progress and to false at any lower progress. RotateAdRunnable
	 * waits on it before it swaps ads.
	 */
	private static boolean finishView = false;//廣告頁面是否載入完成
	
	/***************************************/
	protected static final String TAG = "inMobile159";
	/**
	 * A budget for failed requests. Each doPost first subtracts one and each success puts it back
	 * to 10. prepareData stops the service once the value falls below 0, so 11 failures in a row
	 * starting from 10 give -1 and OnStop(SERVICE_STOP).
	 */
	private static int Linkcheck = 10;
	
	/*--------------------------------------*/
	//CPI安裝計算方式
	static String AppPackageName;
	/**
	 * The CPI install poll in ReturnAdRunnable is posted to this handler. It is static, so all
	 * containers share it.
	 */
	static Handler mHandlerTime = new Handler();
	/**
	 * Set to true once the polled package is found installed, which ends the poll. Each new CPI
	 * click resets it.
	 */
	static boolean IsStop = false;
	
	/**
	 * These values select the branch of the switch in queryFilterAppInfo.
	 */
	public static final int FILTER_ALL_APP = 0; // 所有应用程序  
	public static final int FILTER_SYSTEM_APP = 1; // 系統應用程序  
	public static final int FILTER_THIRD_APP = 2; // 第三方應用程序
	public static final int FILTER_SDCARD_APP = 3; // 安裝在SDCard的應用程序  
	//存储获取的应用程序信息  
	public static PackageManager pm;
	public int filter = FILTER_ALL_APP;
	public static List<AppInfo> mlistAppInfo;
	
	/*--------------------------------------*/
	//ViewListener
	public static final int CREATE_159 = 1;
	/**
	 * Positive codes are sent through OnStart and OnChange; the negative codes below are sent
	 * through OnStop.
	 */
	public static final int AD_ROTATE = 2;
	public static final int NETWORK_CHECK = 3;
	public static final int AD_CLICK = 4;
	
	public static final int PAGE_NAME_INVALID = -1;
	public static final int SERVICE_STOP = -2;
	public static final int DESTROY_159 = -3;
	/*--------------------------------------*/
	public static Handler m_handlerGet=null;
	/**
	 * getUserMIDRunnable sends message 4 to this handler once, after its first attempt, and then
	 * clears it. A handler must be set again to be told again.
	 */
	public void setHandle(Handler m_handlerSet)
	{
		m_handlerGet = m_handlerSet; 
	}
	/**
	 * The default listener only prints codes when Utils.deBug is on. setOnMobile159adListener
	 * replaces it.
	 */
	OnMobile159adListener onADListener = new OnMobile159adListener() {
		
		@Override
		public void OnStop(int reasonCode) {
			if(Utils.deBug)
				System.out.println(reasonCode);
		}
		
		@Override
		public void OnChange(int taskCode) {
			if(Utils.deBug)
				System.out.println(taskCode);
		}
		
		@Override
		public void OnStart(int taskCode) {
			if(Utils.deBug)
				System.out.println(taskCode);
		}
	};
	/*--------------------------------------*/
	/**
	 * 宣告{@code Mobile159adContainer}緒像container，<BR>
	 * 在View裡透過{@code getBamnnreAd(String, Animation)}來載入廣告頁面
	 * @param context - 目前Activity物件
	 * @param mobile159AppId - 您的廣告授權碼，為159行動廣告給予您的廣告授權碼
	 */
	@SuppressWarnings("deprecation")
	public Mobile159adContainer(Context context, String mobile159AppId) {
		super(context);
    	// On API 10 and above, StrictMode thread checks are lifted for the calling thread.
    	// prepareData can run on the thread that builds the view and may sleep there.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
    	{
    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
    	    .permitAll().build();
    	    StrictMode.setThreadPolicy(policy);
    	    setOverScrollMode(View.OVER_SCROLL_NEVER);
    	}

		if (Utils.deBug)
			Log.v(TAG, "Your mobile159 ID is " + mobile159AppId);
		
		// Throws ClassCastException if the context is not an Activity.
		activity = (Activity) context;
		my159appID = mobile159AppId;
		// System info and Data must be ready before prepareData or any runnable, because the
		// request fields are built from them.
		Utils.getSystemInfo(activity);//先取得系統資訊
	    data = Data.getData(activity);//取得廣告伺服器物件
	    
	    myContent = null;//廣告物件初值*/
	    onADListener.OnStart(CREATE_159);
	    
		setBackgroundColor(Color.TRANSPARENT);
		
		
		// When online, the chain starts at once on the constructing thread. When offline, one
		// checker is queued and restarts the chain when the network returns.
		if (Utils.ishaveInternet()) {
			prepareData();
		//check the internet by every 10 sec if will get nothing from server
		} else if (!linkchecking) {
			scheduler.execute(new checkInternetRunnable(this));
		}
	}
	/**
	 * demo開關<BR>
	 */
	public final static  boolean steDemo(boolean demo) //0 false 1 true
	{
		// Stores 1 or 0 in Data.demo and returns whether it is 1. RotateAdRunnable sends this
		// value as valueData[8].
		if(demo)
		{
			Data.demo = 1;
		}
		else
		{
			Data.demo = 0;
		}
		if(Data.demo==0)
			return false;
		else
			return true;
	}
	/**
	 * 宣告頁面為橫幅廣告<BR>
	 * @param pagename - 要求傳遞頁面ID<BR>
	 * @param animation - 需要的廣告動畫設定<BR>
	 */
	public void getBamnnreAd(String pagename, Animation animation) {
		
		// If the device is online but the data is not ready yet, nothing is queued here. Because
		// adPlay is now true, the next prepareData in the chain the constructor started will start
		// rotation.
		adPlay = true;
		offplay = true;
		myPageID = pagename;
		myAnimation = animation;
		if (Utils.ishaveInternet() && data.isDataReady() && !playAct) {
			playAct = true;
			scheduler.execute(new RotateAdRunnable(this, my159appID, myPageID));
		} else if (!playAct) {
			if (!Utils.ishaveInternet() && !linkchecking) {
				scheduler.execute(new checkInternetRunnable(this));
				if (Utils.deBug)
					Log.v(TAG, "getBamnnreAd no internet");
			}
			playAct = false;
		}
	}
	/**
	 * 宣告頁面為清單廣告<BR>
	 * @param pagename - 要求傳遞頁面ID<BR>
	 * @param animation - 需要的廣告動畫設定<BR>
	 * @param types - 廣告類型<BR> 
	 */
	protected void getListAd(String pagename, Animation animation,String types) {
		// Works like getBamnnreAd, but offplay stays false, so no offline image is shown. adPlay
		// is reset on failure, so prepareData will not start a list chain on its own afterwards.
		adPlay = true;
		offplay = false;
		myPageID = pagename;
		myAnimation = animation;
		if (Utils.ishaveInternet() && data.isDataReady() && !playAct) {
			playAct = true;
			scheduler.execute(new RotateAdRunnable(this, my159appID, myPageID,types));
		} else if (!playAct) {
			if (!Utils.ishaveInternet() && !linkchecking) {
				scheduler.execute(new checkInternetRunnable(this));
				if (Utils.deBug)
					Log.v(TAG, "getListAd no internet");
			}
			playAct = false;
			adPlay = false;
		}
	}
	
	/**
	 * 顯示全螢幕廣告<BR>
	 * @param pagename - 頁面ID<BR>
	 * @param canExit - 是否按鍵內建結束icon<BR>
	 * @param IsCPV - 是否為CPV廣告<BR>
	 * @param fl - 全螢幕廣告的Listener<BR>
	 */
	public void getFullScreenAd_Activity(String pagename,boolean canExit,boolean autoClose,boolean IsCPV,FullScreenADListener fl)
	{
		// These resources are looked up by name in the host app's package, and getIdentifier
		// returns 0 when a name is missing. Only the style id is checked for 0; a 0 style picks
		// the FullScreenAd constructor without a style.
		int lay = getResources().getIdentifier("mobile159_fullscreen_ad", "layout",activity.getPackageName());
		int lid = getResources().getIdentifier("adLayout", "id", activity.getPackageName());
		int bid = getResources().getIdentifier("buttonlayout", "id",activity.getPackageName());
		int btnimg = getResources().getIdentifier("mobile159ad_exit", "drawable",activity.getPackageName()); 
		int sty = getResources().getIdentifier("Mobile159_fullscreen_Ad", "style", activity.getPackageName());
		
		/*CPV param*/
		int NowWidth = LayoutParams.WRAP_CONTENT;
		int NowHeight = LayoutParams.MATCH_PARENT;
		// The dialog is built only when online and the data is ready; otherwise there is only a
		// debug log.
		if(Utils.ishaveInternet()&&data.isDataReady())
		{
			LayoutParams params = null;
			// A CPV ad is wrap-content wide, full height and bottom-centred. Other ads take their
			// size from page "2", or from "dialog" when page "2" is not found.
			if(IsCPV)
				params = new LayoutParams(NowWidth, NowHeight,Gravity.BOTTOM|Gravity.CENTER);
			else
				params = setParams("2", "dialog");
			
			final FullScreenAd dialog ;
			
			if(IsCPV)
			{	if(sty==0)
					dialog = new FullScreenAd(this,IsCPV);
				else
					dialog = new FullScreenAd(this,sty,IsCPV);
			}
			else
			{
				if(sty==0)
					dialog = new FullScreenAd(this);
				else
					dialog = new FullScreenAd(this,sty);	
			}
			
			dialog.vSetFullAdListener(fl);
			dialog.setDialogView(lay,lid,bid,btnimg, params,my159appID,pagename,canExit,autoClose,IsCPV);
			dialog.setCancelable(false);
			// Clearing playAct ends the banner chain after its current sleep. With
			// fullScreenAdShow set, RotateAdRunnable skips its request and stops.
			playAct = false;
			Data.fullScreenAdShow=true;
			// The dialog closes on finger-up. Returning false lets the button keep handling the
			// touch.
			dialog.exitbtn.setOnTouchListener(new OnTouchListener() {  
				  
				@Override  
				public boolean onTouch(View v, MotionEvent event) {  
					if (event.getAction()==MotionEvent.ACTION_UP)
					{
						dialog.endDialog();
					}
					return false;  
				}  
			}); 
		}
		else
		{
			if(Utils.deBug)
				Log.v(TAG, "getFullScreenAd no internet or not finish");
		}
		
	}
	/**
	 * 顯示全螢幕廣告<BR>
	 * @param pagename - 頁面ID<BR>
	 * @param canExit - 是否按鍵內建結束icon<BR>
	 * @param IsCPV - 是否為CPV廣告<BR>
	 */
	public void getFullScreenAd(String pagename,boolean canExit,boolean autoClose,boolean IsCPV)
	{
		// Same flow as getFullScreenAd_Activity, but no FullScreenADListener is attached to the
		// dialog.
		int lay = getResources().getIdentifier("mobile159_fullscreen_ad", "layout",activity.getPackageName());
		int lid = getResources().getIdentifier("adLayout", "id", activity.getPackageName());
		int bid = getResources().getIdentifier("buttonlayout", "id",activity.getPackageName());
		int btnimg = getResources().getIdentifier("mobile159ad_exit", "drawable",activity.getPackageName()); 
		int sty = getResources().getIdentifier("Mobile159_fullscreen_Ad", "style", activity.getPackageName());
		
		/*CPV param*/
		int NowWidth = LayoutParams.WRAP_CONTENT;
		int NowHeight = LayoutParams.MATCH_PARENT;
		if(Utils.ishaveInternet()&&data.isDataReady())
		{
			LayoutParams params = null;
			if(IsCPV)
			{
				params = new LayoutParams(NowWidth
						, NowHeight,Gravity.BOTTOM|Gravity.CENTER);
			}
			else
			{
				params = setParams("2", "dialog");
			}
			
			final FullScreenAd dialog ;
			
			if(IsCPV)
			{	if(sty==0)
					dialog = new FullScreenAd(this,IsCPV);
				else
					dialog = new FullScreenAd(this,sty,IsCPV);
			}
			else
			{
				if(sty==0)
					dialog = new FullScreenAd(this);
				else
					dialog = new FullScreenAd(this,sty);	
			}
			
			dialog.setDialogView(lay,lid,bid,btnimg, params,my159appID,pagename,canExit,autoClose,IsCPV);
			dialog.setCancelable(false);
			playAct = false;
			Data.fullScreenAdShow=true;
			dialog.exitbtn.setOnTouchListener(new OnTouchListener() {  
				  
				@Override  
				public boolean onTouch(View v, MotionEvent event) {  
					if (event.getAction()==MotionEvent.ACTION_UP)
					{
	
						dialog.endDialog();
						
					}
					return false;  
				}  
			}); 
		}
		else
		{
			if(Utils.deBug)
				Log.v(TAG, "getFullScreenAd no internet or not finish");
		}
		
	}

	/**
	 * 判斷是否有網路連接<BR>
	 * 有網路則進行整理資料,若還是沒有則播放離線廣告並等待十秒後再執行
	 */
	private static class checkInternetRunnable implements Runnable {	
		/**
		 * The view is held weakly, so a queued checker does not keep a dropped view alive; run
		 * checks for null.
		 */
		private WeakReference<Mobile159adContainer> Owner159ViewReference;
		
		public checkInternetRunnable(Mobile159adContainer runnView) {
			// Marking linkchecking in the constructor, before the runnable is queued, blocks
			// callers from queuing a second checker in the meantime.
			Owner159ViewReference = new WeakReference<Mobile159adContainer>(runnView);
			runnView.linkchecking = true;
			runnView.onADListener.OnChange(NETWORK_CHECK);
		}
		@Override
		public synchronized void run() {
			if (Utils.deBug)
				Log.v(TAG, "CIR Start");
			Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference
					.get();
			
			// Work is done only while the view exists and is visible. Otherwise the loop ends in
			// the else branch below.
			if (Mobile159adViewLayout != null && Mobile159adViewLayout.hasWindow) {
				if (Utils.ishaveInternet()) {
					if (Utils.deBug)
						Log.v(TAG, "CIR finish");
					Mobile159adViewLayout.linkchecking = false;
					// The flag is cleared before prepareData so that later offline paths can start
					// a new checker.
					Mobile159adViewLayout.prepareData();
				} else {
					if (Utils.deBug)
						Log.v(TAG, "CIR no internet");
					// Offline: rotation is flagged off. In banner mode the offline image is put on
					// the UI thread.
					if(Mobile159adViewLayout.adPlay)
					{
						Mobile159adViewLayout.playAct = false;
						if(Mobile159adViewLayout.offplay)
							Mobile159adContainer.activity.runOnUiThread(new OffLineAdRunnable(Mobile159adViewLayout));
					}
					
					try {
						if (Utils.deBug)
							Log.v(TAG, "CIR Stop");
						// Sleeps 10 s on the only scheduler thread and then queues itself again.
						// linkchecking stays true for the whole loop.
						Thread.sleep(10000);
						Mobile159adViewLayout.scheduler.execute(this);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}else {
				// A hidden view clears the flag so that the next startAd can queue a fresh
				// checker.
				if(Mobile159adViewLayout!=null && !Mobile159adViewLayout.hasWindow)
					Mobile159adViewLayout.linkchecking=false;
				if (Utils.deBug)
					Log.v(TAG, "CIR finish ");
			}
		}
	}

	/**
	 * 進行整理狀態並收集裝置資訊動作<BR>
	 * 成功連線取得流水號後會再執行{@code prepareData()}
	 */
	private static class getUserMIDRunnable implements Runnable {
		/**
		 * Registers the device when data has no MID yet. The seven fields sent are the SDK name,
		 * maker, model, IMEI_MAC, screen size, dpi and app id.
		 */
		private WeakReference<Mobile159adContainer> Owner159ViewReference;
		private String LinkAddress = "getmid";
		private String OwnerAppId;

		public getUserMIDRunnable(Mobile159adContainer runView, String my159appID) {
			Owner159ViewReference = new WeakReference<Mobile159adContainer>(runView);
			OwnerAppId = my159appID;
			// Runs on the caller's thread when the runnable is built, before run reads the Utils
			// fields.
			Utils.getBuildInfo();
		}

		@Override
		public synchronized void run() {

			Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference
					.get();
			if (Mobile159adViewLayout != null) {
				if (data.getMID().equals("")) {
					String r = null;
					String[] valueData = {
							"a_"+Utils.sdkName, Utils.phoneManufacturer,
							Utils.phoneModel, Utils.IMEI_MAC,
							Utils.wPixels + "X" + Utils.hPixels,
							Utils.xdpi + "X" + Utils.ydpi, OwnerAppId };
					
					// Counted before the request, so every attempt uses up budget whatever its
					// outcome.
					Linkcheck=Linkcheck-1;
					r = Utils.doPost(LinkAddress, Utils.getMidKey, valueData,
							true);

					// null, an empty reply, "-1" and "-2" all count as failure.
					if (r != null && !r.equals("") && !r.equals("-1")&& !r.equals("-2"))  {
						Linkcheck=10;
						// Quotes and braces become spaces and the result is trimmed and split on
						// commas. For example {"a","b"} becomes "a , b", then the parts "a " and "
						// b"; spaces inside the parts are kept.
						String[] request = (r.replace('\"', ' ').replace('{', ' ').replace('}', ' ').trim())
								.split(",");
						data.setDefaultAD(activity,request);
						if (Utils.deBug)
							Log.v(TAG, "GUM The connection is complete");
						Mobile159adViewLayout.prepareData();
					} else {
						// An online failure is only logged here and nothing is queued. The chain
						// waits for the next startAd or constructor call.
						if (Utils.ishaveInternet()) {
							if("-1".equals(r)) {
								if (Utils.deBug)
									Log.i(TAG, "新設備註冊時出錯");
							} else if ("-2".equals(r)) {
								if (Utils.deBug)
									Log.i(TAG, "無參數");
							} else if (Utils.deBug) {
								Log.i(TAG, "error");
							}
						} else {
							if (Utils.deBug)
								Log.i(TAG, "GUM no internet");
							Mobile159adViewLayout.scheduler
									.execute(new checkInternetRunnable(
											Mobile159adViewLayout));
						}
					}
					
					// Runs after every attempt with an empty MID, whether it worked or not.
					if(m_handlerGet != null)
					{
					  m_handlerGet.sendEmptyMessage(4);
					  m_handlerGet=null;
					}
				}
			} else {
				if (Utils.deBug)
					Log.i(TAG, "GUM view lost");
			}
		}
	}

	/**
	 * 進行拿取版位大小動作,提供給系統繪製View<BR>
	 * 成功連線但是無資料則會再次連線<BR>
	 */
	private static class getUserPageRunnable implements Runnable {

		/**
		 * Fetches the page list once a MID exists, sending the MID, app id, location, location
		 * provider, network provider and phone service.
		 */
		private WeakReference<Mobile159adContainer> Owner159ViewReference;
		private String LinkAddress = "getallapppage";
		private String OwnerAppId;

		public getUserPageRunnable(Mobile159adContainer runView, String my159appID) {
			Owner159ViewReference = new WeakReference<Mobile159adContainer>(runView);
			OwnerAppId = my159appID;
		}

		@Override
		public synchronized void run() {
			Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference
					.get();
			
			if (Mobile159adViewLayout != null && Utils.ishaveInternet()) {
				if (data.isDataReady() == false) {
					String r = null;
					String[] valueData = { data.getMID(), OwnerAppId,String.valueOf(Data.lng),String.valueOf(Data.lat),String.valueOf(Data.locatProvider),String.valueOf(Utils.internetProvider),
							Utils.phoneService };
					
					Linkcheck=Linkcheck-1;
					r = Utils.doPost(LinkAddress, Utils.getUserPageKey, valueData,
							true);
					
					if (r != null && !r.equals("") && !r.equals("-1")&& !r.equals("-2"))  {
						Linkcheck=10;
						// Unlike the MID reply, only quotes are removed here. Braces stay in the
						// parts passed to setPage.
						String[] request = r.replace('\"', ' ').trim().split(",");
						data.setPage(request);
						if (Utils.deBug)
							Log.v(TAG, "GUP The connection is complete");
						Mobile159adViewLayout.prepareData();
					} else {
						if (Utils.ishaveInternet()) {
							if("-1".equals(r)) {
								if (Utils.deBug)
									Log.i(TAG, "新設備註冊時出錯");
							} else if ("-2".equals(r)) {
								if (Utils.deBug)
									Log.i(TAG, "無參數");
							} else if (Utils.deBug) {
								Log.i(TAG, "error");
							}
							// An online failure goes straight back to prepareData. Because
							// Linkcheck is no longer 10, that call waits 500 ms, so retries come
							// about every half second until the budget runs out.
							Mobile159adViewLayout.prepareData();
						} else {
							if (Utils.deBug)
								Log.i(TAG, "GUM no internet");
							Mobile159adViewLayout.scheduler
									.execute(new checkInternetRunnable(
											Mobile159adViewLayout));
						}
					}
				}
			} else if (Mobile159adViewLayout == null) {
				if (Utils.deBug)
					Log.i(TAG, "GUP view lost");
			} else if (!Utils.ishaveInternet() && !Mobile159adViewLayout.linkchecking) {
				Mobile159adViewLayout.scheduler
						.execute(new checkInternetRunnable(Mobile159adViewLayout));
				if (Utils.deBug) 
					Log.i(TAG, "GUP no internet");
			}
		}
	}

	/**
	 * 沒網路跑的方案，顯示離線廣告圖片
	 */
	private static class OffLineAdRunnable implements Runnable {

		/**
		 * Runs on the UI thread. It clears the ad content and shows the offline image in place of
		 * a WebView or in an empty container. An image that is already shown is left as it is.
		 */
		private WeakReference<Mobile159adContainer> Owner159ViewReference;

		public OffLineAdRunnable(Mobile159adContainer runView) {
			Owner159ViewReference = new WeakReference<Mobile159adContainer>(runView);
		}
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference.get();
			if (Mobile159adViewLayout != null) {
				Mobile159adViewLayout.myContent=null;
				if (Mobile159adViewLayout.getChildCount() == 0) {
						ImageView iv = new ImageView(activity);
						if(offlineBanner == null)
						{
							// The image is decoded once from data.getBanner() and kept in the
							// static offlineBanner, which all instances reuse.
							ByteArrayInputStream bais = data.getBanner();
							offlineBanner = Drawable.createFromStream(bais, "product_image");
						}
						iv.setImageDrawable(offlineBanner);
						LayoutParams AdContainLayoutParam = Mobile159adViewLayout
								.setParams("1", "banner");
						Mobile159adViewLayout.addView(iv, AdContainLayoutParam);
					if (Utils.deBug)
						Log.v(TAG, "is off line play ");
				} else if (Mobile159adViewLayout.getChildAt(0) instanceof WebView) {
					Mobile159adViewLayout.removeAllViews();
					ImageView iv = new ImageView(activity);
					if(offlineBanner == null)
					{
						ByteArrayInputStream bais = data.getBanner();
						offlineBanner = Drawable.createFromStream(bais, "product_image");
					}
					iv.setImageDrawable(offlineBanner);
					LayoutParams AdContainLayoutParam = Mobile159adViewLayout
							.setParams("1", "banner");
					Mobile159adViewLayout.addView(iv, AdContainLayoutParam);
				} else if (Mobile159adViewLayout.getChildAt(0) instanceof ImageView) {
					if(Utils.deBug)
						Log.v(TAG, "is off line playing ");
				} else {
					if (Utils.deBug)
						Log.i(TAG, "view lost");
				}
				// prepareData runs on the UI thread here, so its 500 ms pause after a failure also
				// happens on that thread.
				if(Utils.ishaveInternet())
				{
					Mobile159adViewLayout.prepareData();
				}
				else if(!Mobile159adViewLayout.linkchecking)
				{
					Mobile159adViewLayout.scheduler.execute(new checkInternetRunnable(Mobile159adViewLayout));
				}
			}
		}
	}

	/**
	 * 廣告的motion換頁 {@code getBamnnreAd(String id)}<BR>
	 */
	private static class RotateAdRunnable implements Runnable {
		/**
		 * One cycle: request an ad, show it, wait, then queue itself again while adPlay and
		 * playAct both stay true. Slots 0–3 of valueData are fixed when the runnable is built;
		 * slots 4–8 are refilled on each run, so changes to location or demo mode are picked up.
		 */
		private WeakReference<Mobile159adContainer> Owner159ViewReference;
		private String LinkAddress = "getad";
		LayoutParams params;
		private String[] valueData = new String[9];
		private JSONObject result;
		private JSONObject resultTemp;

		public RotateAdRunnable(Mobile159adContainer runView, String my159appID, String pageId) {//for banner AD
			Owner159ViewReference = new WeakReference<Mobile159adContainer>(runView);
			// Size is taken from page "1", or from "banner" when page "1" is not found. The list
			// constructor uses "3" and "list".
			params = runView.setParams("1","banner");
			
			valueData[0] = data.getMID(); 						//MID
			valueData[1] = my159appID; 							//AppID
			valueData[2] = pageId; 							//PageID
			valueData[3] = "1";									//AdType
		}
		
		public RotateAdRunnable(Mobile159adContainer runView, String my159appID, String pageId,String types) {
			Owner159ViewReference = new WeakReference<Mobile159adContainer>(runView);
			params = runView.setParams("3","list");
			
			valueData[0] = data.getMID(); 						//MID
			valueData[1] = my159appID; 							//AppID
			valueData[2] = pageId; 							//PageID
			valueData[3] = types;								//AdType
		}

		@Override
		public synchronized void run() {
			Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference.get();
			// If any condition fails, the branches below clear playAct and, when offline, queue a
			// checker.
			if (Mobile159adViewLayout != null && Utils.ishaveInternet() && Mobile159adViewLayout.playAct && (Data.fullScreenAdShow==false) && Mobile159adViewLayout.hasWindow) {
				valueData[4] = String.valueOf(Data.lng);
				valueData[5] = String.valueOf(Data.lat);
				valueData[6] = String.valueOf(Data.locatProvider);
				valueData[7] = String.valueOf(Utils.internetProvider);
				valueData[8] = String.valueOf(Data.demo);
				
				String r = null;
				// A type string that contains "3" means list mode. If Data.mListAd has an entry
				// for this page with an empty vid, the request is skipped and r becomes "-4".
				if (valueData[3].indexOf("3") != -1) {
					boolean viewCanSee=true;
					if (Data.mListAd!= null) {
						for(int i =0;i<Data.mListAd.size();i++)
						{
							if(Data.mListAd.get(i).get("pid").equals(valueData[2])&&Data.mListAd.get(i).get("vid").toString().equals(""))
							{
								r = "-4";
								viewCanSee=false;
								break;
							}
						}
					}
					if(viewCanSee)
					{
						Linkcheck=Linkcheck-1;
						r = Utils.doPost(LinkAddress, Utils.getAdkey, valueData,true);
						if (Utils.deBug)
							Log.v(TAG, "ListAD The connection is complete");
					}
				} else {
				
				Linkcheck=Linkcheck-1;
				r = Utils.doPost(LinkAddress, Utils.getAdkey, valueData,true);
				if (Utils.deBug)
					Log.v(TAG, "BannerAD The connection is complete");
				}
				
				// A JSON reply whose "t" field is "-1" or "-2" is turned into that code so it is
				// handled as a failure below. A reply that is not JSON, or has no "t", only logs
				// here and is judged on the raw string.
				if(r!=null)
				{
					try {
						resultTemp = new JSONObject(r);
						if(resultTemp.getString("t").trim().equals("-1")||resultTemp.getString("t").trim().equals("-2"))
						{
							r = resultTemp.getString("t").trim();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						if(Utils.deBug)
							Log.e(TAG, "ad JSONObject error");
					}
				}
				
				// "-3" stops this page for good: adPlay and playAct are cleared and
				// OnStop(PAGE_NAME_INVALID) is sent. "-4" returns without touching any flag. Other
				// failures clear playAct, and then prepareData, which sees adPlay still true,
				// starts a new chain after its 500 ms pause.
				if (r == null || r.equals("")||r.equals("-1")||r.equals("-2")||r.equals("-3")||r.equals("-4")) {
					if("-3".equals(r))
					{
						Mobile159adViewLayout.onADListener.OnStop(PAGE_NAME_INVALID);
						Mobile159adViewLayout.playAct=false;
						Mobile159adViewLayout.adPlay =false;
						Log.e(TAG, "版位ID無效，您可能尚未註冊版位資訊或未開啟版位,請至159開發商官網修改");
					}
					else if("-4".equals(r))
					{
						if(Utils.deBug)
							Log.i(TAG, "ListAd stop 重複播放偵測---跳出");
						return;
					}
					else
					{
						if(Utils.deBug)
							Log.i(TAG, "下載失敗");
						if(Mobile159adViewLayout.adPlay)
							Mobile159adViewLayout.playAct =false;
					}
					if(!Utils.ishaveInternet())
						Mobile159adViewLayout.scheduler.execute(new checkInternetRunnable(Mobile159adViewLayout));
					else
						Mobile159adViewLayout.prepareData();
					
				}else{
					Linkcheck=10;
					try {
						// id, t and c are read from the reply; a missing key throws JSONException,
						// which is caught below. pid comes from the request.
						result = new JSONObject(r);
						if(Mobile159adViewLayout.myContent==null)
							Mobile159adViewLayout.myContent=new advertisement();
						Mobile159adViewLayout.myContent.id = result.getString("id").trim();
						Mobile159adViewLayout.myContent.ty = result.getString("t").trim();
						Mobile159adViewLayout.myContent.c = result.getString("c").trim();
						Mobile159adViewLayout.myContent.pid = valueData[2];
						
						Mobile159adViewLayout.forceLayout();
						
						// A first child that is not an ImageView is taken to be the WebView and
						// reused. Otherwise all children are replaced by a new WebView. Type "u"
						// loads c as a URL; any other type loads c as HTML with an empty base URL.
						if (Mobile159adViewLayout.getChildCount() != 0 && !(Mobile159adViewLayout.getChildAt(0) instanceof ImageView)) {
							Mobile159adContainer.activity.runOnUiThread(new Runnable() {
								public void run() {
									WebView wv = (WebView) Mobile159adViewLayout.getChildAt(0);
									if (Mobile159adViewLayout.myContent.ty.equals("u")) {
										wv.loadUrl(Mobile159adViewLayout.myContent.c);
									}else{
										wv.loadDataWithBaseURL("", Mobile159adViewLayout.myContent.c , "text/html", "utf-8", "");
									}
								}
							});
						} else {
							Mobile159adContainer.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Mobile159adViewLayout.removeAllViews();
									WebView wv = Mobile159adViewLayout.createWebview(Mobile159adContainer.activity,Mobile159adViewLayout);
									if (Mobile159adViewLayout.myContent.ty.equals("u")) {
										wv.loadUrl(Mobile159adViewLayout.myContent.c);
										Mobile159adViewLayout.addView(wv, params);
									}else{
										wv.loadDataWithBaseURL("", Mobile159adViewLayout.myContent.c , "text/html", "utf-8", "");
										Mobile159adViewLayout.addView(wv, params);
									}
								}
							});
						}
						
						Mobile159adViewLayout.onADListener.OnChange(AD_ROTATE);
						
						// Waits up to three intervals of data.getTime() seconds for finishView,
						// then one more. With getTime() = 5: 20 s if the page never finishes, and
						// 5 s if finishView is already true.
						int setTime = 0;
						while (!finishView && setTime < 3) {
							Thread.sleep(data.getTime() * 1000);
							setTime++;
						}
						Thread.sleep(data.getTime() * 1000);	
						// stopAd clearing playAct during the sleep ends the chain at this point.
						if (Mobile159adViewLayout.adPlay && Mobile159adViewLayout.playAct) {
							if (Utils.deBug)
								Log.v(TAG, "change ad");
							Mobile159adViewLayout.scheduler.execute(this);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						if(Utils.deBug)
							Log.e(TAG, "ad JSONObject error");
					} catch (InterruptedException e) {
						e.printStackTrace();
						if(Utils.deBug)
							Log.e(TAG, "ad Thread.sleep error");
					}
				}
				return;

			} else if (Mobile159adViewLayout == null || !Mobile159adViewLayout.hasWindow) {
				if (Utils.deBug)
					Log.i(TAG, "view lost");
				if (Mobile159adViewLayout == null)
					return;
				Mobile159adViewLayout.playAct = false;
			}
			// A full-screen ad being shown also ends the chain.
			if (!Mobile159adViewLayout.playAct || Data.fullScreenAdShow) {
				Mobile159adViewLayout.playAct = false;
				if (Utils.deBug)
					Log.i(TAG, "Ad stop");
			}
			if (!Utils.ishaveInternet() && !Mobile159adViewLayout.linkchecking) {
				if (Utils.deBug) {
					Log.i(TAG, "no internet");
				}
				Mobile159adViewLayout.scheduler.execute(new checkInternetRunnable(Mobile159adViewLayout));
			}
		}
	}

	/**
	 * 回報廣告點擊給伺服器<BR>
	 * CPI廣告會每十秒檢查一次應用程式是否已安裝,安裝後回報一次<BR>
	 */
	private static class ReturnAdRunnable implements Runnable {
		/**
		 * Reports a click to "clickad". For CPI ads it then polls every 10 s for the advertised
		 * package and reports "installad" once it appears, but only if the app was not already
		 * installed at click time.
		 */
		private String LinkAddress = "clickad";
		private String[] valueData = new String[9];	
		
		String LinkAddress_install = "installad";
		String[] valueData_install = new String[8];
		
		public ReturnAdRunnable(String myPageId, String my159appID,String pageId) {
			// dolink passes myContent.id as the first argument and myContent.pid as the third.
			valueData[0] = data.getMID(); 						//MID
			valueData[1] = myPageId; 							//廣告ID
			valueData[2] = my159appID; 							//AppID
			valueData[3] = pageId; 								//PageID
			
			valueData_install[0] = data.getMID(); 				//MID
			valueData_install[1] = myPageId; 					//廣告ID
			valueData_install[2] = my159appID; 					//AppID
			valueData_install[3] = pageId; 						//PageID
		}
		
		@Override
		public synchronized void run() {
			if(Utils.ishaveInternet())
			{
				valueData[4] = String.valueOf(Data.lng);
				valueData[5] = String.valueOf(Data.lat);
				valueData[6] = String.valueOf(Data.locatProvider);
				valueData[7] = String.valueOf(Utils.internetProvider);
				
				valueData_install[4] = String.valueOf(Data.lng);
				valueData_install[5] = String.valueOf(Data.lat);
				valueData_install[6] = String.valueOf(Data.locatProvider);
				valueData_install[7] = String.valueOf(Utils.internetProvider);
				// valueData[8] is "-1" for CPC. For CPI it is "1" when the package was already
				// installed at click time and "0" when it was not.
				valueData[8] = "1";
				if(data.getIsCPI())
				{
					if (data.getIsINSTALL()) {
						valueData[8] = "1";
					} else {
						valueData[8] = "0";
					}
				}
				else //CPC
					valueData[8] = "-1";
		
				if (Utils.deBug)
					Log.v(TAG, "The Ad click");
				Utils.doPost(LinkAddress, Utils.clickAdkey, valueData, true);
				
				if(data.getIsCPI())
				{
					// The runnable reposts itself before it checks IsStop, and then removes
					// itself. That order cancels the repost that was just queued once the install
					// is seen.
					Runnable runnable = new Runnable() {
						
						@Override
						public void run() {
							if(checkAppKeyName(AppPackageName))
							{
								if (!data.getIsINSTALL()) {
									new Thread(new Runnable() {
										@Override
										public void run() {
											Utils.doPost(LinkAddress_install, Utils.installAdkey, valueData_install, true);
										}
									}).start();
								}
								IsStop = true;
							}
							
							mHandlerTime.postDelayed(this,10000);
							if(IsStop)
								mHandlerTime.removeCallbacks(this); 
						}
					};
					IsStop = false;
					// Posting hands the poll from this worker thread to mHandlerTime's looper,
					// where checkAppKeyName runs.
					mHandlerTime.post(runnable);
				}
					
			}
		}
	}
	
	/*-----------------------------------------------------------------------------------------------------------------*/
	//Methods

	/**
	 * 進行整理所有需要的資料資訊,並在適當的環境下執行{@code RotateAdRunnable}
	 * <BR>
	 * 1.取得地理位置<BR>
	 * 2.沒流水號將進行連線取號<BR>
	 * 3.沒版位資料將連線取回版位資料<BR>
	 * 4.連線失敗次數過多則停止服務<BR> 
	 */
	int type=1;
	/**
	 * Dispatcher for the startup chain. It sets up location the first time, waits 500 ms after a
	 * failure, stops when Linkcheck drops below 0, and otherwise queues the first missing step. A
	 * type other than 1 makes it start a list chain with type "3".
	 */
	void prepareData() {
		if (Data.locationManager == null) {
			if (Utils.deBug)
				Log.v(TAG, "no location");
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Posted to handler, so location setup runs on the constructing thread's
					// looper even when prepareData is called from the scheduler.
					Data.locate((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
				}
			});
			Utils.internet(activity);
		}
		
		// A value other than 10 means at least one failure since the last success. The pause
		// spaces out the retries.
		if(Linkcheck!=10)
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
		if(Linkcheck>=0)
		{
		// Order matters: once data is ready, rotation starts; otherwise an empty MID is fetched
		// first, then the pages while getPageSize() is 3 or less. If none of these holds, nothing
		// is queued.
		if (data.isDataReady()) {
			if (adPlay&& !playAct) {
				playAct = true;
				if(type != 1)
					scheduler.execute(new RotateAdRunnable(this, my159appID, myPageID,"3"));
				else
					scheduler.execute(new RotateAdRunnable(this, my159appID, myPageID));
			} 
		}else if (data.getMID().equals("")) {
			scheduler.execute(new getUserMIDRunnable(this,my159appID));
		}else if (data.getPageSize()<=3){
			scheduler.execute(new getUserPageRunnable(this,my159appID));
		}
		}else{
			onADListener.OnStop(SERVICE_STOP);
		}
		
	}

	/**
	 * 根據需求的版位資料寬度與高度,並回傳{@code Layoutparams}
	 * @param id - 頁面ID
	 * @param defid - 找不到頁面ID時使用的預設頁面ID
	 * @return 回傳設定好的{@code Layoutparams} 
	 */
	private LayoutParams setParams(String id,String defid) {
		// Entries 1 and 2 of the page hold width and height as strings, used as pixels. For
		// example {1:"320", 2:"50"} gives 320×50, bottom-centred. If both lookups return null this
		// throws NullPointerException; a value that is not a number throws NumberFormatException.
		SparseArray<Object>bannerSize=data.getPage(id);
		if(bannerSize==null)
			bannerSize = data.getPage(defid);
		
		String width = bannerSize.get(1).toString();

		String height = bannerSize.get(2).toString();
		
		return new LayoutParams(Integer.parseInt(width),Integer.parseInt(height),Gravity.BOTTOM|Gravity.CENTER);
	}
	
	/**
	 * 進行建立{@code WebViews},做廣告版位初始化
	 * @param activity
	 * @param container - {@code Mobile159adContainer}
	 * @return final {@code WebViews} 成為View的廣告container裡最後方元件
	 */
	final WebView createWebview(Activity activity,final Mobile159adContainer container) {
		// The chrome client drives finishView and the entry animation. The WebViewClient turns ad
		// links into Intents and stops rotation on any navigation.
		WebView wv = new AdView(activity);
		
		final WebChromeClient mychromeClient = new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					if (Utils.deBug)
						Log.v(TAG, "download finish");
					finishView = true;
					startMyAnimation(container);
				} else
					finishView = false;
			}
			
			// Empty override, so requests for a custom view are ignored.
			public void onShowCustomView(View view, CustomViewCallback callback) { };
		};
		wv.setWebChromeClient(mychromeClient);
		
		final WebViewClient myWebViewClient = new WebViewClient() {
			@Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return super.shouldOverrideKeyEvent(view, event); 
            }
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation stops rotation first, even one that is not an ad link.
				stopAd();
				// Tokens are found anywhere in the URL with indexOf, but dolink removes them by
				// fixed length as if each one were a prefix. For example "call:123" becomes
				// "tel:123". Returning true keeps the WebView from loading the URL itself.
				if (url.indexOf("call:") != -1 || url.indexOf("map:") != -1 || url.indexOf("download:") != -1 ||
						url.indexOf("web:") != -1 || url.indexOf("youtube:") != -1 || url.indexOf("video:") != -1) {
					onADListener.OnChange(AD_CLICK);
					dolink(url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
			public void dolink(String mUrl){//MyAd
				Intent intent = null;
				// When offline nothing happens, but the navigation has already been consumed and
				// rotation stopped.
				if (Utils.ishaveInternet()) {
					if(mUrl.indexOf("call:")!=-1)
					{
						mUrl = mUrl.substring(5); 		//delete call:
						intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mUrl));
						
					}
					else if(mUrl.indexOf("map:")!=-1)
					{
						mUrl = mUrl.substring(4);		//delete map:
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"+mUrl));
						
					}
					else if(mUrl.indexOf("download:")!=-1)
					{
						mUrl = mUrl.substring(9);
						boolean isCPITemp = false;
						boolean isINSTALLTemp = false;
						String AppKeyNameTemp = "";
						// After "download:" is removed, "pkgclickToInstall:target" splits into
						// package "pkg" and URL "target", and that marks a CPI ad. Without a
						// non-empty second part, the whole remainder is the URL and the ad is CPC.
						String[] UrlTemp = mUrl.split("clickToInstall:");
						if (UrlTemp.length != 0) {
							if (UrlTemp.length > 1 && !UrlTemp[1].equals("")) {
								mUrl = UrlTemp[1];
								isCPITemp = true;
								AppKeyNameTemp = UrlTemp[0];
								AppPackageName = AppKeyNameTemp;
								if (checkAppKeyName(AppKeyNameTemp)) {
									isINSTALLTemp = true;
								}
							}else{
								mUrl = UrlTemp[0];
								isCPITemp = false;
							}
							Data.setIsCPI(isCPITemp);
							Data.setAppKeyName(AppKeyNameTemp);
							Data.setIsINSTALL(isINSTALLTemp);
						}
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
						
					}
					else if(mUrl.indexOf("web:")!=-1)
					{
						mUrl = mUrl.substring(4);
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
						
					}
					else if(mUrl.indexOf("youtube:")!=-1)
					{
						mUrl = mUrl.substring(8);
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
						
					}
					else if(mUrl.indexOf("video:")!=-1)
					{
						mUrl = mUrl.substring(6);
						// The MID is parsed as hexadecimal and sent in decimal: "1A" gives 26. A
						// MID that is not hex throws NumberFormatException, which is not caught
						// here.
						mUrl = mUrl + "?MID=" + Integer.parseInt(data.getMID(),16) + "&LG=" + Data.lng + "&LN="
								+ Data.lat + "&CAMPAIGNNO=" + myContent.id + "&APPID=" + my159appID + "&BPID=" + myContent.pid + "&W3G="
								+ Utils.internetProvider + "&CAID=" + "-1";
						
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
					}
					
						try {
							// Only ActivityNotFoundException is caught. The click is reported on a
							// new thread after the activity starts.
							getContext().startActivity(intent);
							new Thread(new ReturnAdRunnable(myContent.id, my159appID,myContent.pid)).start();
							stopAd();
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, e.toString());
						}
				}
			}
		};
		wv.setWebViewClient(myWebViewClient);
		return wv;
	}

	/**
	 * 動畫的設定，需要時傳入0~10
	 * @param type - 動畫的編號
	 */
	public final static Animation setAnimation(int type) {
		// 0 fades in and 1 scales from 0 to 1.4 about the centre. 2 turns through 350°. 3 to 10
		// slide in by one full width or height from one side or corner; for example 7 starts one
		// width right and one height down. 5 and 6 last 1000 ms, the others 500 ms, and the
		// default is a 50 ms fade.
		Animation am = null;
		switch (type) {
		case 0:
			am = new AlphaAnimation(0.1f, 1.0f);
			am.setDuration(500);
			break;
		case 1:
			am = new ScaleAnimation(0, 1.4f, 0, 1.4f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			am.setDuration(500);
			break;
		case 2:
			am = new RotateAnimation(0, 350.0f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			am.setDuration(500);
			break;
		case 3:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			am.setDuration(500);
			break;
		case 4:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			am.setDuration(500);
			break;
		case 5:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			am.setDuration(1000);
			break;
		case 6:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			am.setDuration(1000);
			break;
		case 7:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			am.setDuration(500);
			break;
		case 8:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			am.setDuration(500);
			break;
		case 9:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			am.setDuration(500);
			break;
		case 10:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			am.setDuration(500);
			break;
		default:
			am = new AlphaAnimation(0.1f, 1.0f);
			am.setDuration(50);
			break;
		}
		return am;
	}

	/**
	 * 動畫的呼叫<BR>
	 * 執行{@code WebChromeClient} 
	 * 頁面資料顯示結束之後
	 * 在產生View後會執行此動作<BR>
	 * @param container - {@code Mobile159adContainer}
	 */
	private void startMyAnimation(Mobile159adContainer container) {
		// Animates this view; the container argument only supplies the animation. startAnimation
		// dereferences it, so a null animation passed to getBamnnreAd or getListAd fails here.
		setAnimation(container.myAnimation);
		startAnimation(container.myAnimation);
	}
	
	/**
	 * 釋放掉所有的執行緒與參數<BR>
	 * 交給系統上下文揮收
	 */
	public final void destroy() {
		// shutdownNow interrupts the sleeping runnable, and its InterruptedException is caught and
		// logged. Clearing the static activity affects every instance.
		onADListener.OnStop(DESTROY_159);
		activity = null;
		myContent = null;
		scheduler.shutdownNow();
		data.destroy();
	}
	
	/**
	 * 廣告停止統一吸口
	 */
	protected void stopAd() {
		// Only the banner variant is called, so list mode is stopped through the same flag.
		stopBannerAd();
	}
	/**
	 * 廣告暫停，在此動作廣告會被完全停止，再次開啟重頭播放<BR>
	 */
	protected void stopBannerAd() {
		// adPlay is left set, so startBannerAd can start the same page again.
		if (Utils.deBug)
			Log.v(TAG, "Ad stop  ID = " + myPageID);
		if(playAct)
			playAct = false;
	}
	/**
	 * 廣告暫停，在此動作廣告會被完全停止，再次開啟重頭播放<BR>
	 */
	protected void stopListAd() {
		if (Utils.deBug)
			Log.v(TAG, "Ad stop  ID = " + myPageID);
		if(playAct)
			playAct = false;
	}

	/**
	 * 通知系統啟動廣告片服務<BR>
	 * 再次檢查連線、整理狀態<BR>
	 */
	protected void startAd() {
		startBannerAd();
	}
	/**
	 * 廣告開啟，在此執行緒再次進行動作開始判斷連線狀況，無連線則會檢查網路
	 */
	protected void startBannerAd() {
		// Online but not ready: the chain restarts through prepareData. Ready and visible with
		// nothing playing: the rotation starts after 1 s. Offline: one checker is queued.
		if (Utils.deBug)
			Log.v(TAG, "banner START ID = " + myPageID);
		if (Utils.ishaveInternet()) {
			if (!data.isDataReady()) {
				playAct = false; 
				prepareData();
			} else if (adPlay && !playAct && hasWindow) {
				playAct = true;
				scheduler.schedule(new RotateAdRunnable(this, my159appID, myPageID), 1, TimeUnit.SECONDS);
				if (Utils.deBug)
					Log.v(TAG, "banner restart" + myPageID);
			}
		} else if (!linkchecking) {
			playAct = false; 
			scheduler.execute(new checkInternetRunnable(this));
			if (Utils.deBug)
				Log.v(TAG, "no internet" + my159appID);
		}
	}
	/**
	 * Same as startBannerAd, but it restarts with list type "3".
	 */
	protected void startListAd() {
		if (Utils.deBug)
			Log.v(TAG, "List START  ID = " + myPageID);
		
		if (Utils.ishaveInternet()) {
			if (!data.isDataReady()) {
				playAct = false; 
				prepareData();
			} else if (adPlay && !playAct && hasWindow) {
				playAct = true;
				scheduler.schedule(new RotateAdRunnable(this, my159appID, myPageID,"3"), 1, TimeUnit.SECONDS);
				if (Utils.deBug)
					Log.v(TAG, "List restart" + myPageID);
			}
		} else if (!linkchecking) {
			playAct = false; 
			scheduler.execute(new checkInternetRunnable(this));
			if (Utils.deBug)
				Log.v(TAG, "no internet" + my159appID);
		}
	}

	/**
	 * hasWindow記錄目前緒狀態，
	 * {@code VISIBLE==TRUE}<BR>
	 * {@code GONE==FALSE}<BR>
	 * 並在開始與停止之間做切換動作<BR>
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Acts only on changes of state, so repeated VISIBLE calls do not start several chains.
		// The static activity is taken again from this view's context.
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE && !hasWindow) {
			hasWindow = true;
			activity = (Activity) getContext();
			startAd();
		} else if (visibility != VISIBLE && hasWindow) {
			hasWindow = false;
			stopAd();
		}
	}
	/**
	 * 目前緒有綁定的Window時會呼叫{@code onWindowVisibilityChanged}<BR>
	 * 可以由該Flag來判斷目前緒是否在被拜訪的狀態<BR>
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Loss of focus counts as hidden. A dialog such as the full-screen ad stops rotation, and
		// getting focus back starts it again.
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus && !hasWindow) {
			onWindowVisibilityChanged(VISIBLE);
		} else if (!hasWindowFocus && hasWindow) {
			onWindowVisibilityChanged(INVISIBLE);
		}
	}
	/*-----------------------------------------------------------------------------------------------------------------*/
	/**
	 * set on ADListener from Activity to have the callback
	 */
	public void setOnMobile159adListener(OnMobile159adListener yourListener){
		// The constructor has already sent OnStart(CREATE_159) to the default listener, so a
		// listener set afterwards never receives it.
		onADListener = yourListener;
	}
	
	/**
	 * View listener,告知廣告繪圖與損毀狀態讓該View的外部做處理<BR>
	 * {@code public void OnStart(int taskCode)}<BR>
	 * {@code public void OnChange(int taskCode)}<BR>
	 * {@code public void OnStop(int reasonCode)}<BR>
	 */
	public interface OnMobile159adListener{
		public void OnStart(int taskCode);
		
		public void OnChange(int taskCode);
		
		public void OnStop(int reasonCode);
	}
	
	/*--------------------------------------------------------------------------------------------------------------*/
		/**
		 * 确定packageName包对应包名的应用是否存在
		 * 
		 * @param packageName  所需查找应用的包名
		 * @return 返回true表示对应包名的应用存在，否则不存在
		 */
		public static boolean checkAppKeyName(String packageName) {
			// Reads the static activity. null or an empty name returns false without a lookup.
			if (packageName == null || "".equals(packageName)) {
				return false;
			}
			try {
				activity.getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0);// 若存在则返回信息，否则报找不到包名异常
				return true; // 找到了包名返回true
			} catch (PackageManager.NameNotFoundException e) {
				return false; // 未找到包名返回false
			}
		}

		/**
		 * 依filter获取应用信息 
		 * @return List<AppInfo>
		 */
		private static List<AppInfo> queryFilterAppInfo(int filter) {  
		    //获取到包的管理者
		    pm = activity.getPackageManager();
		    // 查询所有已经安装的应用程序 
		    //GET_UNINSTALLED_PACKAGES代表已删除，但还有安装目录的
		    List<ApplicationInfo> listApplications = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);       
		    // Sorted by display label before filtering, so every returned list is in label order.
		    // An unknown filter value returns null.
		    Collections.sort(listApplications,new ApplicationInfo.DisplayNameComparator(pm));//排序
	
		    List<AppInfo> appInfos = new ArrayList<AppInfo>();//保存过滤查到的AppInfo
		    switch (filter) {  
		    case FILTER_ALL_APP: // 所有应用程序  
		        appInfos.clear();
		        for(ApplicationInfo app : listApplications){
		        	appInfos.add(getAppInfo(app));
		        }
		        return appInfos;  
		    case FILTER_SYSTEM_APP: // 系统程序  
		        appInfos.clear();  
		        for (ApplicationInfo app : listApplications) {  
		            if ((app.flags&ApplicationInfo.FLAG_SYSTEM) != 0) {  
		            	appInfos.add(getAppInfo(app));
		            }  
		        }    
		        return appInfos;  
		    case FILTER_THIRD_APP: // 第三方应用程序  
		        appInfos.clear();
		        for (ApplicationInfo app : listApplications) {  
		            // Third-party means the system flag is not set, or the app is an updated
		            // system app.
		            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
		            	appInfos.add(getAppInfo(app));
		            }else if((app.flags&ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=0){
		            	appInfos.add(getAppInfo(app));
		            }
		        }
		        return appInfos;  
		    case FILTER_SDCARD_APP: // 安装在SDCard的应用程序  
		          appInfos.clear();
		          for (ApplicationInfo app : listApplications) {  
		            if ((app.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {  
		                appInfos.add(getAppInfo(app));
		            }  
		          }      
		        return appInfos;  
		    default:
		    	return null;
		        }  
		    }  

		/**
		 * Reads the static pm, which queryFilterAppInfo assigns before it calls this.
		 */
		private static AppInfo getAppInfo(ApplicationInfo app){
	    	AppInfo appInfo = new AppInfo();
	    	appInfo.setAppLabel(app.loadLabel(pm).toString());  //默认取得app名称
	    	appInfo.setAppIcon(app.loadIcon(pm));
	    	appInfo.setPkgName(app.packageName);  
	    	return appInfo;
	    }
}
