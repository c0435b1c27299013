/*
 * Runs the textbook study screen, swapping a player page, a word-drill page and a
 * sentence-building page inside one container. The three fragments are built in init with the
 * shared mHandlerUI, and fragment events reach this activity as handler messages. switchFragment
 * hides the old page and shows or adds the new one, and m_nCurrentPageIndex drives the title and
 * toolbar buttons through setTitle. Back presses and message 11 go through releasePanel, which
 * steps out of the current mode one level at a time before finishing. Study time is measured
 * between resume and pause and posted to a server, read-aloud scores are posted and lead to the
 * rank screen, and message 55 draws a tap-to-dismiss guide overlay.
 */
package com.evvino.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectHttpErr;
import com.android.pc.ioc.inject.InjectHttpOk;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.FastHttpHander;
import com.android.pc.ioc.internet.InternetConfig;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.evvino.R;
import com.evvino.application.App;
import com.evvino.application.StringHandler;
import com.evvino.common.MenuPop_Study;
import com.evvino.fragment.PlayerFragment;
import com.evvino.fragment.SentenceFormationFragment;
import com.evvino.fragment.WordFragment3;
import com.evvino.lsp.ShowHintChecker;
import com.evvino.lsp.SoftKeyBoardListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout is injected from activity_study, and the fields marked InjectView are bound by that
 * injector before the InjectInit method init runs, so init can already use btn_word and the other
 * views.
 */
@InjectLayer(R.layout.activity_study)
public class StudyActivity extends CustomRotateActivity {

    /**
     * Created once in init and reused on every page switch, so its playback and follow-read state
     * survive while the other pages are shown.
     */
    private PlayerFragment playerFragment = null;//播放器
    private WordFragment3 wordFragment;//背单词
    private SentenceFormationFragment sentenceFormationFragment;//    连词成句

    /**
     * Dialog layer for the sentence-building page: message 10034 shows it, and the retry, next and
     * show-answer buttons hide it again.
     */
    @InjectView
    RelativeLayout common_dialog;

    /**
     * Container the player fragment is first placed into by ShowFragment; switchFragment also adds
     * the other pages to the same container id.
     */
    private RelativeLayout common;
    /**
     * Outer host whose size is handed to the sentence page and whose visible rectangle sets the
     * size of the guide overlay bitmap.
     */
    private RelativeLayout base_common;
    /**
     * Floating panel of mode buttons, shown by message 10020 and hidden when any mode is picked or
     * the panel itself is tapped.
     */
    private RelativeLayout common_tool;

    public RelativeLayout getCommon() {
        return common;
    }

    public void setCommon(RelativeLayout common) {
        this.common = common;
    }

    @InjectView
    ImageView button_click;
    @InjectView
    ImageView button_read;
    @InjectView
    ImageView button_word;
    @InjectView
    ImageView button_tool;
    @InjectView
    ImageView button_spell;
    @InjectView
    ImageView img_study_menu;
    @InjectView
    ImageView button_show_hint;
    @InjectView
    TextView txt_study_title;
    @InjectView(R.id.button_study_report)
    ImageView button_study_report;


    @InjectView(R.id.button_lead_option)
    ImageView button_lead_option;

    @InjectView
    RadioButton btn_word;
    @InjectView
    RadioButton btn_player;
    @InjectView
    RadioButton btn_repeat;

    @InjectView
    Button btn_back;

    @InjectView
    LinearLayout tool;


    /**
     * Page codes used throughout: 1 is the player, 2 the word drill and 3 sentence building; any
     * other value matches no case in the switches below.
     */
    private int m_nCurrentPageIndex = 0;
    /**
     * Page shown before the last switch; switchFragment uses it to pick which fragment to hide.
     */
    private int m_nPrePageIndex = 0;
    /**
     * Epoch seconds at which the current timed stretch began, or 0 when nothing is being timed;
     * OnBack turns the span into study time.
     */
    private long startTime = 0;
    /**
     * Set only when the user backs out of the screen, so resultOk finishes the activity once the
     * study-time upload answers.
     */
    private boolean needFinish = false;
    /**
     * Makes entering follow-read pause the player's media once; it is cleared after that pause and
     * set again when follow-read closes.
     */
    private boolean needPauseMedia = false;
    /**
     * Becomes true on the first entry into follow-read and stays true, so later switches reset the
     * player's read start button and pause study.
     */
    private boolean needResetStartBtn = false;

    /**
     * Shared async client taken from the application object; submitReadScore sends its request
     * through it.
     */
    AsyncHttpClient httpClient = App.app.getHttpClient();

    /**
     * True while the player has opened its drawer-level panel (message 10 sets it); it changes the
     * title text and what releasePanel does.
     */
    private boolean isInPanel = false;//判断是否已经进入抽屉

    @InjectInit
    protected void init() {
        // Start the timer only when none is running, so a value already set by onResume is kept.
        if (startTime == 0) {
            startTime = System.currentTimeMillis() / 1000;
        }
        // Each fragment gets the activity's handler, which is how their events come back here as
        // messages.
        playerFragment = new PlayerFragment(mHandlerUI);
        wordFragment = new WordFragment3(mHandlerUI);
        sentenceFormationFragment = new SentenceFormationFragment(mHandlerUI);
        common = (RelativeLayout) findViewById(R.id.common);
        base_common = (RelativeLayout) findViewById(R.id.base_common);
        common_tool = (RelativeLayout) findViewById(R.id.common_tool);

        // The player is put in with replace before any page switch, so later switches between
        // pages 1 and 2 or 3 only hide and show it.
        ShowFragment(playerFragment);/////1=播放器
        needPauseMedia = true;
        // Both indexes start at 1 so the first switchFragment call hides the player as the
        // previous page.
        m_nCurrentPageIndex = 1;
        m_nPrePageIndex = 1;

        // With no word library configured the word tab is hidden; the click handlers also check
        // this and show a toast.
        if (App.app.getWordLibNo() == 0) {
            btn_word.setVisibility(View.GONE);
        }

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);


