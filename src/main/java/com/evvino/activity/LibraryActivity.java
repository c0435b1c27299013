/*
 * Runs a library screen that swaps four fragments in the `common` container. They are numbered 1
 * recommend, 2 rank, 3 select and 4 result, and the current and previous numbers are kept in two
 * fields. A typed search, a QR scan result or a call to `OnSelect` moves to the result page. It
 * then posts the query to `mHandler`, which must first be supplied through `setHandler`.
 * `mHandlerUI` is given to `Book` and to three fragments. Their messages come back to it to show
 * or hide the `dlg` overlay, open book details or start a download.
 */
package com.evvino.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.evvino.R;
import com.evvino.common.Book;
import com.evvino.fragment.RankFragment;
import com.evvino.fragment.RecommentFragment;
import com.evvino.fragment.ResultFragment;
import com.evvino.fragment.SelectFragment;
import com.evvino.ui.SegmentedRadioGroup;
import com.evvino.zxing.activity.QRCodeScanActivity;

import java.util.HashMap;

@InjectLayer(R.layout.activity_library)
public class LibraryActivity extends CustomActivity{
	@InjectView
	ImageView btn_back;
	@InjectView 
	Button btn_select;
	@InjectView 
	Button btn_qrCode;
	@InjectView
	Button btn_search;
	@InjectView
	ImageView img;
	@InjectView
	RelativeLayout dlg;
	@InjectView
	SegmentedRadioGroup segment_group;
	@InjectView
	EditText edit_search;
	private Handler mHandler;
	private RelativeLayout common;
	private RecommentFragment recommentFragment;
	private RankFragment rankFragment;
	/**
	 * This is the only fragment built at field initialization. The others take `mHandlerUI`, which
	 * is declared later and so is still null here. They are therefore built in `init`, after all
	 * field initializers have run.
	 */
	private SelectFragment selectFragment = new SelectFragment();
	private ResultFragment resultFragment;
	Book book;
	/**
	 * Page numbers are 1..4 as mapped in `switchFragment`. Both fields are 0 until `init` sets
	 * them to 1.
	 */
	private int m_nCurrentPageIndex= 0;
	private int m_nPrePageIndex = 0;
	private int grade = 0;
	private int style = 0;
	private String key1 = "";
	private String key2 = "";
	/**
	 * A value of 0 is set by the navigation and back buttons and means no query type is chosen.
	 */
	private int msgStyle = 0;//1:search;2:select
	/**
	 * Set to 1 when the key comes from a QR scan and 2 when it is typed. It is sent as `arg1` with
	 * a search message.
	 */
	private int searchstyle = 1;
	private static final int REQUEST_CODE_QRCODE = 100;
	@InjectInit
	private void init(){ 

		book = new Book(this,mHandlerUI);
		recommentFragment = new RecommentFragment(mHandlerUI);
		rankFragment = new RankFragment(mHandlerUI);
		resultFragment = new ResultFragment(mHandlerUI);
		common = (RelativeLayout)findViewById(R.id.common);
		// This cast requires the image's background to be an AnimationDrawable.
		AnimationDrawable _animaition = (AnimationDrawable)img.getBackground();
		_animaition.start(); 
		// Queues code 1002, which hides the `dlg` overlay once the handler runs.
		SendMsg(1002);
	    // `replace` makes the recommend fragment the first content. Page index 1 is recorded so
	    // that a later `switchFragment` hides it.
	    ShowFragment(recommentFragment);
	    m_nCurrentPageIndex = 1;
	    m_nPrePageIndex = 1;
	}
	@InjectMethod(@InjectListener(ids ={
			R.id.btn_back,
			R.id.btn_recomment,
			R.id.btn_rank,
			R.id.btn_select,
			R.id.btn_search,
			R.id.btn_qrCode,
			R.id.dlg
	},listeners = OnClick.class))
	private void click(View view) {
		 
		switch (view.getId()) {
		case R.id.btn_search:
			Log.i("LibraryActivity","search.");
			// An empty field does nothing. Text made only of spaces still counts as non-empty.
			if(!edit_search.getText().toString().isEmpty())
			{
				Log.i("LibraryActivity","search step1.");
				key2 = edit_search.getText().toString(); 
				searchstyle = 2;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				Log.i("LibraryActivity","search step2.");
				// Hides the soft keyboard before the result page is shown.
				imm.hideSoftInputFromWindow(edit_search.getWindowToken(), 0);
				OnSearch();
				Log.i("LibraryActivity","search step3.");
			}
			break;
		case R.id.btn_recomment:
			// Navigation clears the query type, then switches from the previous page to the new
			// one.
			msgStyle = 0;
            m_nCurrentPageIndex = 1;
            switchFragment(m_nPrePageIndex,m_nCurrentPageIndex);
            // The previous index is updated only after the switch, so the next switch hides this
            // page.
            m_nPrePageIndex = m_nCurrentPageIndex;
            break;
		case R.id.btn_rank:
			msgStyle = 0;
            m_nCurrentPageIndex = 2;
            switchFragment(m_nPrePageIndex,m_nCurrentPageIndex);
            m_nPrePageIndex = m_nCurrentPageIndex;
			break;
		case R.id.btn_select:
			msgStyle = 0;
            m_nCurrentPageIndex = 3;
            switchFragment(m_nPrePageIndex,m_nCurrentPageIndex);
            m_nPrePageIndex = m_nCurrentPageIndex;
			break;
		case R.id.btn_qrCode:
			Intent qrCodeScanIntent = new Intent(this, QRCodeScanActivity.class); 
            startActivityForResult(qrCodeScanIntent, REQUEST_CODE_QRCODE);
			break;
		case R.id.btn_back:
			msgStyle = 0;
			OnBack(); 
			break;
		case R.id.dlg:
			// Tapping the overlay stops the download that `Book` is running.
			book.StopDownload();
			break;
		} 
	}
	
