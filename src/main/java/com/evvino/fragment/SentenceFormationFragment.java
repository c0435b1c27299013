/*
 * Runs a word-ordering exercise: each sentence id from the chapter is split into words, each word
 * is put on a reusable tile inside sentence_common, and the tiles are laid out in random order in
 * a select area below view_center. Tapping a tile moves it between the select list and an answer
 * list below view_top, and checkAnswer compares the answer order with the sentence. Clicks, layout
 * changes and the one-shot timer all post messages to ChapterHandler, which moves tiles, rewraps
 * rows or advances. nextSentenceSign holds the state of the current sentence. When no ids remain,
 * countScore reports the totals to the parent handler. setChapter is expected before the view is
 * created, since nextSentence reads chapter and contentView.
 */
package com.evvino.fragment;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.lsp.LSP_Bok_Content;
import com.evvino.lsp.LSP_Bok_Content_View;
import com.evvino.lsp.ControlMessageCode;
import com.evvino.lsp.ShowHintChecker;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SentenceFormationFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Container for the word tiles, the underlines and the hidden measuring tile; the help handler
	 * adds its left/top to child bounds to get parent coordinates.
	 */
	private RelativeLayout sentence_common = null;
	private RelativeLayout relativeLayout_control = null; 
	
	private TextView tv_sentence_hint;
	private ImageView img_next_sentence;
	private TextView clear_answer;
	private LinearLayout layout_answer;
	private ImageView img_show_chinese;
	private ImageView goodJobImage;
	private ImageView wrongImage;
	private TextView view_chinese;
	private TextView view_chinese_hint;
	private TextView view_answer;

	/**
	 * Every tile move and row wrap runs here. A no-argument Handler binds to the looper of the
	 * thread that builds the fragment, so messages posted from the Timer thread are handled on
	 * that thread.
	 */
	private Handler ChapterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Converts the target view's bounds to the parent's coordinates by adding the
			// container's left/top. If the id exists in both layouts, the control layout's values
			// win. If it is found in neither, the bundle carries only "k", the hint kind from
			// checkShowHint.
			case ControlMessageCode.READ_STUDY_SHOW_HELP:
				Bundle bundle = new Bundle();
				View viewHint = sentence_common.findViewById(msg.arg2);
				if(viewHint!=null){
					bundle.putInt("l", sentence_common.getLeft() + viewHint.getLeft());
					bundle.putInt("t", sentence_common.getTop() + viewHint.getTop());
					bundle.putInt("r", sentence_common.getLeft() + viewHint.getRight());
					bundle.putInt("b", sentence_common.getTop() + viewHint.getBottom());
				}
				viewHint = relativeLayout_control.findViewById(msg.arg2);
				if(viewHint!=null){
					bundle.putInt("l", relativeLayout_control.getLeft() + viewHint.getLeft());
					bundle.putInt("t", relativeLayout_control.getTop() + viewHint.getTop());
					bundle.putInt("r", relativeLayout_control.getLeft()+ viewHint.getRight());
					bundle.putInt("b",  relativeLayout_control.getTop() +viewHint.getBottom());
				}
				bundle.putInt("k", msg.arg1);
				Message msg2 = new Message();
				msg2.what = ControlMessageCode.READ_STUDY_SHOW_HELP;
				msg2.setData(bundle);
				img_next_sentence.setVisibility(View.VISIBLE);
				hParentHandler.sendMessage(msg2);
				break;
			case ControlMessageCode.READ_STUDY_NEXT_SENTENCE:
				nextSentence();
				break;
			case ControlMessageCode.READ_STUDY_MEDIA_PLAY_DONE:
				Log.i("com.evvino", "sentenceFragment ControlMessageCode.READ_STUDY_MEDIA_PLAY_DONE");
				break;
			// Starts a new row: tile arg1 goes below tile arg2 at the left edge. The matching
			// formatting flag is cleared so the layout listeners react again.
			case ControlMessageCode.READ_STUDY_NEXT_LINE:
			case ControlMessageCode.READ_STUDY_NEXT_ANSWER_LINE:
				if(msg.what== ControlMessageCode.READ_STUDY_NEXT_LINE)
					formattingSelectItems = false;
				if(msg.what== ControlMessageCode.READ_STUDY_NEXT_ANSWER_LINE)
					formattingAnswerItems = false;
				View left = sentence_common.findViewById(msg.arg1);
				View top = sentence_common.findViewById(msg.arg2);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, top.getId());
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				left.setLayoutParams(lp);
				break;
			// A tapped select tile leaves the select row, which is rewrapped, and is appended to
			// the answer row with a slide animation.
			case ControlMessageCode.READ_STUDY_CLICK_SELECT_ITEM:
				View item = sentence_common.findViewById(msg.arg1);
				removeSelectItem(item);
				addAnswerItem(item);
				break;
			// Reverse move: the answer row is rewrapped, and the tile slides back to the end of
			// the select row.
			case ControlMessageCode.READ_STUDY_CLICK_ANSWER_ITEM:
				View selItem = sentence_common.findViewById(msg.arg1);
				removeAnswerItem(selItem);
				addSelectItem(selItem, true);
				break;

            default:
                break;
            }

            super.handleMessage(msg);
        }
    };

	private boolean showChinese = false;
	/**
	 * Stays -1 when no sentence is active; getSentenceId returns -1 once every id has been used.
	 */
	private int curSentenceId = -1;
	/**
	 * Words of the current sentence in their correct order, capped at insertViewIds.length so that
	 * every word can get a tile id.
	 */
	private ArrayList<String> curWords = new ArrayList<String>();
	/**
	 * Pending auto-advance timer; kept so nextSentence and onDestroyView can cancel it.
	 */
	private Timer timerNextSentence = null;
	private int nextSentenceSign = 0; //0---answering; 1---wrong answer, show answer next; 2---go to next sentence

	//页面宽度
	private int pageWidth = 800;
	/**
	 * Used only in the text scaling in initViews.
	 */
	private int pageHeight = 1000;
	boolean formattingSelectItems = false;
	boolean formattingAnswerItems = false;
	/**
	 * Pool of word tiles shared by all sentences. It only grows, and each tile keeps its id from
	 * insertViewIds by index.
	 */
	private ArrayList<View> listItems = new ArrayList<View>();
	private ArrayList<View> selectItems = new ArrayList<View>();
	/**
	 * The order of this list is the player's sentence; checkAnswer joins the value tags in this
	 * order.
	 */
	private ArrayList<View> answerItems = new ArrayList<View>();
	/**
	 * Row underlines for the answer area, at most underLineViewIds.length of them.
	 */
	private ArrayList<View> underLineItems = new ArrayList<View>();

	/**
	 * Posts the tile id instead of acting in place, so the move happens after the click callback
	 * returns.
	 */
	private View.OnClickListener selectItemClick = new View.OnClickListener() {
		public void onClick(View v) {
			Message msg = new Message();
			msg.what = ControlMessageCode.READ_STUDY_CLICK_SELECT_ITEM;
			msg.arg1 = v.getId();
			ChapterHandler.sendMessage(msg);
		}
	};

	private View.OnClickListener answerItemClick = new View.OnClickListener() {
		public void onClick(View v) {
			Message msg = new Message();
			msg.what = ControlMessageCode.READ_STUDY_CLICK_ANSWER_ITEM;
			msg.arg1 = v.getId();
			ChapterHandler.sendMessage(msg);
		}
	};

	/**
	 * Uses the first select tile's height as one row's height. A tile taller than that, or one
	 * that ends past the container's width, counts as wrapped. The first tile, or a tile no longer
	 * in the list, returns early and skips the visibility and hint steps. Once the sentence is
	 * finished (sign 2), tiles stay hidden. When a hint is sent, playback is paused.
	 */
	private View.OnLayoutChangeListener selectItemLayoutChange = new View.OnLayoutChangeListener() {
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			int h = selectItems.get(0).getHeight();
            if(!formattingSelectItems){
	            if (right > sentence_common.getWidth() || bottom-top>h){
		            int i = selectItems.indexOf(v);
		            if(i<=0) return;
		            View top_v=selectItems.get(i-1);
		            Message msg = new Message();
		            msg.what = ControlMessageCode.READ_STUDY_NEXT_LINE;
		            msg.arg1 = v.getId();
		            msg.arg2 = top_v.getId();
		            if(nextSentenceSign != 2)
		            	v.setVisibility(View.VISIBLE);
	            }else{
	            	if(nextSentenceSign != 2)
	            		v.setVisibility(View.VISIBLE);
	            }
				
	            if(checkShowHint()){
                    contentView.Pause();
                }
            }
        }
	};

	/**
	 * Gives 10 px of slack on the right edge. A tile that is still past the left padding is moved
	 * to a new row once, by setting formattingAnswerItems and posting NEXT_ANSWER_LINE; the
	 * handler clears the flag after the move. Answer tiles are shown whatever the state.
	 */
	private View.OnLayoutChangeListener answerItemLayoutChange = new View.OnLayoutChangeListener() {
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			int h = answerItems.get(0).getHeight();
			
			if (right+10 > sentence_common.getWidth() || bottom-top>h){
				int i = answerItems.indexOf(v);
				// An item already moved to the row's start is not moved again.
				if(i>0 && left>sentence_common.getPaddingLeft()){
					formattingAnswerItems = true;
					View top_v=answerItems.get(i-1);
		        	Message msg = new Message();
		        	msg.what = ControlMessageCode.READ_STUDY_NEXT_ANSWER_LINE;
		            msg.arg1 = v.getId();
		            msg.arg2 = top_v.getId();
		            ChapterHandler.sendMessage(msg);
				}
			}
			v.setVisibility(View.VISIBLE);
        }
	};
	
	/**
	 * A plain Handler does nothing in handleMessage, so messages meant for a parent are dropped in
	 * this case.
	 */
	public SentenceFormationFragment() {
		this.hParentHandler = new Handler();
	}
	
	Handler hParentHandler;
	/**
	 * Parent handler that receives READ_STUDY_SHOW_HELP, READ_STUDY_SHOW_HINT and
	 * READ_STUDY_SENTENCE_FORMATION_FINISH from this fragment.
	 */
	public SentenceFormationFragment(Handler _hParent) {
		hParentHandler = _hParent;
	}
	
	/**
	 * Injection and BindView must both run before nextSentence, because building the first
	 * sentence uses the bound views and the measuring tile.
	 */
	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflater = _inflater;
		View mainView = inflater.inflate(R.layout.fragment_sentence_formation,
				container, false);
		Handler_Inject.injectFragment(this, mainView);
		BindView(mainView);

		nextSentence();
		
		return mainView;
	}

	/**
	 * marginSize is the sum of the container's start and end margins, and it is taken off
	 * pageWidth in the width checks. viewDemo is a hidden template tile added to the container:
	 * its text size, paddings and minimum width are the base that initViews scales, and
	 * getWordWidth/getWordHeight measure with it.
	 */
	private void BindView(View mainView) {
		sentence_common = (RelativeLayout) mainView.findViewById(R.id.sentence_common);
		int p1 = ((RelativeLayout.LayoutParams)sentence_common.getLayoutParams()).getMarginStart();
		int p2 = ((RelativeLayout.LayoutParams)sentence_common.getLayoutParams()).getMarginEnd();
		marginSize = p1+p2;
		relativeLayout_control = (RelativeLayout) mainView.findViewById(R.id.relativeLayout_control);

		tv_sentence_hint = (TextView) mainView.findViewById(R.id.tv_sentence_hint);
		tv_sentence_hint.setText("");
		
		img_next_sentence = (ImageView) mainView.findViewById(R.id.img_next_sentence);
		img_next_sentence.setVisibility(View.INVISIBLE);
		
		goodJobImage = (ImageView) mainView.findViewById(R.id.good_job);
		wrongImage = (ImageView) mainView.findViewById(R.id.wrong);
		goodJobImage.setVisibility(View.INVISIBLE);
		wrongImage.setVisibility(View.INVISIBLE);

		clear_answer = (TextView) mainView.findViewById(R.id.clear_answer);
		
		img_show_chinese = (ImageView) mainView.findViewById(R.id.img_show_chinese);
		img_show_chinese.setBackgroundResource(showChinese?R.drawable.formation_chinese_press:R.drawable.formation_chinese);
		view_chinese = (TextView) mainView.findViewById(R.id.chinese_content);
		view_chinese_hint = (TextView) mainView.findViewById(R.id.chinese_hint);

		layout_answer = (LinearLayout) mainView.findViewById(R.id.layout_answer);
		view_answer = (TextView) mainView.findViewById(R.id.answer_content);

		viewDemo = View.inflate(getActivity(), R.layout.item_sentence_word, null);
		textViewDemo = (TextView)viewDemo.findViewById(R.id.tv_word_name);
		viewDemo.setVisibility(View.INVISIBLE);
		sentence_common.addView(viewDemo);
	}

	@Override
	public void onDestroyView() {
		// Cancelling here stops a pending auto-advance from posting after the views are gone.
		if(timerNextSentence!=null){
			timerNextSentence.cancel();
			timerNextSentence=null;
		}
		super.onDestroyView();
	}
	
	@InjectInit
	private void init() {
	}
	
	@InjectMethod(@InjectListener(ids = { R.id.img_read_study, R.id.img_show_chinese, R.id.img_next_sentence, R.id.clear_answer}, listeners = { OnClick.class }))
	private void click(View v) {
		switch (v.getId()) {
		case R.id.img_read_study:
			contentView.playSentence(curSentenceId);
			contentView.SetActive(true);
			break;
		case R.id.img_show_chinese:
			showChinese = !showChinese;
			setChineseText();
			break;
		case R.id.img_next_sentence:
			checkAnswer();
			break;
		// Moves every answer tile back to the end of the select row, in answer order and without
		// animation. Each removal rewraps the answer row before the next tile is moved.
		case R.id.clear_answer:
			//移动到左面固定位置
			int ll = 0;
			if(selectItems.size()>0)
				ll = selectItems.get(selectItems.size()-1).getRight();
			while(answerItems.size()>0){
				View v0 = answerItems.remove(0);
				removeAnswerItem(v0);
				ll += v0.getWidth() + 2;
				if(ll >= sentence_common.getWidth()){
					addSelectItem(v0, false);
					ll = v0.getWidth() + 2;
				}else{
					addSelectItem(v0, false);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置是否显示中文
	 */
	private void setChineseText() {
		// The icon and text are refreshed even while hidden, so a later toggle shows the current
		// sentence's translation.
		img_show_chinese.setBackgroundResource(showChinese?R.drawable.formation_chinese_press:R.drawable.formation_chinese);
		view_chinese.setText(chapter.mHead.getSentenceChiString(curSentenceId));
		if(showChinese){
			view_chinese.setVisibility(View.VISIBLE);
			view_chinese_hint.setVisibility(View.VISIBLE);
		} else {
			view_chinese.setVisibility(View.GONE);
			view_chinese_hint.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Picks a new random id without rebuilding the tiles or playing audio.
	 */
	public void reset(){
		curSentenceId = getSentenceId();
	}

	/**
	 * 检查答案
	 */
	private void checkAnswer(){
		// Once a result is shown (sign > 0), the button advances. While words remain unplaced, the
		// parent is sent READ_STUDY_SHOW_HINT. Otherwise the answer is judged.
		if(nextSentenceSign>0){
			nextSentence();
		}else if(selectItems.size()>0){
			hParentHandler.sendEmptyMessage(ControlMessageCode.READ_STUDY_SHOW_HINT);
		} else {
			// Tiles stop responding so the judged answer can't be changed.
			for(View v:listItems){
				v.setOnClickListener(null);
			}
			clear_answer.setVisibility(View.GONE);
			img_next_sentence.setVisibility(View.INVISIBLE);

			StringBuilder v1 = new StringBuilder();
			StringBuilder v2 = new StringBuilder();
			// Words are joined without separators, so only the word order matters. For "the cat
			// saw the dog", either "the" tile may fill either slot and the answer still matches.
			for(String sWord:curWords){
				v1.append(sWord);
			}
			for(View view:answerItems){
				v2.append((String)view.getTag(R.id.view_item_value));
			}
			
			if (v1.toString().equals(v2.toString())) {
				goodJobImage.setVisibility(View.VISIBLE);
				correctCount++;
				nextSentenceSign = 2;
				waitNextSentenceStudy(2000);
			} else {
				wrongImage.setVisibility(View.VISIBLE);
				incorrectCount++;
				nextSentenceSign=1;
				waitNextSentenceStudy(2000);
			}
			// Integer.valueOf makes this remove the id as an object; remove(int) would treat the
			// id as a list index.
			sentenceIds.remove(Integer.valueOf(curSentenceId));
			img_next_sentence.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 
	 * 等待时长
	 */
	public void waitNextSentenceStudy(long timeLen) {
		// The task runs once on the Timer's own thread, ends the Timer and posts
		// READ_STUDY_NEXT_SENTENCE; it does no view work there.
		final Timer timer = new Timer();
		// After a correct answer (sign 2), the timer leads to a new sentence. After a wrong one
		// (sign 1), nextSentence first shows the answer and sets sign 2, so the next press
		// advances.
		timerNextSentence = timer;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				timerNextSentence = null;
				ChapterHandler.sendEmptyMessage(ControlMessageCode.READ_STUDY_NEXT_SENTENCE);
			}
		};

		//一次延迟执行
		timerNextSentence.schedule(task, timeLen);
	}

	/**
	 * Shows the next button once the sentence audio has finished.
	 */
	public void playDone(){
		img_next_sentence.setVisibility(View.VISIBLE);
	}
	
	/**
	 * A revealed answer counts as incorrect, and the id is used up before the answer panel
	 * appears.
	 */
	public void showAnswer(){
		incorrectCount++;
		sentenceIds.remove(Integer.valueOf(curSentenceId));
		dealShowAnswer();
	}

	/**
	 * Setting sign 2 first makes nextSentence pick a new sentence instead of showing this one's
	 * answer.
	 */
	public void skipSentence(){
		incorrectCount++;
		sentenceIds.remove(Integer.valueOf(curSentenceId));
		nextSentenceSign=2;
		nextSentence();
	}
	
	/**
	 * Shows the correct sentence, hides the tiles still in the select row and disables taps. Sign
	 * 2 makes the next press of the next button advance.
	 */
	private void dealShowAnswer(){
		//display answer
		layout_answer.setVisibility(View.VISIBLE);
		nextSentenceSign=2;
		wrongImage.setVisibility(View.INVISIBLE);
		for (View v : selectItems) {
			v.setVisibility(View.INVISIBLE);
		}
		for(View v:listItems){
			v.setOnClickListener(null);
		}
		clear_answer.setVisibility(View.GONE);
	}

	/**
	 * Score is in hundredths of a percent with integer division: 3 of 4 correct gives 7500, and 2
	 * of 3 gives 6666. A count of 0 gives 0 instead of dividing by zero.
	 */
	private void countScore(){
		Bundle bundle = new Bundle();
		bundle.putInt("panel", chapter.mHead.id_drawPanel);
		try {
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("totalnum", sentenceCount);
			jsonResult.put("correctnum", correctCount);
			jsonResult.put("incorrectnum", incorrectCount);
			bundle.putString("summary", jsonResult.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			bundle.putString("summary", "");
		}

		if(sentenceCount>0){
			bundle.putInt("score", 10000*correctCount/sentenceCount);
		}else{
			bundle.putInt("score", 0);
		}
		bundle.putInt("count", sentenceCount);
		bundle.putInt("function", 5);
		Message msg = new Message();
		msg.what = ControlMessageCode.READ_STUDY_SENTENCE_FORMATION_FINISH;
		msg.setData(bundle);
		hParentHandler.sendMessage(msg);
	}

	/**
	 * Any pending auto-advance is cancelled first, so a manual press and the timer don't both
	 * advance.
	 */
	public void nextSentence(){
		if(timerNextSentence!=null){
			timerNextSentence.cancel();
		}
			
		timerNextSentence=null;
		// Sign 1 means a wrong answer was just judged: the answer is shown, and the move to a new
		// sentence waits for the next call.
		if(nextSentenceSign == 1){
			dealShowAnswer();
		} else {
			tv_sentence_hint.setText("");
			img_next_sentence.setVisibility(View.INVISIBLE);
			
			nextSentenceSign=0;
			layout_answer.setVisibility(View.GONE);
			//重新随机生成sentence
			curSentenceId = getSentenceId();
			if(curSentenceId>=0){
				// Progress is answered + 1 over the total; for example, 2 correct and 1 incorrect
				// out of 5 shows "4/5".
				String strHint = (incorrectCount+correctCount+1)+"/"+sentenceCount;
				tv_sentence_hint.setText(strHint);
				String curSentenceString = chapter.mHead.getSentenceString(curSentenceId);
				Log.i("com.evvino", "curSentenceString= " + curSentenceString);

				setChineseText();
				layout_answer.setVisibility(View.GONE);
				view_answer.setText(curSentenceString);

				curWords.clear();
				goodJobImage.setVisibility(View.INVISIBLE);
				wrongImage.setVisibility(View.INVISIBLE);
				
				// Splits on single spaces and drops the empty strings that doubled spaces produce.
				String [] words = curSentenceString.split(" ");
				for(String item:words){
					if(item.length()>0){
						curWords.add(item);
						if(curWords.size()>=insertViewIds.length)
							break;
					}
				}
				
				// initViews must run first: it resets the pool and clears both lists, which
				// randomViews then fills by index.
				initViews();

				//重新随机布局

				randomViews();
				
				// Plays the new sentence's audio and marks the content view active.
				contentView.playSentence(curSentenceId);
				contentView.SetActive(true);
				
			}else{
				// no sentences left, report the score
				countScore();
			}
		}
		
	}
	
	/**
	 * Width = measured text + text padding, raised to the template's minimum width, + the outer
	 * tile's padding.
	 */
	private int getWordWidth(String s){
		int w = (int) textViewDemo.getPaint().measureText(s);
		w += textViewDemo.getPaddingStart() + textViewDemo.getPaddingEnd();
		if (w < textViewDemo.getMinWidth())
			w = textViewDemo.getMinWidth();
		w += viewDemo.getPaddingStart() + viewDemo.getPaddingEnd();
		return w;
	}
	/**
	 * Same sum as above, measured on an already-scaled tile, with the outer padding still taken
	 * from the template.
	 */
	private int getWordWidth(TextView view, String s){
		int w = (int) view.getPaint().measureText(s);
		w += view.getPaddingStart() + view.getPaddingEnd();
		if (w < view.getMinimumWidth())
			w = view.getMinimumWidth();
		w += viewDemo.getPaddingStart() + viewDemo.getPaddingEnd();
		return w;
	}
	private int getWordHeight(){
		return getWordHeight(textViewDemo);
	}
	/**
	 * Height = font top-to-bottom span + text padding + the template's outer padding.
	 */
	private int getWordHeight(TextView view){
		Paint.FontMetrics fm = view.getPaint().getFontMetrics();
		int h = (int) (fm.bottom - fm.top);
		h += view.getPaddingTop() + view.getPaddingBottom();
		h += viewDemo.getPaddingTop() + viewDemo.getPaddingBottom();
		return h;
	}

	
	/**
	 * 设置页面尺寸
	 */
	public void setPageSize(int width, int height) {
		pageWidth = width;
		pageHeight = height;
	}
	
	View viewDemo;
	TextView textViewDemo;
	/**
	 * 根据单词个数创建单词view和下划线view
	 */
	private void initViews(){
		// Underlines are created once, and tiles are added until the pool covers this sentence's
		// word count.
		createUnderLineViews();
		
		while(listItems.size() < curWords.size()){
			createViewItem();
		}
		
		int maxWidth = 0;
		int totalWidth = 0;
		for(String s:curWords){
			int w = getWordWidth(s);
			if(w>maxWidth)
				maxWidth = w;
			totalWidth += w;
		}
		float scale = (float) 1.0;
		// Scaling starts when the words need more than three rows of usable width (pageWidth -
		// maxWidth - marginSize). The scale is the square root of a quarter of the usable page
		// area over the area the words need, since shrinking both sides by s shrinks area by s².
		// Example: width 800, maxWidth 100, margin 0, height 1000, total 4200, word height 50:
		// 175000/4200/50 = 0.833, sqrt about 0.913. The result is clamped to 0.25..0.95.
		if(totalWidth > (pageWidth-maxWidth-marginSize) * 3){
			scale = (float) Math.sqrt(((float)((pageWidth-maxWidth-marginSize)*pageHeight/4) / totalWidth) / (getWordHeight()));
			if(scale<0.25)
				scale = (float)0.25;
			if(scale>0.95)
				scale = (float)0.95;
		}
		
		clear_answer.setVisibility(View.GONE);

		// Pooled tiles may still hold listeners from the previous sentence; these are removed so
		// none is added twice, and each tile is restyled from the template at this scale.
		for (View v : listItems) {
			v.removeOnLayoutChangeListener(selectItemLayoutChange);
			v.removeOnLayoutChangeListener(answerItemLayoutChange);
			v.setOnClickListener(null);
			v.setVisibility(View.INVISIBLE);
			TextView tv_word = (TextView) v.findViewById(R.id.tv_word_name);
			int left = (int) (textViewDemo.getPaddingLeft()*scale);
			int top =  (int) (textViewDemo.getPaddingTop()*scale);
			int right =  (int) (textViewDemo.getPaddingRight()*scale);
			int bottom =  (int) (textViewDemo.getPaddingBottom()*scale);
			tv_word.setPadding(left, top, right, bottom);
			tv_word.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewDemo.getTextSize()*scale);
			tv_word.setMinimumWidth((int) (textViewDemo.getMinimumWidth()*scale));
			tv_word.setMinWidth((int)(textViewDemo.getMinimumWidth()*scale));
		}
		
		for (View v : underLineItems) {
			v.setVisibility(View.INVISIBLE);
		}
		// Both lists start empty; randomViews refills selectItems, and answerItems fills as the
		// player taps.
		selectItems.clear();
		answerItems.clear();
		
        setClearAnswer();
	}

	private int[] underLineViewIds = {
			R.id.view_under_line_0,
			R.id.view_under_line_1,
			R.id.view_under_line_2,
			R.id.view_under_line_3,
			R.id.view_under_line_4,
			R.id.view_under_line_5,
			R.id.view_under_line_6,
			R.id.view_under_line_7,
			R.id.view_under_line_8,
			R.id.view_under_line_9};


	/**
	 * 创建下划线view
	 */
	private void createUnderLineViews() {
		// Fills the pool up to one underline per id, each starting as GONE.
		while (underLineItems.size() < underLineViewIds.length) {
			View v = View.inflate(getActivity(), R.layout.item_sentence_under_line, null);
			v.setId(underLineViewIds[underLineItems.size()]);
			underLineItems.add(v);
			v.setVisibility(View.GONE);
			sentence_common.addView(v);
		}
	}

	/**
	 * 随机布局单词按钮
	 */
	private void randomViews(){
		ArrayList<String> temp = new ArrayList<String>(curWords);
		formattingSelectItems = false;
		while (temp.size() > 0) {
			int i = (int) (Math.random() * temp.size());
			String s = temp.remove(i);
			addItem(s);
		}
	}
	
    private int marginSize = 0;
	/**
	 * Places v right of last on the same row, or at the left of a new row once l + w reaches
	 * pageWidth - marginSize. Example: limit 760, last right 700, w 80 gives 780, so a new row
	 * starts with left 0 and right 80. The tags store the planned left, right and top and whether
	 * the tile opens a row; the slide animation and the underlines read them.
	 */
	private void formatSelectItem(View v, View last, int topItemId){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int w = (int) v.getTag(R.id.view_item_width);
    	if (last != null) {
            int l = (int) last.getTag(R.id.view_item_right);
            if (l + w >= pageWidth-marginSize) {
            	v.setTag(R.id.view_item_left, 0);
                v.setTag(R.id.view_item_right, w);
                v.setTag(R.id.view_item_below, true);
                v.setTag(R.id.view_item_top, last.getBottom());
            	lp.addRule(RelativeLayout.BELOW, last.getId());
            	lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            } else {
            	v.setTag(R.id.view_item_left, l);
                v.setTag(R.id.view_item_right, l + w);
                v.setTag(R.id.view_item_below, false);
                v.setTag(R.id.view_item_top, last.getTop());
            	lp.addRule(RelativeLayout.RIGHT_OF, last.getId());
            	lp.addRule(RelativeLayout.ALIGN_TOP, last.getId());
            }
    	}else{
        	v.setTag(R.id.view_item_left, 0);
            v.setTag(R.id.view_item_right, w);
            v.setTag(R.id.view_item_below, true);
            // With no previous tile, the first tile goes below topItemId, the anchor view of that
            // area.
            v.setTag(R.id.view_item_top, sentence_common.findViewById(topItemId).getBottom());
        	lp.addRule(RelativeLayout.BELOW, topItemId);
        	lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	}
    	v.setLayoutParams(lp);
	}
	
	/**
	 * Reflows a list after a removal. x starts at the container width, so the first tile always
	 * opens a row. With lineViews, each row-opening tile gets an underline below it. From the
	 * first tile whose current left differs from the computed x, that tile and every later one are
	 * hidden until their layout listeners show them again. Unused underlines are hidden.
	 */
	private void formatItems(ArrayList<View> views, int topId, ArrayList<View> lineViews) {
    	int x = 0;
    	View last = null;
    	int i,j=0;
    	x = sentence_common.getWidth();
    	boolean itemChanged = false;
    	for (i = 0; i < views.size(); i++) {
    		View v = views.get(i);
    		if(x+10+v.getWidth()>sentence_common.getWidth()){
    			x = 0;
    			formatSelectItem(v, last, topId);
    			if(lineViews != null){
    				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
    				lp.addRule(RelativeLayout.BELOW, v.getId());
    				lineViews.get(j).setLayoutParams(lp);
    				lineViews.get(j).setVisibility(View.VISIBLE);
    				j++;
    			}
    		}else{
    			formatSelectItem(v, last, topId);
    		}
    		if(v.getLeft()!=x)
    			itemChanged = true;
    		x += v.getWidth();
    		last = v;
   			if(itemChanged){
   				v.setVisibility(View.INVISIBLE);
   			}
    	}
    	if(lineViews!=null){
    		for(i=j;i<lineViews.size();i++){
    			lineViews.get(i).setVisibility(View.INVISIBLE);
    		}
    	}
	}
	
	/**
	 * Select tiles hang below view_center and get no underlines.
	 */
	private void formatSelectItems(){
		formatItems(selectItems, R.id.view_center, null);
	}
	
	/**
	 * Answer tiles hang below view_top and get an underline per row.
	 */
	private void formatAnswerItems(){
		formatItems(answerItems, R.id.view_top, underLineItems);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
	 
	
	@Override
	public void onClick(View v) {
	}
	/**
	 * Posted with a 1 ms delay, so the help message is handled after the layout callback that
	 * asked for it returns.
	 */
	private void sendShowHint(int k, View v){
		Message msg = new Message();
		msg.what= ControlMessageCode.READ_STUDY_SHOW_HELP;
		msg.arg1 = k;
		msg.arg2 = v.getId();
		ChapterHandler.sendMessageDelayed(msg, 1);
	}
	
	/**
	 * Goes through the kinds from ShowHintChecker in order and sends one hint only, for the first
	 * kind that applies: 11 on the first select tile, 12 on the first answer tile, 13 on the next
	 * button while it is visible. Returns whether a hint was sent.
	 */
	public boolean checkShowHint() {
		boolean hintSent = false;
		for(int k:ShowHintChecker.getShowHintInfo()){
			switch(k){
			case 11:
				if(selectItems.size()>0){
					sendShowHint(11, selectItems.get(0));
					hintSent = true;
				}
				break;
			case 12:
				if(answerItems.size()>0){
					sendShowHint(12, answerItems.get(0));
					hintSent = true;
				}
				break;
			case 13:
				if(img_next_sentence.getVisibility() == View.VISIBLE){
					sendShowHint(13, img_next_sentence);
					hintSent = true;
				}
				break;
			default:
				break;
			}
			if(hintSent)
				break;
		}
		
		
		return hintSent;
	}
	
	/**
	 * One id per pooled tile, so a sentence is capped at this many words.
	 */
	private int[] insertViewIds = {
			R.id.view_insert_0,
			R.id.view_insert_1,
			R.id.view_insert_2,
			R.id.view_insert_3,
			R.id.view_insert_4,
			R.id.view_insert_5,
			R.id.view_insert_6,
			R.id.view_insert_7,
			R.id.view_insert_8,
			R.id.view_insert_9,
			R.id.view_insert_10,
			R.id.view_insert_11,
			R.id.view_insert_12,
			R.id.view_insert_13,
			R.id.view_insert_14,
			R.id.view_insert_15,
			R.id.view_insert_16,
			R.id.view_insert_17,
			R.id.view_insert_18,
			R.id.view_insert_19,
			R.id.view_insert_20,
			R.id.view_insert_21,
			R.id.view_insert_22,
			R.id.view_insert_23,
			R.id.view_insert_24,
			R.id.view_insert_25,
			R.id.view_insert_26,
			R.id.view_insert_27,
			R.id.view_insert_28,
			R.id.view_insert_29,
			R.id.view_insert_30,
			R.id.view_insert_31,
			R.id.view_insert_32,
			R.id.view_insert_33,
			R.id.view_insert_34,
			R.id.view_insert_35,
			R.id.view_insert_36,
			R.id.view_insert_37,
			R.id.view_insert_38,
			R.id.view_insert_39,
			R.id.view_insert_40,
			R.id.view_insert_41,
			R.id.view_insert_42,
			R.id.view_insert_43,
			R.id.view_insert_44,
			R.id.view_insert_45,
			R.id.view_insert_46,
			R.id.view_insert_47,
			R.id.view_insert_48,
			R.id.view_insert_49,
			R.id.view_insert_50,
			R.id.view_insert_51,
			R.id.view_insert_52,
			R.id.view_insert_53,
			R.id.view_insert_54,
			R.id.view_insert_55,
			R.id.view_insert_56,
			R.id.view_insert_57,
			R.id.view_insert_58,
			R.id.view_insert_59,
			R.id.view_insert_60,
			R.id.view_insert_61,
			R.id.view_insert_62,
			R.id.view_insert_63,
			R.id.view_insert_64,
			R.id.view_insert_65,
			R.id.view_insert_66,
			R.id.view_insert_67,
			R.id.view_insert_68,
			R.id.view_insert_69,
			R.id.view_insert_70,
			R.id.view_insert_71,
			R.id.view_insert_72,
			R.id.view_insert_73,
			R.id.view_insert_74,
			R.id.view_insert_75,
			R.id.view_insert_76,
			R.id.view_insert_77,
			R.id.view_insert_78,
			R.id.view_insert_79,
			R.id.view_insert_80,
			R.id.view_insert_81,
			R.id.view_insert_82,
			R.id.view_insert_83,
			R.id.view_insert_84,
			R.id.view_insert_85,
			R.id.view_insert_86,
			R.id.view_insert_87,
			R.id.view_insert_88,
			R.id.view_insert_89,
			R.id.view_insert_90,
			R.id.view_insert_91,
			R.id.view_insert_92,
			R.id.view_insert_93,
			R.id.view_insert_94,
			R.id.view_insert_95,
			R.id.view_insert_96,
			R.id.view_insert_97,
			R.id.view_insert_98,
			R.id.view_insert_99,
			R.id.view_insert_100};
	/**
	 * The tile's id comes from insertViewIds at the pool's current size. Its initial rules chain
	 * it to the right of the previous tile, or below view_center for the first tile.
	 */
	private void createViewItem(){
		View v = View.inflate(getActivity(), R.layout.item_sentence_word, null);
		
		TextView tv_word = (TextView) v.findViewById(R.id.tv_word_name);
		tv_word.setText("");

		v.setId(insertViewIds[listItems.size()]);

		View lastView = null;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(listItems.size()>0){
			lastView = listItems.get(listItems.size()-1);
			lp.addRule(RelativeLayout.RIGHT_OF, lastView.getId());
			lp.addRule(RelativeLayout.ALIGN_TOP, lastView.getId());
		}else{
			lp.addRule(RelativeLayout.BELOW, R.id.view_center);
		}

		v.setVisibility(View.INVISIBLE);

		listItems.add(v);
		sentence_common.addView(v, lp);
	}

	/**
	 * Unlinks the item from the doubly linked chain kept in the pre/next tags by joining its
	 * neighbours; the item's own links are left as they were.
	 */
	private void removeFromList(View item){
		View last = (View)item.getTag(R.id.view_pre_item); 
		View next = (View)item.getTag(R.id.view_next_item); 
		if(last!=null)
			last.setTag(R.id.view_next_item, next);
		if(next!=null)
			next.setTag(R.id.view_pre_item, last);
	}
	
	private void removeSelectItem(View item) {
		selectItems.remove(item);
		item.removeOnLayoutChangeListener(selectItemLayoutChange);
		item.setOnClickListener(null);

		removeFromList(item);
		
		formatSelectItems();
		
		// When the select row is empty, every word is placed, so the next button appears for
		// checking.
		if(selectItems.size()<=0){
			img_next_sentence.setVisibility(View.VISIBLE);
		}
	}

	private void removeAnswerItem(View item) {
		answerItems.remove(item);
		item.removeOnLayoutChangeListener(answerItemLayoutChange);
		item.setOnClickListener(null);
		
		removeFromList(item);
		
		formatAnswerItems();
		// The clear button and the underlines depend on the answer count, so they are recomputed
		// after every removal.
		setClearAnswer();
	}

    /**
     * The previous tile is captured before the item is appended, because formatSelectItem places
     * the item relative to it. With animation, the tile starts at its old screen offset from its
     * planned slot and slides there in 200 ms; bringToFront keeps it drawn above the other tiles.
     */
    private void addToItemList(View item, ArrayList<View> items, int topItemId, boolean addAnimation) {
    	View last;
    	if (items.size() > 0) {
            last = items.get(items.size() - 1);
    	} else {
        	last = null;
    	}
    	if (last != null) {
            last.setTag(R.id.view_next_item, item);
    	}
 		item.setTag(R.id.view_pre_item, last);

    	formatSelectItem(item, last, topItemId);
    	if(addAnimation){
    		int x0=(int)item.getTag(R.id.view_item_left);
    		int y0=(int)item.getTag(R.id.view_item_top);
        	item.bringToFront();
        	TranslateAnimation translateAnimation = new TranslateAnimation(item.getLeft()-x0, 0.0f,item.getTop()-y0, 0.0f);
        	translateAnimation.setDuration(200);
        	item.startAnimation(translateAnimation);
    	}
        items.add(item);
    }

    /**
     * Answer tiles get the active style and the answer listeners; the slide comes from wherever
     * the tile sat in the select row.
     */
    private void addAnswerItem(View item) {
    	item.addOnLayoutChangeListener(answerItemLayoutChange);
    	item.setOnClickListener(answerItemClick);
    	TextView tv = (TextView)item.findViewById(R.id.tv_word_name);
    	tv.setBackgroundResource(R.drawable.shape_word_item_active);
    	tv.setTextColor(getResources().getColor(R.color.color_text3));

    	addToItemList(item, answerItems, R.id.view_top, true);
        setClearAnswer();
    }

    private void setClearAnswer(){
    	// The clear button appears only with more than two answer tiles and while the answer panel
    	// is hidden, placed just below the last answer tile.
    	if ((answerItems.size() > 2)&&(layout_answer.getVisibility()!=View.VISIBLE)){
            View last = answerItems.get(answerItems.size() - 1);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, last.getId());
    		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		lp.setMargins(10, 10, 10, 10);
        	clear_answer.setLayoutParams(lp);
        	clear_answer.setVisibility(View.VISIBLE);
    	}else{
    		clear_answer.setVisibility(View.GONE);
    	}
    	
    	
        int j=0;
        // With no answers, one underline sits at the top, offset by a tile's height, or by 80
        // before any tile has been measured.
        if(answerItems.size()<=0){
            //设置下划线
    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
    		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		lp.setMargins(0, (listItems.get(0).getHeight()>0?listItems.get(0).getHeight():80), 0, 0);
    		underLineItems.get(j).setVisibility(View.VISIBLE);
    		underLineItems.get(j++).setLayoutParams(lp);
    	}else{
	    	// Otherwise each answer tile that opens a row gets an underline below it, and the rest
	    	// of the pool is hidden.
	    	for(View v:answerItems){
		    	if(((boolean)v.getTag(R.id.view_item_below))){
		    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		    		lp.addRule(RelativeLayout.BELOW, v.getId());
		    		underLineItems.get(j).setLayoutParams(lp);
		    		underLineItems.get(j++).setVisibility(View.VISIBLE);
		    	}
	    	}
    	}
    	for(int i=j;i<underLineItems.size();i++){
    		underLineItems.get(i).setVisibility(View.INVISIBLE);
    	}
    }

    /**
     * The layout listener is added after formatting, so it reacts to the tile's new placement.
     */
    private void addSelectItem(View item, boolean addAnimation) {
    	TextView tv = (TextView)item.findViewById(R.id.tv_word_name);
    	tv.setBackgroundResource(R.drawable.shape_word_item_default);
    	tv.setTextColor(getResources().getColor(R.color.color_text1));

    	addToItemList(item, selectItems, R.id.view_center, addAnimation);
    	
    	item.addOnLayoutChangeListener(selectItemLayoutChange);
    	item.setOnClickListener(selectItemClick);
    }
    
    /**
     * Takes the tile at index selectItems.size(); this matches the pool order because randomViews
     * fills a cleared list one word at a time. The value tag is read by checkAnswer, and the width
     * tag by formatSelectItem.
     */
    private void addItem(String text){
		View v = listItems.get(selectItems.size());

		TextView tv_word = (TextView) v.findViewById(R.id.tv_word_name);
		tv_word.setText(text);

		v.setTag(R.id.view_item_value, text);
		int w=getWordWidth(tv_word, text);
		int h=getWordHeight(tv_word);
		v.setTag(R.id.view_item_width, w);
		v.setTag(R.id.view_item_height, h);

		addSelectItem(v, false);
		
		v.setVisibility(View.VISIBLE);
    }
	
	/**
	 * sentenceCount stays fixed for the round and is the total behind the progress hint and the
	 * score.
	 */
	private void resetSentenceIds(){
		sentenceIds.clear();
		sentenceIds.addAll(chapter.mHead.getListFormationSentenceIds());
		sentenceCount = sentenceIds.size();
		
		correctCount = 0;
		incorrectCount = 0;
	}
	
	private ArrayList<Integer> sentenceIds = new ArrayList<Integer>();	
	private int sentenceCount = 0;
	private int correctCount = 0;
	private int incorrectCount = 0;
	
	/**
	 * 获取句子id
	 */
	private int getSentenceId(){
		int id = -1;
		if(sentenceIds.size()>0){
			int i = (int) (Math.random() * sentenceIds.size());
			if(i>=0 && i<sentenceIds.size()){
				id = sentenceIds.get(i);
			}else{
				id = sentenceIds.get(0);
			}
		}
		
		return id;
		
	}
	private LSP_Bok_Content chapter;
	
	
	/**
	 * Loads the chapter's ids and resets the counters. If the views already exist, the first
	 * sentence starts at once; otherwise onCreateView starts it.
	 */
	public void setChapter(LSP_Bok_Content _chapter) {
		chapter = _chapter;
		resetSentenceIds();
		if(sentence_common!=null)
			nextSentence();
	}

	private LSP_Bok_Content_View contentView;
	public void setContentView(LSP_Bok_Content_View _contentView) {
		contentView = _contentView;
	}

	/**
	 * Pauses the reading study on the content view, if one was set.
	 */
	public void finish(){
    	if(contentView!=null){
    		contentView.pauseReadStudy();
    	}
		System.gc();
	}
}
