/*
 * Shows a dialog with three text buttons, OK, cancel and open Wi-Fi, each of which dismisses it
 * and then calls the matching method of an optional OnDialogClickListener. The window is centred
 * at 80% of the screen width on a transparent background.
 */
package com.evvino.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evvino.R;

public class WifiNoticeDialog extends Dialog {
	private Context context ; 
	private TextView okBtn, cancelBtn,tv_dialog_livecourse_openwifi;
    private OnDialogClickListener dialogClickListener;
    
	/**
	 * The listener is stored after the views are wired, which works because the click handlers
	 * read the field only when clicked.
	 */
	public WifiNoticeDialog(Context context, OnDialogClickListener dialogClickListener) {
		super(context);  
		this.context = context ;
		initalize();
		this.dialogClickListener = dialogClickListener;
	}
	
	private void initalize() {
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View viewContent = inflater.inflate(R.layout.dialog_livecourse_wifi, null);
		// The content view has to be set before findViewById, which searches it.
		this.setContentView(viewContent);
		initWindow();
		
		okBtn = (TextView)this.findViewById(R.id.tv_dialog_livecourse_ok);
		cancelBtn = (TextView)this.findViewById(R.id.tv_dialog_livecourse_no);
		tv_dialog_livecourse_openwifi =(TextView)this.findViewById(R.id.tv_dialog_livecourse_openwifi);
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	// Dismissed first, so the listener runs with the dialog already closed; with a
		    	// null listener the click only closes it.
		    	dismiss();
		    	if(dialogClickListener !=null) 
		    		dialogClickListener.onCustomDialogOKClick();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	dismiss();
		    	if(dialogClickListener !=null) 
		    		dialogClickListener.onCustomDialogCancelClick();
			}
		});
		
		tv_dialog_livecourse_openwifi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	dismiss();
		    	if(dialogClickListener !=null) 
		    		dialogClickListener.onCustomDialogOpenWifi();
			}
		});
	}
	
	/**
    * 初始化Window
    */
   	private void initWindow(){
   		Window dialogWindow = this.getWindow();
   		dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
   		// Keeps the soft keyboard hidden on open and pans the window instead of resizing it.
   		dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
   		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
   		DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
   		// E.g. a 1080-pixel-wide screen gives an 864-pixel dialog.
   		lp.width = (int) (d.widthPixels*0.8); // 宽度为屏幕宽度的0.8
   		lp.gravity = Gravity.CENTER;
   		dialogWindow.setAttributes(lp);
   	}
   	
   	/**
   	 * Replaces the listener given to the constructor; with null, the buttons only close the
   	 * dialog.
   	 */
   	public void setOnDialogClickListener(OnDialogClickListener dialogClickListener){    
   		this.dialogClickListener = dialogClickListener;
   	}
	
	/**
	 * 点击按钮的回调接口
	 *
	 */
	public interface OnDialogClickListener{
		void onCustomDialogOKClick();
		void onCustomDialogCancelClick();
		void onCustomDialogOpenWifi();
	}
}