	public void setHandler(Handler handler){
		mHandler = handler;
	}
	public void OnBack(){
		finish();
	}

	private void ShowFragment(Fragment fragment){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The fragment is tagged with its class name. `commitAllowingStateLoss` does not throw if
		// the activity's state has already been saved.
		fragmentTransaction.replace(R.id.common, fragment, fragment.getClass().getName()).commitAllowingStateLoss();

	}
    public void switchFragment(int f,int t) {  
        // Switching to the page already shown does nothing. Both indexes must be 1..4, because any
        // other value leaves `from` or `to` null.
        if (f != t) {  
        	Fragment from = null;
        	Fragment to = null;
        	switch(f){
        	case 1:
        		from = recommentFragment;
        		break;
        	case 2:
        		from = rankFragment;
        		break;
        	case 3:
        		from = selectFragment;
        		break;
        	case 4:
        		from = resultFragment;
        		break;
        	}
        	switch(t){
        	case 1:
        		to = recommentFragment;
        		break;
        	case 2:
        		to = rankFragment;
        		break;
        	case 3:
        		to = selectFragment;
        		break;
        	case 4:
        		to = resultFragment;
        		break;
        	}
            FragmentManager fragmentManager = getSupportFragmentManager();  
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // add the target fragment on first use, otherwise just show it
            if (!to.isAdded()) {  
                // Hiding instead of replacing keeps each fragment and its views alive. For
                // example, going from 1 to 4 the first time hides recommend and adds result. Going
                // from 4 back to 1 then hides result and shows the existing recommend.
                fragmentTransaction.hide(from).add(R.id.common, to).commit();  
            } else {  
                fragmentTransaction.hide(from).show(to).commit();  
            } 
        }  
    } 
    /**
     * Stores `grade`, `style` and `key` for the select query, moves to the result page (4) and
     * posts the query.
     */
    public void OnSelect(int g,int s,String key){
    	msgStyle = 2;
    	grade = g;
    	style = s;
    	key1 = key;
        m_nCurrentPageIndex = 4; 
        switchFragment(m_nPrePageIndex,m_nCurrentPageIndex);
        m_nPrePageIndex = m_nCurrentPageIndex;
    	segment_group.check(0);
    	OnSendMessage();
    }
    public void OnSearch(){
    	m_nCurrentPageIndex = 4; 
    	msgStyle = 1;
    	switchFragment(m_nPrePageIndex,m_nCurrentPageIndex);
        m_nPrePageIndex = m_nCurrentPageIndex;
		segment_group.check(0);
		OnSendMessage();
    }
    public void OnSendMessage(){
		// With no handler set, nothing is sent and the query stays only in the fields.
		if(mHandler != null){
			Log.i("LibraryActivity","OnSendMessage."+msgStyle+","+key1+","+key2);
			// A search is sent only when `key2` is non-empty. It uses `what` 1, the key string as
			// `obj` and `searchstyle` as `arg1`, and is delivered after 100 ms. A selection uses
			// `what` 2 with a map of grade, style and key, and is sent without delay.
			if(msgStyle == 1 && !key2.isEmpty()){
				Message msg = new Message();
				msg.obj = key2;
				msg.what = 1;
				msg.arg1 = searchstyle;
				mHandler.sendMessageDelayed(msg, 100);
			}else if(msgStyle == 2){
				HashMap<Object, Object> map = new HashMap<Object, Object>();
				map.put("grade", grade);
				map.put("style", style);
				map.put("key", key1);
				Message msg = new Message();
				msg.obj = map;
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		}
    }
    /**
     * Posts a bare code to `mHandlerUI`, so it is handled on a later pass of the handler's message
     * loop, not during this call.
     */
    public void SendMsg(int message){
    	Message msg = new Message();
		msg.what = message;
		mHandlerUI.sendMessage(msg);
    }
	/**
	 * Code 1000 passes the map in `obj` to `book.OnBookDetail` and hides the overlay. Code 1001
	 * shows the overlay and 1002 hides it. Code 1003 starts a `Book` download with the map in
	 * `obj`. Other codes are ignored.
	 */
	public Handler mHandlerUI = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1000:
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				book.OnBookDetail(map);
				dlg.setVisibility(View.INVISIBLE);
				break;
			case 1001:
				dlg.setVisibility(View.VISIBLE);
				break;
			case 1002:
				dlg.setVisibility(View.INVISIBLE);
				break;
			case 1003:
				//click panel download
				HashMap<String, String> map_panel = (HashMap<String, String>) msg.obj;
				book.StartDownload(map_panel);
				break;
			default:
				break;
			}
		}

	};
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan with extras is used. Its "QResult" text becomes the search key
        // with `searchstyle` 1, and the search runs the same way as a typed one.
        if (requestCode == REQUEST_CODE_QRCODE && resultCode == RESULT_OK && data.getExtras() != null) {
        	key2 = data.getExtras().getString("QResult");
        	searchstyle = 1;
        	OnSearch();

        }
    }

}