        // Keyboard visibility is passed straight to the player, which shows or hides its text
        // input to match.
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                //显示
                playerFragment.showSoftInput();
            }

            @Override
            public void keyBoardHide(int height) {
                //隐藏
                playerFragment.hideSoftInput();
            }
        });

        // Run last because setTitle reads playerFragment and the page index set above.
        setTitle();
    }

    /**
     * Answers the recording permission request made with code 0; once all requested permissions
     * are granted it asks again for anything still missing, one at a time, and starts recording
     * only when both audio and storage are held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            // A single denial drops into the settings dialog below; an empty results array counts
            // as all granted.
            boolean isAllGranted = true;
            for (int grant : grantResults) {
                // 判断是否所有的权限都已经授予了
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
                if (ContextCompat.checkSelfPermission(StudyActivity.this,
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // If the system says a rationale should be shown, nothing is requested and
                    // recording does not start.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(StudyActivity.this,
                            Manifest.permission.RECORD_AUDIO)) {
                        // Recording waits for the next permission callback; each new request comes
                        // back into this same method with code 0.
                        return;
                    } else {
                        ActivityCompat.requestPermissions(StudyActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                0);
                        return;
                    }

                }

                if (ContextCompat.checkSelfPermission(StudyActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The storage request is made only when no rationale is needed, but the method
                    // returns either way, so recording needs storage as well as audio.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(StudyActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(StudyActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                0);
                    }
                    return;
                }
                // Reached only when both audio and storage permissions are held.
                playerFragment.startRecord();
            } else {
                // The dialog offers to open this app's system settings page, with a new-task flag
                // and a package URI built from getPackageName.
                App.showAlertDialog(this, "授权录音权限失败，请在应用信息授予权限。", "取消", "确定", new StringHandler() {
                    @Override
                    public void onOK() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Chooses the title text from the drawer state, page index and follow-read state, then shows
     * or hides the toolbar icons for that page.
     */
    private void setTitle() {
        String txt = "数字化Ai教材学习";
        if (isInPanel) {
            switch (m_nCurrentPageIndex) {
                case 1: {
                    // Inside the drawer the player title also depends on follow-read; this branch
                    // calls playerFragment without the null check used in the other branch.
                    if (playerFragment.isFollowing()) {
                        txt = "段落语音测评";
                    } else {
                        txt = "数字化Ai段落学习";
                    }
                }
                break;
                case 2: {
                    txt = "背单词";
                }
                break;
                case 3: {
                    txt = "段落连词成句";
                }
                break;
                default:
                    break;
            }
        } else {
            switch (m_nCurrentPageIndex) {
                case 1: {
                    if (playerFragment != null && playerFragment.isFollowing())
                        txt = "语音测评";
                    else
                        txt = "数字化Ai教材学习";
                }
                break;
                case 2: {
                    txt = "背单词";
                }
                break;
                case 3: {
                    txt = "连词成句";
                }
                break;
                default:
                    break;
            }
        }
        // The hint and guide-settings buttons appear only on the player while it is not in
        // follow-read.
        button_show_hint.setVisibility(m_nCurrentPageIndex == 1 && !playerFragment.isFollowing() ? View.VISIBLE : View.GONE);
        button_lead_option.setVisibility(m_nCurrentPageIndex == 1 && !playerFragment.isFollowing() ? View.VISIBLE : View.GONE);
        // The menu icon shows on the sentence page, or on the player during follow-read, where its
        // popup leads to the report and rank screens.
        img_study_menu.setVisibility(m_nCurrentPageIndex == 3 || (m_nCurrentPageIndex == 1 && playerFragment.isFollowing()) ? View.VISIBLE : View.GONE);
        // The word report button appears only on the word page.
        button_study_report.setVisibility(m_nCurrentPageIndex == 2 ? View.VISIBLE : View.GONE);///增加《我的报告
        txt_study_title.setText(txt);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On destroy the player is asked to restore its language state.
        if (playerFragment != null)
            playerFragment.initStateLan();
    }

    /**
     * Runs on message 10: marks the drawer as open, refreshes the title and relabels the back
     * button before telling the player it has not played the paragraph yet.
     */
    private void growPanel() {
        isInPanel = true;
        setTitle();
        btn_back.setText(R.string.text_back);
        playerFragment.setAlreadyPlayParagraph(false);
    }

    /**
     * One back step: word or sentence page goes back to the player; follow-read closes; an open
     * drawer closes; otherwise the activity finishes, so the user leaves one level per press.
     */
    private void releasePanel() {
        Log.i("com.evvino", "releasePanel releasePanel============");
        // Pages 2 and 3 go back to the player by way of SwitchFollowing(false), which always
        // switches to page 1.
        if (m_nCurrentPageIndex > 1) {
            SwitchFollowing(false);
        } else if (playerFragment.isFollowing()) {
            SwitchFollowing(false);
        } else {
            if (isInPanel) {
                isInPanel = false;
                setTitle();
                btn_back.setText(R.string.text_mulu);
                // Leaving the drawer restores the player's earlier state and then turns
                // follow-read off, which also resets the title and back label.
                playerFragment.restoreState();
                SwitchFollowing(false);
            } else {
                Log.i("com.evvino", "releasePanel finish()");
                // Flag first, so the upload answer in resultOk also finishes the activity after
                // onPause has sent study time.
                needFinish = true;
                finish();
            }
        }
    }

    /**
     * Turns the player's follow-read mode on or off and always ends on the player page, closing
     * the mode panel, the keyboard and the word and sentence fragments.
     */
    private void SwitchFollowing(boolean value) {
        common_tool.setVisibility(View.GONE);
        // The keyboard is hidden against the decor view's window token, so it closes whatever view
        // has focus.
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);  //强制隐藏键盘
        if (value) {//打开语音测评
            needResetStartBtn = true;
            // Media is paused only on the first entry after follow-read was last closed; further
            // calls with true skip the pause.
            if (needPauseMedia) {
                playerFragment.pauseMedia();
                needPauseMedia = false;
            }
        } else {//关闭语音测评
            needPauseMedia = true;
            // The read start button is reset only after follow-read has been entered at least
            // once.
            if (needResetStartBtn) {
                playerFragment.resetReadStartBtn();
                playerFragment.pauseStudy();
            }
        }
        // The player tab stays checked for plain reading and is unchecked in follow-read.
        btn_player.setChecked(!value);
        playerFragment.SwitchFollowing(value);

        playerFragment.setRepeat(false);
        // switchFragment runs setTitle, which reads isFollowing, so the player's mode must be
        // changed before this call.
        switchFragment(1);
        playerFragment.pauseStudy();

        playerFragment.invalidate();
        // The other pages are finished each time, so switching back to them later starts from
        // their reset state.
        if (wordFragment != null)
            wordFragment.finish();
        if (sentenceFormationFragment != null)
            sentenceFormationFragment.finish();
    }

    /**
     * One handler is injected for all listed view ids as an OnClick listener; the view id picks
     * the action.
     */
    @InjectMethod(@InjectListener(ids = {R.id.btn_back, R.id.tool, R.id.img_study_menu, R.id.button_show_hint, R.id.button_study_report, R.id.button_lead_option,//播放器上按钮
            R.id.btn_player, R.id.btn_repeat, R.id.btn_word, R.id.show_answer, R.id.button_retry, R.id.button_next, R.id.common_dialog, R.id.common_tool,//方式选择
            R.id.button_click, R.id.button_read, R.id.button_word, R.id.button_spell//方式选择
    }, listeners = OnClick.class))
    protected void click(View view) {
        // Several ids share an action: the mode-panel buttons button_click, button_read and
        // button_word repeat the btn_player, btn_repeat and btn_word tabs.
        switch (view.getId()) {
            case R.id.btn_back://返回
            {
                releasePanel();
            }
            break;
            case R.id.tool: {
                // Tapping the toolbar resets the player's counter.
                playerFragment.ResetCounter();
            }
            break;
            case R.id.img_study_menu: {
                displayDialog(img_study_menu);
            }
            break;
            case R.id.button_show_hint: {
                playerFragment.showHint();
            }
            break;
            case R.id.button_study_report:
            {
                Intent intent = new Intent();
                intent.setClass(StudyActivity.this, WordScoreActivity.class);
                Bundle bundle = new Bundle();
                // The report screen gets the word fragment's current mode under the key "(t)".
                bundle.putInt("(t)", wordFragment.getTypeMode());
                intent.putExtras(bundle);
                StudyActivity.this.startActivity(intent);
            }
            break;
            case R.id.button_lead_option: {
                Intent intent = new Intent();
                intent.setClass(StudyActivity.this, LeadSettingActivity.class);
                StudyActivity.this.startActivity(intent);
            }
            break;
            case R.id.btn_player: {//朗读
                SwitchFollowing(false);
            }
            break;
            case R.id.btn_repeat: {//语音测评
                // Follow-read opens only when the chapter head lists at least one follow sentence;
                // otherwise a toast says the lesson has none.
                if (playerFragment != null && playerFragment.getChapter() != null && playerFragment.getChapter().mHead != null
                        && playerFragment.getChapter().mHead.geListFollowSentenceIds().size() > 0) {
                    SwitchFollowing(true);
                } else {
                    App.makeToast("本课没有跟读内容。");
                }
            }
            break;
            case R.id.btn_word://背单词
            {
                if (App.app.getWordLibNo() == 0)
                    App.makeToast("本书没有配置单词库。");
                else {
                    // Any running follow-read start button is reset and study paused before the
                    // word page takes over.
                    common_tool.setVisibility(View.GONE);
                    if (needResetStartBtn) {
                        playerFragment.resetReadStartBtn();
                        playerFragment.pauseStudy();
                    }

                    // switchFragment already resets the word fragment when it moves to page 2; the
                    // extra reset here also covers the case where page 2 is already current and
                    // the switch returns early.
                    switchFragment(2);//2=背单词
                    wordFragment.reset();
                }
            }
            break;
            // With no break, showing the answer falls through the next two cases and hides the
            // dialog like retry does.
            case R.id.show_answer: {//查看答案
                sentenceFormationFragment.showAnswer();
            }
            // A tap on the dialog backdrop falls through to the shared hide step below.
            case R.id.common_dialog: {//隐藏对话框
            }
            case R.id.button_retry: {//重试
                common_dialog.setVisibility(View.GONE);
            }
            break;
            // Skipping moves the sentence fragment to its next sentence and closes the dialog.
            case R.id.button_next: {//跳题
                sentenceFormationFragment.skipSentence();
                common_dialog.setVisibility(View.GONE);
            }
            break;
            case R.id.common_tool: {//隐藏对话框
                common_tool.setVisibility(View.GONE);
            }
            break;
            case R.id.button_click: {//朗读
                SwitchFollowing(false);
            }
            break;
            case R.id.button_spell: //连词成句
            {
                // Sentence building needs at least one formation sentence id in the chapter head;
                // the sentence fragment is reset after the switch so it starts on the current
                // chapter.
                if (playerFragment != null && playerFragment.getChapter() != null && playerFragment.getChapter().mHead != null
                        && playerFragment.getChapter().mHead.getListFormationSentenceIds().size() > 0) {
                    common_tool.setVisibility(View.GONE);
                    if (needResetStartBtn) {
                        playerFragment.resetReadStartBtn();
                        playerFragment.pauseStudy();
                    }
                    switchFragment(3);//3=连词成句
                    sentenceFormationFragment.reset();
                } else {
                    App.makeToast("没有适合连词成句的内容。");
                }

            }
            break;
            case R.id.button_read: {//语音测评
                if (playerFragment != null && playerFragment.getChapter() != null && playerFragment.getChapter().mHead != null
                        && playerFragment.getChapter().mHead.geListFollowSentenceIds().size() > 0) {
                    SwitchFollowing(true);
                } else {
                    App.makeToast("本课没有跟读内容。");
                }
            }
            break;
            case R.id.button_word://背单词
            {
                if (App.app.getWordLibNo() == 0)
                    App.makeToast("本书没有配置单词库。");
                else {
                    common_tool.setVisibility(View.GONE);
                    if (needResetStartBtn) {
                        playerFragment.resetReadStartBtn();
                        playerFragment.pauseStudy();
                    }

                    switchFragment(2);//2=背单词
                    wordFragment.reset();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Opens the study menu popup under the given view, with callbacks that open the report screen
     * or the rank screen.
     */
    public void displayDialog(View view) {
        MenuPop_Study myPopupWindow = new MenuPop_Study(this, new MenuPop_Study.InnerClick() {
            @Override
            public void reportClick() {//按钮点击的处理事件
                Intent intent = new Intent();
                intent.setClass(StudyActivity.this, ReportActivity.class);
                StudyActivity.this.startActivity(intent);
            }

            @Override
            public void rankClick() {
                // The rank screen reads this static before it starts, so it is set from the
                // current page and drawer first.
                RankActivity.Rank_Type = getFunctionId();
                Intent intent = new Intent();
                intent.setClass(StudyActivity.this, RankActivity.class);
                StudyActivity.this.startActivity(intent);
            }
        });
        // The popup is shown before its listeners are set; on dismiss the window alpha goes back
        // to 1.0.
        myPopupWindow.show(view, 0, 0, 0);
        //设置弹出框消失的时候屏幕恢复透明度
        myPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });

        myPopupWindow.setViewVisible(1, View.VISIBLE);
        // Item 1 is always visible and item 2 only on the player page.
        myPopupWindow.setViewVisible(2, m_nCurrentPageIndex == 1 ? View.VISIBLE : View.GONE);
    }



    /**
     * Closes the player and word fragments before the activity goes away; releasePanel and
     * resultOk both end here.
     */
    @Override
    public void finish() {
        Log.i("com.evvino", "study activity finish()");
        if (playerFragment != null)
            playerFragment.finish();
        if (wordFragment != null)
            wordFragment.finish();
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setCurrentShownActivity(this);
        // Any page other than the player resumes the word fragment, including the sentence page.
        if (m_nCurrentPageIndex == 1) {
            if (playerFragment != null)
                playerFragment.Resume();
        } else {
            if (wordFragment != null)
                wordFragment.Resume();
        }

        // Restarts timing after a pause that submitted time; a pause under 60 seconds left
        // startTime set, so the earlier start stands.
        if (startTime == 0) {
            startTime = System.currentTimeMillis() / 1000;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause tries to record the time spent since startTime.
        OnBack();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press runs releasePanel, so holding the key does not
        // step out several levels.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            releasePanel();
        }

        // False is returned for every key, and super.onKeyDown is not called.
        return false;
    }

    /**
     * Posts the accumulated study time with the user, book and unit ids; the request uses key 1,
     * so its answer arrives in resultOk or resultErr with that key.
     */
    private void SubmitStudyTime() {
        InternetConfig config = new InternetConfig();
        config.setSave(false);
        config.setKey(1);
        // The login cookie header is added only when the application holds cookies.
        if (!App.app.loginCookies.isEmpty()) {
            HashMap<String, Object> head = new HashMap<String, Object>();
            head.put("Cookie", App.app.loginCookies);
            config.setHead(head);
        }
        // A LinkedHashMap keeps the parameters in insertion order.
        LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
        paHashMap.put("flag", "5");
        paHashMap.put("uid", String.valueOf(App.app.getUserID()));
        paHashMap.put("bookid", String.valueOf(App.app.getCurrentBookID()));
        paHashMap.put("unitid", String.valueOf(App.app.getCurrentContentID()));
        paHashMap.put("time", String.valueOf(App.app.getStudyTime()));
        FastHttpHander.ajaxGet("http://mobile.study-host.example/mobile/interface/person.jsp?act=category", paHashMap, config, this);
    }

    /**
     * Builds the rank type from the page and the player's drawer id: for example, page 3 with
     * drawer 2 gives 100 + 2 * 2 = 104, page 1 with drawer 3 gives 10 + 3 = 13, and drawer 0
     * leaves 5 for page 3 or 1 otherwise.
     */
    private int getFunctionId() {
        int functionid = 1;
        int panelid = 0;//抽屉
        if (playerFragment != null)
            panelid = playerFragment.getChapter().mHead.id_drawPanel;
        // Only the sentence page gets base id 5; pages 1 and 2 keep 1.
        if (m_nCurrentPageIndex == 3) functionid = 5;
        if (panelid != 0) {
            if (functionid == 5)
                functionid = 100 + 2 * panelid;
            else
                functionid = 10 + panelid;
        }
        return functionid;
    }

    /**
     * Posts a read-aloud score with its summary, then opens the rank screen on success or shows a
     * failure toast.
     */
    public void submitReadScore(int score, String result, int id_drawPanel, int functionid) {
        RequestParams params = new RequestParams();
        params.put("action", "dosubmitpress");
        params.put("fromid", "1");

        // The id is remapped as in getFunctionId, but only for base ids 5 and 1; any other id is
        // sent unchanged even with a drawer.
        if (id_drawPanel != 0) {
            if (functionid == 5)
                functionid = 100 + 2 * id_drawPanel;
            else if (functionid == 1)
                functionid = 10 + id_drawPanel;
        }
        params.put("functionid", functionid);

        // The score is sent as a string; the handler has already divided the raw score by 100.
        params.put("score", "" + score);
        params.put("chapterid", String.valueOf(App.app.getCurrentContentID()));
        params.put("summary", result);

        // The rank type is set before the request, so the rank screen opened on success shows this
        // function's ranking.
        RankActivity.Rank_Type = functionid;
        httpClient.get(this, "http://service.study-host.example/service/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Intent intent = new Intent();
                intent.setClass(StudyActivity.this, RankActivity.class);
                StudyActivity.this.startActivity(intent);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(StudyActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Injected success callback for requests with key 1 or 2; the key picks how the JSON body is
     * read.
     */
    @InjectHttpOk({1, 2})
    protected void resultOk(ResponseEntity response) throws JSONException {

        if (response.getKey() == 1) {
            JSONObject jsonObject = new JSONObject(response.getContentAsString());
            int code = jsonObject.getInt("state");
            // State 0 shows the server's info text, state 1 clears the local study time, and with
            // needFinish set every state finishes the activity.
            if (code == 0) {
                Toast.makeText(this, jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
                if (needFinish) {
                    Log.i("com.evvino", "resultOk  needFinish finish()");
                    finish();
                }
            } else if (code == 1) {
                // Time is cleared only on state 1, so with state 0 or any other state the total is
                // sent again with the next upload.
                App.app.setStudyTime(0);
                if (needFinish) {
                    Log.i("com.evvino", "resultOk  needFinish finish()" + code);
                    finish();
                }
            } else if (needFinish) {
                Log.i("com.evvino", "resultOk  needFinish finish()" + code);
                finish();
            }
        } else if (response.getKey() == 2) {
            // Responses with key 2 carry a "code" field; only code 0 gives the success toast.
            JSONObject jsonObject = new JSONObject(response.getContentAsString());
            int code = jsonObject.getInt("code");
            if (code == 0) {
                Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Any transport failure for keys 1 or 2 shows a toast with the request URL.
     */
    @InjectHttpErr({1, 2})
    protected void resultErr(ResponseEntity response) {
        Toast.makeText(this, "通信失败！\n" + response.getUrl(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns the span since startTime into study time and uploads it; spans under 60 seconds are
     * ignored but keep startTime, so they add up.
     */
    public void OnBack() {
        long endTime = System.currentTimeMillis() / 1000;
        if (startTime != 0) {
            // Example: start 1000, pause at 1045 records nothing; pause again at 1100 adds 100
            // seconds.
            if (endTime - startTime < 60) {
                Log.i("com.evvino", "OnBack   finish()");
                return;
            }
            App.app.setStudyTime(App.app.getStudyTime() + endTime - startTime);
            // Timing stops after a submit; onResume starts the next span.
            startTime = 0;
            SubmitStudyTime();
        }
    }

    private void ShowFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // commitAllowingStateLoss lets the first page go in even if state has already been saved.
        fragmentTransaction.replace(R.id.common, fragment, fragment.getClass().getName()).commitAllowingStateLoss();
    }

    /**
     * Records the new page, swaps fragments from the page before it, then saves the index as the
     * next previous page and refreshes the title.
     */
    public void switchFragment(int PageIndex) {
        m_nCurrentPageIndex = PageIndex;

        // The previous index is updated only after the swap, which needs the old value to know
        // what to hide.
        switchFragment(m_nPrePageIndex, m_nCurrentPageIndex);
        m_nPrePageIndex = m_nCurrentPageIndex;
        setTitle();
    }

    /**
     * Hides the fragment of the old page and shows the new one, adding it to the container the
     * first time; it also pauses or resumes the player and word fragment for the target page.
     */
    public void switchFragment(int PrePageIndex, int CurrentPageIndex) {
        // Switching to the same page is a no-op, so nothing is paused or reset.
        if (PrePageIndex == CurrentPageIndex) {
            return;
        }
        Fragment from = null;
        Fragment to = null;
        switch (PrePageIndex) {
            case 1:
                from = playerFragment;
                break;
            case 2:
                from = wordFragment;
                break;
            case 3:
                from = sentenceFormationFragment;
                break;
            default:
                break;
        }
        // Page 1 resumes the player and pauses the word drill; pages 2 and 3 pause the player, and
        // page 2 resets the word drill on each entry.
        switch (CurrentPageIndex) {
            case 1:
                to = playerFragment;
                if (playerFragment != null)
                    playerFragment.Resume();
                if (wordFragment != null)
                    wordFragment.pauseStudy();
                break;
            case 2:
                if (playerFragment != null)
                    playerFragment.Pause();
                if (wordFragment != null)
                    wordFragment.reset();
                to = wordFragment;
                break;
            case 3:
                if (playerFragment != null)
                    playerFragment.Pause();
                if (wordFragment != null)
                    wordFragment.pauseStudy();
                to = sentenceFormationFragment;
                // The sentence page takes the outer container's measured size plus the player's
                // content view and chapter each time it is entered.
                sentenceFormationFragment.setPageSize(base_common.getWidth(), base_common.getHeight());
                if (playerFragment != null) {
                    sentenceFormationFragment.setContentView(playerFragment.getContent_View());
                    sentenceFormationFragment.setChapter(playerFragment.getChapter());
                }
                break;
            default:
                break;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // An unknown page leaves to null and nothing is committed.
        if (to != null) {
            // Unadded fragments are added with no tag; later switches only show them.
            if (!to.isAdded()) {
                fragmentTransaction.hide(from).add(R.id.common, to).commit();
            } else {
                fragmentTransaction.hide(from).show(to).commit();
            }
        }
    }

    //引导提示     ----------------------------------------------------------<<<<<<<<<<
    float baseScale = 1;
    /**
     * Draws a drawable around a point chosen from the rectangle, optionally mirrored;
     * inSampleSizeScale and baseScale must be set first by getHintResWidth.
     */
    private void drawPictureRes(Canvas canvas, int resId, Rect rect, int lineID, float offsetx, float offsety, boolean mirrorx, boolean mirrory) {
        Resources r = getResources();
        BitmapFactory.Options mOptions = new BitmapFactory.Options();
        mOptions.inSampleSize = inSampleSizeScale;
        Bitmap bmp = BitmapFactory.decodeResource(r, resId, mOptions);
        Paint paint = new Paint();
        Matrix matrix = new Matrix();
        // A 3x3 matrix with -1 on the diagonal flips the bitmap about the origin on that axis.
        float mirrorM[] = {mirrorx ? -1 : 1, 0, 0, 0, mirrory ? -1 : 1, 0, 0, 0, 1};//镜像
        // Mirroring swaps the horizontal weight: minus binds tighter than OR, so 0x44 becomes
        // (0x40 - 0x40) | 0x4 = 0x04, moving the anchor from the left edge to the right.
        if (mirrorx) lineID = 0x40 - (lineID & 0xF0) | (lineID & 0xF);
        // 高4位与低4位分别为横、纵方向上的四分位插值权重
        int x = ((lineID >> 4) & 0xF) * rect.left + (4 - ((lineID >> 4) & 0xF)) * rect.right >> 2;
        // Weight 4 picks the top or left edge, 0 the bottom or right and 2 the middle; for 0x22
        // with left 100 and right 300, x = (2*100 + 2*300) >> 2 = 200, as + runs before >>.
        int y = (lineID & 0xF) * rect.top + (4 - (lineID & 0xF)) * rect.bottom >> 2;
        matrix.setValues(mirrorM);
        // The offsets are design values multiplied by baseScale, and the x offset is negated when
        // mirrored so the picture stays on the same side of the anchor.
        matrix.postTranslate(x + baseScale * (mirrorx ? -offsetx : offsetx), y + baseScale * offsety);
        canvas.drawBitmap(bmp, matrix, paint);
        // Each bitmap is decoded per draw and recycled right after drawing into the canvas.
        bmp.recycle();
    }

    /**
     * Draws a drawable with its top-left corner at the given point, decoded with the current
     * sample size.
     */
    private void drawPictureRes(Canvas canvas, int resId, float offsetx, float offsety) {
        Resources r = getResources();
        BitmapFactory.Options mOptions = new BitmapFactory.Options();
        mOptions.inSampleSize = inSampleSizeScale;
        Bitmap bmp = BitmapFactory.decodeResource(r, resId, mOptions);
        Paint paint = new Paint();
        canvas.drawBitmap(bmp, offsetx, offsety, paint);
        bmp.recycle();
    }

    /**
     * Draws the rectangle grown by margin * baseScale on each side, with corner radii 5 and 6
     * times baseScale.
     */
    private void drawRoundRect(Canvas canvas, Rect rect, int margin, Paint paint) {
        float left = rect.left - margin * baseScale;
        float top = rect.top - margin * baseScale;
        float right = rect.right + margin * baseScale;
        float bottom = rect.bottom + margin * baseScale;
        canvas.drawRoundRect(left, top, right, bottom, baseScale * 5, baseScale * 6, paint);
    }

    /**
     * Decode sample size shared by the draw helpers; getHintResWidth sets it before a guide is
     * drawn.
     */
    private int inSampleSizeScale = 1;

    /**
     * Maps a guide type to its content drawable, returning -1 for any type outside the table.
     */
    private int getHintResByType(int type) {
        if (type >= 0 && type < ShowHintChecker.Hint_Rect_Resources.length) {
            return ShowHintChecker.Hint_Rect_Resources[type];
        }
        return -1;
    }

    /**
     * Raises the decode sample size until the guide image is narrower than two thirds of the
     * overlay width, and sets baseScale to the image width over 370.
     */
    private int getHintResWidth(int mResId, int width) {
        Resources r = getResources();

        int hintWidth = width;
        // Starting at 0 with hintWidth equal to width makes the loop run at least once, so sample
        // size 1 is always tried first.
        inSampleSizeScale = 0;
        // Example: overlay 1080 wide and image 800 at size 1 gives 2400 >= 2160, so size 2 is
        // tried; 400 gives 1200 < 2160, which stops with baseScale 400/370.
        while (hintWidth * 3 >= width * 2) {//屏幕宽度 2/3 开始调整大小
            inSampleSizeScale++;
            BitmapFactory.Options mOptions = new BitmapFactory.Options();
            mOptions.inSampleSize = inSampleSizeScale;
            Bitmap bmp = BitmapFactory.decodeResource(r, mResId, mOptions);
            hintWidth = bmp.getWidth();
            baseScale = hintWidth / 370.0f;
            bmp.recycle();
        }
        return hintWidth;
    }

    /**
     * Makes a bitmap the size of the outer container's visible rectangle, filled with
     * semi-transparent black as the guide backdrop.
     */
    private Bitmap createBaseBitmap() {
        Rect toRect = new Rect();
        base_common.getGlobalVisibleRect(toRect);//范围原则 播放器的矩形
        Bitmap bmpBack = Bitmap.createBitmap(toRect.width(), toRect.height(), Bitmap.Config.ARGB_4444);

        bmpBack.eraseColor(0x66000000);// 填充颜色
        return bmpBack;
    }

    @InjectView
    ImageView hint_back;
    @InjectView
    View hint_top;
    @InjectView
    View hint_area;
    @InjectView
    ImageView hint_arrow;
    @InjectView
    ImageView hint_content;
    /**
     * Non-null while a guide overlay is up; it blocks a second guide until the current one is
     * tapped away.
     */
    private ImageView imageViewHelpHint = null;

    /**
     * Draws a guide for message 55: the bundle gives the type under "k" and the target rectangle
     * under "l", "t", "r" and "b", and a hole is cut in the dark backdrop with markers drawn
     * around it.
     */
    private void showHelpHint(Bundle bundle) {
        if (imageViewHelpHint != null)
            return;
        int hk = bundle.getInt("k");
        int mResId = getHintResByType(hk);
        if (mResId == -1)
            return;
        // Stores the type with the checker before drawing, so only this guide is kept.
        ShowHintChecker.setShowHint(hk);//只保留一个引导

        Bitmap bmpBack = createBaseBitmap();
        // Must run before any drawing here, because it sets baseScale and the sample size the draw
        // helpers use.
        int hintWidth = getHintResWidth(mResId, bmpBack.getWidth());

        Rect rect = new Rect();
        rect.left = bundle.getInt("l");
        // The bundle coordinates lack the toolbar, so its height is added to top and bottom to
        // line up with the overlay.
        rect.top = bundle.getInt("t") + tool.getHeight();//差一个工具栏高度
        rect.right = bundle.getInt("r");
        rect.bottom = bundle.getInt("b") + tool.getHeight();

        Canvas canvas = new Canvas(bmpBack);
        Paint paint = new Paint();

        paint.setColor(0xffffff);
        // SRC mode writes the paint's colour as is, and this colour has zero alpha, so the rounded
        // area becomes fully transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); //清空一部分
        drawRoundRect(canvas, rect, 6, paint);//清空区域

        Log.i("com.evvino", "showHelpHint baseScale=" + baseScale);
        // Dashes and gaps are each 8 times baseScale long, drawn with a white 4-unit stroke.
        DashPathEffect p1 = new DashPathEffect(new float[]{baseScale * 8, baseScale * 8}, 1);//画笔

        paint.setPathEffect(p1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(baseScale * 4);
        paint.setColor(0xffffffff);
        drawRoundRect(canvas, rect, 16, paint);//虚线框

        //箭头 圆点
        boolean toRight = bmpBack.getWidth() - rect.right > rect.left;
        // Gap between the target and the screen edge on the side chosen by toRight.
        int space = toRight ? bmpBack.getWidth() - rect.right : rect.left;//局左侧 局右侧（靠边）的间距

        // Anchors 0x44, 0x00 and 0x22 put the stars at the top-left and bottom-right corners and
        // the hand at the centre, all mirrored when toRight is true.
        drawPictureRes(canvas, R.drawable.draw_hint_star_down, rect, 0x44, -45, -55, toRight, false);
        drawPictureRes(canvas, R.drawable.draw_hint_star_up, rect, 0x00, 10, -10, toRight, false);
        drawPictureRes(canvas, R.drawable.draw_hint_hand, rect, 0x22, -50, 0, toRight, false);//小手

        //说明文字 位置计算
        float offsetx = toRight ? -50 * baseScale + rect.right : -300 * baseScale + rect.left;
        float offsety = 120 * baseScale + (rect.bottom + rect.top) / 2;

        // True when the space below the target is more than half the space above it.
        boolean toTop = (bmpBack.getHeight() - rect.bottom) * 2 > rect.top;

        if (!toTop) {//局上侧 大于 局下侧的 1/2  ，不方便弹到上面去
            offsetx = toRight ? (rect.left + rect.right) / 2 - baseScale * 100 : (rect.left + rect.right) / 2 - baseScale * 400;
            offsety = rect.top - baseScale * 124;//说明
        } else if (space < 350) {//小手
            offsetx = toRight ? (rect.left + rect.right) / 2 - baseScale * 100 : (rect.left + rect.right) / 2 - baseScale * 400;
            offsety = rect.bottom + baseScale * 124;//说明
        }

        // The position is kept at least 20 pixels inside both overlay edges for an image of
        // hintWidth.
        if (offsetx < 20) offsetx = 20;
        if (offsetx > bmpBack.getWidth() - 20 - hintWidth) offsetx = bmpBack.getWidth() - 20 - hintWidth;

        // The highlight frame and the arrow and text views are placed from the same rectangle as
        // the drawn backdrop.
        setHintArea(rect);
        setHintArrow(rect, bmpBack, mResId);

        hint_back.setImageBitmap(bmpBack);
        hint_back.setVisibility(View.VISIBLE);

        // A full-size view of the same bitmap goes on top of the container to catch the tap that
        // closes the guide.
        imageViewHelpHint = new ImageView(this);
        imageViewHelpHint.setImageBitmap(bmpBack);

        // Alpha 1 out of 255 leaves this view almost invisible, so hint_back shows the backdrop
        // while this view takes the touches.
        imageViewHelpHint.setImageAlpha(1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        base_common.addView(imageViewHelpHint, params);
        imageViewHelpHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing removes the overlay and clears the field, then hides the hint views and
                // redraws the player; on the sentence page the next guide is checked.
                base_common.removeView(imageViewHelpHint);
                imageViewHelpHint = null;
                hint_back.setVisibility(View.INVISIBLE);

                hint_area.setVisibility(View.INVISIBLE);
                hint_arrow.setVisibility(View.INVISIBLE);
                hint_content.setVisibility(View.INVISIBLE);
                playerFragment.invalidate();
                if (m_nCurrentPageIndex == 3) {
                    sentenceFormationFragment.checkShowHint();
                }
            }
        });
    }

    /**
     * Sizes hint_top to end 20 * baseScale above and left of the target, so hint_area, placed
     * below and right of it, frames the target with that border.
     */
    private void setHintArea(Rect rect) {
        int borderSize = (int) (baseScale * 20);
        // Example with baseScale 1 and rect (100, 200, 300, 260): hint_top is 80 x 180 and
        // hint_area 240 x 100, starting at (80, 180).
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rect.left - borderSize, rect.top - borderSize);
        hint_top.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(rect.width() + borderSize * 2, rect.height() + borderSize * 2);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.hint_top);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.hint_top);
        hint_area.setLayoutParams(layoutParams);
    }

    /**
     * Places the arrow beside the highlight frame on the side with more room and the content image
     * beyond the arrow, then brings both to the front.
     */
    private void setHintArrow(Rect rect, Bitmap bmpBack, int hintContentRes) {

        // Here toRight is true when the space left of the target is at least the space to its
        // right, which puts the arrow to the left of the frame.
        boolean toRight = rect.left >= bmpBack.getWidth() - rect.right;
        int space = toRight ? rect.left : bmpBack.getWidth() - rect.right;//局左侧 局右侧（靠边）的间距
        // With more than half the width free beside the target, the arrow slides by half the
        // target height; otherwise it slides by half the target width.
        boolean followX = space > bmpBack.getWidth() / 2; //水平方向， 空间 大于屏幕宽度的一半，就采用X方向为基准。
        // True when the space above is more than twice the space below, which puts the arrow above
        // the frame.
        boolean toTop = rect.top > (bmpBack.getHeight() - rect.bottom) * 2;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(toRight ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, R.id.hint_area);
        layoutParams.addRule(toTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, R.id.hint_area);
        if (followX) {
            int hintAarwM = rect.height() / 2;
            // Negative margins pull the arrow back over the frame by half the target height.
            layoutParams.setMargins(0, toTop ? 0 : -hintAarwM, 0, toTop ? -hintAarwM : 0);
        } else {
            int hintAarwM = rect.width() / 2;
            layoutParams.setMargins(toRight ? 0 : -hintAarwM, 0, toRight ? -hintAarwM : 0, 0);
        }
        hint_arrow.setLayoutParams(layoutParams);
        // One of four pointer drawables, picked from the vertical and horizontal side.
        hint_arrow.setImageResource(toTop ? (toRight ? R.drawable.draw_hint_pointer_3 : R.drawable.draw_hint_pointer_2) :
                (toRight ? R.drawable.draw_hint_pointer : R.drawable.draw_hint_pointer_1));
        hint_arrow.setVisibility(View.VISIBLE);
        hint_arrow.bringToFront();


        Log.i("com.evvino", "leftArrow=" + toRight + ", topArrow=" + toTop + ", spaceEnough" + followX);
        hint_content.setImageResource(hintContentRes);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(toTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, R.id.hint_arrow);
        layoutParams.addRule(toRight ? RelativeLayout.ALIGN_LEFT : RelativeLayout.ALIGN_RIGHT, R.id.hint_arrow);
        // The content overhangs the arrow by a quarter of its current width; before its first
        // layout getWidth is 0 and there is no overhang.
        layoutParams.setMargins(toRight ? -hint_content.getWidth() / 4 : 0, 0, !toRight ? -hint_content.getWidth() / 4 : 0, 0);

        hint_content.setLayoutParams(layoutParams);
        hint_content.setVisibility(View.VISIBLE);
        hint_content.bringToFront();
    }

    /**
     * Set in init and used by SwitchFollowing to hide the keyboard.
     */
    InputMethodManager imm;


    /**
     * Handles results from the word score and word select screens started by the handler; a cancel
     * on either posts message 11, which goes back to the player through releasePanel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WordFragment3.MSG_START_WORD_SCORE_ACTIVITY://背单词成绩退出
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // Accepting the score screen restarts the word drill.
                        wordFragment.reset();
                    }
                    break;
                    case Activity.RESULT_CANCELED: {
                        mHandlerUI.sendEmptyMessage(11);
                    }
                    break;
                }
                break;
            case WordFragment3.MSG_START_WORD_SELECT_ACTIVITY://背单词选择纠错页面退出
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        Log.i("com.evvino", "MSG_START_WORD_SELECT_ACTIVITY RESULT_OK");
                        // The select screen's extras are handed to the word fragment to reload.
                        wordFragment.reLoad(data.getExtras());

                    }
                    break;
                    case Activity.RESULT_CANCELED: {
                        mHandlerUI.sendEmptyMessage(11);
                    }
                    break;
                }
                break;
        }

    }

    /**
     * Created with the activity on the thread that builds it; fragments post to it and each
     * msg.what picks a screen action.
     */
    public Handler mHandlerUI = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Slides the container up by the toolbar height over 3 seconds after 300 ms; case
                // 9 slides it back down.
                case 8: {//播放器上移一个工具栏高度
                    TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -tool.getHeight());
                    animation.setDuration(3000);
                    animation.setStartOffset(300);
                    animation.setRepeatMode(Animation.START_ON_FIRST_FRAME);
                    animation.setRepeatCount(0);
                    common.startAnimation(animation);
                }
                break;
                case 9: {//播放器复位
                    TranslateAnimation animation = new TranslateAnimation(0, 0, -tool.getHeight(), 0);
                    animation.setDuration(3000);
                    animation.setStartOffset(300);
                    animation.setRepeatMode(Animation.START_ON_FIRST_FRAME);
                    animation.setRepeatCount(0);
                    common.startAnimation(animation);
                }
                break;
                // Messages 10 and 11 open and close the player's drawer-level panel.
                case 10://进入抽屉
                    growPanel();
                    break;
                case 11://退出抽屉
                    releasePanel();
                    break;
                case 12:
                    Toast.makeText(StudyActivity.this, "抱歉，本书暂时没有中文翻译。", Toast.LENGTH_SHORT).show();
                    break;
                // Both codes end follow-read the same way; the score goes out only when count is
                // positive, and follow-read is turned off either way.
                case 13:
                case 10035: {//测评结束，提交成绩
                    Bundle b = msg.getData();
                    String summary = b.getString("summary");
                    int panel = b.getInt("panel");
                    int score = b.getInt("score");
                    int count = b.getInt("count");
                    int function = b.getInt("function");
                    if (count > 0) {
                        // Integer division: a raw score of 8563 is sent as 85.
                        submitReadScore(score / 100, summary, panel, function);
                    }
                    SwitchFollowing(false);
                }
                break;
                case 55:
                    showHelpHint(msg.getData());
                    break;
                // Hides the follow-read tab.
                case 876:
                    btn_repeat.setVisibility(View.GONE);
                    break;
                // The word fragment's request code also serves as the message code, so
                // onActivityResult gets the same value back.
                case WordFragment3.MSG_START_WORD_SCORE_ACTIVITY: {
                    Intent intent2 = new Intent();
                    intent2.setClass(StudyActivity.this, WordScoreActivity.class);
                    intent2.putExtras(msg.getData());
                    startActivityForResult(intent2, WordFragment3.MSG_START_WORD_SCORE_ACTIVITY);
                }
                break;
                case WordFragment3.MSG_START_WORD_SELECT_ACTIVITY: {
                    Intent intent3 = new Intent();
                    intent3.setClass(StudyActivity.this, WordEmptyActivity.class);
                    intent3.putExtras(msg.getData());
                    startActivityForResult(intent3, WordFragment3.MSG_START_WORD_SELECT_ACTIVITY);
                }
                break;
                // Passed to the sentence fragment only while the sentence page is shown.
                case 10014:
                    if (m_nCurrentPageIndex == 3 && sentenceFormationFragment != null)
                        sentenceFormationFragment.playDone();
                    break;
                // Shows the mode panel with the tool button placed by arg1 as the right margin and
                // arg2 as the bottom margin, then plays a separate show animation on each of the
                // four mode buttons.
                case 10020: {//显示方式选择工具
                    common_tool.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button_tool.getLayoutParams();
                    lp.setMargins(0, 0, msg.arg1, msg.arg2);
                    button_tool.setLayoutParams(lp);
                    button_click.startAnimation(AnimationUtils.loadAnimation(StudyActivity.this, R.anim.tool_button_show_1));
                    button_read.startAnimation(AnimationUtils.loadAnimation(StudyActivity.this, R.anim.tool_button_show_2));
                    button_word.startAnimation(AnimationUtils.loadAnimation(StudyActivity.this, R.anim.tool_button_show_3));
                    button_spell.startAnimation(AnimationUtils.loadAnimation(StudyActivity.this, R.anim.tool_button_show_4));
                }
                break;
                case 10021:
                    common_tool.setVisibility(View.GONE);
                    break;
                // Shows the sentence page's answer dialog, which the click handler hides again.
                case 10034:
                    common_dialog.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;

            }
        }
    };

}
