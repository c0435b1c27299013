/*
 * Fragment that shows a text's content view, controls its audio playback and runs a read-along
 * loop. The loop records the learner, uploads the recording, shows word and sentence scores, and
 * then moves to the next sentence or repeats the current one. ChapterHandler receives events from
 * the content view, which gets it in InitChapter, and from this class's own timer and player
 * callbacks; it forwards some codes to the parent handler given to the constructor. RecordHandler
 * receives state messages from the shared Recorder, and a finished file goes through postWavFile
 * and dealSentence and then back to RecordHandler. The flags Playing, studying, waitingPlayDone
 * and cancleGoOn, the Timer in timerNextSentence and the MediaPlayer in playerForRecord are shared
 * across these paths. Most public methods use Content_View, which is bound only in onCreateView.
 */
package com.evvino.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.util.Handler_Inject;
import com.bumptech.glide.Glide;
import com.evvino.R;
import com.evvino.application.App;
import com.evvino.application.StringHandler;
import com.evvino.common.DealSentenceBean;
import com.evvino.lsp.LSP_Bok_Content;
import com.evvino.lsp.LSP_Bok_Content_View;
import com.evvino.lsp.Recorder;
import com.evvino.lsp.ShowHintChecker;
import com.evvino.ui.VerticalSeekBar;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

// 阅读
@SuppressLint("ValidFragment")
public class PlayerFragment extends BaseFragment implements View.OnClickListener, android.widget.CompoundButton.OnCheckedChangeListener {

    /**
     * Without a parent, this creates a plain Handler on the constructing thread so hParentHandler
     * is never null. A plain Handler's default handleMessage does nothing, so forwarded codes are
     * dropped. When Android re-creates the fragment it uses this constructor, so the handler
     * passed to the other constructor is not kept.
     */
    public PlayerFragment() {
        this.hParentHandler = new Handler();
    }

    /**
     * The parent receives the codes forwarded from ChapterHandler (10, 12, 13, 55, 876, 10014) and
     * code 10020 from the tool button.
     */
    public PlayerFragment(Handler handler) {
        hParentHandler = handler;
    }

    /**
     * Target for every message this fragment passes upward. No code here posts to it before a
     * constructor has set it.
     */
    Handler hParentHandler;

    // 播放停止暂停个按钮，所处的位置
    private LinearLayout ToolPanel;

    LinearLayout layout_read_study_score_low;
    ImageView img_read_study_voice;
    TextView tv_read_study_progress;
    Button btn_read_study_start;
    private ImageView button_tool, button_speed;
    private VerticalSeekBar seekbar_playspeed;
    private LinearLayout layout_speed_button;
    RelativeLayout layout_read_study_dialog_score;
    ProgressBar progressBar_record;
    TextView tv_player_read_sentence;
    ImageView img_player_read_playrecord, img_read_study_score_level, img_read_study_sentence_score, img_sentence_score;
    RelativeLayout layout_player_bottom_fun, layout_player_gendu_current_score;
    LinearLayout layout_read_study_fun;

    /**
     * Set by message 1 and by the play button. Cleared by message 2, only when no recorder exists,
     * and by PauseChapterView(true). SetPlayButtonImage reads it to choose the pause or the
     * play/follow icon and label.
     */
    private boolean Playing = false;  // ...播放中
    /**
     * True while the read-study loop runs. Only then do recorder state messages update the voice
     * icon and progress bar, message 56 advances to the next sentence, and the score animation
     * restarts a low-scoring sentence.
     */
    private boolean studying = false;

    private ImageView ImageButton_Follow;
    private ImageView ImageButton_Language, ImageButton_Stop, ImageButton_Play,
            ImageButton_ShowHint;
    private ImageView button_repeat;

    private LSP_Bok_Content_View Content_View;
    private LSP_Bok_Content Chapter;
    private EditText EditSmall;
    private EditText EditBig;
    private TextView answerHint;
    private TextView label_tip, label_play, tx1;

    private String recordPath = "";

    /**
     * RecordHandler looks for the finished WAV here, under the name it gets in the "wav" bundle
     * entry, before uploading it.
     */
    private String fileDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath()
            + File.separator
            + "ebeaudio";

    /**
     * Holds the voice animation started on RECORD_STATE_RECORDING so RECORD_STATE_RECORD_STOPPED
     * can stop it and clear it.
     */
    private AnimationDrawable anim = null;

