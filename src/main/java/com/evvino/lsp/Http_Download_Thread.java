/*
 * Downloads one URL on its own thread and reports to a Handler. run builds the User-Agent once per
 * process and copies the WebView CookieManager cookies for the URL into a fresh DefaultHttpClient.
 * It then reads the body into memory, posting a start message, progress messages, and finally
 * either an OK message with a Bundle or a network-error message. After a full read the client's
 * cookies go back to CookieManager, and the body is saved to a private file or returned as a
 * string, as mSign selects.
 */
package com.evvino.lsp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public class Http_Download_Thread extends Thread  {
	
	public static final int HTTP_DOWNLOAD_INFO_NOAGENT = 1 ;
	public static final int HTTP_DOWNLOAD_INFO_OK = 0 ;
	public static final int HTTP_DOWNLOAD_INFO_NETERR = 317 ;
	public static final int HTTP_DOWNLOAD_INFO_PROGRESS_NOTIFY = 3 ;
	public static final int HTTP_DOWNLOAD_START = 33;
	
	private static final int HTTP_STATUS_OK = 200;
	private static String sUserAgent = null;

    /**
     * Package name and version name are joined with nothing between them, so package "a.b" at
     * version "2.0" gives "/a.b2.0 (Linux; Android)".
     */
    private static final String TEMPLATE_USER_AGENT = "/%s%s (Linux; Android)";
	
	private byte[]  sBuffer = new byte[512];	
	private Handler mHandler = null;
	private Context mContext = null;
	private String mURL;
	private String mFileName;
	private String mWork;
	/**
	 * 0 writes the body to mFileName, 1 puts it in the OK Bundle as mString, and any other value
	 * sends OK with no body.
	 */
	private int mSign=0;
	/**
	 * Volatile so that a StopThread call from another thread is seen by the read loop in run.
	 */
	private volatile Boolean isStop = false; 
	
	public Http_Download_Thread (Context context,String URL,String  FileName,Handler handler,int Sign)  {
		mURL=URL;
		mFileName=FileName;
		mHandler = handler;
		mContext=context;
		mWork=null;
		mSign=Sign;		
	}	

	public Http_Download_Thread (Context context,String URL,String  FileName,Handler handler,int Sign,String Work)  {
		mURL=URL;
		mFileName=FileName;
		mHandler = handler;
		mContext=context;
		mWork=Work;
		mSign=Sign;		
	}
	
	/**
	 * Fills the static sUserAgent. On NameNotFoundException it stays null, and run reports a
	 * network error. It also creates the CookieSyncManager that SaveCookiestoCookieManager later
	 * fetches with getInstance. run ignores the returned version name.
	 */
	private static String prepareUserAgent(Context context ) {
        String versionName = null;  
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info =
                    manager.getPackageInfo(context.getPackageName(), 0);
            // One extra step to initialize CookieSyncManager.
            CookieSyncManager.createInstance(context);

            sUserAgent = String.format(TEMPLATE_USER_AGENT,
                    info.packageName, info.versionName);
            versionName=info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
           
            sUserAgent = null;
        }

        return versionName;
    }
	
	public void SetHandler(Handler handler) {
		mHandler=handler;
	}
	
	public void  StopThread() {
		isStop=true;
	}
	
    public String getCookie(String Url){
    	 CookieManager cookieManager = CookieManager.getInstance();
         String cookie = cookieManager.getCookie(Url);
         if (cookie==null){
        	 cookie="";
         }
         return cookie;
    }
    
    
    /**
     * Copies only the name and value of each client cookie into CookieManager. The key is the
     * cookie's domain with any leading dot removed, and any domain ending in vendor.example is
     * folded to that base domain.
     */
    public void SaveCookiestoCookieManager(DefaultHttpClient httpClient) {
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		if (cookies!=null){
				for (Cookie cookie:cookies){
					String cookieString,mDomain;
					mDomain=cookie.getDomain();
					if (mDomain.startsWith(".")){
						mDomain=mDomain.substring(1);
					}
					if (mDomain.toLowerCase(Locale.getDefault()).endsWith("vendor.example")){
						mDomain = "vendor.example";
					}
					cookieString=cookie.getName();
					cookieString=cookieString+"="+cookie.getValue();
					CookieManager.getInstance().setCookie(mDomain, cookieString);
			}
		}
		CookieSyncManager.getInstance().sync();
	}
 
   public static String GetDomain(String mURL){	   
	   String mDomain;
		int CPos=mURL.indexOf("://");
		if (CPos<0){
			mDomain=mURL;
		}else{
			mDomain=mURL.substring(CPos+3);
		}
		CPos=mDomain.indexOf("/");
		if (CPos>=0){
			mDomain=mDomain.substring(0,CPos);
		}
		if (mDomain.toLowerCase(Locale.getDefault()).endsWith("/")){
			mDomain=mDomain.substring(0,mDomain.length()-1);
		}	 
		if (mDomain.toLowerCase(Locale.getDefault()).endsWith("vendor.example")){
			mDomain=".vendor.example";
		}
		return mDomain;
   }
   
	/**
	 * A CookieManager string such as "a=1; b=x=y; flag" is split at semicolons, trimmed and split
	 * at the first "=" only, giving a=1, b=x=y and flag with an empty value. Each cookie gets the
	 * GetDomain domain and path "/". With no cookies, the client's store is left as it was.
	 */
	public void ReconstructCookiesfromCookieManager(DefaultHttpClient httpClient) {
		String CoLine,mDomain;
		String[] CookiesSet;
		String[] ASet;
		
		CookieManager cookieManager=CookieManager.getInstance();
		String cookies=cookieManager.getCookie(mURL);
		if (cookies!=null){
			CookiesSet=cookies.split(";");
			mDomain=GetDomain(mURL);
			CookieStore cookieStore = new BasicCookieStore();
			for (String Line:CookiesSet){
				ASet=Line.trim().split("=", 2);
				CoLine=ASet[0];
				String vString="";
				if (ASet.length>1){
					vString=ASet[1];
				}
				BasicClientCookie mcookie = new BasicClientCookie(CoLine, vString);
				mcookie.setVersion(0);
				mcookie.setDomain(mDomain);
				mcookie.setPath("/");
				cookieStore.addCookie(mcookie);
			}
			httpClient.setCookieStore(cookieStore); 
		}
	}	
	
	/**
	 * Text that isn't a decimal int gives Def, so a bad Content-Length header yields 0.
	 */
	private int StringtoIntdef(String aValue,int Def){
		try {
			return Integer.valueOf(aValue);
		} catch (NumberFormatException e) {
			return Def;
		}
	}
	
	public void run() {

		int ContentLength=0;
		int TotalLoaded=0;
	
		// sUserAgent is static, so only the first thread in the process, or one after a failed
		// lookup, does this work.
		if (sUserAgent == null) {
			prepareUserAgent(mContext);
		}
		
		if (sUserAgent == null){
			 mHandler.sendEmptyMessage(HTTP_DOWNLOAD_INFO_NETERR);
		}else{
		
			DefaultHttpClient httpClient = new DefaultHttpClient();
			ReconstructCookiesfromCookieManager(httpClient);			
			HttpGet request = new HttpGet(mURL);
			request.setHeader("User-Agent", sUserAgent);
			
			HttpResponse response; 
			try {
				response = httpClient.execute(request);
				final StatusLine status = response.getStatusLine();
				if (status.getStatusCode() != HTTP_STATUS_OK)  {
					mHandler.sendEmptyMessage(HTTP_DOWNLOAD_INFO_NETERR);
				} else  {
					final HttpEntity entity = response.getEntity();
					if (entity != null) {	
						// A missing or unparsable length leaves ContentLength at 0, which turns
						// off progress messages.
						Header h2 = response.getFirstHeader("content-length");
						if (h2 != null){
							ContentLength = StringtoIntdef(h2.getValue(),0);		
						}	
						InputStream inputStream = entity.getContent();						
						ByteArrayOutputStream content = new ByteArrayOutputStream();				
						int readBytes = 0;										
						Message msg1=new Message(); 	
						msg1.what=HTTP_DOWNLOAD_START;
						mHandler.sendMessage(msg1);		
						
						// With length 1200 and full 512-byte reads, progress is sent at 512 and
						// 1024 only. The read that reaches the full length sends none, and the OK
						// message marks completion.
						while ((readBytes = inputStream.read(sBuffer)) != -1) {
							// Stopping sends no further message, but the finally block still shuts
							// the connection manager down.
							if (isStop){ 
								return;
							}
							content.write(sBuffer, 0, readBytes);
							if (ContentLength>0 ) {	
								TotalLoaded=TotalLoaded+readBytes;
								if ( ContentLength>TotalLoaded ) {
									Bundle bundle=new Bundle();
									bundle.putString("mURL",mURL);
									bundle.putInt("ContentLength",ContentLength);
									bundle.putInt("TotalLoaded",TotalLoaded);
									Message msg=new Message();
									msg.setData(bundle);
									msg.what=HTTP_DOWNLOAD_INFO_PROGRESS_NOTIFY;
									 mHandler.sendMessage(msg);
								}
							}
						}	
						
						// Cookies are saved only after the whole body has been read, so a failed
						// or stopped download leaves CookieManager unchanged.
						SaveCookiestoCookieManager(httpClient);
						Bundle bundle=new Bundle();
						bundle.putString("mURL",mURL);
						bundle.putString("mFileName",mFileName);
						bundle.putString("mWork",mWork);
						
						
						if (mSign==0){
							// MODE_PRIVATE replaces any file of that name in the app's internal
							// files directory. If opening or writing fails, the IOException is
							// reported as a network error.
							OutputStream outputStream = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
							try {
								outputStream.write(content.toByteArray());
								outputStream.flush();
							} finally {
								outputStream.close();
							}
						}else if(mSign==1){
							bundle.putString("mString",content.toString());
						}
						content.close();
						inputStream.close();
						Message msg=new Message();
						msg.setData(bundle);
						msg.what=Http_Download_Thread.HTTP_DOWNLOAD_INFO_OK;
						mHandler.sendMessage(msg);
					}else{
						mHandler.sendEmptyMessage(HTTP_DOWNLOAD_INFO_NETERR);
					}
				}
			}catch ( IOException e) {
				// An IOException from the request, the read or the file write always ends in the
				// same data-less network-error message.
				mHandler.sendEmptyMessage(HTTP_DOWNLOAD_INFO_NETERR);
			} finally {
				httpClient.getConnectionManager().shutdown();
			}	
		}		
 } 
	
}
