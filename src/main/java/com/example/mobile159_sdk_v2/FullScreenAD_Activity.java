/*
 * Shows a full-screen ad over a semi-transparent black backdrop: the activity builds its view
 * tree, requests an ad on a background thread, and the static handler m_handler then loads the
 * reply into the shared AdView as a URL, a video page or inline HTML, or closes the screen. Most
 * state is static (m_adv, m_activity, myAdc, the app and page ids), so the handler, the worker
 * runnables and endView reach the current instance through it, and InitialView must run before any
 * of them. Link taps go through dolink, which turns prefixed URLs into intents, reports the click
 * with ReturnAdRunnable and closes the ad. For install-type ads, mHandlerTime polls the package
 * manager until the target app appears.
 */
package com.example.mobile159_sdk_v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.Fenravo.AdView;
import com.Fenravo.AppInfo;
import com.Fenravo.CancelView;
import com.Fenravo.Data;
import com.Fenravo.Mobile159adContainer;
import com.Fenravo.Utils;
import com.Fenravo.advertisement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenAD_Activity extends Activity implements View.OnClickListener {

    public WebView m_webView1 = null;

    /**
     * Filled from the launching intent in onCreate and InitialView; static so that the static
     * handler (case 4), dolink and LoadVedio can build requests and tracking URLs without an
     * instance.
     */
    public static String m_mobile159AppId = "";
    public static String m_AppPageId = "";
    /**
     * When true, onCreate forces landscape orientation before the view is built.
     */
    public boolean m_IsCPV = false;
    public boolean m_bisDemo = true;
    public boolean m_autoClose = false;

    public Mobile159adContainer ad = null;
    public RelativeLayout m_rView = null;
    /**
     * Set to null by endView; the handler checks it before every load, so replies that arrive
     * after the ad has closed are dropped.
     */
    public static AdView m_adv = null;
    private final static String TAG = "FullScreenAD_Activity";
    /**
     * Holds the last parsed ad (id, type, content). It is created once and then overwritten by
     * each successful response, so the handler, LoadVedio and dolink always read the newest ad.
     */
    private static advertisement myAdc = null;
    /**
     * Taken from the "s" field of the ad response; set to 0 when that field is missing.
     */
    private static int stopTime = 3;
    /**
     * The most recently built instance, set in InitialView. endView, checkAppKeyName,
     * queryFilterAppInfo and LoadVedio dereference it, so they need InitialView to have run first.
     */
    public static FullScreenAD_Activity m_activity = null;
    public RelativeLayout m_lbtn = null;
    public static String m_strURLNew = "";
    private ProgressBar progressbar = null;

    /**
     * Package name taken from a "download:" link in dolink; read by the install polling in
     * ReturnAdRunnable.
     */
    static String AppPackageName;
    /**
     * Created when the class is initialized, so it posts to the looper of the thread that loaded
     * the class; the install polling runs there.
     */
    static Handler mHandlerTime = new Handler();
    /**
     * Reset to false by InitialView and set to true once the target package is found, which ends
     * the install polling chain.
     */
    static boolean IsStop = false;

    /**
     * 获取所有安装的应用程序
     */
    public static final int FILTER_ALL_APP = 0;
    /**
     * 获取系统应用
     */
    public static final int FILTER_SYSTEM_APP = 1;
    /**
     * 获取第三方应用
     */
    public static final int FILTER_THIRD_APP = 2;
    /**
     * 获取安装到SDCARD中的APP
     */
    public static final int FILTER_SDCARD_APP = 3;

    /**
     * 过滤规则
     */
    public int filter = FILTER_ALL_APP;
    /**
     * PackageManager
     */
    public static PackageManager pm;

    public static List<AppInfo> mlistAppInfo;

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, because b is dereferenced without a null check.
        // The same keys are read again in InitialView.
        Bundle b = this.getIntent().getExtras();
        m_bisDemo = b.getBoolean("Demo", true);
        m_mobile159AppId = b.getString("AppId");
        m_AppPageId = b.getString("PageId");
        m_IsCPV = b.getBoolean("IsCPV", false);
        b.getBoolean("exitBtn", true);

        m_autoClose = b.getBoolean("autoClose", false);
        // The orientation is requested before InitialView so the first layout is built for
        // landscape.
        if (m_IsCPV) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        InitialView();
    }

    /**
     * Runs from onCreate and again on every configuration change. It tears down the previous
     * container and AdView and rebuilds everything, so each rotation also sends a new ad request.
     */
    public void InitialView() {

        IsStop = false;

        Bundle b = this.getIntent().getExtras();
        m_bisDemo = b.getBoolean("Demo", true);
        m_mobile159AppId = b.getString("AppId");
        m_AppPageId = b.getString("PageId");
        m_IsCPV = b.getBoolean("IsCPV", false);
        b.getBoolean("exitBtn", true);

        m_autoClose = b.getBoolean("autoClose", false);

        // The old container is destroyed before it is replaced, so a rebuild leaves only one live
        // container.
        if (ad != null)
            ad.destroy();

        ad = new Mobile159adContainer(FullScreenAD_Activity.this, m_mobile159AppId);
        Mobile159adContainer.steDemo(m_bisDemo);

        // m_activity is set before the request starts, so handler messages and endView act on this
        // instance.
        m_activity = this;
        // Raised here and cleared in endView.
        Data.fullScreenAdShow = true;
        Utils.getSystemInfo(this);

        progressbar = new ProgressBar(FullScreenAD_Activity.this);

        if (m_rView != null)
            m_rView.removeAllViews();
        m_rView = new RelativeLayout(FullScreenAD_Activity.this);


        // The static AdView from an earlier build is emptied and destroyed before a new one is
        // made.
        if (m_adv != null) {
            m_adv.removeAllViews();
            m_adv.destroy();
            m_adv = null;
        }

        m_adv = new AdView(FullScreenAD_Activity.this);
        CancelView btn = new CancelView(this);
        // The close button is 45 dp square; for example, a density of 2.0 gives 90 px.
        btn.setSize((int) (Utils.density * 45), (int) (Utils.density * 45));
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams((int) (Utils.density * 45), (int) (Utils.density * 45));
        btn.setLayoutParams(btnParams);

        m_lbtn = new RelativeLayout(FullScreenAD_Activity.this);
        m_lbtn.addView(btn);

        //背景黑 半透明
        LinearLayout background = new LinearLayout(FullScreenAD_Activity.this);
        LinearLayout.LayoutParams backgroundParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        background.setLayoutParams(backgroundParams);
        background.setBackgroundColor(Color.BLACK);
        // An alpha of 140 out of 255 makes the black backdrop about 55% opaque.
        background.getBackground().setAlpha(140);


        // The insertion index sets the z-order: backdrop at the bottom, then the ad, the close
        // button, and the spinner on top.
        m_rView.addView(background, 0);
        m_rView.addView(m_adv, 1);
        m_rView.addView(m_lbtn, 2);
        m_rView.addView(progressbar, 3);


        // The cast works only because addView has already given the child RelativeLayout params,
        // so these adjustments must come after the addView calls.
        RelativeLayout.LayoutParams lbtnParams = (RelativeLayout.LayoutParams) m_lbtn.getLayoutParams();
        lbtnParams.width = (int) (Utils.density * 45);
        lbtnParams.height = (int) (Utils.density * 45);
        m_lbtn.setLayoutParams(lbtnParams);


        // The ad and the spinner are both centred in the parent.
        RelativeLayout.LayoutParams advParams = (RelativeLayout.LayoutParams) m_adv.getLayoutParams();
        advParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressbar.getLayoutParams();
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        m_adv.setLayoutParams(advParams);
        progressbar.setLayoutParams(progressParams);

        m_rView.setBackgroundColor(Color.TRANSPARENT);

        // Installs the progress and navigation clients. LoadVedio later replaces the navigation
        // client for video ads.
        setMyView(m_adv);

        setContentView(m_rView);

        // A tap on either the wrapper or the button reaches onClick, which closes the ad.
        m_lbtn.setOnClickListener(this);
        btn.setOnClickListener(this);

        // With an empty MID no request is sent from here; the container receives m_handler
        // instead.
        String strMid = Data.getData(FullScreenAD_Activity.this).getMID();
        if (strMid.equals("")) {
            ad.setHandle(m_handler);
        } else {
            // A one-thread executor runs a single GetAdRunnable. shutdown lets that task finish
            // and then releases the thread.
            ScheduledExecutorService getad_exec = Executors.newScheduledThreadPool(1);
            getad_exec.execute(new GetAdRunnable(m_mobile159AppId, m_AppPageId, FullScreenAD_Activity.this));
            getad_exec.shutdown();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //重新畫面
        InitialView();

        // The view is rebuilt before super is called.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For Back, super is skipped and false is returned, so the framework's default Back
        // handling does not run. The ad closes only through the close button, a link or an error.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        else
            return super.onKeyDown(keyCode, event);
    }

    private void setMyView(final WebView v) {

        //<editor-fold desc="webChromeClient">
        WebChromeClient mychromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, final int newProgress) {
                ((Activity) view.getContext()).setProgress(newProgress * 100);
                if (progressbar != null) {
                    // The spinner hides when loading reaches 100 and shows again when a later load
                    // starts.
                    if (newProgress == 100) {
                        progressbar.setVisibility(View.GONE);
                        if (Utils.deBug) {
                            Log.v(TAG, "download finish");
                        }
                    } else {
                        if (progressbar.getVisibility() == View.GONE) {
                            progressbar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
        v.setWebChromeClient(mychromeClient);
        //</editor-fold>

        //<editor-fold desc="WebViewClient">
        WebViewClient myWebViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public void onLoadResource(WebView view, final String url) {
                // Every resource the page loads is fetched again with a GET on a new thread. Any
                // status other than 200 sends message 3, which closes the ad; for example, an
                // image that returns 404 ends the ad.
                new Thread(new Runnable() {
                    public void run() {
                        HttpGet httpRequest = new HttpGet(url);
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpResponse response = null;
                        try {
                            response = httpclient.execute(httpRequest);

                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // 連線失敗時視同錯誤
                        int error = response != null ? response.getStatusLine().getStatusCode() : -1;
                        // The connection manager is shut down on every path, so each fetch
                        // releases its connections.
                        httpclient.getConnectionManager().shutdown();
                        if (error != HttpStatus.SC_OK)
                            m_handler.sendEmptyMessage(3);
                    }
                }).start();
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any page load error closes the ad through message 3.
                m_handler.sendEmptyMessage(3);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Every navigation goes to dolink and true is returned, so the WebView never navigates
            // on its own; URLs with no known prefix are dropped.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                dolink(url);
                return true;
            }
        };
        v.setWebViewClient(myWebViewClient);
        //</editor-fold>

    }



    /*
     * 連線下廣告後的執行續(Start)
     * */
    private static class GetAdRunnable implements Runnable {

        private String LinkAddress = "getad";
        private JSONObject result;
        private JSONObject resultTemp;
        /**
         * Nine request fields. The first four are set in the constructor; the rest are filled in
         * run so they hold the location and network values current at send time.
         */
        private String[] valueData = new String[9];
        private FullScreenAD_Activity myad;

        public GetAdRunnable(String my159appID, String pageId, FullScreenAD_Activity ad) {

            valueData[0] = Data.getData(ad).getMID();
            valueData[1] = my159appID;
            valueData[2] = pageId;
            valueData[3] = "2";
            myad = ad;
        }

        public synchronized void run() {

            valueData[4] = String.valueOf(Data.lng);
            valueData[5] = String.valueOf(Data.lat);
            valueData[6] = String.valueOf(Data.locatProvider);
            valueData[7] = String.valueOf(Utils.internetProvider);
            // This assignment is always overwritten by the branches below.
            valueData[8] = String.valueOf(Data.demo);

            // Slot 8 is "1" if the app is installed, "0" if not, and "-1" if the ad is not an
            // install ad. When Data.demo is 1 that value replaces the result: a not-installed
            // install ad sends "0" normally but "1" in demo mode.
            if (myad.ad.data.getIsCPI()) {
                if (myad.ad.data.getIsINSTALL()) {
                    valueData[8] = "1";
                } else {
                    valueData[8] = "0";
                }
            } else {
                valueData[8] = "-1";
            }
            if (1 == Data.demo) {
                valueData[8] = String.valueOf(Data.demo);
            }
            String r = Utils.doPost(LinkAddress, Utils.getAdkey, valueData, true);
            if (r != null) {
                try {
                    // If the reply is JSON whose "t" is "-1" or "-2", r is replaced with that code
                    // so the failure branch below catches it. Replies that do not parse keep their
                    // raw text, so bare codes such as "-3" are also caught.
                    resultTemp = new JSONObject(r);
                    if (resultTemp.getString("t").trim().equals("-1") || resultTemp.getString("t").trim().equals("-2")) {
                        r = resultTemp.getString("t").trim();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (Utils.deBug) {
                        Log.e(TAG, "ad JSONObject error");
                    }
                }
            }
            // A null, empty, "-1", "-2" or "-3" reply closes the ad through message 3. The "-3"
            // case logs even when debug is off and returns early.
            if (r == null || r.equals("") || r.equals("-1") || r.equals("-2") || r.equals("-3")) {
                if ("-3".equals(r)) {
                    Log.e(TAG, "版位ID無效，您可能尚未註冊版位資訊或未開啟版位,請至159開發商官網修改");
                    m_handler.sendEmptyMessage(3);
                    return;
                }

                if (Utils.deBug)
                    Log.e(TAG, "連線錯誤" + r);
                m_handler.sendEmptyMessage(3);
            } else {
                if (Utils.deBug)
                    Log.v(TAG, "The connection is complete");
                // A single advertisement object is created once and reused, so each reply
                // overwrites the previous one.
                if (myAdc == null) {
                    myAdc = new advertisement();
                }

                try {
                    // "id", "t" and "c" are required; if any is missing, the outer catch sends
                    // message 3 and the ad closes.
                    result = new JSONObject(r);
                    myAdc.id = result.getString("id");
                    myAdc.ty = result.getString("t");
                    myAdc.c = result.getString("c");
                    try {
                        stopTime = Integer.parseInt(result.getString("s"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        stopTime = 0;
                    }

                    // Type "u" loads c as a URL (message 0), "v" plays a video (message 1), and
                    // any other type renders c as HTML (message 2).
                    if (myAdc.ty.equals("u")) {
                        m_handler.sendEmptyMessage(0);
                    } else if (myAdc.ty.equals("v")) {//影音廣告
                        m_handler.sendEmptyMessage(1);
                    } else {
                        m_handler.sendEmptyMessage(2);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (Utils.deBug) {
                        Log.e(TAG, "資料錯誤 請將此訊息回報 --" + e);
                    }
                    m_handler.sendEmptyMessage(3);
                }
            }

        }

    }

    /*
     * 連線下廣告後的執行續(End)
     * */

    /*
     * 載廣告後返回訊息(Start)
     * */

    static class ReturnAdRunnable implements Runnable {
        private String LinkAddress = "clickAd";
        String LinkAddress_install = "installad";
        /**
         * Eight fields: the same first eight as the click payload, without the install flag in
         * slot 8.
         */
        String[] valueData_install = new String[8];
        private String[] valueData = new String[9];

        FullScreenAD_Activity myad;

        public ReturnAdRunnable(String myAdID, String my159appID, String pageId, FullScreenAD_Activity ad) {

            valueData[0] = Data.getData(myad).getMID();
            valueData[1] = myAdID;
            valueData[2] = my159appID;
            valueData[3] = pageId;
            myad = ad;

            valueData_install[0] = Data.getData(myad).getMID();
            valueData_install[1] = myAdID;
            valueData_install[2] = my159appID;
            valueData_install[3] = pageId;
        }

        public synchronized void run() {
            // Without a connection, neither the click report nor the install polling happens.
            if (!Utils.ishaveInternet()) {
                return;
            }

            valueData[4] = String.valueOf(Data.lng);
            valueData[5] = String.valueOf(Data.lat);
            valueData[6] = String.valueOf(Data.locatProvider);
            valueData[7] = String.valueOf(Utils.internetProvider);
            valueData_install[4] = String.valueOf(Data.lng);
            valueData_install[5] = String.valueOf(Data.lat);
            valueData_install[6] = String.valueOf(Data.locatProvider);
            valueData_install[7] = String.valueOf(Utils.internetProvider);

            //0沒安裝，1已安裝，-1不做CPI的廣告
            valueData[8] = "1";
            if (myad.ad.data.getIsCPI()) {
                if (myad.ad.data.getIsINSTALL()) {
                    valueData[8] = "1";
                } else {
                    valueData[8] = "0";
                }
            } else {
                valueData[8] = "-1";
            }


            if (Utils.deBug) {
                Log.v(TAG, "The Ad click");
            }
            // The reply is only logged.
            String str = Utils.doPost(LinkAddress, Utils.clickAdkey, valueData, true);

            if (Utils.deBug) {
                Log.v(TAG, "The Ad click result = " + str);
            }
            if (myad.ad.data.getIsCPI()) {
                //Check App Key Name
                Runnable runnable = new Runnable()
                {

                    public void run()
                    {
                        // Checks the package saved by dolink. If it is present and the ad was
                        // marked as not installed, the install report is sent on its own thread;
                        // in every found case the chain stops.
                        if (checkAppKeyName(AppPackageName))//如果有就判斷是否IsINSTALL =false
                        {
                            if (!myad.ad.data.getIsINSTALL()) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        Utils.doPost(LinkAddress_install, Utils.installAdkey, valueData_install, true);
                                    }
                                }).start();
                            }
                            IsStop = true;  //不用在送
                        }
                        // The runnable first reposts itself and then removes its callbacks if
                        // IsStop is set, so the pending post is cancelled. For example, an app
                        // installed 25 s after the click is seen at the 30 s check, and the chain
                        // ends there. If the package never appears, the chain keeps running.
                        mHandlerTime.postDelayed(this, 10000);
                        if(IsStop)
                        {
                            mHandlerTime.removeCallbacks(this);
                        }
                    }};
                mHandlerTime.post(runnable);
            }
        }
    }
    /*
     * 載廣告後返回訊息(End)
     * */

    /**
     * 動作：根據Handler的參數判斷
     * 0(載入廣告網址)
     * 1(播放影音廣告)
     * 2(載入廣告HTML內容)
     * 3(結束廣告放映)
     * 4(重新取得廣告)
     */
    public final static Handler m_handler = new Handler() {
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    if (m_adv != null) //廣告可能已關閉
                        m_adv.loadUrl(myAdc.c);
                    break;
                case 1:
                    if (m_adv != null)  //廣告可能已關閉
                        LoadVedio();
                    break;
                case 2:
                    // Type other than "u" or "v": c is HTML markup, loaded with an empty base URL.
                    if (m_adv != null) //廣告可能已關閉
                        m_adv.loadDataWithBaseURL("", myAdc.c, "text/html", "utf-8", "");
                    break;
                case 3: {
                    endView();
                }
                break;

                case 4: {

                    // Builds a fresh GetAdRunnable with the static ids for the latest instance,
                    // the same way InitialView does.
                    ScheduledExecutorService getad_exec = Executors.newScheduledThreadPool(1);
                    getad_exec.execute(new GetAdRunnable(m_mobile159AppId, m_AppPageId, m_activity));
                    getad_exec.shutdown();
                }
                break;

                default:
                    break;
            }
        }
    };


    /**
     * Pauses and stops the AdView, then nulls m_adv so pending handler messages become no-ops. It
     * clears the show flag, destroys the container and finishes the activity. m_activity stays
     * set.
     */
    public static void endView() {
        if (m_adv != null) {
            m_adv.onPause();
            m_adv.stopLoading();
        }
        m_adv = null;
        Data.fullScreenAdShow = false;
        if (m_activity != null) {
            m_activity.ad.destroy();
            m_activity.finish();
        }
    }

    @Override
    public void onClick(View v) {
        m_handler.sendEmptyMessage(3);
    }


    /**
     * The prefix is found anywhere by indexOf, but it is removed by substring from index 0, so
     * each prefix must start the URL. For example, "call:123" becomes "tel:123" and opens the
     * dialer.
     */
    public void dolink(String mUrl) {
        Intent intent = null;
        // Without a connection the link is ignored and the ad stays open.
        if (!Utils.ishaveInternet()) {
            return;
        }
        //<editor-fold desc="執行連線部度的判斷">
        if (mUrl.indexOf("call:") != -1) {
            mUrl = mUrl.substring(5);
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mUrl));
        } else {
            if (mUrl.indexOf("map:") != -1) {

                mUrl = mUrl.substring(4);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + mUrl));
            } else {
                if (mUrl.indexOf("download:") != -1) {
                    // The part after "download:" is split on "clickToInstall:". For example,
                    // "download:pkgclickToInstall:url" gives ["pkg","url"]: url is opened, the ad
                    // is marked as an install ad and pkg is stored for polling. Without the
                    // marker, the whole remainder is a plain link.
                    mUrl = mUrl.substring(9);
                    String UrlTemp[] = mUrl.split("clickToInstall:");
                    if (UrlTemp.length != 0) {
                        String AppKeyNameTemp = "";
                        boolean isCPITemp = false;
                        boolean isINSTALLTemp = false;
                        if (UrlTemp.length > 1 && !"".equals(UrlTemp[1])) {
                            mUrl = UrlTemp[1];
                            isCPITemp = true;
                            AppKeyNameTemp = UrlTemp[0];
                            AppPackageName = AppKeyNameTemp;

                            // If the package is already present, the ad is marked installed, so
                            // the later poll sends no install report.
                            if (checkAppKeyName(AppKeyNameTemp))//如果有就判斷是否IsINSTALL =false
                            {
                                isINSTALLTemp = true;  //已经安装
                            }

                        } else {
                            mUrl = UrlTemp[0];
                            isCPITemp = false;
                        }

                        // The container's flags are updated only when the split produced parts.
                        Mobile159adContainer.data.setIsCPI(isCPITemp); //是否支援CPI功能
                        Mobile159adContainer.data.setAppKeyName(AppKeyNameTemp);
                        Mobile159adContainer.data.setIsINSTALL(isINSTALLTemp);//已经安装
                    }
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                } else {
                    if (mUrl.indexOf("web:") != -1) {
                        mUrl = mUrl.substring(4);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                    } else {
                        if (mUrl.indexOf("youtube:") != -1) {
                            mUrl = mUrl.substring(8);
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                        } else {
                            if (mUrl.indexOf("video:") != -1) {
                                mUrl = mUrl.substring(6);
                                // MID is parsed as hexadecimal and sent in decimal; for example,
                                // "1A" is sent as 26. Location, campaign, app, page and network
                                // values are appended as query parameters.
                                mUrl += "?MID=" + Integer.parseInt(Mobile159adContainer.data.getMID(), 16) + "&LG=" + Data.lng + "&LN="
                                        + Data.lat + "&CAMPAIGNNO=" + myAdc.id + "&APPID=" + m_mobile159AppId + "&BPID=" + m_AppPageId + "&W3G="
                                        + Utils.internetProvider + "&CAID=-1";
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                            }
                        }
                    }
                }

            }

        }
        //</editor-fold>

        // 其他情況不做link
        if (intent == null) {
            // Links with no recognised prefix create no intent, and the ad stays open.
            return;
        }

        try {
            startActivity(intent);
            // Only after the intent starts is the click reported and the ad closed. If no activity
            // can handle the intent, only a warning is logged and the ad remains on screen.
            new Thread(new ReturnAdRunnable(myAdc.id, m_mobile159AppId, m_AppPageId, this)).start();
            m_handler.sendEmptyMessage(3);
        } catch (ActivityNotFoundException ex) {
            Log.w(TAG, ex.toString());
        }
    }


    //<editor-fold desc="影音廣告">
    public static void LoadVedio() {
        // Turns on JavaScript, plugins and multiple windows for the video page, then replaces the
        // client from setMyView, so the resource checks and dolink no longer apply to this page.
        WebSettings settings = m_adv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportMultipleWindows(true);
        m_adv.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Once the page finishes loading, script starts the first video element on the
                // page.
                view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Plain http links that do not end in "mp4" open in an external activity;
                // everything else loads inside the AdView.
                if (null != url && url.startsWith("http://") && !url.endsWith("mp4")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });

        String Url = myAdc.c;
        // c is a comma-separated list that needs at least four fields: index 2 is the Wi-Fi URL
        // and index 3 the mobile-network URL.
        String request[] = Url.split(",");
        String Url_WIFI = request[2];
        String Url_3G = request[3];
        String newUrl = "";
        // internetProvider is compared with the character '3'; only that value selects the
        // mobile-network URL, and any other value uses the Wi-Fi URL.
        if (Utils.internetProvider == '3') { //3G
            newUrl = Url_3G;
        } else {
            newUrl = Url_WIFI;
        }

        //附加追蹤參數
        if (newUrl.indexOf('?') < 0) {
            //網址尚無參數
            newUrl += "?MID=" + Integer.parseInt(Data.getData(m_activity).getMID(), 16) + "&LG=" + Data.lng + "&LN="
                    + Data.lat + "&CAMPAIGNNO=" + myAdc.id + "&APPID=" + m_mobile159AppId + "&BPID=" + m_AppPageId + "&W3G="
                    + Utils.internetProvider + "&CAID=-1";
        } else {
            //網址已有參數
            newUrl += "&MID=" + Integer.parseInt(Data.getData(m_activity).getMID(), 16) + "&LG=" + Data.lng + "&LN="
                    + Data.lat + "&CAMPAIGNNO=" + myAdc.id + "&APPID=" + m_mobile159AppId + "&BPID=" + m_AppPageId + "&W3G="
                    + Utils.internetProvider + "&CAID=-1";
        }

        Log.v(TAG, "影音廣告連出網址:" + newUrl);

        // Cache, history and the current view are cleared before loading, so nothing from the
        // previous ad stays visible.
        if (m_adv != null) {
            m_adv.clearCache(true);
            m_adv.clearHistory();
            m_adv.stopLoading();
            m_adv.clearView();
            m_adv.loadUrl(newUrl);
        }
    }

    //</editor-fold>


    //<editor-fold desc="CPI Check PackageName">
    public static boolean checkAppKeyName(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            m_activity.getApplicationContext().
                    getPackageManager().
                    getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    //</editor-fold>



    //<editor-fold desc="讀取手機安裝的APP By Name">
    /**
     * 根據條件過濾內容
     *
     * @param filter 全部應用、系統應用、第三方應用、SD卡應用
     */

    public static List<AppInfo> queryFilterAppInfo(int filter) {
        pm = m_activity.getPackageManager();
        // 查询所有已经安装的应用程序
        List<ApplicationInfo> listApplications = pm
                .getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        Collections.sort(listApplications,
                new ApplicationInfo.DisplayNameComparator(pm));// 排序
        List<AppInfo> appInfos = new ArrayList<AppInfo>(); // 保存过滤查到的AppInfo
        switch (filter) {
            // 全部应用程序
            case FILTER_ALL_APP:
                appInfos.clear();
                for (ApplicationInfo app : listApplications) {
                    appInfos.add(getAppInfo(app));
                }
                return appInfos;
            // 系统应用程序
            case FILTER_SYSTEM_APP:
                appInfos.clear();
                for (ApplicationInfo app : listApplications) {
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        appInfos.add(getAppInfo(app));
                    }
                }
                return appInfos;
            // 第三方应用程序
            case FILTER_THIRD_APP:
                appInfos.clear();
                for (ApplicationInfo app : listApplications) {
                    // 非系统应用程序
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                        appInfos.add(getAppInfo(app));
                    }
                    // 本来是系统应用程序，被用户手动更新后，该系统应用程序也成为第三方应用程序
                    else if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                        appInfos.add(getAppInfo(app));
                    }
                }
                return appInfos;
            // 安装在SD卡的应用程序
            case FILTER_SDCARD_APP:
                appInfos.clear();
                for (ApplicationInfo app : listApplications) {
                    if ((app.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                        appInfos.add(getAppInfo(app));
                    }
                }
                return appInfos;

        }
        // A filter value outside 0 to 3 returns null rather than an empty list.
        return null;
    }

    /**
     * 构造一个AppInfo对象 ， 并赋值
     */
    private static AppInfo getAppInfo(ApplicationInfo app) {
        // Copies the label, icon and package name. It reads the static pm that queryFilterAppInfo
        // sets.
        AppInfo appInfo = new AppInfo();
        appInfo.setAppLabel(app.loadLabel(pm).toString());
        appInfo.setAppIcon(app.loadIcon(pm));
        appInfo.setPkgName(app.packageName);
        return appInfo;
    }
    //</editor-fold>

}
