/*
 * Lets the user pick one grade and one word-book type from checkbox groups that act as
 * single-choice groups, then hands the pick to the host LibraryActivity. Every click goes to
 * click, which sorts the view id into grade, type, OK or reset. Choosing a grade shows the type
 * layouts for its group and first clears any chosen type, since the visible types differ per
 * group. Each checkbox's tag holds the number stored in grade or style, and 0 with an empty name
 * means nothing is chosen.
 */
package com.evvino.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.activity.LibraryActivity;

public class SelectFragment extends BaseFragment {

	@InjectView
	Button btn_ok;
	@InjectView
	Button btn_reset;
	@InjectView
	CheckBox btn_304;
	@InjectView
	CheckBox btn_304_1;
	@InjectView
	CheckBox btn_305;
	@InjectView
	CheckBox btn_309;
	@InjectView
	CheckBox btn_310;
	@InjectView
	CheckBox btn_310_1;
	@InjectView
	CheckBox btn_311;
	@InjectView
	CheckBox btn_312;
	@InjectView
	CheckBox btn_313;
	@InjectView
	CheckBox btn_314;
	@InjectView
	CheckBox btn_315;
	@InjectView
	CheckBox btn_344;
	@InjectView
	CheckBox btn_345;
	@InjectView
	CheckBox btn_346;
	@InjectView
	CheckBox btn_347;
	@InjectView
	CheckBox btn_348;
	@InjectView
	CheckBox btn_349;
	@InjectView
	CheckBox btn_350;
	@InjectView
	CheckBox btn_351;
	@InjectView
	CheckBox btn_352;
	@InjectView
	CheckBox btn_353;
	@InjectView
	CheckBox btn_354;
	@InjectView
	CheckBox btn_355;
	@InjectView
	CheckBox btn_356;
	@InjectView
	CheckBox btn_357;
	@InjectView
	CheckBox btn_363;
	@InjectView
	CheckBox btn_371;

	@InjectView
	LinearLayout layout_xiaoxue;
	@InjectView
	LinearLayout layout_xiaoxue1;
	@InjectView
	LinearLayout layout_chengren1;
	@InjectView
	LinearLayout layout_chengren2;

	/**
	 * Tag values of the checked grade and type boxes, 0 when none is checked; the matching names
	 * are the box texts, which OnOk joins.
	 */
	public int grade = 0;
	public int style = 0;
	public String gradeName = "";
	public String styleName = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;

		View rootView = inflater.inflate(R.layout.fragment_select, container,
				false);

		// Binds the fields and the click listener to rootView; the fields stay null before this
		// call.
		Handler_Inject.injectFragment(this, rootView);