    /**
     * Gate between recording and showing the score. FILE_READY clears it before the upload and
     * MESSAGE_CODE_DONE sets it. WAITING_PLAY_DONE keeps polling until it is true, so the score
     * appears only after both the server reply and the done signal.
     */
    private boolean waitingPlayDone = false;
    /**
     * Starts true and is not changed in this class, so message 13 is forwarded to the parent as
     * long as it stays true.
     */
    private boolean submitScore = true;
    /**
     * Last parsed scoring reply. It is reset to null when parsing fails, so WAITING_PLAY_DONE then
     * shows nothing.
     */
    private DealSentenceBean beanDealSentence = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_player, container, false);
        // Injection runs first, then BindView, then LoadChapter. LoadChapter uses Content_View,
        // which exists only after BindView.
        Handler_Inject.injectFragment(this, rootView);
        BindView(rootView);
        LoadChapter();
        return rootView;
    }

    private void deleteFile(File file) {
        if (file.isDirectory()) {
            File files[] = file.listFiles();
            for (File f: files) {
                deleteFile(f);
            }
        } else {
            if (file.exists()) { // 判断文件是否存在
                if (!file.delete()) {
                    Log.w("deleteFile", "deleteFile fail = ");
                }
            }
        }

    }

    @Override
    public void onDestroyView() {
        // The content view is finished while it is still attached, before the base class tears the
        // view down.
        Content_View.Finish();
        super.onDestroyView();
    }

    @InjectInit
    private void init() {

    }

    // 隐藏输入框
    public void showSoftInput() {
        // Only tells the content view to hide its input. No soft keyboard is shown here.
        Content_View.setNeedHide();
    }

    public void hideSoftInput() {
        // Clears the content view's current exercise by passing -1.
        Content_View.setCurExercise(-1);
    }

    public void setAlreadyPlayParagraph(Boolean isPlay) {
        // The stop button reads this flag and clears it again when the chapter draws a panel.
        Content_View.alreadyPlayParagraph = isPlay;
    }

    /*
        切换到其他页面，和
        自己暂停时
     Pause-- >当滑屏到其他页面的处理方法
     PauseChapterView -- >当按了暂停按钮处理页面
     */

    public void Pause() {
        // Passing false releases the recorder and refreshes the play icon but leaves playback and
        // the Playing flag as they are. The view is then made inactive.
        PauseChapterView(false);
        Content_View.SetActive(false);
    }

    public void pauseMedia() {
        // Pauses the content view's media without touching Playing or the recorder.
        Content_View.Pause();
    }


    public void Resume() {
        // Reactivates the view and forces a redraw. BindView also calls this once during setup.
        Content_View.SetActive(true);
        Content_View.invalidate();
    }

    public void Stop() {
        // Only deactivates the view. Unlike Pause, it leaves the recorder and the play icon
        // unchanged.
        Content_View.SetActive(false);
    }


    public void ResetCounter() {
    }


    public void resetReadStartBtn() {
    }

    private void LoadChapter() {

        // The view receives the chapter together with ChapterHandler, which gives it the handler
        // to post its events to.
        Chapter = LSP_Bok_Content.Instance();
        Content_View.InitChapter(Chapter, ChapterHandler);
    }

    /**
     * lltype 0 shows the text button and hides the voice icon and progress bar, and 1 does the
     * reverse. Any other value hides all three. A null text keeps the current label.
     */
    private void setRecordButton(int lltype, String buttontext) {
        btn_read_study_start.setVisibility(lltype == 0 ? View.VISIBLE : View.GONE);
        img_read_study_voice.setVisibility(lltype == 1 ? View.VISIBLE : View.GONE);
        progressBar_record.setVisibility(lltype == 1 ? View.VISIBLE : View.GONE);
        if (buttontext != null) {
            btn_read_study_start.setText(buttontext);
        }
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the fragment. Timer tasks and player callbacks post here to get their UI work back onto that
     * thread.
     */
    private Handler ChapterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Playback start: the recorder is released so recording and playback never run
                    // together.
                    Playing = true;
                    label_tip.setText("播放课文中...");
                    SetPlayButtonImage();
                    ReleaseRecorder();
                    break;
                // Playing is cleared only when Recorder.noRecorderInstance() is true.
                case 2:
                    if (Recorder.noRecorderInstance()) {
                        Playing = false;
                        SetPlayButtonImage();
                        label_tip.setText("");
                    }
                    break;
                case 4:
                    // Any earlier recorder is released first, so startRecord always begins with a
                    // new instance.
                    ReleaseRecorder();
                    // Recording starts only when both the microphone and storage permissions are
                    // granted.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        startRecord();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 0);
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                    break;
                case 6:
                    // Shows the text carried under the "msg" bundle key in tx1.
                    Bundle bundle = msg.getData();
                    String text = bundle.getString("msg");
                    tx1.setText(text);

                    break;
                case 7:
                    ToolPanel.setVisibility(View.VISIBLE);
                    break;

                case 8:
                    ToolPanel.setVisibility(View.GONE);
                    // When the tool panel hides while the speed bar is open, the option is toggled
                    // off so the seek bar hides with it.
                    if (Content_View.SpeedOtion()) {
                        Content_View.ToggleSpeedOtion();
                        SetSpeedButtonImage();
                    }
                    break;
                // Codes 10 and 11 both reach the parent as code 10.
                case 10:
                case 11:
                    hParentHandler.sendEmptyMessage(10);
                    break;
                case 12:
                    hParentHandler.sendEmptyMessage(12);
                    break;
                case 13:
                    // A new Message is built because the incoming one is still being handled and
                    // cannot be queued again. It carries the same arg1 and bundle.
                    if (submitScore) {
                        Message msgSubmit = new Message();
                        msgSubmit.what = 13;
                        msgSubmit.arg1 = msg.arg1;
                        msgSubmit.setData(msg.getData());
                        hParentHandler.sendMessage(msgSubmit);
                    }
                    // The study loop pauses whether or not the score was forwarded.
                    pauseStudy();
                    break;
                case 14:
                    // A label of 重新录制 is turned back to 暂停 before the current sentence and its
                    // stored scores are redrawn without the playback thumbnail. The recorder and
                    // any playback are then released.
                    if (btn_read_study_start.getText().equals("重新录制")) {
                        btn_read_study_start.setText("暂停");
                    }
                    setSentenceRes(Content_View.getCurrentSentence(), Content_View.getSentenceScoreData(), false, Content_View.getSentenceTotalScore());
                    ReleaseRecorder();
                    releasePlayRecord();
                    break;
                case 20:
                    // Full pause: the recorder is released, the view pauses and Playing is
                    // cleared.
                    PauseChapterView(true);
                    break;
                case 55:
                    // copyFrom copies what, arg1, arg2, obj and data into a fresh Message, so the
                    // parent gets an equal message it may queue.
                    Message msgs = new Message();
                    msgs.copyFrom(msg);
                    hParentHandler.sendMessage(msgs);
                    break;
                case 56:
                    // Posted by the waitNextSentenceStudy timer. The next sentence starts only if
                    // studying is still on and nothing cancelled it. cancleGoOn is reset so a
                    // cancel affects only one step.
                    if (studying && !cancleGoOn) {
                        Content_View.nextSentenceStudy();
                    }
                    cancleGoOn = false;
                    tv_read_study_progress.setText(Content_View.getFollowHint());
                    break;
                case 876:
                    // arg1 0 is passed up as 876. Any other value only refreshes the
                    // follow-progress hint.
                    if (msg.arg1 == 0) {
                        hParentHandler.sendEmptyMessage(876);
                    } else {
                        tv_read_study_progress.setText(Content_View.getFollowHint());
                    }
                    break;
                case 10010:
                    // Sent from onPrepared: the thumbnail switches to the animated playing image
                    // while the recording plays.
                    Glide.with(getActivity()).load(R.drawable.gif_player_read_playing).into(img_player_read_playrecord);
                    break;
                case 10011:
                    // Sent from onCompletion: the thumbnail goes back to the static image.
                    Glide.with(getActivity()).load(R.drawable.img_read_playrecord).into(img_player_read_playrecord);
                    break;
                case 10012:
                    //先释放，再播放
                    ReleaseRecorder();
                    // The label becomes 重新录制, so the next start click takes the re-record branch
                    // in click.
                    setRecordButton(0, "重新录制");
                    playRecord(Content_View.getRecordPath());
                    break;
                case 10013:
                    // Interrupt path. If a score animation has started, the pending next-sentence
                    // timer is cancelled and cancleGoOn stops the animation's end handler from
                    // moving on. If both animations have already ended, the flag is cleared again.
                    if (scaleAnimation.hasStarted() || translateAnimation.hasStarted()) {
                        if (timerNextSentence != null) {
                            timerNextSentence.cancel();
                        }
                        cancleGoOn = true;
                    }
                    if (scaleAnimation.hasEnded() && translateAnimation.hasEnded()) {
                        cancleGoOn = false;
                    }
                    // If a recorder was still alive, it is released and the cancel flag cleared,
                    // so the interrupt only ends the recording.
                    if (!Recorder.noRecorderInstance()) {
                        ReleaseRecorder();
                        cancleGoOn = false;
                    }
                    releasePlayRecord();
                    // The sentence is redrawn with its stored scores, and the playback thumbnail
                    // may appear. The button reads 暂停 and studying is switched back on.
                    setSentenceRes(Content_View.getCurrentSentence(), Content_View.getSentenceScoreData(), true, Content_View.getSentenceTotalScore());
                    setRecordButton(0, "暂停");
                    studying = true;
                    break;
                case 10014:
                    hParentHandler.sendEmptyMessage(10014);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives Recorder state codes. startRecord passes this handler to
     * Recorder.startInstanceRecorder.
     */
    private Handler RecordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Recorder.MESSAGE_CODE_ERROR:
                    // A recording error stops the loop: studying is cleared, any next-sentence
                    // timer is cancelled and the button is reset to 开始.
                    Toast.makeText(activity, "录音出现问题，请点击开始继续", Toast.LENGTH_SHORT).show();
                    ReleaseRecorder();
                    studying = false;
                    if (timerNextSentence != null) {
                        timerNextSentence.cancel();
                    }
                    setRecordButton(0, "开始");
                    break;
                case Recorder.MESSAGE_CODE_DONE:
                    // The button is shown again with its label unchanged, and waitingPlayDone is
                    // set so a pending WAITING_PLAY_DONE poll can show the score.
                    setRecordButton(0, null);
                    ReleaseRecorder();
                    waitingPlayDone = true;
                    Content_View.FollowDone();
                    break;
                case Recorder.RECORD_STATE_WAITING:
                    // The idle voice image is shown only while studying. Messages that arrive
                    // after a pause leave the UI alone.
                    if (studying) {
                        setRecordButton(1, null);
                        img_read_study_voice.setBackgroundResource(R.drawable.img_read_study_voice_0);
                    }
                    break;
                case Recorder.RECORD_STATE_RECORDING:
                    if (studying) {
                        setRecordButton(1, null);
                        img_read_study_voice.setBackgroundResource(R.drawable.animator_read_study_voice);
                        // The background set on the line above is an animation drawable, and it is
                        // kept in anim so it can be stopped later.
                        anim = (AnimationDrawable) img_read_study_voice.getBackground();
                        anim.start();
                    }
                    break;
                case Recorder.RECORD_STATE_RECORD_STOPPED:
                    // The text button comes back and any running voice animation is stopped and
                    // dropped.
                    setRecordButton(0, null);
                    if (anim != null) {
                        anim.stop();
                        anim = null;
                    }
                    break;
                case Recorder.RECORD_STATE_TIMER_STOP:
                case Recorder.MESSAGE_CODE_MISS:
                    progressBar_record.setVisibility(View.GONE);
                    break;
                case Recorder.RECORD_STATE_RECORD_CONTINUE:
                    // Nothing was heard for five seconds: the recorder is released and the same
                    // sentence is studied again with studying set back on.
                    Toast.makeText(activity, "五秒没有侦测到录音，请响亮地读出来。", Toast.LENGTH_SHORT).show();
                    ReleaseRecorder();
                    setRecordButton(0, "暂停");
                    Content_View.restudySentence();
                    studying = true;
                    break;
                case Recorder.RECORD_STATE_FILE_READY:
                    // Only an existing, non-empty file is uploaded. Clearing waitingPlayDone first
                    // means the score waits for the following done signal.
                    String wavFileName = msg.getData().getString("wav");
                    File fileWAV = new File(fileDir + File.separator + wavFileName);
                    if (fileWAV.exists() && fileWAV.length() > 0) {
                        waitingPlayDone = false;
                        postWavFile(fileWAV, wavFileName);
                    }
                    break;
                case Recorder.RECORD_STATE_WAITING_PLAY_DONE:
                    // 等待播放结束后再显示评分
                    if (waitingPlayDone) {
                        // With a parsed reply, the view's word scores and the sentence text are
                        // refreshed and the score animation starts.
                        if (beanDealSentence != null) {
                            Content_View.setSentenceWordScoreData(beanDealSentence.getSent(), beanDealSentence.getS());
                            setSentenceRes(Content_View.getCurrentSentence(), beanDealSentence.getSent(), false, beanDealSentence.getS());
                            doScoreMore60(beanDealSentence.getSent(), beanDealSentence.getS());
                        }
                    } else {
                        // Polls every 100 ms until waitingPlayDone turns true. dealSentence sends
                        // the first poll after 1 ms.
                        RecordHandler.sendEmptyMessageDelayed(Recorder.RECORD_STATE_WAITING_PLAY_DONE, 100);
                    }
                    break;
                case Recorder.MSG_TIME_LENGTH:
                    if (studying) {
                        progressBar_record.setVisibility(View.VISIBLE);
                        // startRecord sets the bar's maximum to 1000, so arg1 counts down from the
                        // top. For example, arg1 250 shows progress 750.
                        progressBar_record.setProgress(1000 - msg.arg1);
                    } else {
                        progressBar_record.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public LSP_Bok_Content_View getContent_View() {
        return Content_View;
    }

    public int getSentenceRecordLen() {
        // The recording limit is 1.5 times the playing sentence's length plus 500. For example,
        // 2000 gives 2000*1.5+500 = 3500. With no view bound, 10000 is used. The result is
        // truncated to int.
        return Content_View == null ? 10000 : (int) (Content_View.getPlayingSentenceLen() * 1.5 + 500);
    }

    public void startRecord() {
        // The playback thumbnail is hidden while recording. The bar's maximum of 1000 matches the
        // countdown in MSG_TIME_LENGTH.
        img_player_read_playrecord.setVisibility(View.GONE);
        progressBar_record.setMax(1000);
        Recorder.startInstanceRecorder(getActivity(), RecordHandler, getSentenceRecordLen());
    }

    private void releasePlayRecord() {
        if (playerForRecord != null) {
            // The field is cleared before stopping, so onPrepared's null check sees no current
            // player. stop and release sit in a try because MediaPlayer.stop throws
            // IllegalStateException in some states.
            final MediaPlayer player = playerForRecord;
            playerForRecord = null;
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Index equals score, 0 to 100 (101 entries). setImageRes uses this table for flag 1, the
     * large score image in the score dialog.
     */
    private int[] score1 = {
        R.drawable.img_study_v1_0
        , R.drawable.img_study_v1_1
        , R.drawable.img_study_v1_2
        , R.drawable.img_study_v1_3
        , R.drawable.img_study_v1_4
        , R.drawable.img_study_v1_5
        , R.drawable.img_study_v1_6
        , R.drawable.img_study_v1_7
        , R.drawable.img_study_v1_8
        , R.drawable.img_study_v1_9
        , R.drawable.img_study_v1_10
        , R.drawable.img_study_v1_11
        , R.drawable.img_study_v1_12
        , R.drawable.img_study_v1_13
        , R.drawable.img_study_v1_14
        , R.drawable.img_study_v1_15
        , R.drawable.img_study_v1_16
        , R.drawable.img_study_v1_17
        , R.drawable.img_study_v1_18
        , R.drawable.img_study_v1_19
        , R.drawable.img_study_v1_20
        , R.drawable.img_study_v1_21
        , R.drawable.img_study_v1_22
        , R.drawable.img_study_v1_23
        , R.drawable.img_study_v1_24
        , R.drawable.img_study_v1_25
        , R.drawable.img_study_v1_26
        , R.drawable.img_study_v1_27
        , R.drawable.img_study_v1_28
        , R.drawable.img_study_v1_29
        , R.drawable.img_study_v1_30
        , R.drawable.img_study_v1_31
        , R.drawable.img_study_v1_32
        , R.drawable.img_study_v1_33
        , R.drawable.img_study_v1_34
        , R.drawable.img_study_v1_35
        , R.drawable.img_study_v1_36
        , R.drawable.img_study_v1_37
        , R.drawable.img_study_v1_38
        , R.drawable.img_study_v1_39
        , R.drawable.img_study_v1_40
        , R.drawable.img_study_v1_41
        , R.drawable.img_study_v1_42
        , R.drawable.img_study_v1_43
        , R.drawable.img_study_v1_44
        , R.drawable.img_study_v1_45
        , R.drawable.img_study_v1_46
        , R.drawable.img_study_v1_47
        , R.drawable.img_study_v1_48
        , R.drawable.img_study_v1_49
        , R.drawable.img_study_v1_50
        , R.drawable.img_study_v1_51
        , R.drawable.img_study_v1_52
        , R.drawable.img_study_v1_53
        , R.drawable.img_study_v1_54
        , R.drawable.img_study_v1_55
        , R.drawable.img_study_v1_56
        , R.drawable.img_study_v1_57
        , R.drawable.img_study_v1_58
        , R.drawable.img_study_v1_59
        , R.drawable.img_study_v1_60
        , R.drawable.img_study_v1_61
        , R.drawable.img_study_v1_62
        , R.drawable.img_study_v1_63
        , R.drawable.img_study_v1_64
        , R.drawable.img_study_v1_65
        , R.drawable.img_study_v1_66
        , R.drawable.img_study_v1_67
        , R.drawable.img_study_v1_68
        , R.drawable.img_study_v1_69
        , R.drawable.img_study_v1_70
        , R.drawable.img_study_v1_71
        , R.drawable.img_study_v1_72
        , R.drawable.img_study_v1_73
        , R.drawable.img_study_v1_74
        , R.drawable.img_study_v1_75
        , R.drawable.img_study_v1_76
        , R.drawable.img_study_v1_77
        , R.drawable.img_study_v1_78
        , R.drawable.img_study_v1_79
        , R.drawable.img_study_v1_80
        , R.drawable.img_study_v1_81
        , R.drawable.img_study_v1_82
        , R.drawable.img_study_v1_83
        , R.drawable.img_study_v1_84
        , R.drawable.img_study_v1_85
        , R.drawable.img_study_v1_86
        , R.drawable.img_study_v1_87
        , R.drawable.img_study_v1_88
        , R.drawable.img_study_v1_89
        , R.drawable.img_study_v1_90
        , R.drawable.img_study_v1_91
        , R.drawable.img_study_v1_92
        , R.drawable.img_study_v1_93
        , R.drawable.img_study_v1_94
        , R.drawable.img_study_v1_95
        , R.drawable.img_study_v1_96
        , R.drawable.img_study_v1_97
        , R.drawable.img_study_v1_98
        , R.drawable.img_study_v1_99
        , R.drawable.img_study_v1_100
    };

    /**
     * Index equals score, 0 to 100. Every flag other than 1 selects this table, which is used for
     * the small score image next to the sentence.
     */
    private int[] score2 = {
        R.drawable.img_study_v2_0
        , R.drawable.img_study_v2_1
        , R.drawable.img_study_v2_2
        , R.drawable.img_study_v2_3
        , R.drawable.img_study_v2_4
        , R.drawable.img_study_v2_5
        , R.drawable.img_study_v2_6
        , R.drawable.img_study_v2_7
        , R.drawable.img_study_v2_8
        , R.drawable.img_study_v2_9
        , R.drawable.img_study_v2_10
        , R.drawable.img_study_v2_11
        , R.drawable.img_study_v2_12
        , R.drawable.img_study_v2_13
        , R.drawable.img_study_v2_14
        , R.drawable.img_study_v2_15
        , R.drawable.img_study_v2_16
        , R.drawable.img_study_v2_17
        , R.drawable.img_study_v2_18
        , R.drawable.img_study_v2_19
        , R.drawable.img_study_v2_20
        , R.drawable.img_study_v2_21
        , R.drawable.img_study_v2_22
        , R.drawable.img_study_v2_23
        , R.drawable.img_study_v2_24
        , R.drawable.img_study_v2_25
        , R.drawable.img_study_v2_26
        , R.drawable.img_study_v2_27
        , R.drawable.img_study_v2_28
        , R.drawable.img_study_v2_29
        , R.drawable.img_study_v2_30
        , R.drawable.img_study_v2_31
        , R.drawable.img_study_v2_32
        , R.drawable.img_study_v2_33
        , R.drawable.img_study_v2_34
        , R.drawable.img_study_v2_35
        , R.drawable.img_study_v2_36
        , R.drawable.img_study_v2_37
        , R.drawable.img_study_v2_38
        , R.drawable.img_study_v2_39
        , R.drawable.img_study_v2_40
        , R.drawable.img_study_v2_41
        , R.drawable.img_study_v2_42
        , R.drawable.img_study_v2_43
        , R.drawable.img_study_v2_44
        , R.drawable.img_study_v2_45
        , R.drawable.img_study_v2_46
        , R.drawable.img_study_v2_47
        , R.drawable.img_study_v2_48
        , R.drawable.img_study_v2_49
        , R.drawable.img_study_v2_50
        , R.drawable.img_study_v2_51
        , R.drawable.img_study_v2_52
        , R.drawable.img_study_v2_53
        , R.drawable.img_study_v2_54
        , R.drawable.img_study_v2_55
        , R.drawable.img_study_v2_56
        , R.drawable.img_study_v2_57
        , R.drawable.img_study_v2_58
        , R.drawable.img_study_v2_59
        , R.drawable.img_study_v2_60
        , R.drawable.img_study_v2_61
        , R.drawable.img_study_v2_62
        , R.drawable.img_study_v2_63
        , R.drawable.img_study_v2_64
        , R.drawable.img_study_v2_65
        , R.drawable.img_study_v2_66
        , R.drawable.img_study_v2_67
        , R.drawable.img_study_v2_68
        , R.drawable.img_study_v2_69
        , R.drawable.img_study_v2_70
        , R.drawable.img_study_v2_71
        , R.drawable.img_study_v2_72
        , R.drawable.img_study_v2_73
        , R.drawable.img_study_v2_74
        , R.drawable.img_study_v2_75
        , R.drawable.img_study_v2_76
        , R.drawable.img_study_v2_77
        , R.drawable.img_study_v2_78
        , R.drawable.img_study_v2_79
        , R.drawable.img_study_v2_80
        , R.drawable.img_study_v2_81
        , R.drawable.img_study_v2_82
        , R.drawable.img_study_v2_83
        , R.drawable.img_study_v2_84
        , R.drawable.img_study_v2_85
        , R.drawable.img_study_v2_86
        , R.drawable.img_study_v2_87
        , R.drawable.img_study_v2_88
        , R.drawable.img_study_v2_89
        , R.drawable.img_study_v2_90
        , R.drawable.img_study_v2_91
        , R.drawable.img_study_v2_92
        , R.drawable.img_study_v2_93
        , R.drawable.img_study_v2_94
        , R.drawable.img_study_v2_95
        , R.drawable.img_study_v2_96
        , R.drawable.img_study_v2_97
        , R.drawable.img_study_v2_98
        , R.drawable.img_study_v2_99
        , R.drawable.img_study_v2_100
    };

    private void setImageRes(ImageView img_sentence_score, int score, int flag) {
        // Scores outside 0..100 leave the image unchanged, so array indexing stays in bounds.
        if (score >= 0 && score <= 100) {
            img_sentence_score.setImageResource(flag == 1 ? score1[score] : score2[score]);
        }
    }

    /**
     * Draws the sentence with each scored word colored, then sets the small total-score image.
     * When there are no word scores, or any word cannot be placed, the plain sentence is shown. A
     * total of 0 hides the score image.
     */
    public void setSentenceRes(String sentence, List<DealSentenceBean.SentBean> dealSentenceBean, boolean showPlayRecord, int sentenceTotalScore) {
        SpannableStringBuilder spanBuilder = null;
        boolean hasException = false;
        if (dealSentenceBean != null) {
            spanBuilder = new SpannableStringBuilder(sentence);
            try {
                int findIndexStart = 0;
                for (int i = 0; i < dealSentenceBean.size(); i++) {
                    DealSentenceBean.SentBean scoreBean = dealSentenceBean.get(i);
                    String word = scoreBean.getW();
                    int score = scoreBean.getS();
                    int indexStart = sentence.toLowerCase().indexOf(word, findIndexStart);
                    int indexEnd = indexStart + word.length();
                    findIndexStart = indexEnd;
                    // Word colors: 85 and above green, 60 to 84 blue, below 60 red.
                    spanBuilder.setSpan(new ForegroundColorSpan(score >= 85 ? Color.GREEN : score >= 60 ? Color.BLUE : Color.RED), indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                hasException = true;
            }
        }
        // Both the null and the exception cases fall back to the unstyled sentence.
        if (spanBuilder == null || hasException) {
            tv_player_read_sentence.setText(sentence);
        } else {
            tv_player_read_sentence.setText(spanBuilder);
        }
        if (sentenceTotalScore == 0) {
            img_sentence_score.setVisibility(View.GONE);
        } else {
            img_sentence_score.setVisibility(View.VISIBLE);
            setImageRes(img_sentence_score, sentenceTotalScore, 2);
        }
        if (showPlayRecord) {
            // The playback thumbnail is shown only when word scores exist and
            // Recorder.noRecorderInstance() is true.
            img_player_read_playrecord.setVisibility(dealSentenceBean != null && Recorder.noRecorderInstance() ? View.VISIBLE : View.GONE);
        }
    }

    public void pauseStudy() {
        // studying is cleared first so a pending message 56 or animation end does not advance. The
        // timer is cancelled and the view reset before the recorder is released and the button
        // shows 开始.
        studying = false;
        if (timerNextSentence != null) {
            timerNextSentence.cancel();
        }
        Content_View.resetFollState();
        Content_View.armRepeatListening();
        Content_View.pauseReadStudy();
        ReleaseRecorder();
        setRecordButton(0, "开始");
    }

    private void dealSentence(final String url) {
        // Sentence key built from the current book, content and sentence ids. For example, book 3,
        // content 12 and sentence 7 give "3_12_7_.wav".
        String sentenceParam = App.app.getCurrentBookID() + "_" + App.app.getCurrentContentID() + "_" + Content_View.getCurrentSentenceId() + "_.wav";
        App.getHttp("http://api.example/deal_sentence/", new StringHandler() {
            @Override
            public void onMessage(String msg) {
                Gson gson = new Gson();
                try {
                    // A reply with a state other than 0 is ignored: nothing is shown and the loop
                    // waits.
                    beanDealSentence = gson.fromJson(msg, DealSentenceBean.class);
                    int state = beanDealSentence.getState();
                    if (state == 0) {
                        int t = beanDealSentence.getS();
                        Content_View.setSentenceWordScoreData(beanDealSentence.getSent(), beanDealSentence.getS());
                        setSentenceRes(Content_View.getCurrentSentence(), beanDealSentence.getSent(), false, t);
                        // Starts the WAITING_PLAY_DONE poll, so the score dialog waits for the
                        // recorder's done signal.
                        RecordHandler.sendEmptyMessageDelayed(Recorder.RECORD_STATE_WAITING_PLAY_DONE, 1);
                    }
                } catch (Exception e) {
                    // A parse failure clears the bean, shows a network toast and pauses the loop.
                    beanDealSentence = null;
                    App.makeToast("网络连接失败，请重新尝试。");
                    pauseStudy();
                }
            }

            @Override
            public void onErr(String url) {
                super.onErr(url);
                // A failed request shows the same toast and pauses the study loop.
                App.makeToast("网络连接失败，请重新尝试。");
                pauseStudy();
            }
        }, "userid", App.app.getUserID() + "", "sent", sentenceParam, "url", url);

    }

    private void postWavFile(final File fileWAV, String wavFileName) {
        // Uploads the WAV under its own file name. On code 0 the "desc" field of the reply is
        // passed on to dealSentence.
        String url = "http://upload.example/service/?action=uploadfile&istemp=1&filename=" + wavFileName;
        App.postHttp(url, new StringHandler() {
            @Override
            public void onJSONObject(JSONObject json) {
                int code = getJSONInt("code");
                // Codes other than 0 are not handled, so the loop waits until the user acts.
                if (code == 0) {
                    String url = getJSONString("desc");
                    dealSentence(url);
                }
            }

            @Override
            public void onErr(String url) {
                super.onErr(url);
                App.makeToast("网络连接失败，请重新尝试。");
                // An upload error pauses the study loop in the same way a scoring error does.
                pauseStudy();
            }
        }, fileWAV);
    }

    public void setScoreString(String tmp) {

    }

    public LSP_Bok_Content getChapter() {
        return Chapter;
    }

    @Override
    public void onClick(View view) {
    }

    @InjectMethod(@InjectListener(ids = {R.id.layout_read_study_start, R.id.btn_read_study_start}, listeners = OnClick.class))
    private void click(View view) {
        // Both the layout and the button inside it run the same logic.
        switch (view.getId()) {
            case R.id.layout_read_study_start:
            case R.id.btn_read_study_start:
                // The text button is shown first, hiding the voice icon and progress bar.
                setRecordButton(0, null);
                // Re-record branch. Playback is stopped only if the player is actually playing,
                // and the recorder is released before the permissions are checked.
                if (btn_read_study_start.getText().equals("重新录制")) {
                    if (playerForRecord != null && playerForRecord.isPlaying()) {
                        playerForRecord.stop();
                        playerForRecord.release();
                        playerForRecord = null;
                    }
                    ReleaseRecorder();
                    // Each missing permission is requested only when no rationale is due. If a
                    // rationale is due, nothing is requested here.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                        }
                    } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        }
                    } else {
                        // The sentence is studied again only when both permissions are granted.
                        Content_View.restudyYetSentence();
                    }
                    // The label becomes 暂停 even if a permission was missing and nothing restarted.
                    btn_read_study_start.setText("暂停");
                } else {
                    // Otherwise the button toggles: pause a running loop, or start the study from
                    // the view and set studying.
                    if (studying) {
                        pauseStudy();
                    } else {
                        btn_read_study_start.setText("暂停");
                        Content_View.startReadStudy();
                        studying = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void BindView(View mainView) {
        progressBar_record = (ProgressBar) mainView.findViewById(R.id.progressBar_record);
        tv_read_study_progress = (TextView) mainView.findViewById(R.id.tv_read_study_progress);
        img_read_study_score_level = (ImageView) mainView.findViewById(R.id.img_read_study_score_level);
        img_read_study_sentence_score = (ImageView) mainView.findViewById(R.id.img_read_study_sentence_score);
        img_sentence_score = (ImageView) mainView.findViewById(R.id.img_sentence_score);
        btn_read_study_start = (Button) mainView.findViewById(R.id.btn_read_study_start);
        layout_read_study_dialog_score = (RelativeLayout) mainView.findViewById(R.id.layout_read_study_dialog_score);
        layout_read_study_score_low = (LinearLayout) mainView.findViewById(R.id.layout_read_study_score_low);
        img_read_study_voice = (ImageView) mainView.findViewById(R.id.img_read_study_voice);
        layout_player_gendu_current_score = (RelativeLayout) mainView.findViewById(R.id.layout_player_gendu_current_score);
        layout_read_study_fun = (LinearLayout) mainView.findViewById(R.id.layout_read_study_fun);
        tv_player_read_sentence = (TextView) mainView.findViewById(R.id.tv_player_read_sentence);
        img_player_read_playrecord = (ImageView) mainView.findViewById(R.id.img_player_read_playrecord);
        layout_player_bottom_fun = (RelativeLayout) mainView.findViewById(R.id.layout_player_bottom_fun);
        tx1 = (TextView) mainView.findViewById(R.id.textView1);
        label_tip = (TextView) mainView.findViewById(R.id.label_tip);
        label_play = (TextView) mainView.findViewById(R.id.label_play);
        EditSmall = (EditText) mainView.findViewById(R.id.editText_Small);
        // The two edit fields and the hint start invisible and are handed to the content view,
        // which shows them as needed.
        EditSmall.setVisibility(View.INVISIBLE);
        answerHint = (TextView) mainView.findViewById(R.id.answer_hint);
        answerHint.setVisibility(View.INVISIBLE);
        EditBig = (EditText) mainView.findViewById(R.id.editText_Big);
        EditBig.setVisibility(View.INVISIBLE);
        Content_View = (LSP_Bok_Content_View) mainView.findViewById(R.id.view_player);
        Content_View.SetEditSmall(EditSmall);
        Content_View.SetEditBig(EditBig);
        Content_View.SetAnswerHint(answerHint);
        ToolPanel = (LinearLayout) mainView.findViewById(R.id.player_controlpanel_);
        // 拦截点击，避免穿透到下层视图
        ToolPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Runs before the play button is bound, so SetPlayButtonImage must stay below it.
        Resume();
        ImageButton_ShowHint = (ImageView) mainView.findViewById(R.id.button_show_hint);
        ImageButton_ShowHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHint();
            }
        });
        ImageButton_Play = (ImageView) mainView.findViewById(R.id.button_play);
        LinearLayout layout_play = (LinearLayout) mainView.findViewById(R.id.layout_play);
        layout_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback. A chapter that draws a panel plays the current paragraph, and
                // any other chapter plays normally. Playing is set at once rather than waiting for
                // message 1.
                if (Playing) {
                    PauseChapterView(true);
                } else {
                    if (Chapter.mHead.drawPanel) {
                        Content_View.playCurrentParagraph();
                    } else {
                        Content_View.Play();
                    }
                    Playing = true;
                    SetPlayButtonImage();
                }
            }
        });
        ImageButton_Stop = (ImageView) mainView.findViewById(R.id.button_stop);
        LinearLayout layout_stop = (LinearLayout) mainView.findViewById(R.id.layout_stop);
        layout_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recorder is released before stopping. The paragraph flag is cleared only for
                // panel chapters.
                ReleaseRecorder();
                Content_View.Stop();
                if (Chapter.mHead.drawPanel && Content_View.alreadyPlayParagraph) {
                    Content_View.alreadyPlayParagraph = false;
                }
            }
        });
        ImageButton_Language = (ImageView) mainView.findViewById(R.id.button_language);
        LinearLayout layout_language = (LinearLayout) mainView.findViewById(R.id.layout_language);
        layout_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is redrawn in the new language before the icon is updated.
                Content_View.ToggleLanguageOtion();
                Content_View.invalidate();
                SetLanguageButtonImage();
            }
        });
        button_repeat = (ImageView) mainView.findViewById(R.id.button_repeat);
        LinearLayout layout_repeat = (LinearLayout) mainView.findViewById(R.id.layout_repeat);
        layout_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatClick();
            }
        });
        layout_speed_button = (LinearLayout) mainView.findViewById(R.id.layout_speed_button);
        button_speed = (ImageView) mainView.findViewById(R.id.button_speed);
        layout_speed_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Content_View.ToggleSpeedOtion();
                SetSpeedButtonImage();
            }
        });
        button_tool = (ImageView) mainView.findViewById(R.id.button_tool);
        LinearLayout layout_tool = (LinearLayout) mainView.findViewById(R.id.layout_tool);
        layout_tool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msgSubmit = new Message();
                msgSubmit.what = 10020;
                msgSubmit.arg1 = button_tool.getLeft();
                // arg1 is the button's left edge and arg2 the gap from the button's bottom to the
                // panel's bottom. For example, panel height 120, top 20 and height 60 give arg2 =
                // 40.
                msgSubmit.arg2 = ToolPanel.getHeight() - button_tool.getTop() - button_tool.getHeight();
                hParentHandler.sendMessage(msgSubmit);
            }
        });
        seekbar_playspeed = (VerticalSeekBar) mainView.findViewById(R.id.seekbar_playspeed);
        seekbar_playspeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The raw progress value, not a converted speed, goes to the content view.
                seekbar_playspeed.setProgressAndThumb(progress);
                Content_View.setPlayerSpeed(progress);
            }
        });
        SetPlayButtonImage();
        img_player_read_playrecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted to ChapterHandler so all player work stays on the main thread;
                // playRecord defers loading by 800 ms itself.
                ChapterHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        playRecord(Content_View.getRecordPath());
                    }
                });
            }
        });
    }

    public void showHint() {
        ShowHintChecker.reset();
        Content_View.invalidate();
    }

    TranslateAnimation translateAnimation;
    private boolean cancleGoOn = false;
    Animation scaleAnimation = null;
    AsyncHttpClient client = App.app.getHttpClient();

    private void doScoreMore60(final List<DealSentenceBean.SentBean> sent, final int sentenceScore) {
        layout_read_study_dialog_score.setVisibility(View.VISIBLE);
        // randomscore is 0, 1 or 2 and picks one of several encouragement images per band: 80 and
        // above, 60 to 79, and below 60. Below 60, a value of 0 picks the first image and 1 or 2
        // the second.
        int randomscore = (int) (Math.random() * 3);
        if (sentenceScore >= 80) {
            if (randomscore == 0) {
                img_read_study_score_level.setImageResource(R.drawable.img_read_study_perfect);
            } else if (randomscore == 1) {
                img_read_study_score_level.setImageResource(R.drawable.img_read_study_level1_1);
            } else {
                img_read_study_score_level.setImageResource(R.drawable.img_read_study_level1_2);
            }
        } else if (sentenceScore >= 60) {
            if (randomscore == 0) {
                img_read_study_score_level.setImageResource(R.drawable.img_read_study_level2_1);
            } else if (randomscore == 1) {
                img_read_study_score_level.setImageResource(R.drawable.img_read_study_level2_2);
            } else {
                img_read_study_score_level.setImageResource(R.drawable.img_read_study_level2_3);
            }
        } else {
            if (randomscore == 0) {
                img_read_study_score_level.setImageResource(R.drawable.img_read_study_level3_1);
            } else {
                img_read_study_score_level.setImageResource(R.drawable.img_read_study_level3_2);
            }
        }
        img_read_study_sentence_score.setVisibility(View.VISIBLE);
        setImageRes(img_read_study_sentence_score, sentenceScore, 1);
        // The large score grows from 0.1 to 0.8 of its size around its centre over 1500 ms. Its
        // end listener then starts the move.
        scaleAnimation = new ScaleAnimation(0.1f, 0.8f, 0.1f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1500);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        int[] location_from = new int[2];
        img_read_study_sentence_score.getLocationOnScreen(location_from);
        int[] location_to = new int[2];
        img_sentence_score.getLocationOnScreen(location_to);
        // The offset moves the large image's centre onto the small one. For example, a target at x
        // 600 and a source at x 200, with widths 100 and 60, give ww = 20 and x = 420.
        int ww = (img_sentence_score.getMeasuredWidth() - img_read_study_sentence_score.getMeasuredWidth()) / 2;
        int hh = (img_sentence_score.getMeasuredHeight() - img_read_study_sentence_score.getMeasuredHeight()) / 2;
        int x = location_to[0] - location_from[0] + ww;
        int y = location_to[1] - location_from[1] + hh;
        translateAnimation = new TranslateAnimation(0, x, 0, y);
        translateAnimation.setDuration(1000);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The scale and the move run in sequence on the same image. Message 10013 checks
                // both to decide whether to cancel.
                img_read_study_sentence_score.startAnimation(translateAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the move ends, the dialog closes and the small score image takes the final
                // score.
                Content_View.setSentenceWordScoreData(sent, sentenceScore);
                layout_read_study_dialog_score.setVisibility(View.GONE);
                if (sentenceScore == 0) {
                    img_sentence_score.setVisibility(View.GONE);
                } else {
                    img_sentence_score.setVisibility(View.VISIBLE);
                    setImageRes(img_sentence_score, sentenceScore, 2);
                }
                setImageRes(img_sentence_score, sentenceScore, 2);
                // A score below 60 on the first reading (times read of 1 or less) restarts the
                // sentence unless an interrupt set cancleGoOn. Otherwise the loop waits one second
                // and moves on.
                if (sentenceScore < 60 && Content_View.getTimesRead() <= 1) {
                    if (studying && !cancleGoOn) {
                        Content_View.restudySentence();
                    }
                    cancleGoOn = false;
                    Content_View.countRereadTime();
                } else {
                    waitNextSentenceStudy();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        img_read_study_sentence_score.startAnimation(scaleAnimation);
    }

    /**
     * Only one next-sentence Timer is kept. pauseStudy, SwitchFollowing, message 10013 and
     * recording errors cancel it.
     */
    private Timer timerNextSentence = null;

    public void waitNextSentenceStudy() {
        // Each call cancels the previous Timer, makes a new one and keeps it in timerNextSentence,
        // which is what pause and interrupt cancel.
        if (timerNextSentence != null) {
            timerNextSentence.cancel();
        }
        timerNextSentence = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                ChapterHandler.sendEmptyMessage(56);
            }
        };
        // After 1000 ms the Timer thread only posts 56, and ChapterHandler does the work on its
        // own thread.
        timerNextSentence.schedule(task, 1000);
    }

    public boolean isFollowing() {
        // False before onCreateView has bound the view.
        if (Content_View == null)
            return false;
        return Content_View.isFollowOption();
    }

    public void SwitchFollowing(boolean value) {
        // The recorder is released before the mode switches so no recording continues into the
        // other mode.
        ReleaseRecorder();
        Content_View.ToggleFollowOption(value);
        HintFollow();
        SetPlayButtonImage();
        label_tip.setText("");
        value_read = value;
        // Follow mode swaps the bottom bar for the study panel and score, and resets the loop to a
        // stopped state with the 开始 label.
        if (value) {
            layout_player_bottom_fun.setVisibility(View.GONE);
            layout_read_study_fun.setVisibility(View.VISIBLE);
            layout_player_gendu_current_score.setVisibility(View.VISIBLE);
            studying = false;
            if (timerNextSentence != null){
                timerNextSentence.cancel();
            }
            btn_read_study_start.setText("开始");
        } else {
            layout_read_study_fun.setVisibility(View.GONE);
            layout_player_bottom_fun.setVisibility(View.VISIBLE);
            layout_player_gendu_current_score.setVisibility(View.GONE);
        }

    }

    public void invalidate() {
        Content_View.invalidate();
    }


    private void PauseChapterView(boolean value) {
        // The recorder is always released and the icon refreshed. Only true pauses the view and
        // clears Playing.
        ReleaseRecorder();
        if (value) {
            Content_View.Pause();
            Playing = false;
        }
        SetPlayButtonImage();
    }

    // 录制
    private void ReleaseRecorder() {
        Recorder.releaseInstanceRecorder();
    }

    private void HintFollow() {
        if (Content_View.FollowOption()) {
        }
    }

    private void Hint(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    private void SetPlayButtonImage() {

        // When idle, the label reads 跟读 in follow mode and 播放 otherwise.
        if (Playing) {
            ImageButton_Play.setImageResource(R.drawable.selector_player_fragment_pause);
            label_play.setText("暂停");
        } else {
            ImageButton_Play.setImageResource(R.drawable.selector_player_fragment_play);
            label_play.setText(Content_View.FollowOption() ? "跟读" : "播放");
        }
    }

    private void SetFollowButtonImage() {
        if (Content_View.FollowOption()) {
            ImageButton_Follow.setImageResource(R.drawable.play_control_9);
        } else {
            ImageButton_Follow.setImageResource(R.drawable.play_control_5);
        }
    }

    private void SetRepeatButtonImage() {
        if (Content_View.RepeatOtion())
            button_repeat.setImageResource(R.drawable.img_repeat_press);
        else
            button_repeat.setImageResource(R.drawable.img_repeat_normal);
    }

    private void SetSpeedButtonImage() {
        if (Content_View.SpeedOtion()) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seekbar_playspeed.getWidth(), seekbar_playspeed.getHeight());
            params.addRule(RelativeLayout.ABOVE, R.id.player_controlpanel);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The right margin puts the seek bar's centre over the speed button's centre. For
            // example, panel width 720, button left 500 and right 600, and bar width 40 give
            // 720-300-250-20 = 150. Each half is divided separately in integer math.
            params.setMargins(0, 0, ToolPanel.getWidth() - layout_speed_button.getRight() / 2 - layout_speed_button.getLeft() / 2 - seekbar_playspeed.getWidth() / 2, 5);
            seekbar_playspeed.setLayoutParams(params);
            seekbar_playspeed.setVisibility(View.VISIBLE);
            button_speed.setImageResource(R.drawable.img_playerfragment_speed_select);
        } else {
            seekbar_playspeed.setVisibility(View.INVISIBLE);
            button_speed.setImageResource(R.drawable.img_playerfragment_speed_normal);
        }
    }

    private void SetLanguageButtonImage() {
        // The icon shows Chinese when the language option is on, and the English selector
        // otherwise.
        if (Content_View.LanguageOtion()) {
            ImageButton_Language.setImageResource(R.drawable.chinese);
        } else {
            ImageButton_Language.setImageResource(R.drawable.selector_player_fragment_english);
        }
    }

    private void HintRepeat() {
        // The toast reports the repeat option's state after it has changed.
        if (Content_View.RepeatOtion())
            Hint("您打开了循环状态");
        else
            Hint("您关闭了循环状态");
    }

    public void finish() {
        Log.i("player", "finish()");

        // Recording is stopped and the view finished before each of the chapter's PictureCount
        // pictures is freed.
        ReleaseRecorder();
        Content_View.Finish();
        if (Chapter != null && Chapter.mHead.PictureCount > 0) {
            for (int i = 0; i < Chapter.mHead.PictureCount; i++) {
                Chapter.mHead.PicturesData[i].freePicture();
            }
        }

        // Only a request; the runtime may ignore it.
        System.gc();
    }

    private boolean value_read = false;

    /**
     * The only MediaPlayer for recording playback. Null means none exists. playRecord,
     * releasePlayRecord, click and the player callbacks all read and replace it.
     */
    MediaPlayer playerForRecord = null;

    /**
     * Loads and plays the recorded file through a fresh MediaPlayer, releasing any earlier one
     * first. A null or empty name does nothing. Loading starts 800 ms later on ChapterHandler,
     * so all player work stays on the main thread, where both the thumbnail click and case 10012
     * call it.
     */
    private void playRecord(final String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        // Any earlier player is released without stop, since it may not have started.
        if(playerForRecord !=null){
            playerForRecord.release();
            playerForRecord =null;
        }
        playerForRecord = new MediaPlayer();
        // The local copy lets the delayed task check it is still the current player. A later
        // playRecord or releasePlayRecord replaces the field, and the old task then does nothing.
        final MediaPlayer player = playerForRecord;
        playerForRecord.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts only if the player has not been released in the meantime, then swaps the
                // thumbnail to the playing image.
                if (playerForRecord != null) {
                    mp.start();
                    ChapterHandler.sendEmptyMessage(10010);
                }
            }
        });
        playerForRecord.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the image is reset and this player released, so the next
                // playRecord creates a new one.
                ChapterHandler.sendEmptyMessage(10011);
                mp.release();
                playerForRecord = null;
            }
        });
        ChapterHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (playerForRecord == player) {
                        player.setDataSource(fileName);
                        player.prepareAsync();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 800);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // showChinese is static, so the choice applies to every content view, and this view is
        // redrawn to show it.
        LSP_Bok_Content_View.showChinese = isChecked;
        Content_View.invalidate();
    }

    public void restoreState() {
        Content_View.restoreState();
    }

    public void initStateLan() {
        // Resets the shared static language flag to hide Chinese.
        LSP_Bok_Content_View.showChinese = false;
    }

    public void repeatClick() {
        // Toggles repeat, shows a toast and restarts the tool panel's hide countdown. setRepeat
        // sets a value without the toast.
        Content_View.ToggleRepeatOtion();
        SetRepeatButtonImage();
        HintRepeat();
        Content_View.ResetTool_Hide_Counter();
    }

    public void setRepeat(boolean ValRepeat) {
        Content_View.setRepeat(ValRepeat);
        SetRepeatButtonImage();
        Content_View.ResetTool_Hide_Counter();
    }

    public float progress2speed(int progress) {
        // Maps progress 0..15 linearly to 0.5..2.0, for example 0 gives 0.5, 5 gives 1.0 and 15
        // gives 2.0. Any other progress gives 1.
        float speed = 1;
        if(progress>=0 && progress<=15){
            speed = ((progress+5.0f)/10.0f);
        }
        return speed;
    }

}
