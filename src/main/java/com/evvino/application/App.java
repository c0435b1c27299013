/*
 * Holds process-wide state as a singleton Application: the login user id, current book and content
 * ids, study time, visitor and pay flags, and the list of open activities. All network calls go
 * through one lazily built AsyncHttpClient. After each successful response, its persistent cookies
 * are copied into the WebView CookieManager and the body is forwarded to a StringHandler. onCreate
 * must run first, because it sets the static app reference, the cookie store, the WeChat API
 * instance and the preferences object that the static helpers depend on. A Handler timer polls the
 * server every two minutes while a user is logged in and the app is in the foreground, and it logs
 * out when the server reports a different user id.
 */
package com.evvino.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.share.sdk.openapi.algorithm.MD5;
import com.android.pc.ioc.app.Ioc;
import com.evvino.R;
import com.evvino.activity.LoginActivity;
import com.evvino.activity.PurchaseActivity;
import com.evvino.wxapi.WXEntryActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class App extends Application
{
    /**
     * Set in onCreate. Every static helper here dereferences it, so none of them may be called
     * before the Application has been created.
     */
    public static App app;
    /**
     * Used both to create and register the WeChat API in onCreate and as the appId parameter of
     * the pay request in workWeiXinPay.
     */
    public static String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final int LOGIN_TYPE_WX = 1;
    public static final int LOGIN_TYPE_CODE = 2;
    public static final int LOGIN_TYPE_USER = 3;
    public static final String WX_API_USER_INFO = "snsapi_userinfo";
    public static IWXAPI apiInstanceIWX = null;
    public static int LOGIN_TYPE = LOGIN_TYPE_USER;
    /**
     * Set by activities through setCurrentShownActivity. dealLogOut uses it as the context for
     * launching LoginActivity and skips that launch while it is null.
     */
    private static Activity currentShownActivity = null;

    public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

    /**
     * Activities registered through addActivity, all finished together by removeALLActivity. The
     * list is created in onCreate, so addActivity must not run before that.
     */
    private List<Activity> activityList;
    public String chapterId;

    private PersistentCookieStore myCookieStore;

    /**
     * Cookie header string read back from the WebView CookieManager after every successful HTTP
     * response, and reset to empty by dealLogOut.
     */
    public String loginCookies = "";
    private int loginUID;
    private long studyTime = 0;
    private long currentBookID = 0;
    private long currentContentID = 0;

    /**
     * Boxed Boolean, so getAutoLogin returns null only if setAutoLogin was given null.
     */
    private Boolean firstAutoLogin = true;

    int WordLibNo = 0;
    public String strMuluDir;
    public String strContentDir;

    private AsyncHttpClient httpClient = null;

    private boolean isVisitor = false;
    private boolean gotoPay = false;
    /**
     * Pending add-book request holding the keys flag and bid. addBook consumes it and sets it to
     * null once the request is sent.
     */
    private LinkedHashMap<String,String> hashMap_AddBook = new LinkedHashMap<String,String>();

    private List<String> freeBookID = new ArrayList<String>();


    public boolean isScanBook = false;
    public boolean needUpdate = false;

    public int price = 365;

    @Override
    public void onCreate()
    {
        // Assigned first so that the rest of this method, including the preferences lookup through
        // app, sees a non-null instance.
        app = this;
        Ioc.getIoc().init(this);
        super.onCreate();
        activityList = new ArrayList<Activity>();
        // The persistent store is attached to the shared client, so cookies from responses are
        // kept across restarts and sent on later requests.
        myCookieStore = new PersistentCookieStore(this);
        getHttpClient().setCookieStore(myCookieStore);

        // The Mulu and content directories both point at the same internal files directory.
        // GetMuLuPath and GetContentPath build paths under them.
        strMuluDir = getFilesDir().getAbsolutePath();
        strContentDir = getFilesDir().getAbsolutePath();

        apiInstanceIWX = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        apiInstanceIWX.registerApp(WX_APP_ID);

        // Backs all the static preference helpers below, which read and write the user.data file
        // through this one object.
        globalSharedPreferences = app.getSharedPreferences("user.data", Context.MODE_PRIVATE);
        // Starts the polling loop: message 0 fires one second after start and then reschedules
        // itself every two minutes.
        mHandlerTimer.sendEmptyMessageDelayed(0, 1000);
    }


    public static void setCurrentShownActivity(Activity activity)
    {
        currentShownActivity = activity;
    }

    /**
     * Resets the session in this order. Setting uid 0 makes the timer stop calling checkUserLogin.
     * Then stored credentials are blanked, loopj cookies are cleared, tracked activities are
     * finished, LoginActivity is started from the last shown activity, and WebView cookies are
     * removed and synced.
     */
    public static void dealLogOut()
    {
        App.setLoginUID(0);
        clearUserSharedPreferences();
        app.clearHttpCookie();
        app.removeALLActivity();
        if (currentShownActivity != null)
            currentShownActivity.startActivity(new Intent(currentShownActivity, com.evvino.activity.LoginActivity.class));
        android.webkit.CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        app.loginCookies = "";
    }

    /**
     * Asks the server whether the session is still valid. A missing userId defaults to the local
     * uid, so it counts as a match. Any other differing value posts message 2, which runs
     * dealLogOut on the handler, and shows the server's desc as a toast. A random stamp is added
     * to each request.
     */
    private void checkUserLogin()
    {
        String url = "http://svc.learnapp.example/service/";
        App.getHttp(url, new StringHandler()
        {
            @Override
            public void onJSONObject(JSONObject jo)
            {
                int userId = getJSONInt("userId", App.this.getLoginUID());
                if (userId != App.this.getLoginUID())
                {
                    mHandlerTimer.sendEmptyMessage(2);
                    String desc = getJSONString("desc");
                    App.makeToast(desc);
                }
            }
        }, "action", "isLogined", "stamp", "" + new Random().nextInt());
    }

    /**
     * Message 0 is the poll tick: it drops any other queued tick so only one chain runs, checks
     * the login when the app is in the foreground with uid above 0, and schedules the next tick in
     * 120000 ms. Message 1 only cancels pending ticks, which ends the loop. Message 2 logs out.
     */
    private Handler mHandlerTimer = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    mHandlerTimer.removeMessages(0);
                    if (!isBackground(app) && App.this.getLoginUID() > 0)
                    {
                        checkUserLogin();
                    }
                    mHandlerTimer.sendEmptyMessageDelayed(0, 2 * 60 * 1000);
                    break;
                case 1:
                    mHandlerTimer.removeMessages(0);
                    break;
                case 2:
                    dealLogOut();
                    break;
                default:
            }
        }
    };

    /**
     * 判断是否运行在后台
     *
     * @param context 当前应用
     * @return 是否运行在后台
     */
    public static boolean isBackground(Context context)
    {
        // Finds this package's process among the running processes. Any importance other than
        // IMPORTANCE_FOREGROUND, such as visible or service, counts as background. The method also
        // returns true when the service is unavailable or the process is not listed.
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null)
        {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
            {
                if (appProcess.processName.equals(context.getPackageName()))
                {
                    if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void clearHttpCookie()
    {
        // Clears only the loopj persistent store. WebView cookies are removed separately in
        // dealLogOut.
        myCookieStore.clear();
    }

    public boolean isGotoPay()
    {
        return gotoPay;
    }

    public void setGotoPay(boolean gotoPay)
    {
        this.gotoPay = gotoPay;
    }

    public void setHashMap_AddBook(LinkedHashMap<String,String> map)
    {
        hashMap_AddBook = map;
    }

    public List<String> getFreeBookID()
    {
        return freeBookID;
    }

    public void setFreeBookID(List<String> freeBookID)
    {
        this.freeBookID = freeBookID;
    }

    public boolean isVisitor()
    {
        return isVisitor;
    }

    public void setVisitor(boolean isVisitor)
    {
        this.isVisitor = isVisitor;
    }

    /**
     * Built on first use with a 30-second response timeout and then reused for every request, so
     * the cookie store attached in onCreate applies to all calls.
     */
    public AsyncHttpClient getHttpClient()
    {
        if (httpClient == null)
        {
            httpClient = new AsyncHttpClient();
            httpClient.setResponseTimeout(30 * 1000);
        }

        return httpClient;
    }

    /**
     * Adapts loopj callbacks to a StringHandler. A success body is decoded with the handler's
     * charset, or UTF-8 when that is null, and passed to onMessage. Failures go to onErr with the
     * request URL.
     */
    private static class AppAsyncHttpResponseHandler extends AsyncHttpResponseHandler
    {
        private StringHandler mHandler;
        private String url;

        AppAsyncHttpResponseHandler(String u, StringHandler h)
        {
            url = u;
            mHandler = h;
        }

        public void onBuffer(byte[] buff)
        {
            try
            {
                // Cookies are copied to the WebView manager on every success, before the handler
                // sees the body.
                app.saveCookieToManager();
                String msg = new String(buff, mHandler.onCharset() == null ? "UTF-8" : mHandler.onCharset());
                mHandler.onMessage(msg);
            }
            catch (Exception ex)
            {
                // Exceptions thrown by onMessage itself also land here, so onErr can follow a
                // partly handled response.
                ex.printStackTrace();
                mHandler.onErr(url);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
        {
            onBuffer(responseBody);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                              Throwable error)
        {
            mHandler.onErr(url);
        }
    }

    /**
     * Builds params from alternating key/value strings plus the file under the key "file", then
     * posts them as a multipart request.
     */
    public static void postHttp(String url, StringHandler h, File fileField, String... p)
    {
        RequestParams requestParams = App.getHttpParams(fileField, p);
        postHttp(url, h, requestParams);
    }

    public static void saveCookiesToManager(Activity activity)
    {
        app.saveCookieToManager();
    }

    /**
     * Loads the persisted cookies through a fresh PersistentCookieStore and writes each as
     * name=value for the dot-prefixed domain so subdomains receive it. It then flushes and caches
     * the resulting header in loginCookies. Only names and values are copied; path and expiry are
     * not.
     */
    private void saveCookieToManager()
    {
        CookieSyncManager.createInstance(this);
        PersistentCookieStore store = new PersistentCookieStore(this);
        List<Cookie> cookies = store.getCookies();
        String mDomain = ".learnapp.example";
        for (Cookie cookie : cookies)
        {
            String cookieString = cookie.getName() + "=" + cookie.getValue();
            CookieManager.getInstance().setCookie(mDomain, cookieString);
        }
        CookieManager.getInstance().flush();
        loginCookies = CookieManager.getInstance().getCookie("learnapp.example");
    }

    public static void postHttp(String url, StringHandler h, RequestParams requestParams)
    {
        App.app.getHttpClient().post(url, requestParams, new AppAsyncHttpResponseHandler(url, h));
    }

    public static void getHttp(String url, StringHandler h, RequestParams requestParams)
    {
        App.app.getHttpClient().get(url, requestParams, new AppAsyncHttpResponseHandler(url, h));
    }

    /**
     * Writes the whole response body to the given file, replacing any existing file. onFileOK runs
     * only after the stream has been closed. A failed delete, an exception while writing, or a
     * failed request each lead to onErr instead.
     */
    public static void getHttpFile(final String url, final File file, final StringHandler h)
    {
        App.app.getHttpClient().get(url, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                try
                {
                    if (file.exists())
                    {
                        // Deleting first means that a file which cannot be deleted is left
                        // untouched and reported as an error, rather than partly overwritten.
                        if (file.delete())
                        {
                            OutputStream os = new FileOutputStream(file);
                            try
                            {
                                os.write(responseBody);
                            }
                            finally
                            {
                                os.close();
                            }
                            h.onFileOK(url, file);
                            return;
                        }
                        else
                        {
                            h.onErr(url);
                            return;
                        }
                    }
                    OutputStream os = new FileOutputStream(file);
                    try
                    {
                        os.write(responseBody);
                    }
                    finally
                    {
                        os.close();
                    }
                    h.onFileOK(url, file);
                    return;
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                h.onErr(url);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error)
            {
                h.onErr(url);
            }
        });
    }

    /**
     * Uses the string resource as a String.format pattern; for example, a resource "%d books" with
     * the argument 3 gives "3 books".
     */
    public static String getResString(int i, Object... objs)
    {
        return String.format(app.getResources().getString(i), objs);
    }

    /**
     * Reads the varargs as key/value pairs, so ("a","1","b","2") gives a=1 and b=2. With an odd
     * count the last key has no value and is dropped: for length 3 the loop runs only for i = 0,
     * since it stops at p.length - 1.
     */
    public static RequestParams getHttpParams(String... p)
    {
        RequestParams requestParams = new RequestParams();
        for (int i = 0; i < p.length - 1; i += 2)
        {
            requestParams.put(p[i], p[i + 1]);
        }

        return requestParams;
    }

    /**
     * If the file is missing, the exception is only logged and the params are returned without the
     * file part.
     */
    public static RequestParams getHttpParams(File fileField, String... p)
    {
        RequestParams requestParams = App.getHttpParams(p);
        try
        {
            requestParams.put("file", fileField);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        return requestParams;
    }

    public static void getHttp(String url, StringHandler h, String... p)
    {
        RequestParams requestParams = App.getHttpParams(p);
        getHttp(url, h, requestParams);
    }

    /**
     * Opened in onCreate. The read, write and clear helpers assume it has already been set.
     */
    private static SharedPreferences globalSharedPreferences;

    /**
     * The layout is set after show(), replacing the dialog's default content with alert_tip. Each
     * button first closes the dialog, then calls onCancel or onOK on h, so h must not be null. If
     * the window is null, the dialog stays empty and no button is wired.
     */
    public static void showAlertDialog(Context context, String tip, String sCancel, String sOk,
                                       final StringHandler h)
    {
        final AlertDialog dlgTip = new AlertDialog.Builder(context).create();
        dlgTip.show();
        Window window = dlgTip.getWindow();
        if (window != null)
        {
            window.setContentView(R.layout.alert_tip);
            TextView textTip = (TextView) window.findViewById(R.id.label_tip);
            textTip.setText(tip);
            Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
            btnCancel.setText(sCancel);
            Button btnOk = (Button) window.findViewById(R.id.btn_ok);
            btnOk.setText(sOk);

            btnCancel.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View arg0)
                {
                    dlgTip.cancel();
                    h.onCancel();
                }
            });

            btnOk.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View arg0)
                {
                    dlgTip.cancel();
                    h.onOK();
                }
            });
        }
    }

    public Boolean getAutoLogin()
    {
        return firstAutoLogin;
    }

    public void setAutoLogin(Boolean firstAutoLogin)
    {
        this.firstAutoLogin = firstAutoLogin;
    }

    public int getWordLibNo()
    {
        return WordLibNo;
    }

    public void setWordLibNo(int WordLibNo)
    {
        this.WordLibNo = WordLibNo;
    }

    /**
     * Returns the same field as getLoginUID.
     */
    public int getUserID()
    {
        return loginUID;
    }

    /**
     * Static, but it writes the instance field through app, so it needs onCreate to have run.
     */
    public static void setLoginUID(int i)
    {
        app.loginUID = i;
    }

    public int getLoginUID()
    {
        return loginUID;
    }

    public ArrayList<HashMap<String, String>> getCollectBooks()
    {
        return list;
    }

    public long getCurrentBookID()
    {
        return currentBookID;
    }

    public void setCurrentBookID(long bookID)
    {
        currentBookID = bookID;
    }

    public long getCurrentContentID()
    {
        return currentContentID;
    }

    public void setCurrentContentID(long contentID)
    {
        currentContentID = contentID;
    }

    public long getStudyTime()
    {
        return studyTime;
    }

    public void setStudyTime(long rStudyTime)
    {
        studyTime = rStudyTime;
    }

    /**
     * For example, no "12" gives the files directory followed by /12.100e.
     */
    public String GetMuLuPath(String no)
    {
        return strMuluDir + "/" + no + ".100e";
    }

    public String GetContentPath(String fileName)
    {
        return strContentDir + "/" + fileName;
    }

    /**
     * Sends the pending request once, using flag and bid from the map and the current user id. It
     * clears the map straight away, so further calls do nothing until setHashMap_AddBook supplies
     * a new map. The response handler clears it again.
     */
    public void addBook()
    {
        if (hashMap_AddBook != null)
        {
            App.getHttp("http://mobile.learnapp.example/mobile/interface/book.jsp", new StringHandler()
            {
                @Override
                public void onMessage(String _msg)
                {
                    hashMap_AddBook = null;
                }
            }, "act", "category", "flag", hashMap_AddBook.get("flag"), "bid", hashMap_AddBook.get("bid"), "uid",
                    String.valueOf(app.getUserID()));
            hashMap_AddBook = null;
        }
    }

    /**
     * Duplicates are ignored, so each activity is finished only once by removeALLActivity.
     */
    public void addActivity(Activity activity)
    {
        if (!activityList.contains(activity))
        {
            activityList.add(activity);
        }
    }

    /**
     * Finishes every tracked activity and then empties the list, so later logouts do not finish
     * them again.
     */
    public void removeALLActivity()
    {
        for (Activity activity : activityList)
        {
            activity.finish();
        }
        activityList.clear();
    }

    /**
     * Returns at once. When WeChat is missing, it also shows a dialog whose OK button opens the
     * WeChat site in a browser, and it returns false without waiting for the user's choice.
     */
    public static boolean checkWXAppInstalled(final Context context)
    {
        if (isWXAppInstalled(context))
        {
            return true;
        }
        else
        {
            showAlertDialog(context, "您没有安装微信，是否安装微信？", "取消", "安装", new StringHandler()
            {
                @Override
                public void onOK()
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri
                            .parse("http://weixin.qq.com");
                    intent.setData(content_url);
                    context.startActivity(intent);
                }
            });
            return false;
        }
    }

    /**
     * Asks the SDK first, then falls back to scanning the installed packages for com.tencent.mm,
     * ignoring case.
     */
    public static boolean isWXAppInstalled(Context context)
    {
        if (apiInstanceIWX.isWXAppInstalled())
        {
            return true;
        }
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pInfo = packageManager.getInstalledPackages(0);
        if (pInfo != null)
        {
            for (int i = 0; i < pInfo.size(); i++)
            {
                PackageInfo package1 = pInfo.get(i);
                if (package1.packageName.equalsIgnoreCase("com.tencent.mm"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The state is the current time in milliseconds T, a comma, and the MD5 of T followed by a
     * fixed suffix. The action string is stored in WXEntryActivity.WxAction before the request is
     * sent.
     */
    public static void sendWXRequest(String scope, String action)
    {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;

        String state = System.currentTimeMillis() + "";
        String md5 = MD5.getMessageDigest((state + ".mobile.learnapp")
                .getBytes());
        state += "," + md5;
        req.state = state;
        WXEntryActivity.WxAction = action;

        apiInstanceIWX.sendReq(req);
    }

    /**
     * Appends the installed versionName to the given prefix, or the text "null" when the package
     * lookup fails.
     */
    public static String getVersionName(String VersionName)
    {
        try
        {
            PackageInfo packageInfo = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0);
            return VersionName + packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return VersionName + "null";
        }
    }

    /**
     * Returns an empty string for a key that has never been written.
     */
    public static String readSharedPreferencesString(String name)
    {
        return globalSharedPreferences.getString(name, "");
    }

    public static void writeSharedPreferencesString(String name, String value)
    {
        SharedPreferences.Editor editor = globalSharedPreferences.edit();
        editor.putString(name, value);
        editor.apply();
    }

    /**
     * Overwrites the login fields with empty strings and ID with 0 instead of removing them.
     * readSharedPreferencesString therefore returns the same "" it would give for a missing key.
     */
    public static void clearUserSharedPreferences()
    {
        SharedPreferences.Editor editor = globalSharedPreferences.edit();
        editor.putString("NickName", "");
        editor.putString("UserName", "");
        editor.putString("Password", "");
        editor.putInt("ID", 0);
        editor.putString("qrLogin", "");
        editor.apply();
    }

    /**
     * Uses the application context, so a toast can be shown without an activity.
     */
    public static void makeToast(String msg)
    {
        Toast.makeText(app,msg,Toast.LENGTH_LONG).show();
    }

    /**
     * Requests prepay data from the pay service. When return_code and result_code are both
     * SUCCESS, it builds a PayReq from the returned fields and hands it to the WeChat SDK. Every
     * other outcome shows a toast and calls resetPage: err_code_des (or err_code when that is
     * empty) for a failed result, return_msg for a failed return, and a fixed connection error
     * text when the request fails.
     */
    public static void workWeiXinPay(final com.evvino.activity.PurchaseActivity purchaseActivity)
    {
        App.getHttp("http://www.learnapp.example/pay/wxpayapi/", new StringHandler() {


            @Override
            public void onJSONObject(JSONObject jsonObj)
            {
                // getJSONString returns "" for a missing key, so equals never sees null here.
                String returnCode = getJSONString("return_code");

                if (returnCode.equals("SUCCESS"))
                {
                    String resultCode = getJSONString("result_code");

                    if(resultCode.equals("SUCCESS"))
                    {
                        PayReq request = new PayReq();
                        request.appId = getJSONString("appid");
                        request.partnerId = getJSONString("partnerid");
                        request.prepayId = getJSONString("prepayid");
                        request.packageValue = getJSONString("package");
                        request.nonceStr = getJSONString("noncestr");
                        request.timeStamp = getJSONString("timestamp");
                        request.sign = getJSONString("sign");
                        apiInstanceIWX.sendReq(request);
                    }
                    else
                    {
                        String err_code = getJSONString("err_code_des");
                        if (err_code.equals(""))
                        {
                            err_code = getJSONString("err_code");
                        }

                        App.makeToast(err_code);
                        purchaseActivity.resetPage();
                    }
                }
                else
                {
                    String msg = getJSONString("return_msg");
                    App.makeToast(msg);
                    purchaseActivity.resetPage();
                }
            }

            @Override
            public void onErr(String url)
            {
                String msg = "连接服务器错误，请稍候重试。";
                App.makeToast(msg);
                purchaseActivity.resetPage();
            }
        }, "work_type", "JSON", "appId", WX_APP_ID);
    }
}