		return rootView;
	}

	@InjectInit
	private void init() {

	}

	/**
	 * 按钮的点击监听
	 */
	@InjectMethod({ @InjectListener(listeners = OnClick.class, ids = {
			R.id.btn_344, R.id.btn_345, R.id.btn_346, R.id.btn_347,
			R.id.btn_348, R.id.btn_349, R.id.btn_350, R.id.btn_351,
			R.id.btn_352, R.id.btn_353, R.id.btn_354, R.id.btn_355,
			R.id.btn_356, R.id.btn_357, R.id.btn_363, R.id.btn_304,
			R.id.btn_305, R.id.btn_310, R.id.btn_371, R.id.btn_309,
			R.id.btn_304_1, R.id.btn_310_1, R.id.btn_311, R.id.btn_312,
			R.id.btn_313, R.id.btn_314, R.id.btn_315, R.id.btn_ok,
			R.id.btn_reset, }) })
	private void click(View view) {
		// Every id handled here must also be in the annotation's ids list, or its clicks never
		// reach this switch.
		switch (view.getId()) {
		// Grade boxes 344 to 349 show layout_xiaoxue only, drop the chosen type, then record the
		// grade.
		case R.id.btn_344:// 年级
		case R.id.btn_345:
		case R.id.btn_346:
		case R.id.btn_347:
		case R.id.btn_348:
		case R.id.btn_349:
			showXiaoxueType();
			resetType();
			OnGrade(view);
			break;
		// Grade boxes 350 to 355 show both layout_xiaoxue rows and hide the layout_chengren rows.
		case R.id.btn_350:
		case R.id.btn_351:
		case R.id.btn_352:
		case R.id.btn_353:
		case R.id.btn_354:
		case R.id.btn_355:
			showZhongxueType();
			resetType();
			OnGrade(view);
			break;
		// Boxes 363, 356 and 357 show the layout_chengren rows and hide the others.
		case R.id.btn_363:
		case R.id.btn_356:
		case R.id.btn_357:
			showAdultType();
			resetType();
			OnGrade(view);
			break;

		// Type boxes change only style; they leave grade and the visible layouts as they are.
		case R.id.btn_304:// 词书类型
		case R.id.btn_305:
		case R.id.btn_310:
		case R.id.btn_371:
		case R.id.btn_309:
		case R.id.btn_304_1:
		case R.id.btn_310_1:
		case R.id.btn_311:
		case R.id.btn_312:
		case R.id.btn_313:
		case R.id.btn_314:
		case R.id.btn_315:
			OnStyle(view);
			break;
		case R.id.btn_ok: // 操作类型
			OnOk();
			break;
		case R.id.btn_reset:
			OnReset();
			break;
		}
	}

	/**
	 * Called on every grade click, so switching to another grade group never keeps a type from a
	 * hidden layout; the grade boxes are left untouched.
	 */
	private void resetType() {
		style = 0;
		styleName = "";
		btn_304.setChecked(false);
		btn_305.setChecked(false);
		btn_310.setChecked(false);
		btn_371.setChecked(false);
		btn_309.setChecked(false);
		btn_310_1.setChecked(false);
		btn_304_1.setChecked(false);
		btn_311.setChecked(false);
		btn_312.setChecked(false);
		btn_313.setChecked(false);
		btn_314.setChecked(false);
		btn_315.setChecked(false);
	}

	private void showAdultType() {
		layout_xiaoxue.setVisibility(View.GONE);
		layout_xiaoxue1.setVisibility(View.GONE);
		layout_chengren1.setVisibility(View.VISIBLE);
		layout_chengren2.setVisibility(View.VISIBLE);
	}

	private void showZhongxueType() {
		layout_xiaoxue.setVisibility(View.VISIBLE);
		layout_xiaoxue1.setVisibility(View.VISIBLE);
		layout_chengren1.setVisibility(View.GONE);
		layout_chengren2.setVisibility(View.GONE);
	}

	private void showXiaoxueType() {
		layout_xiaoxue.setVisibility(View.VISIBLE);
		layout_xiaoxue1.setVisibility(View.GONE);
		layout_chengren1.setVisibility(View.GONE);
		layout_chengren2.setVisibility(View.GONE);
	}

	// 选择年级
	private void OnGrade(View view) {
		// A CheckBox toggles itself before its click listener runs, so isChecked already gives the
		// new state and bState is true when the tap unchecked the box.
		CheckBox check = (CheckBox) view;
		Boolean bState = !check.isChecked();

		btn_344.setChecked(false);
		btn_345.setChecked(false);
		btn_346.setChecked(false);
		btn_347.setChecked(false);
		btn_348.setChecked(false);
		btn_349.setChecked(false);
		btn_350.setChecked(false);
		btn_351.setChecked(false);
		btn_352.setChecked(false);
		btn_353.setChecked(false);
		btn_354.setChecked(false);
		btn_355.setChecked(false);
		btn_356.setChecked(false);
		btn_357.setChecked(false);
		btn_363.setChecked(false);

		// Tapping an unchecked box checks it, so bState is false: all grade boxes are cleared, and
		// this one is checked again with its tag, so a tag of "5" sets grade 5. Tapping the
		// checked box clears the grade. The tag must be an integer string or Integer.valueOf
		// throws.
		if (!bState) {
			grade = Integer.valueOf(view.getTag().toString());
			gradeName = ((Button) view).getText().toString();
			check.setChecked(true);
		} else {
			grade = 0;
			gradeName = "";
		}
	}

	// 选择类型
	private void OnStyle(View view) {
		// The same single-choice toggle as OnGrade, over the twelve type boxes.
		CheckBox check = (CheckBox) view;
		Boolean bState = !check.isChecked();

		btn_304.setChecked(false);
		btn_305.setChecked(false);
		btn_310.setChecked(false);
		btn_371.setChecked(false);
		btn_309.setChecked(false);
		btn_310_1.setChecked(false);
		btn_304_1.setChecked(false);
		btn_311.setChecked(false);
		btn_312.setChecked(false);
		btn_313.setChecked(false);
		btn_314.setChecked(false);
		btn_315.setChecked(false);

		if (!bState) {
			style = Integer.valueOf(view.getTag().toString());
			styleName = check.getText().toString();
			check.setChecked(true);
		} else {
			style = 0;
			styleName = "";
		}
	}

	/**
	 * Clears all 27 boxes and both selections; layout visibility stays as it was.
	 */
	private void OnReset() {
		btn_344.setChecked(false);
		btn_345.setChecked(false);
		btn_346.setChecked(false);
		btn_347.setChecked(false);
		btn_348.setChecked(false);
		btn_349.setChecked(false);
		btn_350.setChecked(false);
		btn_351.setChecked(false);
		btn_352.setChecked(false);
		btn_353.setChecked(false);
		btn_354.setChecked(false);
		btn_355.setChecked(false);
		btn_356.setChecked(false);
		btn_357.setChecked(false);
		btn_363.setChecked(false);
		btn_304.setChecked(false);
		btn_305.setChecked(false);
		btn_310.setChecked(false);
		btn_371.setChecked(false);
		btn_309.setChecked(false);
		btn_310_1.setChecked(false);
		btn_304_1.setChecked(false);
		btn_311.setChecked(false);
		btn_312.setChecked(false);
		btn_313.setChecked(false);
		btn_314.setChecked(false);
		btn_315.setChecked(false);
		grade = 0;
		style = 0;
		gradeName = "";
		styleName = "";
	}

	/**
	 * The host must be a LibraryActivity or the cast throws. An empty choice sends 0, and the
	 * label is always both names joined by a space, so with nothing chosen it is a single space.
	 */
	private void OnOk() {
		LibraryActivity parent = (LibraryActivity) getActivity();
		parent.OnSelect(grade, style, gradeName + " " + styleName);

	}

}
