/*
 * Edits two values kept in `LeadSetting`: a number from 1 to 10 set with a NumberPicker, and an
 * on/off switch. Each change is written back at once from its listener, so there is no separate
 * save step. `init` reads the stored values into the widgets. It also takes an optional `phone`
 * extra from the launching intent. Two handlers bound to HTTP request key 1 react to a JSON reply
 * or to a failed call.
 */
package com.evvino.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectHttpErr;
import com.android.pc.ioc.inject.InjectHttpOk;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.evvino.R;
import com.evvino.lsp.LeadSetting;

import org.json.JSONException;
import org.json.JSONObject;

@InjectLayer(R.layout.activity_lead_setting)
public class LeadSettingActivity extends CustomActivity  implements
		NumberPicker.OnValueChangeListener, NumberPicker.Formatter,
		CompoundButton.OnCheckedChangeListener {
	@InjectView
	NumberPicker np_lead_number;
	@InjectView
	Switch sw_lead_enable;
	/**
	 * Stays empty when the intent has no extras. If extras exist but hold no "phone" entry,
	 * `getString` returns null.
	 */
	String phone = "";
	String code = "YOUR_ACCESS_CODE";
	@InjectInit
	private void init() {  
		Bundle extras = getIntent().getExtras(); 

		if(extras != null){
			phone = extras.getString("phone"); 
		}
	  
		np_lead_number.setFormatter(this);
		np_lead_number.setOnValueChangedListener(this);
		// The bounds are set before `setValue`, so the stored number is shown within the range
		// 1..10.
		np_lead_number.setMaxValue(10);
		np_lead_number.setMinValue(1);
		np_lead_number.setValue(LeadSetting.getNumber());
		// The switch is restored before its listener is attached, so restoring it does not write
		// the same value back to `LeadSetting`.
		sw_lead_enable.setChecked(LeadSetting.getEnable());
		sw_lead_enable.setOnCheckedChangeListener(this);
	}

	@Override
	public String format(int value) {
		return String.valueOf(value);
	}
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		LeadSetting.setNumber(newVal);
	}

	@InjectMethod(@InjectListener(ids = { R.id.btn_back }, listeners = OnClick.class))
	private void click(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Reads the integer "state" from the reply. State 1 shows the reply's "msg" text in a toast.
	 * State 2 opens `LoginActivity` and closes this screen. Any other state is ignored. A reply
	 * that is not JSON, or that lacks "state", throws JSONException.
	 */
	@InjectHttpOk(1)
	private void resultOk(ResponseEntity r) throws JSONException{ 
		JSONObject jsonObject = new JSONObject(r.getContentAsString());
		 
		int state = jsonObject.getInt("state");
		if (state == 1) 
			Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show(); 
		else if(state==2) {
			Intent intent = new Intent(); 
			intent.setClass(this, LoginActivity.class); 
			this.startActivity(intent); 
			finish(); 
		} 
	}	
	
	@InjectHttpErr(1)
	private void resultErr(ResponseEntity r){
		// Shows a fixed failure message followed by the response key.
		Toast.makeText(this, "\u901a\u4fe1\u5931\u8d25,code:"+r.getKey(), Toast.LENGTH_SHORT).show(); 
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		LeadSetting.setEnable(isChecked);
	}
}
