/*
 * Draws one book chapter as a scrollable, zoomable page, keeps it in step with a shared MP3
 * player, and turns taps and drags into playback, panel and exercise actions. InitChapter must run
 * first: it sets the chapter, the control handler and the player source, then marks the view
 * active. SetActive(true) starts two timers whose messages reach TimerHandler on the UI thread and
 * drive OnTimer, which watches the play position, repeat and leading loops, auto-scroll and fling.
 * onDraw scales content by ScaleRatio and translates by OffsetX/OffsetY, which setOffsetYValue and
 * CheckContentOffset keep in range. Outcomes go to the caller as integer codes through
 * ControlHandler, and only while active.
 */
package com.evvino.lsp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvino.R;
import com.evvino.application.App;
import com.evvino.common.Common;
import com.evvino.common.DealSentenceBean;
import com.evvino.common.ReportScoreData;
import com.evvino.live.code.Mp3AudioTrack;
import com.evvino.live.code.Mp3FileDecoder;
import com.evvino.lsp.LSP_Bok_Content.LSP_Bok_Head.Book_EnREC;
import com.evvino.lsp.LSP_Bok_Content.LSP_Bok_Head.Book_PanelREC;
import com.evvino.lsp.LSP_Bok_Content.LSP_Bok_Head.LSP_SentenceREC;
import com.evvino.lsp.LSP_Bok_Content.LSP_Bok_Head.LinePoseRec;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class LSP_Bok_Content_View extends View {
    /**
     * Matches a whole string made only of digits; it also matches the empty string, which is why
     * the input-type check in MoveEdit tests isEmpty first.
     */
    private static final Pattern Pattern_Number=Pattern.compile("[0-9]*");

    /**
     * Drag targets are packed as target*10000+exercise index, e.g. option 3 of exercise 7 is
     * 30007; /10000 gives 3 and %10000 gives 7, so indexes must stay below 10000.
     */
    private static final int Object_Move_Step=10000;
    /**
     * Static, so it is shared by every instance: Stop sets it, and the next Play then seeks the
     * player back to 0 and clears it.
     */
    private static boolean StopClicked=false;

    /**
     * A single static player is shared by all instances; the constructor creates it once (not in
     * the layout editor) and resets it otherwise, and Finish sets it back to null.
     */
    private static Mp3AudioTrack mplayer;
    private Context mContext;
    private Handler TimerHandler;

    private boolean Active=false;
    private LSP_Bok_Content Chapter;
    private Handler ControlHandler;

    private long startTime=0;
    private long endTime=0;

    /**
     * Scroll offsets in screen pixels of the scaled page; dividing by ScaleRatio gives page units,
     * as in the translate call of onDraw.
     */
    int OffsetX=0;
    int OffsetY=0;

    /**
     * Fling velocity set on finger-up; the scroll timer applies a third of it per tick and decays
     * it until it reaches 0.
     */
    private float Scroll_Y_Speed=0;
    private boolean mouseIsDowned=false;
    private float Last_OffsetY_Change=0;

    /**
     * Player position and wall-clock time captured by Play; GetMPlayerPosition's estimating
     * branches measure elapsed time from this pair.
     */
    private long Milisecond_Playtime=0;
    private long Milisecond_Systemtime=0;

    private static final int MESSAGEScroll_TIMER=19;

    private static String[] FrontName = {"SimSun", "LiSu", "SimHei", "KaiTi_GB2312", "FangSong_GB2312", "SimSun"};


    /**
     * Style id to FrontFileName index for each entry of typefaceInstanceArray, e.g. style 2 maps
     * to entry 2, the "courbi.ttf" font; its length (9) also bounds getFontTypeface.
     */
    private static int[] FrontStyle={0, 1, 2, 3, 0, 1, 2, 3, 0};
    private static String[] FrontFileName = {"courbd.ttf",  "courbd.ttf",   "courbi.ttf", "courbi.ttf"};
    private static Typeface typefaceInstance=null;
    private static Typeface courierTypeface;
    /**
     * Built once on the first construction and reused by every later instance because the array is
     * static.
     */
    private static Typeface[] typefaceInstanceArray=null; //为多种字体准备:

    /**
     * Static language flag shared by all instances; ToggleLanguageOtion flips it and onDraw passes
     * it to getSentenceText.
     */
    public static boolean showChinese=false;

    private int Getposition_State=0;
    /**
     * Sentence index hit by the last tap, or -1 when the tap missed all sentences; double-tap
     * detection applies only in the -1 case.
     */
    private int LastPointSentID=0;
    /**
     * True while PlaySentence is seeking, so onTouchEvent ignores a tap that arrives in that
     * window.
     */
    private boolean tapplaying=false;
    private boolean toolShow=true;

    /**
     * The choice depends only on styleId: ids 0..8 pick the cached per-style typeface, anything
     * larger falls back to the Courier typeface.
     */
    public static Typeface getFontTypeface(int FontSng, int styleId) {
        if (styleId>=typefaceInstanceArray.length)
            return typefaceInstance;
        else
            return typefaceInstanceArray[styleId];
    }

    /**
     * Follow-reading states: CHECKPOSITON is set when playback enters a new sentence,
     * WAITINGRECORD after playback paused at a sentence end to await a recording, NULL when idle.
     */
    private static final int FOLLOWSTATE_CHECKPOSITON=0;
    private static final int FOLLOWSTATE_WAITINGRECORD=1;
    private static final int FOLLOWSTATE_NULL=2;

    /**
     * Repeat states: LISTENING while playback runs with repeat on, WAITINGELAPSE during the pause
     * before replay, STOPPED otherwise.
     */
    private static final int REPEATSTATE_STOPPED=0;
    private static final int REPEATSTATE_LISTENING=1;
    private static final int REPEATSTATE_WAITINGELAPSE=2;

    /**
     * All intervals are in milliseconds and are counted down by TIMER_INTERVAL on each OnTimer
     * call.
     */
    private static final int DOUBLECLICK_INTERVAL=1200;
    private static final int Tool_Hide_INTERVAL=1000*30;
    private static final int TIMER_INTERVAL=40;
    private static final int TIMER_SCROLL_INTERVAL=30;
    private static final int RepeatInterval=1000;

    /**
     * what-codes for TimerHandler, followed by the three PlayType modes: whole chapter, single
     * sentence, and a sentence range or paragraph.
     */
    private static final int MESSAGECODE_TIMER=18;
    private static final int PLAYTYPE_CHAPTER=1;
    private static final int PLAYTYPE_SENTENCE=2;
    private static final int PLAYTYPE_path =3;

    private int CurExercise=-1;
    private int CurParograph=0;
    private EditText EditSmall=null;
    private EditText EditBig=null;
    private TextView answerHint=null;
    private int ignoreHeight=0;
    private boolean listenTestScroll=true;

    /**
     * Scroll position saved when a panel opens, so setId_drawPanel(0) can return to it.
     */
    private int OffsetX_Record=0;
    private int OffsetY_Record=0;
    private float Last_OffsetY_Change_Record=0;
    /**
     * Audio range in ms of the current paragraph or panel; Play and playCurrentParagraph compare
     * the player position with start+length to decide whether to resume.
     */
    private int currentVoiceStart=0;
    private int currentVoiceLength=0;
    public  boolean alreadyPlayParagraph=false;
    private float playSpeed=1;
    private String totalMp3="";
    private boolean autoRecord=true;

    /**
     * Recording file path per sentence index; setRecordPath replaces any earlier path for the
     * playing sentence.
     */
    private Map<Integer, String> sentenceRecordPath=new HashMap<>();
    /**
     * Two-step hide: the first setCurExercise(-1) only sets this flag, the next negative call
     * really hides the edit box.
     */
    private boolean needHide=false;

    /**
     * Stores the inline answer box, starts it hidden, and makes the keyboard's Next action advance
     * to the following exercise.
     */
    public void SetEditSmall(EditText Value){
        EditSmall=Value;
        EditSmall.setVisibility(INVISIBLE);
        EditSmall.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId){
                    case EditorInfo.IME_ACTION_NEXT:
                        // Moves to the next exercise only while it exists; on the last one Next
                        // does nothing, and returning true keeps the keyboard's default handling
                        // from running.
                        int next=Chapter.mHead.ExerciseHead.CurExercise+1;
                        if (next<Chapter.mHead.ExerciseHead.ExerciseData.length)
                            setCurExercise(next);
                        break;
                }
                return true;
            }
        });
    }

    public void setNeedHide(){
        needHide=true;
    }
    /**
     * Fills the hint view through the chapter header, then shows it; OnClick hides it again on the
     * next tap.
     */
    private void showAnswerHint(int index){
        Chapter.mHead.setAnswerHint(index,answerHint);
        answerHint.setVisibility(VISIBLE);
    }

    /**
     * Hides the box and keyboard, lets the exercise header place the box for the new index, then
     * scrolls it into view.
     */
    public void setCurExercise(int index){
        // Example: with needHide false, setCurExercise(-1) only sets needHide and returns, leaving
        // the box visible; a second -1 call, or a preset flag as OnClick does, hides it.
        if(!needHide&&index<0){ needHide=true; return;}
        EditSmall.setVisibility(INVISIBLE);
        needHide=false;
        hideSoftInput(EditSmall);
        invalidate();
        if (Chapter.mHead.ExerciseHead != null) {
            // The zoom is passed relative to the fit-to-width scale, so 1 means unzoomed and 1.5
            // means the maximum zoom.
            Chapter.mHead.ExerciseHead.setCurExercise(index, EditSmall,ScaleRatio/ScaleRatio_Min);
        }
        // With no sentence playing, MonitorScroll places the current exercise about a third of the
        // way down the screen.
        MonitorScroll();
        invalidate();
    }

    public void SetAnswerHint(TextView Value){answerHint=Value;}

    public void SetEditBig(EditText Value) {
        EditBig = Value;
    }

    /**
     * Positions an edit box over page coordinates: each value is scaled by ScaleRatio and the
     * scroll offset is subtracted, so it tracks the drawn page.
     */
    public void MoveEdit(EditText Value, int l, int t, int w, int h, int vi){
        if (Value!=null) {
            boolean changed=false;
            RelativeLayout.LayoutParams la = (RelativeLayout.LayoutParams) Value.getLayoutParams();
            // Example: l=100, ScaleRatio 1.5, OffsetX 30 gives a left margin of 120 px.
            if (la.leftMargin!=(int)(l*ScaleRatio)-OffsetX || la.topMargin!=(int)(t*ScaleRatio)-OffsetY) {
                la.setMargins((int)(l*ScaleRatio)-OffsetX, (int)(t*ScaleRatio)-OffsetY, 0, 0);
                changed=true;
            }
            if (la.width!=(int)(w*ScaleRatio) || la.height!=(int)(h*ScaleRatio)) {
                la.width=(int)(w*ScaleRatio);
                la.height=(int)(h*ScaleRatio);
                changed=true;
            }
            // Layout is reset only when margins or size changed, and only then is the text
            // selected, so a box that merely stays in place keeps the user's cursor.
            if(changed){
                Value.setLayoutParams(la);
                Value.setVisibility(vi);
                if(vi==VISIBLE) Value.selectAll();
            }
            Value.setVisibility(vi);
        }
    }

    private  void hideSoftInput(EditText Value){
        InputMethodManager inputMethodManager=(InputMethodManager)mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if(inputMethodManager!=null){
            inputMethodManager.hideSoftInputFromWindow(Value.getWindowToken(),0);
        }
    }

    /**
     * Places the answer box for an answer rectangle, with the top mapped through getNewTop, and
     * opens the keyboard with a layout suited to the expected answer.
     */
    public void MoveEdit(EditText Value, int l, int t,
                         LSP_Bok_Content.LSP_Bok_Head.TextRectRec Rect, String Answer, int vi) {
        MoveEdit(Value, l + Rect.Left, getNewTop(t) + Rect.Top, Rect.Wide, Rect.Height, vi);
        InputMethodManager inputMethodManager=(InputMethodManager)mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // An empty or non-numeric expected answer gets a text keyboard; an all-digit answer such
        // as "42" gets the number pad.
        if(Answer.isEmpty()||!Pattern_Number.matcher(Answer).matches()){
            Value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            inputMethodManager.showSoftInput(Value,InputMethodManager.SHOW_IMPLICIT);
        }else{
            Value.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputMethodManager.showSoftInput(Value,InputMethodManager.SHOW_IMPLICIT);
        }

        Value.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    /**
     * Loads fonts from assets, prepares the shared player, and builds the handler through which
     * timer ticks reach the UI thread.
     */
    public LSP_Bok_Content_View(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The static cache is filled only once, so later views skip reading the font files again.
        if (typefaceInstanceArray==null){
            typefaceInstanceArray = new Typeface[LSP_Bok_Content_View.FrontStyle.length];
            for (int j = 0; j < LSP_Bok_Content_View.FrontStyle.length; j++) {
                typefaceInstanceArray[j] = Typeface.createFromAsset(mContext.getAssets(),
                        "font/" + FrontFileName[LSP_Bok_Content_View.FrontStyle[j]]);
            }
        }

        // The first assignment is immediately replaced, so the fallback typeface ends up as the
        // Courier.ttf face.
        typefaceInstance = Typeface.createFromAsset(mContext.getAssets(), "font/cour.ttf");
        courierTypeface=Typeface.createFromAsset(mContext.getAssets(),"font/Courier.ttf");
        typefaceInstance=courierTypeface;

        OffsetX = 0;
        OffsetY = 0;

        // isInEditMode keeps the layout editor from creating a player; an existing player is reset
        // for the new chapter.
        if (mplayer == null) {
            if (!isInEditMode())
                mplayer = Mp3AudioTrack.instance();
        } else {
            mplayer.reset();
        }

        // Handler bound to the constructing thread's looper; the Timer threads post messages here
        // so drawing and player calls run on that thread.
        TimerHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what==MESSAGECODE_TIMER) {
                    if (Active)
                        OnTimer();
                } else if (msg.what==MESSAGEScroll_TIMER) {
                    // Scroll ticks also run OnTimer, so OnTimer runs on both timer cadences, each
                    // call counting down by TIMER_INTERVAL.
                    if (Active) {
                        OnTimer();
                        if (Scroll_Y_Speed!=0) {
                            // Example: speed 30 moves the page 10 px and leaves speed about 28.4;
                            // once the speed falls inside -5..5 it snaps to 0 and the fling ends.
                            makeOffsetYStep(Scroll_Y_Speed / 3);
                            Scroll_Y_Speed = Scroll_Y_Speed * 18 / 19;
                            if (Scroll_Y_Speed>-5 && Scroll_Y_Speed<5)
                                Scroll_Y_Speed=0;
                        }
                    }
                }
            }
        };
    }

    private Timer mTimer=null;
    private Timer mTimerScroll = null;

    /**
     * Starts both timers after a one-second delay; SetActive(true) calls this, and
     * SetActive(false) and Finish cancel the timers it creates, so it must run before them.
     */
    private void SetTimerTask( )
    {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask()
        {
            public void run()
            {
                // Ticks are posted only while active; the handler checks Active again since it may
                // change before the message runs.
                if (Active) {
                    Message message = new Message();
                    message.what = MESSAGECODE_TIMER;
                    TimerHandler.sendMessage(message);
                }
            }
        }, 1000, TIMER_INTERVAL);

        mTimerScroll=new Timer();
        mTimerScroll.schedule(new TimerTask() {
            public void run() {
                if (Active) {
                    Message message = new Message();
                    message.what = MESSAGEScroll_TIMER;
                    TimerHandler.sendMessage(message);
                }
            }
        }, 1000, TIMER_SCROLL_INTERVAL);
    }

    @Override
    protected int computeVerticalScrollExtent(){
        return getHeight();
    }

    @Override
    protected int computeVerticalScrollOffset(){
        return OffsetY;
    }

    @Override
    protected int computeVerticalScrollRange(){
        return 0;
    }

    /**
     * Fractional steps are truncated, so a step under 1 px in magnitude leaves OffsetY unchanged.
     */
    private  void makeOffsetYStep(float Value){
        setOffsetYValue((int) (OffsetY+Value));
    }

    private  void setOffsetXYValue(int X, int Y){
        LSP_Bok_Content_View.this.OffsetX   =   X;
        LSP_Bok_Content_View.this.setOffsetYValue(Y);
    }

    /**
     * Does nothing when the value is unchanged; otherwise clamps both offsets, flashes the scroll
     * bars, moves a visible answer box along and redraws.
     */
    private  void setOffsetYValue(int Value) {
        if (Value!=LSP_Bok_Content_View.this.OffsetY) {
            LSP_Bok_Content_View.this.OffsetY   =   Value;
            // Clamping can pull OffsetY back, e.g. a fling past the end stops at the maximum
            // offset.
            CheckContentOffset();
            try {
                LSP_Bok_Content_View.this.awakenScrollBars();
            }catch (Exception e) {
                e.printStackTrace();
            }

            // A visible answer box is re-placed on each scroll so it stays over its exercise
            // field.
            if (EditSmall.getVisibility()==VISIBLE && Chapter.mHead.ExerciseHead!=null
                    && Chapter.mHead.ExerciseHead.CurExercise>=0) {
                LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseDataRec EData =
                        Chapter.mHead.ExerciseHead.ExerciseData[Chapter.mHead.ExerciseHead.CurExercise];
                MoveEdit(EditSmall, EData.left + EData.AnswerPose.Left, getNewTop(EData.top) + EData.AnswerPose.Top,
                        EData.AnswerPose.Wide, EData.AnswerPose.Height, VISIBLE);
            }
            invalidate();
        }
    }

    /**
     * Leading loop replays each sentence a set number of times in three states: 0 detects entry
     * into a new sentence, 1 waits for its end and restarts it through seekToAndPlaySilent, 2 at
     * its end either replays it through seekToAndPlay or moves on. It does nothing in follow mode
     * or when LeadSetting is disabled.
     */
    private void LeadingCheck(){
        if(Chapter.mHead.FollowOption || !LeadSetting.getEnable()) return;
        int curPos = GetMPlayerPosition();
        int idx=PosToSentenceIdx(curPos);
        switch (LeadingState){
            case 0:
                // Only a different, valid sentence starts a loop, so after finishing a sentence
                // the loop does not restart it.
                if(idx!=LeadingSentence && idx>=0){
                    LeadingSentence=idx;
                    LeadingState=1;
                    LeadingStart=Chapter.mHead.SentenceSeg[idx].WavStart;
                    LeadingEnd=LeadingStart+Chapter.mHead.SentenceSeg[idx].WavLen;
                    LeadingCounter =0;
                }
                break;
            case 1:
                if (curPos>=LeadingEnd) {
                    mplayer.pause();
                    // Seeking 10 ms before the start keeps the first sound of the sentence from
                    // being cut.
                    seekToAndPlaySilent(LeadingStart - 10);
                    LeadingState=2;
                    LeadingCounter++;
                }
                break;
            case 2:
                if (curPos>=LeadingEnd) {
                    mplayer.pause();
                    // Example with getNumber() = 2: normal pass, replay via seekToAndPlaySilent
                    // (count 1), seekToAndPlay pass, replay via seekToAndPlaySilent (count 2),
                    // then play continues from the sentence end and the state returns to 0.
                    if(LeadingCounter >=LeadSetting.getNumber()) {
                        seekToAndPlay(LeadingEnd);
                        LeadingState =0;
                    }else{
                        seekToAndPlay(LeadingStart-10);
                        LeadingState =1;
                    }
                }
                break;
            default:
                LeadingState=0;
        }
    }


    /**
     * Per-tick work: counts down the tap and tool-hide timers, fires a pending repeat, then either
     * monitors the current play mode or arms repeat once playback has stopped. Active is checked
     * between steps because RepeatPlay and the monitors can change state.
     */
    public void OnTimer() {
        if (!Active)
            return;

        // When the double-tap window of a tap outside every sentence expires, the tool-hide
        // counter is reloaded with its full 30 s.
        if (ClickElapse>0) {
            ClickElapse-=TIMER_INTERVAL;
            if (ClickElapse<=0 && LastPointSentID<0)
                Tool_Hide_Counter=Tool_Hide_INTERVAL;
        }

        if (Tool_Hide_Counter>0) {
            Tool_Hide_Counter-=TIMER_INTERVAL;
            if (Tool_Hide_Counter<=0) {}
        }

        if (!Active)
            return;

        // After the 1000 ms wait set by SeedRepeat runs out, the last play mode is restarted and
        // repeat returns to STOPPED.
        if (RepeatState==REPEATSTATE_WAITINGELAPSE) {
            if (RepeatElapse>0)
                RepeatElapse-=TIMER_INTERVAL;
            if (RepeatElapse<=0) {
                RepeatPlay();
                ResetRepeatState();
            }
        }

        if (!Active)
            return;

        if (mplayer!=null) {
            if (mplayer.isPlaying()) {
                // While playing with repeat on, the state is LISTENING so the first tick after
                // playback stops can seed a replay.
                if (RepeatOption) RepeatState=REPEATSTATE_LISTENING;
                SendMessage(1);
                LeadingCheck();
                switch (PlayType) {
                    case PLAYTYPE_CHAPTER:
                        MonitorChapter();
                        break;
                    case PLAYTYPE_SENTENCE:
                        MonitorSentence();
                        break;
                    case PLAYTYPE_path:
                        MonitorPath();
                        break;
                }
            } else {
                // For chapter play, a stop counts as the end only within 500 ms of the duration,
                // so a pause mid-chapter does not start a repeat; sentence and range play always
                // repeat.
                if (NeedMonitorRepeat()) {
                    if (PlayType==PLAYTYPE_CHAPTER) {
                        if (GetMPlayerPosition() >= mplayer.getDuration()-500)
                            SeedRepeat();
                    } else
                        SeedRepeat();
                }
                SendMessage(2);
            }
        }
    }


    private int FollowState=FOLLOWSTATE_NULL;
    private boolean RepeatOption=false;
    private boolean SetSpeedShow=false;
    private int RepeatElapse=0;
    private int RepeatState=0;
    private int PlayingSentenceIdx=-1;
    private int LeadingSentence=-1;
    private int LeadingEnd=-1;
    private int LeadingStart=-1;
    private int LeadingState=0;
    private int LeadingCounter;
    private int leadingSentence=0;
    private int leadingIndex=0;

    /**
     * Returns 10000 ms as a default when no sentence is playing or the chapter data is missing.
     */
    public int getPlayingSentenceLen() {
        if (PlayingSentenceIdx>=0 && Chapter!=null && Chapter.mHead!=null && Chapter.mHead.SentenceSeg != null)
            return Chapter.mHead.SentenceSeg[PlayingSentenceIdx].WavLen;
        return 10000;
    }
    /**
     * Pauses once the play position passes the end of the playing sentence, then sends a code that
     * depends on follow mode and autoRecord; only the follow-with-autoRecord case moves
     * FollowState to WAITINGRECORD.
     */
    public void MonitorSentence() {
        if (PlayingSentenceIdx<0)
            return;
        int temp_len=Chapter.mHead.SentenceSeg[PlayingSentenceIdx].WavLen;
        int temp_start=Chapter.mHead.SentenceSeg[PlayingSentenceIdx].WavStart;

        int Stop=temp_start+temp_len;

        int curPos = GetMPlayerPosition();
        mplayerCurpos=curPos;

        // Strictly greater, so the position must pass WavStart+WavLen, e.g. start 1000 and length
        // 500 pause at 1501 ms or later.
        if (curPos > Stop) {
            mplayer.pause();
            if(Chapter.mHead.FollowOption && autoRecord){
                FollowState=FOLLOWSTATE_WAITINGRECORD;
                SendMessage(4);
            }else if(Chapter.mHead.FollowOption && !autoRecord){
                SendMessage(10012);
            }
            else{
                SendMessage(10014);
            }
        }
        invalidate();
    }

    /**
     * Three overloads build a Message with optional arg1/arg2 and forward it to ControlHandler;
     * every path ends in the Message overload.
     */
    private void SendMessage(int MessageCode, int arg1, int arg2) {
        Message msg = new Message();
        msg.what=MessageCode;
        msg.arg1=arg1;
        msg.arg2=arg2;
        SendMessage(msg);
    }

    private void SendMessage(int MessageCode) {
        SendMessage(MessageCode, 0, 0);
    }

    private void SendMessage(Message msg) {
        // Messages are dropped while inactive, so codes sent before InitChapter or after Finish
        // never reach the caller.
        if (Active)
        {
            ControlHandler.sendMessage(msg);
        }
    }

    public void setPlayerSpeed(int speed){
        if(mplayer!=null){
            mplayer.setPlaybackSpeed(speed);
        }
    }

    /**
     * Pauses rather than resets the player and sets StopClicked, so the next Play starts from
     * position 0 in chapter mode.
     */
    public void Stop(){
        ResetFollowState();
        ResetRepeatState();
        if (mplayer!=null) mplayer.pause();
        StopClicked=true;
        PlayType=PLAYTYPE_CHAPTER;
        LastPlayType=PlayType;
        PlayingSentenceIdx=-1;
        Chapter.mHead.setPlayingButton(PlayingSentenceIdx);
        invalidate();
    }


    /**
     * Restarts whatever mode just ended: chapter play from the beginning, the same sentence, or
     * the same range.
     */
    private void RepeatPlay() {
        switch (PlayType){
            case PLAYTYPE_CHAPTER:
                Stop();
                Play();
                break;
            case PLAYTYPE_SENTENCE:
                PlaySentence();
                break;
            case PLAYTYPE_path:
                PlayPath();
                break;
        }
    }

    /**
     * Resumes an unfinished range played by PlaySentenceEn; otherwise switches to chapter mode,
     * seeks to 0 after Stop, and records the start pair used for position estimates.
     */
    public void Play() {
        if (mplayer!=null) {
            ResetFollowState();
            ResetRepeatState();
            Chapter.mHead.setPlayingButton(-1);

            // Example: range 5000..8000 ms paused at 6200 resumes at 6200 and PlayType stays the
            // range mode.
            if(LastPlayType==PLAYTYPE_path && GetMPlayerPosition()<currentVoiceStart+currentVoiceLength){
                //段落未播完，继续播放
            }else{
                PlayType = PLAYTYPE_CHAPTER;
                LastPlayType = PlayType;
                if (StopClicked) {
                    mplayer.seekTo(0);
                    StopClicked = false;
                }
                Milisecond_Playtime = mplayer.getCurrentPosition();
                Milisecond_Systemtime = System.currentTimeMillis();
            }
            leadingSentence=0;
            leadingIndex=0;
            mplayer.start();

            invalidate();
        }
    }

    public void Pause() {
        try {
            if (mplayer != null) {
                Chapter.mHead.setPlayingButton(-1);
                ResetFollowState();
                ResetRepeatState();
                if (mplayer.isPlaying()) mplayer.pause();
                invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ResetFollowState() {
        FollowState= FOLLOWSTATE_NULL;
    }

    /**
     * start is a 1-based sentence number and count the number of sentences; the audio from the
     * first sentence's start to the last one's end becomes the range mode target.
     */
    private boolean PlaySentenceEn(int start,int count) {
        leadingSentence=0;
        leadingIndex=0;
        // Example: start 3, count 2 uses indexes 2 and 3; count 0 makes the last index one below
        // the first, and an index out of bounds returns false without playing.
        int k1=start-1;
        int k2=start+count-1-1;
        if (k1 < 0 || k2 < 0 || k1 >= Chapter.mHead.SentenceSeg.length || k2 >= Chapter.mHead.SentenceSeg.length) {
            return false;
        }
        int CircleStart = Chapter.mHead.SentenceSeg[k1].WavStart;
        int CircleEnd = Chapter.mHead.SentenceSeg[k2].WavStart + Chapter.mHead.SentenceSeg[k2].WavLen;
        currentVoiceStart=CircleStart;
        currentVoiceLength=CircleEnd-CircleStart;
        // An empty or inverted range returns false and leaves the play type unchanged, though
        // currentVoiceStart/Length were already set.
        if (CircleEnd>CircleStart)
        {
            PlayTypeSents=true;
            PlayTypeSents_End=CircleEnd;
            PlayTypeSents_Start=CircleStart;
            PlayType=PLAYTYPE_path;
            LastPlayType=PlayType;
            SeekPos=CircleStart-10;
            seekToAndPlay(CircleStart-10);
            tapplaying=false;
            return true;
        }
        return false;
    }
    /**
     * Replays the stored range from 10 ms before its start; does nothing if no range was set by
     * PlaySentenceEn or playCurrentParagraph.
     */
    private void PlayPath() {
        if (PlayTypeSents){
            leadingSentence=0;
            leadingIndex=0;
            SeekPos=PlayTypeSents_Start-10;
            seekToAndPlay(PlayTypeSents_Start-10);
        }
    }

    /**
     * Adds elapsed seconds to the app-wide study time between calls; a gap over 180 s restarts
     * timing without adding, e.g. calls at 1000 s and 1100 s add 100.
     */
    private void calculateStudyTime(){
        if(startTime==0)
            startTime=System.currentTimeMillis()/1000;
        else{
            endTime=System.currentTimeMillis()/1000;
            if((endTime-startTime)>60*3){ //超过3分钟则重新计时
                endTime=0;
                startTime=System.currentTimeMillis()/1000;
            }else {
                App.app.setStudyTime(App.app.getStudyTime()+(endTime - startTime));
                startTime=System.currentTimeMillis()/1000;
            }
        }
    }

    /**
     * Restarts the sentence at PlayingSentenceIdx from 10 ms before its start; an index out of
     * range leaves the player paused.
     */
    private void PlaySentence() {
        if (mplayer!=null) {
            tapplaying=true;
            if (mplayer.isPlaying()){
                Pause();
            }
            if(PlayingSentenceIdx >= 0 && PlayingSentenceIdx<Chapter.mHead.SentenceSeg.length) {
                LSP_Bok_Content.LSP_Bok_Head.LSP_SentenceREC sentence = Chapter.mHead.SentenceSeg[PlayingSentenceIdx];
                // Clearing the range flag keeps a later PlayPath from replaying an older range.
                PlayTypeSents=false;
                SeekPos=sentence.WavStart-10;
                leadingSentence=0;
                leadingIndex=0;
                seekToAndPlay(sentence.WavStart-10);
                tapplaying=false;
            }
        }
    }

    /**
     * Per-tick chapter tracking: in follow mode it first lets MonitorSentence pause at the
     * sentence end, then updates the playing index from the position and keeps it on screen.
     */
    private void MonitorChapter() {
        // The non-short-circuit & still evaluates FollowOption when the state test is false; the
        // result is the same as &&.
        if (FollowState==FOLLOWSTATE_CHECKPOSITON & Chapter.mHead.FollowOption) {
            MonitorSentence();
            if (FollowState==FOLLOWSTATE_WAITINGRECORD) return;
        }

        int curPos = GetMPlayerPosition();
        mplayerCurpos=curPos;
        // A change of sentence rearms follow checking for the new one; -1 means the position lies
        // between sentences.
        int idx=PosToSentenceIdx(curPos);
        if (idx != PlayingSentenceIdx) {
            PlayingSentenceIdx=idx;
            FollowState= FOLLOWSTATE_CHECKPOSITON;
            invalidate();
        } else {
            if (PlayingSentenceIdx>=0)
                invalidate();
        }
        MonitorScroll();
    }

    /**
     * Range mode tracking: like MonitorChapter, but playback pauses once the position passes the
     * range end, and scrolling follows only while listenTestScroll is set.
     */
    private void MonitorPath(){
        int curPos = GetMPlayerPosition();

        if (FollowState==FOLLOWSTATE_CHECKPOSITON & Chapter.mHead.FollowOption) {
            // In follow mode, passing the range end also moves to WAITINGRECORD and asks for a
            // recording.
            if (curPos>PlayTypeSents_End) {
                mplayer.pause();
                if (Chapter.mHead.FollowOption) {
                    FollowState=FOLLOWSTATE_WAITINGRECORD;
                    SendMessage(4);
                }
                invalidate();
                return;
            }
            MonitorSentence();
            if (FollowState==FOLLOWSTATE_WAITINGRECORD) return;
        }
        if (curPos>PlayTypeSents_End) {
            mplayer.pause();
            invalidate();
            return;
        }

        mplayerCurpos=curPos;
        int idx=PosToSentenceIdx(curPos);
        if (idx != PlayingSentenceIdx) {
            PlayingSentenceIdx=idx;
            FollowState= FOLLOWSTATE_CHECKPOSITON;
            invalidate();
        } else {
            if (PlayingSentenceIdx>=0)
                invalidate();
        }
        // listenTestScroll starts true and is not changed by the code shown.
        if(listenTestScroll){MonitorScroll();}
    }

    /**
     * Linear search for the first sentence whose audio span contains the position, ends included,
     * so a shared boundary belongs to the earlier sentence; position 0 and gaps give -1.
     */
    private int PosToSentenceIdx(int posInMs) {
        int result = -1;
        if (posInMs == 0)
            return result;
        for (int i = 0; i < Chapter.mHead.SentenceSeg.length; i++) {
            LSP_Bok_Content.LSP_Bok_Head.LSP_SentenceREC sentence = Chapter.mHead.SentenceSeg[i];
            if ((posInMs >= sentence.WavStart) && (posInMs <= sentence.WavStart + sentence.WavLen)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Converts a screen touch into a page-unit square of side 12/ScaleRatio centred on the point,
     * e.g. ScaleRatio 2, x=100, OffsetX 50 gives side 6 and left edge 72.
     */
    private Rect getFingerRect(float x, float y){
        Rect fingerRect=new Rect();
        int fingerSize=(int)(12/ScaleRatio);
        fingerRect.left=(int)((OffsetX+x)/ScaleRatio-(fingerSize)/2);
        fingerRect.right=fingerRect.left+fingerSize;
        fingerRect.top=(int)((OffsetY+y)/ScaleRatio-(fingerSize)/2);
        fingerRect.bottom=fingerRect.top+fingerSize;
        return fingerRect;
    }

    private boolean sentenceVisible(int index){
        return Chapter.mHead.sentenceVisible(index);
    }

    /**
     * Hit test for a sentence: its up to four text lines, stopping at the first empty one, then
     * its picture if it has one.
     */
    private boolean intersects(Rect fingerRect, int index){
        LSP_Bok_Content.LSP_Bok_Head.LSP_SentenceREC sentence=Chapter.mHead.SentenceSeg[index];
        LSP_Bok_Content.LSP_Bok_Head.LinePoseRec[] linePositions = sentence.Position.ShowLines;
        for (int j = 0; j < 4; j++) {
            if (linePositions[j].Count <= 0)
                break;

            Rect lineRect = new Rect();
            lineRect.left = sentence.Position.left + linePositions[j].Rect.Left;
            lineRect.top = Chapter.mHead.getNewPanelTop(sentence.Position.top + linePositions[j].Rect.Top);
            lineRect.right=lineRect.left+linePositions[j].Rect.Wide;
            lineRect.bottom=lineRect.top+linePositions[j].Rect.Height;

            if (Rect.intersects(lineRect, fingerRect))
                return true;
        }

        if (sentence.Position.PictureNo>0 && sentence.Position.PictureNo <= Chapter.mHead.PicturesData.length) {
            LSP_Bok_Content.LSP_Bok_Head.PicturesRec pic = Chapter.mHead.PicturesData[sentence.Position.PictureNo - 1];
            // Pictures at least half the exercise height tall and as wide as the page are not
            // tappable, so large backdrops do not capture taps meant for other items.
            if (pic.height >= Chapter.mHead.exHeight/2 && pic.width>=Chapter.mHead.Width)
                return false;

            Rect lineRect = new Rect();
            lineRect.left = sentence.Position.left + sentence.Position.PicturePose.Left;
            lineRect.top = getNewTop(sentence.Position.top + sentence.Position.PicturePose.Top);
            lineRect.right=lineRect.left+pic.width;
            lineRect.bottom=lineRect.top+pic.height;

            if (Rect.intersects(lineRect, fingerRect))
                return true;
        }
        return false;
    }

	/**
	 * Returns {sentence index, TypeID, start, count, panel} for the first visible sentence hit;
	 * TypeID is -2 when the sentence has no Book_En entry, and all fields are -1 on a miss.
	 */
	private int[] PositionToSentenceIdx(float x, float y) {
        int[] result = {-1,-1,-1,-1,-1};

        Rect fingerRect=getFingerRect(x, y);
        for (int i = 0; i < Chapter.mHead.SentenceSeg.length; i++) {
            if (sentenceVisible(i) && intersects(fingerRect, i)) {
                result[0] = i;
                result[1] = -2;

                if(Chapter.mHead.Book_En!=null){
                    Book_EnREC Book_En = Chapter.mHead.Book_En[i];
                    if(Book_En != null){
                        result[1] = Book_En.TypeID;
                        result[2] = Book_En.SentenceStart;
                        result[3] = Book_En.SentenceCount;
                        result[4] = Book_En.ControlPanel;
                    }
                }
                break;
            }
        }

        return result;
    }


    /**
     * Scrolls so the playing sentence stays visible, or with no sentence playing, the current
     * exercise; sentences on hidden panels are left alone.
     */
    private void MonitorScroll() {
        if (PlayingSentenceIdx >= 0) {
            boolean needValidate=false;
            LSP_Bok_Content.LSP_Bok_Head.LSP_SentenceREC sentence = Chapter.mHead.SentenceSeg[PlayingSentenceIdx];

            if (Chapter.mHead.Book_En!=null) {
                Book_EnREC temp = Chapter.mHead.Book_En[PlayingSentenceIdx];
                // Skips a sentence whose panel is not the one drawn, or, with no panel drawn,
                // whose panel is hidden.
                if (temp!=null && ((Chapter.mHead.drawPanel && temp.LocatePanel!=Chapter.mHead.id_drawPanel) ||
                        (!Chapter.mHead.drawPanel && temp.LocatePanel!=0 && Chapter.mHead.Book_Panel[temp.LocatePanel-1].PanelVisible!=1)))
                    return;
                if(Chapter.mHead.Upset1 == -1 && Chapter.mHead.Upset2 == 0 && !Chapter.mHead.drawPanel && !Chapter.mHead.FollowOption)  return;
            }
            // Collects the sentence top and the lowest line bottom in page units, then scales both
            // to screen pixels.
            int top = getNewTop(sentence.Position.top);
            int bottom = top;
            for (int i = 0; i < 4; i++) {
                if (sentence.Position.ShowLines[i].Count <= 0)
                    break;
                if (sentence.Position.top + sentence.Position.ShowLines[i].Rect.Top +
                        sentence.Position.ShowLines[i].Rect.Height > bottom)
                    bottom = getNewTop(sentence.Position.top) + sentence.Position.ShowLines[i].Rect.Top +
                            sentence.Position.ShowLines[i].Rect.Height;
            }

            top = (int)(top * ScaleRatio);
            bottom = (int)(bottom * ScaleRatio);

            int tempHeight = DisplayHeight;

            // In follow mode 100 dp of screen height are excluded from the usable height.
            if (Chapter.mHead.FollowOption)
                tempHeight -= Common.dip2px(mContext, 100);

            // Example: usable height 900, OffsetY 0, sentence bottom plus font height at 870 is
            // past 840, so OffsetY becomes top-300, putting the sentence a third down; fling
            // stops.
            if ((int)(sentence.Position.FrontHeight*ScaleRatio)+bottom >OffsetY+tempHeight-60) {
                setOffsetYValue(top - tempHeight / 3);
                Scroll_Y_Speed=0;
            }
            else if(top<OffsetY){
                setOffsetYValue(top - tempHeight / 3);
                Scroll_Y_Speed=0;
            }

            // Horizontally the view moves by a whole screen width when the sentence starts off the
            // right edge, or jumps left to its start.
            int left = (int)(sentence.Position.left * ScaleRatio);
            if (left > OffsetX + DisplayWidth) {
                OffsetX += DisplayWidth;
                needValidate=true;
            } else if (left < OffsetX) {
                OffsetX=left;
                needValidate=true;
            }

            if (needValidate) {
                invalidate();
            }

        }else if(Chapter.mHead.ExerciseHead!=null && Chapter.mHead.ExerciseHead.CurExercise>=0) {
            int top = Chapter.mHead.ExerciseHead.ExerciseData[Chapter.mHead.ExerciseHead.CurExercise].top;
            top = (int) (getNewTop(top) * ScaleRatio);
            setOffsetYValue(top - DisplayHeight / 3);
        }
    }

    /**
     * Repeat is armed only with repeat on, playback seen as listening, and no recording pending.
     */
    private boolean NeedMonitorRepeat() {
        return RepeatOption && FollowState!=FOLLOWSTATE_WAITINGRECORD && RepeatState==REPEATSTATE_LISTENING;
    }

    private void SeedRepeat() {
        RepeatState=REPEATSTATE_WAITINGELAPSE;
        RepeatElapse=RepeatInterval;
    }

    private void ResetRepeatState() {
        RepeatState=REPEATSTATE_STOPPED;
    }

    /**
     * Clamps offsets to 0..(scaled content size - view size), never below 0; the content height
     * depends on whether a panel, exercise-only follow mode or the full page is shown.
     */
    private void CheckContentOffset() {
        if (OffsetX<0)
            OffsetX=0;
        else {
            // Example: page width 720, ScaleRatio 1.5, view 1080 wide gives 0, so no horizontal
            // scroll when fitted.
            int maxOffsetX = (int)(Chapter.mHead.Width*ScaleRatio-getWidth());
            if (maxOffsetX<0) maxOffsetX=0;
            if (OffsetX>maxOffsetX)
                OffsetX=maxOffsetX;
        }

        if (OffsetY<0)
            OffsetY=0;
        else {
            int showHeight;
            if (Chapter.mHead.drawPanel) {
                Book_PanelREC Book_Panel=Chapter.mHead.Book_Panel[Chapter.mHead.id_drawPanel-1];
                showHeight=Book_Panel.ShowPose.Height;

            } else if (!Chapter.mHead.ExerciseShowWithText && Chapter.mHead.FollowOption){
                showHeight=Chapter.mHead.exHeight;
            }else {
                showHeight=Chapter.mHead.bokHeight;
            }

            int maxOffsetY = (int)(showHeight*ScaleRatio - getHeight());
            if (maxOffsetY<0) maxOffsetY=0;
            if (OffsetY > maxOffsetY)
                OffsetY=maxOffsetY;
        }
    }

    /**
     * Colours for normal reading: normal, currently heard part, and already-heard part of the
     * playing sentence.
     */
    private final int Color_Normal=0xff000000;
    private final int Color_Playing=0xffff0000;
    private final int Color_Working=0xff0000ff;

    /**
     * Follow-mode colours for unread, playing and scored sentences.
     */
    private final int Color_Gendu_Normal= Color.parseColor("#666666");//0xFF666666
    private final int Color_Gendu_Playing= Color.parseColor("#FF6600");//0xFFFF6600
    private final int Color_Gendu_Readed= Color.parseColor("#1a1a1a");//0xFF1A1A1A

    /**
     * Keeps only the RGB channels, forcing full opacity, e.g. 0x00336699 becomes 0xFF336699.
     */
    protected  int GetDelphiColor(int color) {
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Draws the picture attached to an exercise text unless it is hidden, with its top mapped
     * through getNewTop.
     */
    protected void DrawExerciseBack(Canvas canvas, int index) {
        LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseTextRec mText=Chapter.mHead.ExerciseHead.ExerciseText[index];
        if (mText.PictureNo>0 && !mText.hide) {
            int x=mText.left+mText.PicturePose.Left;//global
            int y=mText.top+mText.PicturePose.Top;//global
            LSP_Bok_Content.LSP_Bok_Head.PicturesRec pic=Chapter.mHead.PicturesData[mText.PictureNo-1];
            ccDrawPic(canvas, x, getNewTop(y), pic);
        }
    }

    /**
     * Tool pictures are counted from the end of the picture list: tool 1 is the last picture, tool
     * 4 is four from the end.
     */
    private void DrawToolPicture(Canvas canvas, int x, int y, int toolIndex){
        if (toolIndex>0 && toolIndex<= Chapter.mHead.PicturesData.length) {
            //工具图片位于图片列表末尾
            LSP_Bok_Content.LSP_Bok_Head.PicturesRec pic=Chapter.mHead.PicturesData[Chapter.mHead.PictureCount-toolIndex];
            ccDrawPic(canvas, x, getNewTop(y), pic);
        }
    }


    /**
     * A paragraph with no segments draws the same tool picture through drawPicS, which also
     * receives the scroll offset, scale and paragraph-with-text flag.
     */
    protected void DrawExerciseParagraph(Canvas canvas, int index) {
        LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseParagraphRec mParagraph=Chapter.mHead.ExerciseHead.ExerciseParagraph[index];
        if(mParagraph.SegCount<=0){
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            Chapter.mHead.PicturesData[Chapter.mHead.PictureCount-4].drawPicS(
                    canvas, mParagraph.left, mParagraph.top, paint, this,OffsetY,ScaleRatio,
                    Chapter.mHead.ExerciseHead.paragraphWithText);
        }else
            DrawToolPicture(canvas, mParagraph.left,mParagraph.top, 4);
    }

    /**
     * Draws each stored line of an exercise text, cut from the text by GBK byte offsets; an
     * invalid text index or hidden text draws nothing.
     */
    protected void DrawExerciseText(Canvas canvas, int index) {
        LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseTextRec mText=Chapter.mHead.ExerciseHead.ExerciseText[index];
        if (mText.TextLn<0 || mText.TextLn>=Chapter.mHead.Sentences.length || mText.hide)
            return;

        String text = Chapter.mHead.Sentences[mText.TextLn];

        for (int j = 0; j < mText.Lines.length; j++) {
            LSP_Bok_Content.LSP_Bok_Head.LinePoseRec linePosition = mText.Lines[j];
            // An empty line ends drawing of this text, so later lines are never drawn.
            if (linePosition.Count <= 0)
                return;
            try {
                String lineText = GetStrByBytes(text,linePosition.Start - 1, linePosition.Count);
                int x = mText.left + linePosition.Rect.Left;//global
                int y = mText.top + linePosition.Rect.Top;//global

                ccDrawTextOut(canvas, x, getNewTop(y), lineText, GetDelphiColor(mText.Color),
                        mText.FontName, mText.FontStyle, mText.FontHeight);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the chosen option with the picture second from the end; the option slot is
     * ExerciseStyle minus the given value.
     */
    protected void DrawChoiceAnswer(Canvas canvas, int[] idxy){
        LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseDataRec EData=Chapter.mHead.ExerciseHead.ExerciseData[idxy[0]];

        int exerciseType=EData.ExerciseStyle;

        ccDrawPic(canvas, EData.left + EData.SelectionPose[exerciseType-idxy[1]].left, EData.top + EData.SelectionPose[exerciseType-idxy[1]].top,
                Chapter.mHead.PicturesData[Chapter.mHead.PictureCount-2]);

    }

    /**
     * Draws the answer field: choice exercises use the page background (white when none is set),
     * wrong revealed answers a light red, and correct ones add the tick picture.
     */
    private void DrawExerciseDataAnswer(Canvas canvas,
                                        LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseDataRec EData){
        int testColor=GetDelphiColor(Chapter.mHead.ExerciseHead.TestColor);
        if(EData.ExerciseStyle > 0){
            if (Chapter.mHead.BackColor==0){
                testColor=Color.WHITE;
            }else{
                testColor=GetDelphiColor(Chapter.mHead.BackColor);
            }
        }
        if (EData.showAnswer) {
            String answer = EData.TrueAnswer;
            // Both strings are trimmed, so "B " and "B" count as the same answer.
            if(!answer.trim().equals(EData.CurAnswer.trim())){
                testColor=0xffff6060;
            }else {
                DrawToolPicture(canvas,EData.left,EData.top,3);
            }
        }

        ccDrawTextOutAns(canvas, EData.left, EData.top, EData.AnswerPose, testColor,
                EData.CurAnswer, 0xff000000, EData.fontName,
                EData.FontStyle, EData.FontHeight);
    }


    /**
     * Draws one exercise by style: negative tick-only styles, text-entry styles, one to five
     * options, and the line-matching style.
     */
    protected void DrawExerciseData(Canvas canvas, int index) {
        LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseDataRec EData=Chapter.mHead.ExerciseHead.ExerciseData[index];
        String TrueAnswer = EData.TrueAnswer;
        int exerciseType=EData.ExerciseStyle;

        switch (exerciseType){
            case -12:case -11:case -10:case -9: case -8:
                if (EData.showAnswer && EData.CurAnswer.equals(EData.TrueAnswer))
                    DrawToolPicture(canvas,EData.left,EData.top,3);
            break;
            // For the exercise being edited, the inline box is moved onto its field each frame.
            case -3: case 0: case -1:
                DrawExerciseDataAnswer(canvas,EData);
                if (Chapter.mHead.ExerciseHead.CurExercise==index && EData.canEdit){
                    MoveEdit(EditSmall, EData.left, EData.top, EData.AnswerPose, TrueAnswer,VISIBLE);
                }
                break;
            // CurAnswer's first character minus 'A' is the chosen option, e.g. "C" is option 2;
            // that option gets tool picture 2 and the others tool picture 1.
            case 1: case 2:case 3:case 4:case 5:
                int indexCur = -1;
                if (EData.CurAnswer.length()>0)
                    indexCur = ((int)EData.CurAnswer.charAt(0)) - 65;
                for (int i = 1; i <= exerciseType; i++) {
                    LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseDataRec EData_sub = EData;
                    int left = EData_sub.left + EData_sub.SelectionPose[i - 1].left;
                    int top = EData_sub.top + EData_sub.SelectionPose[i - 1].top;
                    DrawToolPicture(canvas, left, top, (indexCur==(i-1))?2:1);
                }
                DrawExerciseDataAnswer(canvas,EData);
                break;
            // CurAnswer holds a 1-based option number; a line is drawn from the answer field
            // centre to that option, and a non-numeric value is caught and skips the drawing.
            case -4:
                try{
                    if(EData.CurAnswer.length()>0) {
                        int resIndex = Integer.valueOf(EData.CurAnswer);
                        if (resIndex > 0) {
                            Paint paint = new Paint();
                            paint.setStrokeWidth(4);
                            paint.setColor(Color.BLUE);

                            int x1 = EData.left + EData.AnswerPose.Left + EData.AnswerPose.Wide / 2;
                            int y1 = getNewTop(EData.top + EData.AnswerPose.Top + EData.AnswerPose.Height / 2);
                            int x2 = EData.left + EData.SelectionPose[resIndex - 1].left;
                            int y2 = getNewTop(EData.top + EData.SelectionPose[resIndex - 1].top);
                            canvas.drawLine(x1, y1, x2, y2, paint);
                        }
                        if (EData.showAnswer && EData.CurAnswer.equals(EData.TrueAnswer))
                            DrawToolPicture(canvas, EData.left, EData.top, 3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Draws in layers: backdrop pictures, texts, fields, then paragraph icons only when Sign is 2,
     * and finally the drag line while an object is being dragged.
     */
    protected void DrawExercise(Canvas canvas, int Sign) {
        for (int i = 0; i < Chapter.mHead.ExerciseHead.ExerciseTextCount; i++) {
            DrawExerciseBack(canvas, i);
        }

        for (int i = 0; i < Chapter.mHead.ExerciseHead.ExerciseTextCount; i++) {
            DrawExerciseText(canvas, i);
        }

        for (int i = 0; i < Chapter.mHead.ExerciseHead.ExerciseDataCount; i++) {
            DrawExerciseData(canvas, i);
        }
        if (Sign == 2) {
            for (int i = 0; i < Chapter.mHead.ExerciseHead.ExerciseParagraphCount; i++) {
                DrawExerciseParagraph(canvas, i);
            }
        }

        if (objectMove){
            Paint paint=new Paint();
            paint.setColor(Color.BLUE);
            paint.setStrokeWidth(4);
            canvas.drawLine(DragX, DragY, TouchX, TouchY, paint);
        }
    }

    /**
     * Both overloads fill a rectangle with one colour; the second offsets a stored rectangle by
     * l,t.
     */
    protected void ccDrawRect(Canvas canvas, int l, int t, int r, int b, int c) {
        Paint paint=new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        paint.setColor(c);

        Rect rect=new Rect();
        rect.set(l, t, r, b);

        canvas.drawRect(rect, paint);
    }

    protected void ccDrawRect(Canvas canvas, int l, int t,
                              LSP_Bok_Content.LSP_Bok_Head.TextRectRec TextRec, int c) {
        Paint paint=new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(c);

        Rect rect=new Rect();
        rect.set(TextRec.Left+l, TextRec.Top+t,TextRec.Wide+TextRec.Left+l, TextRec.Height+TextRec.Top+t );
        canvas.drawRect(rect, paint);
    }

    /**
     * Skips pictures outside the visible band in page units with a 20 unit margin, e.g. OffsetY
     * 200, ScaleRatio 2, height 800 shows 100..500, so a picture with t=530 is skipped.
     */
    protected void ccDrawPic(Canvas canvas, int l, int t,
                             LSP_Bok_Content.LSP_Bok_Head.PicturesRec pic) {
        if ((OffsetY+getHeight())/ScaleRatio<t-20 || OffsetY/ScaleRatio>pic.height+t+20)
            return;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        pic.drawPic(canvas, l, t, paint, this,OffsetY, ScaleRatio);
    }


    protected void ccDrawTextOut(Canvas canvas, int l, int t, String txt, int c, int fn,
                                 int fs, int fh) {
        // Same visible-band culling as ccDrawPic, using the font height instead of a picture
        // height.
        if ((OffsetY+getHeight())/ScaleRatio<t-20 || OffsetY/ScaleRatio>t+fh+20)
            return;

        Paint paint=getPaint(c,fn,fs,fh);

        ccDrawTextOut(canvas, l, t, txt, paint);
    }

    protected void ccDrawTextOut(Canvas canvas, float x, float y, String txt,
                                 Paint paint) {
        // The ascent is negative, so subtracting it moves the baseline down and makes y the top of
        // the text.
        canvas.drawText(txt,x, y-paint.getFontMetrics().ascent, paint);
    }

    /**
     * Builds the answer rectangle in page units, with the top mapped through getNewTop, and draws
     * the text fitted into it.
     */
    protected void ccDrawTextOutAns(Canvas canvas, int l, int t,
                                    LSP_Bok_Content.LSP_Bok_Head.TextRectRec TextRec,
                                    int backColor, String txt, int c, int fn,
                                    int fs, int fh){
        Paint paint=getPaint(c,fn,fs,fh);
        Rect rect=new Rect();
        rect.set(TextRec.Left+l, TextRec.Top+getNewTop(t), TextRec.Wide+TextRec.Left+l,
                TextRec.Height+TextRec.Top+getNewTop(t));
        ccDrawTextOut(canvas, rect, backColor, txt, paint);
    }

    /**
     * Renders the text on a bitmap four times larger and scales it into the rectangle, so the
     * answer text is sized by the box rather than the font height.
     */
    protected void ccDrawTextOut(Canvas canvas, Rect rect, int backColor, String txt,
                                 Paint paint) {
        if (rect.width()>0 && rect.height()>0) {
            int fontColor=paint.getColor();
            paint.setColor(backColor);
            canvas.drawRect(rect, paint);

            Bitmap bmp=Bitmap.createBitmap(rect.width()*4,rect.height()*4,Bitmap.Config.RGB_565);
            Canvas canvas1=new Canvas(bmp);
            canvas1.drawRect(0,0,rect.width()*4,rect.height()*4, paint);
            canvas1.drawText(txt, 0, 0, paint);

            paint.setColor(fontColor);
            // Scaling the text size by four changes the passed paint, so callers hand in a paint
            // they do not reuse.
            paint.setTextSize(paint.getTextSize()*4);
            canvas1.drawText(txt, 0, -paint.getFontMetrics().ascent, paint);
            canvas.drawBitmap(bmp, new Rect(0,0,bmp.getWidth(), bmp.getHeight()), rect, paint);
            bmp.recycle();
        }
    }

    /**
     * New paint on every call: colour, typeface by style, height in page units, and text narrowed
     * to 85% width.
     */
    private static Paint getPaint(int c, int fn, int fs, int fh) {
        Typeface typeface = getFontTypeface(fn, fs);
        Paint paint = new Paint();
        paint.setColor(c);
        paint.setTextScaleX(0.85f);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(fh);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        return paint;
    }

    /**
     * Paints a white base, stacks the backdrop pictures top to bottom, blanks the area below a
     * drawn panel, then draws each visible sentence's picture.
     */
    protected void DrawBackGround(Canvas canvas) {
        ccDrawRect(canvas, 0, 0, Chapter.mHead.Width+100, Chapter.mHead.bokHeight+100, 0xFFFFFFFF);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        int i, top = 0;
        if (Chapter.mHead.BackPictureCount>0 && Chapter.mHead.PicturesData!=null) {
            for (i = 0; i < Chapter.mHead.BackPictureCount; i++) {
                LSP_Bok_Content.LSP_Bok_Head.PicturesRec pic = Chapter.mHead.PicturesData[i];

                ccDrawPic(canvas, 0, Chapter.mHead.getNewPanelTop(top), pic);

                top += pic.height;
            }
        }

        // In panel mode everything below the panel's height is covered in white up to 2000x3000
        // page units.
        if (Chapter.mHead.drawPanel && Chapter.mHead.id_drawPanel>0) {
            paint.setColor(0xffffffff);
            canvas.drawRect(0, Chapter.mHead.Book_Panel[Chapter.mHead.id_drawPanel-1].ShowPose.Height, 2000, 3000, paint);
        }

        for (i = 0; i < Chapter.mHead.SentenceSeg.length; i++) {
            if (!sentenceVisible(i))
                continue;

            LSP_Bok_Content.LSP_Bok_Head.LSP_SentenceREC sentence = Chapter.mHead.SentenceSeg[i];

            // A sentence whose button toggled showChangePicture draws its alternate picture
            // instead.
            int picNo = sentence.Position.PictureNo;
            if (Chapter.mHead.Book_En != null && Chapter.mHead.Book_En[i] != null && Chapter.mHead.Book_En[i].showChangePicture && Chapter.mHead.Book_En[i].ChangePictureNo > 0) {
                picNo = Chapter.mHead.Book_En[i].ChangePictureNo;
            }

            if (picNo > 0 && picNo <= Chapter.mHead.PicturesData.length) {
                LSP_Bok_Content.LSP_Bok_Head.PicturesRec pic = Chapter.mHead.PicturesData[picNo - 1];

                int x = sentence.Position.left + sentence.Position.PicturePose.Left;//global
                int y = sentence.Position.top + sentence.Position.PicturePose.Top;//global

                ccDrawPic(canvas, x, Chapter.mHead.getNewPanelTop(y), pic);
            }
        }
    }

    private int mplayerCurpos;

    /**
     * Returns {colour, highlight offset}: the playing sentence gets the playing colour and a GBK
     * byte offset for how much of its text has been heard.
     */
    private int[] getCurTextPos(int i,String text){
        LSP_SentenceREC sentence=Chapter.mHead.SentenceSeg[i];
        int[] res=new int[2];
        res[0]=Color_Normal;
        int CurTextPos=0;
        if (PlayingSentenceIdx==i){
            res[0]=Color_Playing;
            int CurWavPos = mplayerCurpos - sentence.WavStart;
            if (sentence.WavLen>0) {
                // Example: 20 characters, WavLen 4000, 1000 ms into the sentence gives 5
                // characters, clamped to 0..length.
                CurTextPos = text.length() * CurWavPos / sentence.WavLen;
                if (CurTextPos>text.length())
                    CurTextPos=text.length();
                if (CurTextPos<0) CurTextPos = 0;

                int CurTextOffset = 0;
                // Converts the character count into GBK bytes, stepping two bytes per negative
                // lead byte, e.g. "ab" plus one Chinese character is 3 characters and 4 bytes.
                try {
                    byte[] tempB = text.substring(0, CurTextPos).getBytes("GBK");
                    for (CurTextOffset = 0; CurTextOffset < tempB.length; CurTextOffset++) {
                        if (tempB[CurTextOffset] < 0) {
                            if (CurTextOffset + 1 >= tempB.length)
                                break;
                            CurTextOffset++;
                        }
                    }
                    CurTextPos=CurTextOffset;
                } catch (UnsupportedEncodingException e) {
                    CurTextPos = 0;
                }
            }
        }
        res[1]=CurTextPos;
        return res;
    }

    /**
     * Colours one line: color1 for unheard, color2 for heard, color3 or color4 for other sentences
     * with or without score data; a line containing the highlight point is drawn in two parts.
     */
    private void drawSentence(int i,int CurTextPos,String lineText,String text,LinePoseRec linePosition,Canvas canvas,Paint paint,
                              float x,float y,int color1,int color2,int color3,int color4){
        if (PlayingSentenceIdx==i) {
            if (linePosition.Start>CurTextPos){
                paint.setColor(color1);
            }
            else {
                // Start is a 1-based byte offset, so the heard part is CurTextPos-Start+1 bytes
                // and the rest the remaining Count bytes.
                if ((linePosition.Start+linePosition.Count)>CurTextPos) {
                    paint.setColor(color2);
                    String lineText1 = GetStrByBytes(text,linePosition.Start - 1,
                            CurTextPos - linePosition.Start + 1);
                    String lineText2 = GetStrByBytes(text,CurTextPos,
                            linePosition.Count - (CurTextPos - linePosition.Start + 1));
                    // The unheard part is placed so it ends where the whole line ends, using the
                    // width of the full line minus its own width.
                    float w1 = paint.measureText(lineText);
                    float w2 = paint.measureText(lineText2);
                    ccDrawTextOut(canvas, x, y, lineText1, paint);
                    paint.setColor(color1);
                    ccDrawTextOut(canvas, x + w1 - w2, y, lineText2, paint);
                    return;
                }else{
                    paint.setColor(color2);
                }
            }
        }else{
            if (Chapter.mHead.getSentenceScoreData(i)==null)
                paint.setColor(color3);
            else
                paint.setColor(color4);
        }
        ccDrawTextOut(canvas, x, y, lineText, paint);
    }

    /**
     * Draws only while active; refreshes sizes if the width changed, clamps offsets, then draws in
     * page units under scale and translate.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!Active)
            return;

        if (DisplayWidth !=getWidth())
            ResetDisplaySize();

        CheckContentOffset();
        canvas.save();

        // Scale first, then translate by the offset divided by ScaleRatio, so OffsetX/OffsetY stay
        // in screen pixels.
        canvas.scale(ScaleRatio,ScaleRatio);
        canvas.translate(-OffsetX/ScaleRatio, -OffsetY/ScaleRatio);

        Paint paint=new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // Three layouts: text only; text with exercises on top; or exercises alone on the chapter
        // background colour, which returns early and skips sentence text.
        if (Chapter.mHead.ExerciseHead==null){
            DrawBackGround(canvas);
        }else if(Chapter.mHead.ExerciseShowWithText){
            DrawBackGround(canvas);
            if (!Chapter.mHead.drawPanel)
                DrawExercise(canvas,1);
        }else{
            ccDrawRect(canvas,  0, 0, Chapter.mHead.Width + 100,
                    Chapter.mHead.bokHeight + 100, GetDelphiColor(Chapter.mHead.BackColor));
            if (Chapter.mHead.drawPanel || Chapter.mHead.FollowOption){
                DrawBackGround(canvas);
            }else{
                DrawExercise(canvas,2);
                canvas.restore();
                Clicked=false;
                checkShowHintRect();
                return;
            }
        }

        for (int i = 0; i < Chapter.mHead.SentenceSeg.length; i++) {
            if (!sentenceVisible(i))
                continue;

            LSP_Bok_Content.LSP_Bok_Head.LSP_SentenceREC sentence = Chapter.mHead.SentenceSeg[i];
            // Sentences whose text is null for the current language and follow mode are skipped.
            String text = Chapter.mHead.getSentenceText(i,showChinese,Chapter.mHead.FollowOption);

            if (text==null) continue;

            int[] resCurTextPos=getCurTextPos(i,text);
            int CurTextPos=resCurTextPos[1];

            paint=getPaint(resCurTextPos[0],sentence.Position.frontName,sentence.Position.FrontStyle,sentence.Position.FrontHeight);

            for (int j = 0; j < 4; j++) {
                LSP_Bok_Content.LSP_Bok_Head.LinePoseRec linePosition = sentence.Position.ShowLines[j];
                if (linePosition.Count <= 0) break;
                try {
                    String lineText = GetStrByBytes(text, linePosition.Start - 1, linePosition.Count);
                    float x = (float) (Math.round(sentence.Position.left + linePosition.Rect.Left) * 1.0);
                    float y = Chapter.mHead.getNewPanelTop(sentence.Position.top) + linePosition.Rect.Top;
                    float y1 = Chapter.mHead.getNewPanelTop(sentence.Position.top);
                    // Lines outside the visible band (20 unit margin) are skipped without drawing.
                    if ((OffsetY+getHeight())/ScaleRatio<y-20 || OffsetY/ScaleRatio>sentence.Position.FrontHeight+y+20)
                        continue;

                    if (!Chapter.mHead.FollowOption){
                        drawSentence(i,CurTextPos,lineText,text,linePosition,canvas,paint,x, y,
                                Color_Playing,Color_Working,Color_Normal,Color_Normal);
                    }else{
                        //跟读
                        if(j==0 && Chapter.mHead.getSentenceScore(i)>=0){
                            // The score picks a star picture: 80 or more high, 50..79 middle,
                            // below 50 low; it sits above the first line, clamped to the page top.
                            int score=Chapter.mHead.getSentenceScore(i);
                            Resources res = getResources();
                            Bitmap bmp_t;
                            if(score>=80)
                                bmp_t = BitmapFactory.decodeResource(res, R.drawable.img_gendu_star_level_high);
                            else if(score>=50)
                                bmp_t = BitmapFactory.decodeResource(res, R.drawable.img_gendu_star_level_mid);
                            else
                                bmp_t = BitmapFactory.decodeResource(res, R.drawable.img_gendu_star_level_low);
                            // Dividing by ScaleRatio cancels the canvas scale, so the star keeps
                            // its bitmap size on screen.
                            bmp_t=Common.scaleBitmap(bmp_t,1/ScaleRatio);
                            float bgY=y1-bmp_t.getHeight();
                            if (bgY<0) bgY=0;
                            canvas.drawBitmap(bmp_t,x,bgY,paint);
                        }
                        drawSentence(i,CurTextPos,lineText,text,linePosition,canvas,paint,x, y,
                                Color_Gendu_Normal,Color_Gendu_Playing,Color_Gendu_Normal,Color_Gendu_Readed);
                    }
                }catch (Exception e){
                    // A failure on one line is logged and the remaining lines still draw.
                    Log.e("ondraw:(i,j)","Exception ("+String.valueOf(i)+", "+String.valueOf(j)+")");
                }
            }
        }

        // After restoring the canvas, Clicked is cleared and any hint rectangle is reported.
        canvas.restore();
        if (!Chapter.mHead.drawPanel){
            DrawHint(canvas);
        }
        Clicked=false;
        checkShowHintRect();
    }

    /**
     * While no finger is down and not in follow mode, a hint rectangle is converted to screen
     * pixels and sent with code 55 and its kind under "k"; fling stops.
     */
    private void checkShowHintRect(){
        if (!mouseIsDowned) {
            Rect r1 = Chapter.mHead.getHintRect(this);
            if (r1 != null && !Chapter.mHead.FollowOption) {
                Scroll_Y_Speed=0;
                Bundle data=new Bundle();
                data.putInt("l", (int) (r1.left * ScaleRatio - OffsetX));
                data.putInt("t", (int) (r1.top * ScaleRatio - OffsetY));
                data.putInt("r", (int) (r1.right * ScaleRatio - OffsetX));
                data.putInt("b", (int) (r1.bottom * ScaleRatio - OffsetY));
                data.putInt("k", Chapter.mHead.CurHintType);
                Message msg = new Message();
                msg.what = 55;
                msg.setData(data);
                SendMessage(msg);
            }
        }
    }

    /**
     * All tops pass through the header's getNewTop, which maps stored tops to drawn positions.
     */
    private  int  getNewTop(int top){
        return Chapter.mHead.getNewTop(top);
    }

    private boolean InDebug=false;

    /**
     * Debug overlay of scroll, play and sentence values; drawn only when InDebug is true.
     */
    private void DrawHint(Canvas canvas) {
        if (!InDebug)
            return;

        Paint paint=new Paint();
        paint.setColor(0xffff0000);
        Typeface typeface = Typeface.create("serif", Typeface.NORMAL);
        paint.setTextSize(20);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);

        String str;
        int height=30;
        str=MyString.Format("OffsetX:{0}", OffsetX);
        canvas.drawText(str, 0, getNewTop(height), paint);

        height+=30;
        str=MyString.Format("OffsetY:{0}", OffsetY);
        canvas.drawText(str, 0, getNewTop(height), paint);

        height+=30;
        str=MyString.Format("isVerticalScrollBarEnabled:{0}",isVerticalScrollBarEnabled());
        canvas.drawText(str, 0, getNewTop(height), paint);

        height+=30;
        str=MyString.Format("Clicked:{0}",Clicked);
        canvas.drawText(str, 0, getNewTop(height), paint);

        height+=30;
        str=MyString.Format("PlayType:{0}",PlayType);
        canvas.drawText(str, 0, getNewTop(height), paint);

        height+=30;
        str=MyString.Format("SeekPos:{0}",SeekPos);
        canvas.drawText(str, 0, getNewTop(height), paint);

        height+=30;
        str= MyString.Format("PicCnt:{0}", Chapter.mHead.BackPictureCount);
        canvas.drawText(str, 0, getNewTop(height), paint);

        height+=30;
        str=MyString.Format("ID:{0}", Chapter.mHead.BokId);
        canvas.drawText(str, 0, getNewTop(height), paint);

        height+=30;
        str=MyString.Format("PlayingSentenceIdx:{0}",PlayingSentenceIdx);
        canvas.drawText(str, 0, getNewTop(height), paint);

        if (PlayingSentenceIdx>=0) {
            LSP_Bok_Content.LSP_Bok_Head.LSP_SentenceREC sentence=Chapter.mHead.SentenceSeg[PlayingSentenceIdx];

            height+=30;
            str=MyString.Format("EnWaveStart:{0}", sentence.WavStart );
            canvas.drawText(str, 0, getNewTop(height), paint);

            height+=30;
            str=MyString.Format("EnWaveLen:{0}", sentence.WavLen );
            canvas.drawText(str, 0, getNewTop(height), paint);

            height+=30;
            str = MyString.Format("sentenceLeft:{0}", sentence.Position.left);
            canvas.drawText(str, 0, getNewTop(height), paint);

            height+=30;
            str=MyString.Format("sentenceTop:{0}",sentence.Position.top);
            canvas.drawText(str, 0, getNewTop(height), paint);
        }
    }

    /**
     * Cuts a substring by GBK byte offset and length: the offset is clamped to the last byte and
     * the length to the bytes left; empty text gives "".
     */
    private String GetStrByBytes(String text, int offset, int len) {
        String result="";
        try {
            byte[] buf=text.getBytes("GBK");
            // Example: "ab" plus two Chinese characters is 6 bytes; offset 2, length 2 yields the
            // first Chinese character.
            if (buf.length>0) {
                if (offset>=buf.length)
                    offset=buf.length-1;

                int i=len;
                if (len>buf.length-offset)
                    i=buf.length-offset;

                result = new String(buf, offset, i,"GBK");
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    //拖动事件
    private float TouchX=0;
    /**
     * TouchX/TouchY hold the latest finger point in screen pixels, but during a drag they are
     * rewritten as the line end in page units; ClickX/ClickY keep the press point for tap tests.
     */
    private float TouchY=0;
    private float ClickX=0;
    private float ClickY=0;
    private float DragX=0;
    private float DragY=0;

    /**
     * objectMoveList holds packed target*10000+index entries for every exercise under the press.
     */
    private boolean objectMove=false;
    private ArrayList<Integer> objectMoveList=new ArrayList<>();

    /**
     * On press, finds exercise fields or options under the finger; if any, the drag starts from
     * the average of their anchors, in page units.
     */
    public void checkObjectMoveDown(){
        Rect fingerRect=getFingerRect(TouchX, TouchY);
        if (Chapter.mHead.ExerciseHead!=null){
            int mX=0,mY=0;
            objectMoveList.clear();
            for(int i=0;i<Chapter.mHead.ExerciseHead.ExerciseDataCount;i++){
                LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseDataRec EData=
                        Chapter.mHead.ExerciseHead.ExerciseData[i];
                int res=Chapter.mHead.checkMouseExerciseData(fingerRect,EData);
                if(res>=0){
                    // An option anchors at its top-left corner, the answer field at its centre.
                    if(res>0){
                        mX+=EData.left + EData.SelectionPose[res-1].left;
                        mY+=EData.top + EData.SelectionPose[res-1].top;
                    }else{
                        mX+=EData.left + EData.AnswerPose.Left + EData.AnswerPose.Wide / 2;
                        mY+=EData.top + EData.AnswerPose.Top + EData.AnswerPose.Height / 2;
                    }
                    objectMoveList.add(res*Object_Move_Step+i);
                    objectMove=true;
                }
            }
            // Averaging uses integer division, so anchors are truncated before getNewTop.
            if(objectMove && objectMoveList.size()>0){
                DragX=mX/objectMoveList.size();
                DragY=getNewTop(mY/objectMoveList.size());
                TouchX=DragX;TouchY=DragY;
                invalidate();
            }
            else{
                objectMove=false;
            }
        }
    }

    /**
     * On release, a field dragged onto an option stores that option's number, or an option dragged
     * onto the field stores its own number; the first match ends the search.
     */
    public void checkObjectMoveUp(){
        if (objectMove) {
            objectMove=false;
            Rect fingerRect=getFingerRect(TouchX, TouchY);
            for(int i=0;i<objectMoveList.size();i++) {
                LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseDataRec EData =
                        Chapter.mHead.ExerciseHead.ExerciseData[objectMoveList.get(i) % Object_Move_Step];
                int res = Chapter.mHead.checkMouseExerciseData(fingerRect, EData);
                if (res >= 0) {
                    // Dropping a field on a field or an option on an option is not an answer and
                    // the search continues.
                    if (objectMoveList.get(i)/Object_Move_Step==0 && res>0){
                        EData.CurAnswer=""+res;
                    }
                    else if(objectMoveList.get(i)/Object_Move_Step>0 && res==0){
                        EData.CurAnswer=""+ objectMoveList.get(i)/Object_Move_Step;
                    } else continue;
                    invalidate();
                    return;
                }
            }

            invalidate();
        }
    }

    /**
     * While dragging, the line end snaps to a valid target under the finger; otherwise the finger
     * point is converted to page units.
     */
    public void checkObjectMoveMove(){
        {
            Rect fingerRect=getFingerRect(TouchX, TouchY);
            for(int i=0;i<objectMoveList.size();i++) {
                LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseDataRec EData =
                        Chapter.mHead.ExerciseHead.ExerciseData[objectMoveList.get(i) % Object_Move_Step];
                int res = Chapter.mHead.checkMouseExerciseData(fingerRect, EData);
                if (res >= 0) {
                    if (objectMoveList.get(i)/Object_Move_Step==0 && res>0){
                        TouchX=EData.left + EData.SelectionPose[res-1].left;
                        TouchY=getNewTop(EData.top + EData.SelectionPose[res-1].top);
                    }else if(objectMoveList.get(i)/Object_Move_Step>0 && res==0){
                        TouchX=EData.left + EData.AnswerPose.Left + EData.AnswerPose.Wide / 2;
                        TouchY=getNewTop(EData.top + EData.AnswerPose.Top + EData.AnswerPose.Height / 2);
                    }
                    else continue;
                    invalidate();
                    return;
                }
            }
            TouchX=(TouchX+OffsetX)/ScaleRatio;
            TouchY=(TouchY+OffsetY)/ScaleRatio;
            invalidate();
        }
    }



    /**
     * Set on a tap and cleared after the next frame draws.
     */
    private boolean Clicked=false;

    /**
     * Screen size cached by ResetDisplaySize; MonitorScroll and SetScaleRatio read it.
     */
    private int DisplayWidth=100;
    private int DisplayHeight=100;

    /**
     * Remaining double-tap window in ms; a tap outside sentences within it counts as a double tap.
     */
    private int ClickElapse=0;
    private int Tool_Hide_Counter=0;
    private boolean SeekToPlay=false;
    private int SeekToPlayPos=0;
    private int SeekPos=0;

    /**
     * Screen pixels per page unit, kept between ScaleRatio_Min (page fits width) and
     * ScaleRatio_Max.
     */
    float ScaleRatio=1;
    private float ScaleRatio_Max=1;
    private float ScaleRatio_Min=1;
    /**
     * 0 at minimum, 2 at maximum, 1 in between; ResetDisplaySize keeps the view at the same end of
     * the range after a size change.
     */
    private int CurScaleRatioState=0;

    /**
     * PlayType selects the monitor OnTimer runs; LastPlayType lets Play resume an unfinished
     * range.
     */
    private int PlayType=PLAYTYPE_CHAPTER;
    private int LastPlayType=0;
    /**
     * Range bounds in ms used by MonitorPath and PlayPath, valid while PlayTypeSents is true.
     */
    private boolean PlayTypeSents=false;
    private int PlayTypeSents_Start=0;
    private int PlayTypeSents_End=0;
    private boolean ScaleMaximized=false;

    /**
     * Press records the point and tries to start a drag; move drags or scrolls; release finishes a
     * drag and treats a move under 16 px on each axis as a tap, otherwise starts a fling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float distance=16;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mouseIsDowned=true;
                TouchX = event.getX();
                TouchY = event.getY();
                ClickX=TouchX;
                ClickY=TouchY;
                Scroll_Y_Speed=0;
                checkObjectMoveDown();
                break;
            case MotionEvent.ACTION_MOVE:
                if(objectMove){
                    TouchX = event.getX();
                    TouchY = event.getY();
                    checkObjectMoveMove();
                    break;
                }
                float x = event.getX();
                float y = event.getY();
                float scrollByX = x - TouchX;
                float scrollByY = y - TouchY;
                TouchX = x;
                TouchY = y;
                // OffsetX is set directly here but gets clamped along with Y inside
                // setOffsetYValue, except when Y does not change.
                OffsetX = (int)(OffsetX-scrollByX);
                Last_OffsetY_Change=-scrollByY;
                setOffsetYValue((int)(OffsetY-scrollByY));
                break;
            case MotionEvent.ACTION_UP:
                mouseIsDowned=false;
                TouchX = event.getX();
                TouchY = event.getY();
                checkObjectMoveUp();
                // Taps are ignored while a sentence seek is in progress.
                if (Math.abs(ClickX - TouchX) < distance && Math.abs(ClickY - TouchY) < distance) {
                    if(!tapplaying) {
                        Clicked = true;
                        OnClick();

                        // Example: two taps outside sentences within 1200 ms zoom; a tap on a
                        // sentence clears the window so it never starts a double tap.
                        if (LastPointSentID < 0) {
                            if (ClickElapse > 0) {
                                OnDoubleClick();
                                ClickElapse = 0;
                            } else
                                ClickElapse = DOUBLECLICK_INTERVAL;
                        } else
                            ClickElapse = 0;
                    }
                }else{
                    Clicked=false;
                    // The last move's Y change becomes the fling speed for the scroll timer.
                    Scroll_Y_Speed=Last_OffsetY_Change;
                }
        }
        return true;
    }


    /**
     * A double tap outside every sentence switches between fit-to-width and maximum zoom.
     */
    private void OnDoubleClick() {
        if (PositionToSentenceIdx(ClickX, ClickY)[0]<0){
            if (ScaleMaximized){
                SetScaleRatio(ScaleRatio_Min);
            }else
                SetScaleRatio(ScaleRatio_Max);
            ScaleMaximized=!ScaleMaximized;
        }
    }

    /**
     * Clamps the scale, then rescales the offsets so the tapped point moves toward the screen
     * centre.
     */
    public void SetScaleRatio(float value) {

        if (value<ScaleRatio_Min)
            value = ScaleRatio_Min;
        else if (value>ScaleRatio_Max)
            value = ScaleRatio_Max;


        // Example: OffsetX 0, width 1000, tap at 700, zoom 1 to 1.5 gives (0-(500-700))*1.5 = 300.
        int newX=(int)((OffsetX-(DisplayWidth/2-ClickX))*value/ScaleRatio);
        int newY=(int)((OffsetY-(DisplayHeight/2-ClickY))*value/ScaleRatio);

        ScaleRatio=value;
        if (ScaleRatio==ScaleRatio_Min)
            CurScaleRatioState=0;
        else if (ScaleRatio==ScaleRatio_Max)
            CurScaleRatioState=2;
        else
            CurScaleRatioState=1;

        setOffsetXYValue(newX,newY);
    }

    private void hideAnswerHint(){
        answerHint.setVisibility(INVISIBLE);
    }

    /**
     * Routes a tap in priority order: a sentence or button, then an exercise field or option, then
     * an exercise paragraph icon, else it toggles the tools.
     */
    private void OnClick() {
        int[] idx=PositionToSentenceIdx(ClickX, ClickY);
        int[] idChoice = PosToChoiceAnswerId(ClickX, ClickY);
        LastPointSentID=idx[0];
        hideAnswerHint();
        if (idx[0]>=0) {
            // Outside follow mode TypeID picks the action: 8 toggles a panel, 6 reveals answers, 5
            // opens a panel, 3 plays a sentence range; others play the tapped sentence.
            if (idx[1] == 8 && !Chapter.mHead.FollowOption) {
                showPanel(idx[4], idx[0]);
            } else if (idx[1] ==6 && !Chapter.mHead.FollowOption) {
                showExerciseAnswer(idx[2],idx[3],idx[0]);
            } else if (idx[1] ==5 && !Chapter.mHead.FollowOption) {
                // Starting from the chapter's WavLength and 0, min and max over sentences located
                // in the controlled panel give its audio span; with no match the length is
                // negative and playCurrentParagraph returns.
                int voice_start = Chapter.mHead.WavLength;
                int voice_end = 0;
                Book_EnREC Book_En_Current = Chapter.mHead.Book_En[idx[0]];
                for (int i = 0; i < Chapter.mHead.SentenceSeg.length; i++) {
                    LSP_SentenceREC sentence=Chapter.mHead.SentenceSeg[i];
                    Book_EnREC Book_En=Chapter.mHead.Book_En[i];
                    if (Book_En != null && Book_En.LocatePanel == Book_En_Current.ControlPanel) {
                        voice_start = Math.min(voice_start,sentence.WavStart);
                        voice_end = Math.max(voice_end, sentence.WavStart + sentence.WavLen);
                    }
                }
                currentVoiceStart = voice_start;
                currentVoiceLength = voice_end - voice_start;

                if (mplayer != null) {
                    if (mplayer.isPlaying()) {
                        Stop();
                    }
                }

                setId_drawPanel(idx[4]);

            } else if (idx[1] == 3 && !Chapter.mHead.FollowOption) {
                if (Chapter.mHead.Book_En[idx[0]].showChangePicture) {
                    SendMessage(20);
                } else {
                    PlayingSentenceIdx = idx[0];
                    PlaySentenceEn(idx[2], idx[3]);
                    Chapter.mHead.setPlayingButton(PlayingSentenceIdx);
                }
            } else if(Chapter.mHead.FollowOption){
                // In follow mode a followable sentence is played once without auto-record; -2
                // starts the guided session.
                int id=Chapter.mHead.checkFollowSentence(idx[0]);
                if (id>=0){
                    autoRecord=false;
                    PlayingSentenceIdx=idx[0];
                    PlayType=PLAYTYPE_SENTENCE;
                    PlaySentence();
                    SendMessage(10013);
                    alreadyPlayParagraph=false;
                    invalidate();
                } else if (id==-2){
                    startReadStudy();
                }
            } else {
                PlayingSentenceIdx = idx[0];
                PlayType = PLAYTYPE_SENTENCE;
                PlaySentence();
                alreadyPlayParagraph=false;
                invalidate();
            }
        }else if(idChoice[0] != -1 && idChoice[1] != -1 && !Chapter.mHead.FollowOption){
            LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseDataRec EData=Chapter.mHead.ExerciseHead.ExerciseData[idChoice[0]];

            // A tap on an editable field opens the box for it; otherwise the box hides at once and
            // a revealed field shows its hint.
            if (EData.canEdit && idChoice[1]==0) {
                setCurExercise(idChoice[0]);
            } else {
                needHide=true;
                setCurExercise(-1);
                if (EData.showAnswer && idChoice[1]==0) {
                    showAnswerHint(idChoice[0]);
                }
            }
            invalidate();
        }else if (checkParagraphClick()) {
            invalidate();
        } else {
            // Sends 8 or 7 depending on the tool visibility flag and then flips it.
            SendMessage(toolShow?8:7);
            toolShow=!toolShow;
            setCurExercise(-1);
        }
    }

    /**
     * A non-zero id opens that 1-based panel, saving the scroll position and jumping to the top; 0
     * closes it and restores the saved position.
     */
    public void setId_drawPanel(int id_drawPanel){
        Chapter.mHead.id_drawPanel=id_drawPanel;
        Chapter.mHead.updateFollowSentences(id_drawPanel);
        if (id_drawPanel!=0) {
            Chapter.mHead.drawPanel = true;

            OffsetX_Record=OffsetX;
            OffsetY_Record=OffsetY;

            SendMessage(10);

            Last_OffsetY_Change_Record=Last_OffsetY_Change;
            scroll(0,0,0);
        }else {
            Chapter.mHead.drawPanel = false;
            scroll(OffsetX_Record, OffsetY_Record, Last_OffsetY_Change_Record);
        }
        invalidate();
        SendMessage(876,1,0);
    }

    /**
     * Toggles a 1-based panel between hidden (0) and shown (1) and sets the tapped button's
     * alternate picture to match.
     */
    private void showPanel(int panelIndex, int buttonId){
        if (panelIndex>0 && panelIndex<=Chapter.mHead.Book_Panel_Count) {
            Chapter.mHead.Book_Panel[panelIndex - 1].PanelVisible =
                    (Chapter.mHead.Book_Panel[panelIndex - 1].PanelVisible + 1) % 2;
            if(buttonId>=0 && buttonId<Chapter.mHead.Book_En.length) {
                Chapter.mHead.Book_En[buttonId].showChangePicture =
                        (Chapter.mHead.Book_Panel[panelIndex - 1].PanelVisible == 1);
            }
            invalidate();
        }
    }

    /**
     * Reveals or hides count answers from 1-based start; the new value is the opposite of the
     * first one's, and revealed fields become read-only.
     */
    private void showExerciseAnswer(int start, int count, int buttonIndex){
        setCurExercise(-1);

        if (count>0) {
            boolean value=!Chapter.mHead.ExerciseHead.ExerciseData[start-1].showAnswer;

            if (Chapter.mHead.Book_En!=null) {
                if(buttonIndex >= 0 && buttonIndex < Chapter.mHead.Book_En.length) {
                    Chapter.mHead.Book_En[buttonIndex].showChangePicture = value;
                }
            }

            for (int i=start-1;i<start-1+count;i++){
                LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseDataRec EData=
                        Chapter.mHead.ExerciseHead.ExerciseData[i];
                EData.showAnswer=value;
                EData.canEdit=!value;
            }
            invalidate();
        }
    }

    /**
     * Only in exercise-only layout with no panel: the paragraph icon's kind selects play a range
     * (0), reveal answers (1) or open the paragraph as a panel (2).
     */
    private boolean checkParagraphClick(){
        int[] idParagraph;
        boolean result=false;
        if(Chapter.mHead.ExerciseHead!=null && !Chapter.mHead.ExerciseShowWithText
                && !Chapter.mHead.drawPanel){
            idParagraph=Chapter.mHead.intersectsExerciseParagraph(getFingerRect(ClickX, ClickY));
            if(idParagraph[0]>=0){
                switch (idParagraph[1]){
                    case 0:
                        PlayingSentenceIdx=0;
                        PlaySentenceEn(idParagraph[2],idParagraph[3]);
                        break;
                    case 1:
                        showExerciseAnswer(idParagraph[2],idParagraph[3],-1);
                        break;
                    case 2:
                        currentVoiceStart = Chapter.mHead.ExerciseHead.ExerciseParagraph[idParagraph[0]].wavStart;
                        currentVoiceLength = Chapter.mHead.ExerciseHead.ExerciseParagraph[idParagraph[0]].wavLen;
                        if (mplayer != null) {
                            if (mplayer.isPlaying()) {
                                Stop();
                            }
                        }
                        // Paragraphs are opened as panels by 1-based id, hence index + 1.
                        setId_drawPanel(idParagraph[0] + 1);
                        break;
                }
                result=true;
            }
        }
        return result;
    }

    /**
     * Resumes the paragraph when it was already started and not finished; otherwise starts its
     * stored span as a range from 10 ms early.
     */
    public void playCurrentParagraph(){
        if (mplayer!=null) {
            Chapter.mHead.setPlayingButton(-1);
            leadingSentence=0;
            leadingIndex=0;
            if (alreadyPlayParagraph && GetMPlayerPosition() < currentVoiceStart + currentVoiceLength) {
                mplayer.start();
            } else {
                int CircleStart = currentVoiceStart;
                int CircleEnd = currentVoiceStart + currentVoiceLength;

                // An empty or negative span returns without playing.
                if (CircleEnd<=CircleStart)
                    return;

                PlayTypeSents=true;
                PlayTypeSents_End=CircleEnd;
                PlayTypeSents_Start=CircleStart;
                PlayType=PLAYTYPE_path;
                SeekPos=CircleStart-10;
                seekToAndPlay(CircleStart-10);
                tapplaying=false;
                alreadyPlayParagraph=true;
            }
            invalidate();
        }
    }

    /**
     * Zeroes the last Y change so no stale fling speed survives the jump.
     */
    private void scroll(int OffsetX_, int OffsetY_,float Last_OffsetY_Change){
        this.Last_OffsetY_Change=0;
        setOffsetXYValue(OffsetX_,OffsetY_);
    }

    /**
     * Returns {exercise index, hit kind} for the first exercise the tap hits, or {-1,-1}.
     */
    private int[] PosToChoiceAnswerId(float x,float y){
        //得到答案和题
        int[] result={-1,-1};
        Rect fingerRect=getFingerRect(x, y);
        if(Chapter.mHead.ExerciseHead!=null) {
            for (int i = 0; i < Chapter.mHead.ExerciseHead.ExerciseDataCount; i++) {
                LSP_Bok_Content.LSP_Bok_Head.ExerciseHeadRec.ExerciseDataRec EData =
                        Chapter.mHead.ExerciseHead.ExerciseData[i];
                int res = Chapter.mHead.checkClickExerciseData(fingerRect, EData);
                if (res >= 0) {
                    result[0] = i;
                    result[1] = res;
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!isInEditMode())
            ResetDisplaySize();

    }

    /**
     * Recomputes the fit-to-width scale and the zoom limits, keeps the same end of the range, and
     * rescales OffsetY to match.
     */
    public void ResetDisplaySize() {
        DisplayWidth=getWidth();
        DisplayHeight=getHeight();
        // Example: view 1080 and page 720 give min 1.5, max 2.25; view 540 and page 1080 give min
        // 0.5, max 0.75 raised to 1.
        ScaleRatio_Min=FloatDiv(DisplayWidth,Chapter.mHead.Width);
        ScaleRatio_Max=ScaleRatio_Min*1.5f;
        if (ScaleRatio_Max<1)
            ScaleRatio_Max=1;
        float BackRatio=ScaleRatio;
        if (CurScaleRatioState==0) {
            ScaleRatio=ScaleRatio_Min;
        }else if(CurScaleRatioState==2){
            ScaleRatio=ScaleRatio_Max;
        }
        if (ScaleRatio < ScaleRatio_Min)
            ScaleRatio = ScaleRatio_Min;

        if (ScaleRatio > ScaleRatio_Max)
            ScaleRatio = ScaleRatio_Max;

        // The old offset is divided by the previous ratio, so the same page point stays at the top
        // after the change.
        setOffsetYValue((int)(OffsetY/BackRatio*ScaleRatio));
    }

    private float FloatDiv(float a, float b) {
        return a/b;
    }

    /**
     * Returns 0 without a player; because the state is set to 1 first, the result is the player's
     * reported position.
     */
    private int GetMPlayerPosition() {
        Getposition_State=1;
        if (mplayer==null) return 0;
        if (Getposition_State == 1) {
            return mplayer.getCurrentPosition();
        } else if (Getposition_State == 2) {
            return (int)((System.currentTimeMillis()-Milisecond_Systemtime)*playSpeed+Milisecond_Playtime);
        } else {
            int t1=(int) (mplayer.getCurrentPosition()-Milisecond_Playtime);
            int t2=(int) (System.currentTimeMillis()-Milisecond_Systemtime);
            int bakstate;
            if (t1<t2*2/3)
                bakstate=2;
            else
                bakstate=1;
            if (t1>10000) {
                Getposition_State=bakstate;
            }
            else if (t1>2000) {
                if (t1>t2*5/6) Getposition_State=bakstate;
            }

            if (bakstate==1)
                return mplayer.getCurrentPosition();
            else
                return (int)((System.currentTimeMillis()-Milisecond_Systemtime)+Milisecond_Playtime);
        }
    }

    /**
     * Decodes the chapter's MP3 into a fixed wav file in app storage and returns its path;
     * InitChapter uses the same file name.
     */
    private String Getmp3FileName(LSP_Bok_Content chapter) {
        Mp3FileDecoder mm=Mp3FileDecoder.instance();
        String WavFN = "Temp_LSP_100e.wav";
        mm.decodeFile(mContext, Chapter.mHead.Filename, WavFN);

        return mContext.getFileStreamPath(WavFN).toString();
    }

    /**
     * Binds the chapter and message handler, prepares the shared player on the chapter file,
     * rescales sentence audio positions, then activates; without a player it does nothing.
     */
    public void InitChapter(LSP_Bok_Content chapter,
                            Handler controlHandler) {
        if (mplayer!=null) {
            Chapter = chapter;
            ControlHandler=controlHandler;
            mplayer.reset();
            try {
                mplayer.setDataSource(mContext.getFileStreamPath(Chapter.mHead.Filename).
                        toString(), mContext.getFileStreamPath("Temp_LSP_100e.wav").toString());
                mplayer.prepare();

                // A factor k starts at 4 and doubles or halves until wavlength1*k lies between
                // wavlength*2.2 and wavlength*7.5; e.g. 10000 and 1000 end at k=32.
                int wavlength=(Chapter.mHead.kmp3DataEnd-1024)/5;
                int wavlength1=Chapter.mHead.WavStart+Chapter.mHead.WavLength;
                if (Chapter.mHead.Upset1 > 100 && Chapter.mHead.Upset2 > 100 &&
                        Chapter.mHead.Upset1+Chapter.mHead.Upset2>wavlength1)
                    wavlength1=Chapter.mHead.Upset1+Chapter.mHead.Upset2;
                int k = 4;
                if (Chapter.mHead.PictureCount<=0 ||
                        (Chapter.mHead.Upset1 > 100 && Chapter.mHead.Upset2 > 100 &&
                                Chapter.mHead.Upset1 + Chapter.mHead.Upset2 == wavlength1)) {
                    while (wavlength*2.2>wavlength1*k){
                        k*=2;
                    }
                    while (wavlength*7.5<wavlength1*k){
                        k/=2;
                    }
                }
                Chapter.mHead.ChangeWavposByDisp(k);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Activation happens even if preparing the player threw.
            Active = true;
            SendMessage(876,1,0);
        }
    }

    /**
     * A sentence is hidden when its TypeID is 4 or its panel has style 2 and is not shown; indexes
     * beyond Book_En are visible.
     */
    public boolean isHiddenPanel(LSP_Bok_Content data, int index){
        if (data.mHead.Book_En != null && data.mHead.Book_En.length > index){
            Book_EnREC book_en = data.mHead.Book_En[index];
            if (book_en != null) {
                if(book_en.TypeID == 4){
                    return true;
                }
                int locatePanel = book_en.LocatePanel;
                if(locatePanel != 0){
                    Book_PanelREC bookPanelREC =  data.mHead.Book_Panel[locatePanel - 1];
                    if(bookPanelREC.PanelStyle == 2 && bookPanelREC.PanelVisible != 1){
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Both seek helpers cast to int and set SeekToPlay; they differ only in the start call made on
     * the player.
     */
    public void seekToAndPlay(long SeekPos) {
        if (mplayer!=null) {
            SeekToPlay = true;
            mplayer.seekTo((int)SeekPos);
            mplayer.start();
        }
    }
    public void seekToAndPlaySilent(long SeekPos){
        if(mplayer != null){
            SeekToPlay = true;
            mplayer.seekTo((int)SeekPos);
            mplayer.start(true);
        }
    }

    /**
     * Enabling creates new timers each time; disabling cancels those timers.
     */
    public void SetActive(boolean active) {
        Active=active;
        if (!Active) {
            mTimer.cancel();
            mTimerScroll.cancel();
        } else
            SetTimerTask( );
    }

    public boolean ToggleRepeatOtion() {
        RepeatOption=!RepeatOption;
        ResetRepeatState();
        return RepeatOption;
    }

    public void setRepeat(boolean repeat){
        RepeatOption=repeat;
        ResetRepeatState();
    }

    /**
     * When the chapter has no Chinese text, the flag is forced off and code 12 is sent.
     */
    public boolean ToggleLanguageOtion() {
        showChinese=!showChinese;
        if (!Chapter.mHead.CheckChinese()) {
            showChinese=false;
            SendMessage(12);
        }
        return showChinese;
    }

    public boolean ToggleFollowOption(boolean value) {
        Chapter.mHead.FollowOption=value;
        hideAnswerHint();

        return Chapter.mHead.FollowOption;
    }

    /**
     * Clears follow state as a side effect before reporting follow mode.
     */
    public boolean FollowOption() {
        ResetFollowState();
        return Chapter != null && Chapter.mHead!=null && Chapter.mHead.FollowOption;
    }

    public boolean isFollowOption(){
        return Chapter != null && Chapter.mHead!=null && Chapter.mHead.FollowOption;
    }

    public boolean RepeatOtion() {
        return RepeatOption;
    }

    public void ToggleSpeedOtion() {
        SetSpeedShow = !SetSpeedShow;
    }

    public boolean SpeedOtion() {
        return SetSpeedShow;
    }

    public void ResetTool_Hide_Counter() {
        Tool_Hide_Counter=Tool_Hide_INTERVAL;
    }

    public boolean LanguageOtion() {
        return showChinese;
    }

    /**
     * Resumes after a recording: chapter mode plays on, and range mode plays only if not past its
     * end, then restores the range mode.
     */
    public void FollowDone() {
        if(Active) {
            ResetFollowState();
            if (PlayType == PLAYTYPE_CHAPTER) {
                Play();
            } else if (PlayType == PLAYTYPE_path) {
                int curPos = GetMPlayerPosition();

                if (curPos <= PlayTypeSents_End) {
                    Play();
                    PlayType = PLAYTYPE_path;
                }
            }
        }
    }


    /**
     * The static player is cleared before release, so the next view builds a new one.
     */
    public void Finish() {
        Active=false;
        mTimer.cancel();
        mTimerScroll.cancel();

        Mp3AudioTrack player = mplayer;
        mplayer=null;
        if (player!=null) {
            player.stop();
            player.release();
        }
    }

    public void restoreState(){
        setId_drawPanel(0);
    }

    private int genduID=-1;
    /**
     * genduID keeps the sentence index at pause time.
     */
    public void pauseReadStudy(){
        Chapter.mHead.pauseFollowSentence();
        genduID=PlayingSentenceIdx;
        Pause();
    }

    /**
     * autoRecord makes MonitorSentence request a recording when each sentence ends.
     */
    public void startReadStudy(){
        autoRecord=true;
        startRecordPlay(Chapter.mHead.getNextFollowSentence());
    }

    public void restudySentence(){
        restudyYetSentence();
    }

    /**
     * -1 keeps PlayingSentenceIdx, so the current sentence is studied again.
     */
    public void restudyYetSentence(){
        autoRecord=true;
        startRecordPlay(-1);
    }

    /**
     * When no follow sentence is left, the session ends with scoring instead.
     */
    public void nextSentenceStudy(){
        autoRecord=true;
        int id=Chapter.mHead.getNextFollowSentence();
        if(id >= 0)
            startRecordPlay(id);
        else
            countScore();
    }

    private boolean cancelTask=false;
    public void playSentence(int id){
        if (id>=0)
            PlayingSentenceIdx = id;
        PlayType=PLAYTYPE_SENTENCE;
        PlaySentence();
    }
    /**
     * Sets the sentence (a negative id keeps the current one), scrolls to it, sends 14, and plays
     * it.
     */
    private void startRecordPlay(int id){
        cancelTask=true;

        if (id>=0)
            PlayingSentenceIdx=id;
        PlayType=PLAYTYPE_SENTENCE;
        MonitorScroll();
        SendMessage(14);
        PlaySentence();
        invalidate();
    }

    /**
     * Scores the session and sends code 13 with the total in arg1 and a bundle holding the JSON
     * summary, panel, total and sentence count.
     */
    private void countScore(){
        cancelTask=true;
        ReportScoreData reportScoreData=new ReportScoreData();
        int totalScore=Chapter.mHead.countSentenceScore(reportScoreData);
        Chapter.mHead.countWordScore(reportScoreData);
        Bundle data=new Bundle();
        data.putString("summary",new Gson().toJson(reportScoreData));
        data.putInt("panel", Chapter.mHead.id_drawPanel);
        data.putInt("score",totalScore);
        data.putInt("count",Chapter.mHead.listFollowSentenceIds.size());
        data.putInt("function", 1);

        Message msg = new Message();
        msg.what = 13;
        msg.arg1=totalScore;
        msg.setData(data);
        SendMessage(msg);
    }

    /**
     * Paths are keyed by the playing index, so they must be set while that sentence is current.
     */
    public void setRecordPath(String path){
        sentenceRecordPath.put(PlayingSentenceIdx, path);
    }

    public String getRecordPath(){
        return sentenceRecordPath.get(PlayingSentenceIdx);
    }

    public void setSentenceWordScoreData(List<DealSentenceBean.SentBean> sent,int totalScore){
        Chapter.mHead.setSentenceScore(PlayingSentenceIdx,sent,totalScore);
        invalidate();
    }

    public List<DealSentenceBean.SentBean> getSentenceScoreData(){
        return Chapter.mHead.getSentenceScoreData(PlayingSentenceIdx);
    }

    public int getSentenceTotalScore(){
        int score= Chapter.mHead.getSentenceScore(PlayingSentenceIdx);
        if(score<0) score=0;
        return score;
    }

    public String getCurrentSentence(){
        return Chapter.mHead.getSentenceString(PlayingSentenceIdx);
    }

    public int getTimesRead(){
        return Chapter.mHead.getTimesRead(PlayingSentenceIdx);
    }

    public void countRereadTime(){
        Chapter.mHead.countRereadTime(PlayingSentenceIdx);
    }

    /**
     * Prefixes the header's progress text with a fixed label.
     */
    public String getFollowHint(){
        return "\u8fdb\u5ea6: "+Chapter.mHead.getFollowHint();
    }

    /**
     * Reports the playing index as 1-based, so 0 means no sentence.
     */
    public int getCurrentSentenceId(){
        return PlayingSentenceIdx+1;
    }

    public void resetFollState() {
        FollowState= FOLLOWSTATE_NULL;
    }

    /**
     * Arms repeat listening; ResetRepeatState stops it.
     */
    public void armRepeatListening() {
        // Takes effect only with RepeatOption on; once playback stops, OnTimer then starts the
        // 1000 ms wait before replay.
        RepeatState = REPEATSTATE_LISTENING;
    }
}
