/*
 * Runs a live classroom screen. On start it wires four playback views to their sound icons and
 * reads the room id, teacher and course from the launch intent. It then fetches group info over
 * HTTP, parses its key/value lines into a header map and a user list, and opens an FLV client for
 * each non-empty stream URL. Network, download and microphone events all return as Messages to one
 * Handler. That Handler switches the shared slots between PPT image, web page, e-book and video,
 * updates the chat and user lists, and starts or stops camera capture when this user goes on or
 * off stage. exitClassRoom releases streams, camera and decoders, and runs before each finish and
 * again in onDestroy.
 */
package com.evvino.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.evvino.R;
import com.evvino.adapter.ChatMsgAdapter;
import com.evvino.application.App;
import com.evvino.common.Operation_Head;
import com.evvino.common.Point_Operation;
import com.evvino.live.code.AudioRecordThread;
import com.evvino.live.code.CameraCapture;
import com.evvino.live.code.VideoAudioDecoder;
import com.evvino.live.code.Video_Playback_View;
import com.evvino.live.socket.FFM_HTTP_Client;
import com.evvino.live.socket.FLV_HTTP_Client;
import com.evvino.lsp.Http_Download_Thread;
import com.evvino.lsp.LSP_Bok_Content;
import com.evvino.lsp.LSP_Bok_List;
import com.evvino.lsp.LSP_FilePath_Service;
import com.evvino.lsp.LSP_ReadingStream;
import com.evvino.ui.BookView;
import com.evvino.ui.ClickedWebView;
import com.evvino.ui.PPTView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@InjectLayer(R.layout.activity_live)
public class LiveActivity extends Activity {
    /**
     * Created in init, enabled in onResume and disabled in onPause, so orientation readings reach
     * the camera only while this screen is in the foreground.
     */
    private ScreenOrientationListener screenListener;

    /**
     * Maps a value from 0 to 15 to a lowercase hex digit by offsetting from '0' or 'a'. For
     * example, 7 gives '0'+7 = '7' and 11 gives 'a'+11-10 = 'b'. Values outside 0..15 produce
     * characters that are not hex digits.
     */
    public static char toHex(int ch) {
        return (char) (ch < 10 ? '0' + ch : 'a' + ch - 10);
    }

    /**
     * book_live sits in the PPT slot and book_live_teacher in the teacher slot; setShowIndex shows
     * one of them only when its slot currently holds source 0 and the index is 4.
     */
    @InjectView
    BookView book_live, book_live_teacher;
    @InjectView
    RelativeLayout layout_live_title, layout_live_msg;
    @InjectView
    private RelativeLayout layout_download_progress;
    @InjectView
    ImageView img_live_sound_teacher, img_live_sound_student, img_live_sound_student_2, img_live_sound_ppt,
            img_live_closeMsg;
    @InjectView
    TextView tv_live_handup, tv_live_up, tv_live_title;
    @InjectView
    private TextView tv_live_progress;
    @InjectView
    SurfaceView sv_live;
    /**
     * init registers these in PPTView.pptViewArray: img_live_ppt at index 0 (PPT slot) and
     * img_live_ppt_teacher at index 1 (teacher slot).
     */
    @InjectView
    PPTView img_live_ppt, img_live_ppt_teacher;
    @InjectView
    ClickedWebView wv_live_web, wv_live_web_teacher;
    @InjectView
    ListView lv_live_msg;

    /**
     * Only read and cleared in exitClassRoom in this class; it is never assigned here.
     */
    private FFM_HTTP_Client ffm_http_client;// 自己视频
    /**
     * Index i holds the client for flvUrl_T[i], created with stream id i+1, so ids 1..3 match the
     * GroupFLV1..GroupFLV3 keys of the group info.
     */
    private FLV_HTTP_Client fhc_teacher[] = {null, null, null};// 老师,学生1,学生2

    /**
     * Index 0 is the PPT view, 1 the teacher view, 2 and 3 the student views. init sets each
     * view's from value to its own index, and changeShowPosition swaps these values to move a
     * source into the teacher slot and back.
     */
    private Video_Playback_View video_work[] = new Video_Playback_View[4];//占座，老师，学生
    /**
     * Same index order as video_work; init gives each playback view its icon through
     * img_sound_work.
     */
    private ImageView img_live_sound_work[] = new ImageView[4];//ppt,老师,学生,学生2

    /**
     * Non-null only while this user is on stage. onUserUp_Notice builds it on ffmUrl_S, and the
     * off-stage paths and exitClassRoom close it.
     */
    private CameraCapture mmCamera;// 自己，编码
    /**
     * flvUrl_T is filled from the GroupFLV1..3 values of the group info. ffmUrl_S is set by a
     * Speaker_FFM message flagged isSelf and is read when this user's camera is created.
     */
    private String
            flvUrl_T[] = {null, null, null},
            ffmUrl_T,
            ffmUrl_S;

    /**
     * Taken from the "roomId" extra. It goes into the group info query and is passed to the PPT
     * views when this user is on stage.
     */
    private int GroupID;
    private String teacherName;
    private String courseName;
    private String currentWebUrl, currentPPTUrl;

    /**
     * Shared asynchronous HTTP client from the application object, used both for the group info
     * request and for hand and stage requests.
     */
    private AsyncHttpClient client = App.app.getHttpClient();
    /**
     * Holds the header key/value pairs of the group info, up to and including GroupUserCount. Its
     * GroupHost value is the base URL that the hand-up and stage buttons append parameters to.
     */
    private Map<String, String> map = new HashMap<>();
    /**
     * list_msgData backs the chat adapter. list_user is created by parseGroupInfo, and the login,
     * logout and chat-message cases read it after that has run.
     */
    private List<Map<String, String>> list_msgData = new ArrayList<>(),
            list_user;
    private ChatMsgAdapter chatMsgAdapter;

    /**
     * isTableUsed_S and isMeInTable_S are set when this user goes on stage. isMeInTable_S is
     * cleared again when another user takes the stand or this user comes down.
     */
    private Boolean
            isTableUsed_T = false,
            isTableLock_T = false,
            isMeInTable_T = false,
            isTableUsed_S = false,
            isTableLock_S = false,
            isMeInTable_S = false;

    /**
     * Aliases for video_work[1] and video_work[0]. Their getFrom() value decides which slot
     * currently carries source 0 and so hosts the PPT, web or book overlay.
     */
    private Video_Playback_View video_teacher, video_ppt;
    /**
     * Last content mode chosen: 1 when the teacher board starts, 2 for the PPT image, 3 for the
     * web page, 4 for the book. setShowPosition reapplies it when source 0 moves.
     */
    private int showIndex = 0;

    /**
     * For each slot, the video stays visible unless the slot holds source 0 and index is 2, 3 or
     * 4. In that case the video is hidden and exactly one matching overlay is shown. Example:
     * teacher slot from 0, PPT slot from 2, index 3 gives video_teacher GONE and
     * wv_live_web_teacher VISIBLE. video_ppt stays VISIBLE and every PPT-slot overlay is hidden.
     * Index 1 shows both videos and hides all six overlays.
     */
    private void setShowIndex(int index) {
        showIndex = index;
        video_teacher.setVisibility((video_teacher.getFrom() != 0 || (index != 2 && index != 3 && index != 4)) ? View.VISIBLE : View.GONE);
        video_ppt.setVisibility((video_ppt.getFrom() != 0 || (index != 2 && index != 3 && index != 4)) ? View.VISIBLE : View.GONE);

        img_live_ppt_teacher.setVisibility((video_teacher.getFrom() == 0 && index == 2) ? View.VISIBLE : View.GONE);
        wv_live_web_teacher.setVisibility((video_teacher.getFrom() == 0 && index == 3) ? View.VISIBLE : View.GONE);
        book_live_teacher.setVisibility((video_teacher.getFrom() == 0 && index == 4) ? View.VISIBLE : View.GONE);
        img_live_ppt.setVisibility((video_ppt.getFrom() == 0 && index == 2) ? View.VISIBLE : View.GONE);
        wv_live_web.setVisibility((video_ppt.getFrom() == 0 && index == 3) ? View.VISIBLE : View.GONE);
        book_live.setVisibility((video_ppt.getFrom() == 0 && index == 4) ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds the activity weakly. It is the callback target passed to FLV clients, the camera, the
     * download thread and the book views. It also runs the title-bar hide runnable.
     */
    private Handler mHandler = new InternalHandler(this);

    /**
     * Order matters here. The PPT views are registered and each playback view gets its sound icon
     * and from value before requestClassRoomInfo opens any connection that could post messages.
     * The launch intent must carry extras; a missing "roomId" reads as 0.
     */
    @InjectInit
    private void init() {
        screenListener = new ScreenOrientationListener(this);

        Video_Playback_View.updateNormalText();

        video_work[0] = (Video_Playback_View) findViewById(R.id.video_ppt);
        video_work[1] = (Video_Playback_View) findViewById(R.id.video_teacher);
        video_work[2] = (Video_Playback_View) findViewById(R.id.video_student);
        video_work[3] = (Video_Playback_View) findViewById(R.id.video_student_2);

        img_live_sound_work[0] = (ImageView) findViewById(R.id.img_live_sound_ppt);
        img_live_sound_work[1] = (ImageView) findViewById(R.id.img_live_sound_teacher);
        img_live_sound_work[2] = (ImageView) findViewById(R.id.img_live_sound_student);
        img_live_sound_work[3] = (ImageView) findViewById(R.id.img_live_sound_student_2);

        video_work[0].img_sound_work = img_live_sound_work[0];
        video_work[1].img_sound_work = img_live_sound_work[1];
        video_work[2].img_sound_work = img_live_sound_work[2];
        video_work[3].img_sound_work = img_live_sound_work[3];

        // Gives each view its home source: PPT 0, teacher 1, student 2, student_2 3.
        for (int i = 0; i < video_work.length; i++) {
            video_work[i].setFrom(i);
        }

        video_teacher = video_work[1];
        video_ppt = video_work[0];

        PPTView.pptViewArray[0] = img_live_ppt;
        PPTView.pptViewArray[1] = img_live_ppt_teacher;
        PPTView.setRes(getResources());

        img_live_ppt.setOnClickListener(PPTClick);
        img_live_ppt_teacher.setOnClickListener(PPTClick);

        initPPTInfo();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Bundle.getInt returns 0 when "roomId" is absent, and that 0 is then used in the group
        // info query.
        GroupID = bundle.getInt("roomId");
        teacherName = bundle.getString("teacher");
        courseName = bundle.getString("name");

        tv_live_title.setText(teacherName + "-" + courseName);

        // A transparent selector keeps tapped chat rows from showing a highlight.
        lv_live_msg.setSelector(new ColorDrawable(Color.TRANSPARENT));
        chatMsgAdapter = new ChatMsgAdapter(this, list_msgData);
        lv_live_msg.setAdapter(chatMsgAdapter);

        // The info request is asynchronous, so the streams open later in its success callback.
        // dissMissTitle hides the title bar three seconds from now.
        requestClassRoomInfo();
        dissMissTitle();
    }

    /**
     * Static with a weak reference, so queued messages do not keep a closed screen alive. Messages
     * that arrive after the activity is collected are dropped. The same class also checks, decodes
     * and loads downloaded book files.
     */
    private static class InternalHandler extends Handler {
        private WeakReference<Activity> weakRefActivity;

        public InternalHandler(Activity activity) {
            weakRefActivity = new WeakReference<>(activity);
        }

        /**
         * Checks the file through LSP_FilePath_Service with the flag true. Only a result of 0 goes
         * on to locate the coded header, decode it if needed and load the content with mWork. Any
         * non-zero result is returned as is, and callers treat it as a bad or missing file.
         */
        private byte CheckFileData(String FileName, String mWork) {
            byte result = LSP_FilePath_Service.CheckFileData(weakRefActivity.get(), FileName, true);
            if (result == 0) {
                int CodePos = CheckFileCoded(weakRefActivity.get(), FileName);
                CreateContent(FileName, CodePos, mWork);
                result = 0;
            }
            return result;
        }

        /**
         * Loads the file into a new LSP_Bok_Content, with this handler as its callback target. The
         * book views are later initialised from LSP_Bok_Content.Instance().
         */
        private void CreateContent(String FileName, int CodePos, String mWork) {
            LSP_Bok_Content ls = new LSP_Bok_Content(weakRefActivity.get(), false);
            ls.LoadFromFile(FileName, CodePos, this, mWork, false);
        }

        /**
         * Reads the first 1024 bytes and looks for ten consecutive bytes of value 42. Bytes the
         * read leaves unfilled stay zero and break a run. The result is the offset just after the
         * tenth byte. For example, a run at offsets 20..29 returns 30 and decodes from 38 (result
         * + 8). No run returns 0 and the file is left untouched.
         */
        private static int CheckFileCoded(Context context, String FileName) {
            byte[] Temp = new byte[1024];
            LSP_ReadingStream stream = new LSP_ReadingStream(context, FileName, "r");
            stream.ReadBytes(Temp, 1024);
            stream.close();

            int starRun = 0, result = 0;

            for (int index = 0; index < 1024; index++) {
                if (Temp[index] == 42)
                    starRun++;
                else
                    starRun = 0;
                // The scan stops at the tenth byte, so a longer run still reports the offset after
                // its tenth byte.
                if (starRun == 10) {
                    result = index + 1;
                    break;
                }
            }

            // starRun is 10 here only if the loop broke on a completed run; otherwise the offset
            // is reset to 0.
            if (starRun != 10)
                result = 0;
            else
                DecodeFile(context, FileName, result + 8);

            return result;
        }

        /**
         * Splits on both forward and back slashes and reports any segment that is exactly "..".
         * For example, "a/../b.bok" gives true, while "a..b.bok" and null give false. It screens
         * BookFileName before that name is used as a local file name or a download path.
         */
        private static boolean hasParentSegment(String name) {
            if (name == null)
                return false;
            for (String part : name.split("[/\\\\]")) {
                if (part.equals(".."))
                    return true;
            }
            return false;
        }

        /**
         * Same check as CheckFileData, but with the flag false. CheckStates uses it to refresh
         * each book list entry's LoadState.
         */
        public static byte CheckFileForShow(Context context, String FileName) {
            return LSP_FilePath_Service.CheckFileData(context, FileName, false);
        }

        public void CheckStates(Context context) {
            for (int i = 0; i < LSP_Bok_List.Instance().InfoContent.length; i++) {
                LSP_Bok_List.Instance().InfoContent[i].LoadState = CheckFileForShow(context, LSP_Bok_List.Instance().InfoContent[i].ContentFileName);
            }
        }

        /**
         * Works in place on a read-write stream. It reads four header ints into SaveCode[1..4],
         * with index 0 unused, and continues only if the header is not already marked and passes
         * its XOR check. It derives a 128-int key, skips blocks up to the first one ending in two
         * zero ints, then XORs every later full 128-int block with the key and writes it back over
         * itself. Finally it stamps the marker into the first header int.
         */
        private static void DecodeFile(Context context, String FileName, int Codepos) {
            LSP_ReadingStream stream = new LSP_ReadingStream(context, FileName, "rw");

            stream.seek(Codepos);

            int[] SaveCode = new int[5],
                    postcode = new int[12],
                    Code = new int[129],
                    Codetemp = new int[129];

            int i;
            for (i = 1; i <= 4; i++)
                SaveCode[i] = stream.ReadInteger();

            // The first condition makes decoding one-shot: after success, the value written at the
            // end makes this test fail on any later call. The second requires the fourth int to
            // equal the XOR of the first three with a fixed constant.
            if ((SaveCode[1] != 707406378) && (SaveCode[4] == (SaveCode[1] ^ SaveCode[2] ^ SaveCode[3] ^ 1138042056))) {
                postcode[1] = 898487057;
                postcode[2] = 1404358744;
                postcode[3] = 473644204;
                postcode[4] = 565889181;
                postcode[5] = 1674670555;
                postcode[6] = 285217003;
                postcode[7] = 1551515297;
                postcode[8] = 1319797075;
                postcode[9] = 1537888506;
                postcode[10] = 1097583444;
                postcode[11] = 382844370;

                for (i = 1; i <= 128; i++) {
                    // Arrays are used from index 1. For i = 1: SaveCode[1%4+1] = SaveCode[2]
                    // shifted left 1, XOR postcode[1%11+1] = postcode[2], XOR
                    // SaveCode[((7/3)+3)%4+1] = SaveCode[2] shifted right 1. The right shift is
                    // arithmetic, so negative ints keep their sign.
                    Code[i] = (SaveCode[i % 4 + 1] << (i % 5)) ^ (postcode[i % 11 + 1]) ^ (SaveCode[((i * 7) / 3 + 3) % (3 + 1) + 1] >> (i % 4));
                }

                // Reads whole blocks without changing them. It stops after the first block whose
                // last two ints, indices 126 and 127, are both zero, or when fewer than 128 ints
                // remain.
                while (stream.ReadIntegers(Codetemp, 128) == 128) {
                    if ((Codetemp[127 - 1] | Codetemp[128 - 1]) == 0)
                        break;
                }

                // pos marks the start of the block about to be read. The seek back is needed
                // because the read has already moved past it, and writing without it would
                // overwrite the next block. A trailing partial block of under 128 ints is left
                // unchanged.
                int pos = stream.position();
                while (stream.ReadIntegers(Codetemp, 128) == 128) {
                    for (i = 1; i <= 128; i++)
                        Codetemp[i - 1] = Codetemp[i - 1] ^ (Code[i]);

                    stream.seek(pos);
                    stream.WriteIntegers(Codetemp, 128);
                    pos = stream.position();
                }

                // Writes a single int at the header start, replacing SaveCode[1] with the marker
                // value the check above looks for.
                stream.seek(Codepos);
                Codetemp[0] = 707406378;
                stream.WriteIntegers(Codetemp, 1);
            }

            stream.close();
        }

        @Override
        public void handleMessage(Message msg) {
            // Every case casts to LiveActivity. The handler is only ever created with this
            // activity, and nothing runs once the reference is gone.
            Activity activity = weakRefActivity.get();
            if (activity != null) {
                super.handleMessage(msg);

                switch (msg.what) {
                    // Shows the download overlay from 0% before any progress message arrives.
                    case Http_Download_Thread.HTTP_DOWNLOAD_START://展示下载动画

                        ((LiveActivity) activity).layout_download_progress.setVisibility(View.VISIBLE);
                        ((LiveActivity) activity).tv_live_progress.setText("0%");

                        break;
                    case Http_Download_Thread.HTTP_DOWNLOAD_INFO_PROGRESS_NOTIFY:
                        //下载进度
                        Bundle bundle_progress = msg.getData();
                        // The defaults of 100 and 0 apply when the keys are missing. Multiplying
                        // by 100L keeps the product in long: 30,000,000 bytes times 100 would pass
                        // the int range. Example: 512,000 of 2,048,000 gives 25%. A length of 0 or
                        // less skips the update and avoids dividing by zero.
                        int ContentLength = bundle_progress.getInt("ContentLength", 100),
                                TotalLoaded = bundle_progress.getInt("TotalLoaded", 0);
                        if (ContentLength > 0) {
                            int pro = (int) ((TotalLoaded * 100L) / ContentLength);
                            ((LiveActivity) activity).tv_live_progress.setText(pro + "%");
                        }
                        break;
                    // Clears mfThread so that a later missing file can start a new download. It
                    // then checks and loads the file named in the message, using the mWork string
                    // that was passed when the download began.
                    case Http_Download_Thread.HTTP_DOWNLOAD_INFO_OK:
                        //下载完成
                        ((LiveActivity) activity).layout_download_progress.setVisibility(View.INVISIBLE);
                        ((LiveActivity) activity).mfThread = null;
                        Bundle bundle = msg.getData();
                        String FileName = bundle.getString("mFileName"),
                                mWork = bundle.getString("mWork");
                        // On a bad file only a toast is shown, and BookFileName keeps its old
                        // value, so the next book message checks again.
                        int ret = CheckFileData(FileName, mWork);
                        if (ret != 0) {
                            Toast.makeText(activity, "下载内容异常", Toast.LENGTH_SHORT).show();
                            break;
                        } else if (((LiveActivity) activity).book_live_teacher.getVisibility() == View.VISIBLE) {
                            if (!((LiveActivity) activity).BookFileName.equals(FileName)) {
                                ((LiveActivity) activity).book_live_teacher.Init(LSP_Bok_Content.Instance(), ((LiveActivity) activity).mHandler);
                            }
                        } else if (((LiveActivity) activity).book_live.getVisibility() == View.VISIBLE) {
                            if (!((LiveActivity) activity).BookFileName.equals(FileName)) {
                                ((LiveActivity) activity).book_live.Init(LSP_Bok_Content.Instance(), ((LiveActivity) activity).mHandler);
                            }
                        } else if (((LiveActivity) activity).video_teacher.getFrom() == 0) {
                            ((LiveActivity) activity).video_teacher.setVisibility(View.GONE);
                            ((LiveActivity) activity).img_live_ppt_teacher.setVisibility(View.GONE);
                            ((LiveActivity) activity).wv_live_web_teacher.setVisibility(View.GONE);
                            ((LiveActivity) activity).book_live_teacher.setVisibility(View.VISIBLE);
                            if (!((LiveActivity) activity).BookFileName.equals(FileName)) {
                                ((LiveActivity) activity).book_live_teacher.Init(LSP_Bok_Content.Instance(), ((LiveActivity) activity).mHandler);
                            }
                        } else if (((LiveActivity) activity).video_ppt.getFrom() == 0) {
                            ((LiveActivity) activity).video_ppt.setVisibility(View.GONE);
                            ((LiveActivity) activity).img_live_ppt.setVisibility(View.GONE);
                            ((LiveActivity) activity).wv_live_web.setVisibility(View.GONE);
                            ((LiveActivity) activity).book_live.setVisibility(View.VISIBLE);
                            if (!((LiveActivity) activity).BookFileName.equals(FileName)) {
                                ((LiveActivity) activity).book_live.Init(LSP_Bok_Content.Instance(), ((LiveActivity) activity).mHandler);
                            }
                        }
                        ((LiveActivity) activity).BookFileName = FileName;
                        break;
                    // Content switch from the teacher's stream. WebVisible "0" selects the e-book,
                    // "1" a web page and "2" a PPT image. A null or any other value changes
                    // nothing.
                    case FLV_HTTP_Client.FLV_TAG_TYPE_TEXT_PPT://电子书加载
                        Bundle bundle_book = msg.getData();
                        String WebVisible = bundle_book.getString("WebVisible"),
                                Page_Url = bundle_book.getString("Page_Url"),
                                Link_Url = bundle_book.getString("Link_Url"),
                                BookFileName = bundle_book.getString("BookFileName"),
                                BookID = bundle_book.getString("BookID"),
                                BookWavStart = bundle_book.getString("BookWavStart"),
                                HomeworkID = bundle_book.getString("HomeworkID"),
                                LanguageID = bundle_book.getString("LanguageID"),
                                ListFileID = bundle_book.getString("ListFileID"),
                                ListFileName = bundle_book.getString("ListFileName"),
                                PanelID = bundle_book.getString("PanelID");
                        if (WebVisible != null) {
                            switch (WebVisible) {
                                case "0":
                                    Log.i("Book", "WebVisible:" + 0);
                                    ((LiveActivity) activity).setShowIndex(4);
                                    // The book path needs non-empty list and book ids and a file
                                    // name with no ".." segment. Otherwise only the display mode
                                    // changes to 4.
                                    if (!TextUtils.isEmpty(ListFileID) && !TextUtils.isEmpty(BookID) && !hasParentSegment(BookFileName)) {
                                        // The application-wide ids are updated only on change.
                                        // Long.valueOf throws NumberFormatException if an id is
                                        // not a decimal number.
                                        if (!((LiveActivity) activity).ListFileID.equals(ListFileID)) {
                                            App.app.setCurrentBookID(Long.valueOf(ListFileID));
                                        }
                                        if (!((LiveActivity) activity).BookID.equals(BookID)) {
                                            App.app.setCurrentContentID(Long.valueOf(BookID));
                                        }
                                        // The work string is the list id followed by ",1", for
                                        // example "37,1". It is handed to the download thread too,
                                        // so the completion message loads with the same value.
                                        mWork = ListFileID + "," + String.valueOf(1);
                                        ret = 0;
                                        // The file is re-checked only when the file name or list
                                        // changes. Otherwise ret stays 0 and the views receive
                                        // just the panel, audio start and language updates below.
                                        if (!((LiveActivity) activity).BookFileName.equals(BookFileName) ||
                                                !((LiveActivity) activity).ListFileID.equals(ListFileID))
                                            ret = CheckFileData(BookFileName, mWork);
                                        Log.i("Book", "ret:" + ret);
                                        if (ret == 0) {
                                            // After setShowIndex(4), a book is already visible in
                                            // any slot holding source 0, so the first two branches
                                            // are the usual path. The last two switch a slot to
                                            // its book themselves and then call invalidate to
                                            // redraw.
                                            if (((LiveActivity) activity).book_live_teacher.getVisibility() == View.VISIBLE) {
                                                if (!((LiveActivity) activity).BookFileName.equals(BookFileName)) {
                                                    ((LiveActivity) activity).book_live_teacher.Init(LSP_Bok_Content.Instance(), ((LiveActivity) activity).mHandler);
                                                }
                                                // Each setting is pushed only when it differs from
                                                // the stored value, so repeated messages for the
                                                // same page do not reset the view. Integer.parseInt
                                                // requires numeric PanelID, BookWavStart and
                                                // LanguageID strings.
                                                if (!((LiveActivity) activity).PanelID.equals(PanelID)) {
                                                    ((LiveActivity) activity).book_live_teacher.setId_drawPanel(Integer.parseInt(PanelID));
                                                }
                                                if (!((LiveActivity) activity).BookWavStart.equals(BookWavStart)) {
                                                    ((LiveActivity) activity).book_live_teacher.setBookWavStart(Integer.parseInt(BookWavStart));
                                                }
                                                // A language id of 2 turns the alternate language
                                                // on. This branch stores LanguageID before calling
                                                // setLanguage; the other branches rely on the store
                                                // after the whole chain.
                                                if (((LiveActivity) activity).LanguageID != Integer.parseInt(LanguageID)) {
                                                    ((LiveActivity) activity).LanguageID = Integer.parseInt(LanguageID);
                                                    ((LiveActivity) activity).book_live_teacher.setLanguage(((LiveActivity) activity).LanguageID == 2);
                                                }
                                            } else if (((LiveActivity) activity).book_live.getVisibility() == View.VISIBLE) {
                                                if (!((LiveActivity) activity).BookFileName.equals(BookFileName)) {
                                                    ((LiveActivity) activity).book_live.Init(LSP_Bok_Content.Instance(), ((LiveActivity) activity).mHandler);
                                                }
                                                if (!((LiveActivity) activity).PanelID.equals(PanelID)) {
                                                    ((LiveActivity) activity).book_live.setId_drawPanel(Integer.parseInt(PanelID));
                                                }
                                                if (!((LiveActivity) activity).BookWavStart.equals(BookWavStart)) {
                                                    ((LiveActivity) activity).book_live.setBookWavStart(Integer.parseInt(BookWavStart));
                                                }
                                                if (((LiveActivity) activity).LanguageID != Integer.parseInt(LanguageID)) {
                                                    ((LiveActivity) activity).book_live.setLanguage(Integer.parseInt(LanguageID) == 2);
                                                }
                                            } else if (((LiveActivity) activity).video_teacher.getFrom() == 0) {
                                                ((LiveActivity) activity).video_teacher.setVisibility(View.GONE);
                                                ((LiveActivity) activity).img_live_ppt_teacher.setVisibility(View.GONE);
                                                ((LiveActivity) activity).wv_live_web_teacher.setVisibility(View.GONE);
                                                ((LiveActivity) activity).book_live_teacher.setVisibility(View.VISIBLE);
                                                if (!((LiveActivity) activity).BookFileName.equals(BookFileName)) {
                                                    ((LiveActivity) activity).book_live_teacher.Init(LSP_Bok_Content.Instance(), ((LiveActivity) activity).mHandler);
                                                }
                                                if (!((LiveActivity) activity).PanelID.equals(PanelID)) {
                                                    ((LiveActivity) activity).book_live_teacher.setId_drawPanel(Integer.parseInt(PanelID));
                                                }
                                                if (!((LiveActivity) activity).BookWavStart.equals(BookWavStart)) {
                                                    ((LiveActivity) activity).book_live_teacher.setBookWavStart(Integer.parseInt(BookWavStart));
                                                }
                                                if (((LiveActivity) activity).LanguageID != Integer.parseInt(LanguageID)) {
                                                    ((LiveActivity) activity).book_live_teacher.setLanguage(Integer.parseInt(LanguageID) == 2);
                                                }
                                                ((LiveActivity) activity).book_live_teacher.invalidate();
                                            } else if (((LiveActivity) activity).video_ppt.getFrom() == 0) {
                                                ((LiveActivity) activity).video_ppt.setVisibility(View.GONE);
                                                ((LiveActivity) activity).img_live_ppt.setVisibility(View.GONE);
                                                ((LiveActivity) activity).wv_live_web.setVisibility(View.GONE);
                                                ((LiveActivity) activity).book_live.setVisibility(View.VISIBLE);
                                                if (!((LiveActivity) activity).BookFileName.equals(BookFileName)) {
                                                    ((LiveActivity) activity).book_live.Init(LSP_Bok_Content.Instance(), ((LiveActivity) activity).mHandler);
                                                }
                                                if (!((LiveActivity) activity).PanelID.equals(PanelID)) {
                                                    ((LiveActivity) activity).book_live.setId_drawPanel(Integer.parseInt(PanelID));
                                                }
                                                if (!((LiveActivity) activity).BookWavStart.equals(BookWavStart)) {
                                                    ((LiveActivity) activity).book_live.setBookWavStart(Integer.parseInt(BookWavStart));
                                                }
                                                if (((LiveActivity) activity).LanguageID != Integer.parseInt(LanguageID)) {
                                                    ((LiveActivity) activity).book_live.setLanguage(Integer.parseInt(LanguageID) == 2);
                                                }
                                                ((LiveActivity) activity).book_live.invalidate();
                                            }
                                            ((LiveActivity) activity).BookFileName = BookFileName;
                                            ((LiveActivity) activity).ListFileID = ListFileID;
                                            ((LiveActivity) activity).BookID = BookID;
                                            ((LiveActivity) activity).PanelID = PanelID;
                                            ((LiveActivity) activity).BookWavStart = BookWavStart;
                                            ((LiveActivity) activity).LanguageID = Integer.parseInt(LanguageID);
                                            Log.i("Book", "InitBook");
                                        } else {
                                            Log.i("Book", "ret != 0");
                                            // The file is missing or failed its check. A download
                                            // starts only if none is running, so repeated book
                                            // messages during a download do not start duplicates.
                                            // Progress and completion come back through mHandler
                                            // as the HTTP_DOWNLOAD_* cases above.
                                            if (((LiveActivity) activity).mfThread != null) {
                                                Log.i("Book", "mfThread!=null");
                                            } else {
                                                ((LiveActivity) activity).mfThread = new Http_Download_Thread(activity, "http://file.liveclass.example/ForProduct/MediaFile/" + BookFileName, BookFileName, ((LiveActivity) activity).mHandler, 0, mWork);
                                                ((LiveActivity) activity).mfThread.start();
                                                Log.i("Book", "mfThread.start()");
                                            }
                                        }
                                    }
                                    break;
                                // Both web views load the page, and setShowIndex(3) decides which
                                // of them is visible, according to which slot holds source 0.
                                case "1":
                                    if (!TextUtils.isEmpty(Link_Url)) {
                                        ((LiveActivity) activity).currentWebUrl = Link_Url;
                                        ((LiveActivity) activity).setShowIndex(3);
                                        ((LiveActivity) activity).wv_live_web_teacher.loadUrl(Link_Url);
                                        ((LiveActivity) activity).wv_live_web.loadUrl(Link_Url);
                                    }
                                    break;
                                // The URL goes to PPTView's shared update, and setShowIndex(2)
                                // reveals the PPT image in the slot holding source 0.
                                case "2":
                                    if (!TextUtils.isEmpty(Page_Url)) {
                                        ((LiveActivity) activity).currentPPTUrl = Page_Url;
                                        ((LiveActivity) activity).setShowIndex(2);
                                        PPTView.updatePPTUrl(Page_Url);
                                    }
                                    break;
                            }
                            ((LiveActivity) activity).reconnectFLV2Teacher();
                        }
                        break;
                    // Passes a stroke of drawing points and its video id to PPTView's board.
                    case FLV_HTTP_Client.FLV_TAG_TYPE_TEXT_Line://添加点
                        Bundle bundle_line = msg.getData();
                        Operation_Head serializable = (Operation_Head) bundle_line.getSerializable("head");
                        ArrayList<Point_Operation> line = bundle_line.getParcelableArrayList("line");
                        PPTView.addBoardLine(line, bundle_line.getInt("videoID"));
                        break;
                    // Stops and clears the download thread so the next book message can retry,
                    // then hides the progress overlay.
                    case Http_Download_Thread.HTTP_DOWNLOAD_INFO_NETERR:
                        //下载异常
                        if (((LiveActivity) activity).mfThread != null) {
                            ((LiveActivity) activity).mfThread.StopThread();
                            ((LiveActivity) activity).mfThread = null;
                        }
                        Toast.makeText(activity, "下载失败，请重试", Toast.LENGTH_SHORT).show();
                        ((LiveActivity) activity).layout_download_progress.setVisibility(View.INVISIBLE);
                        break;
                    // Level report from this user's own microphone; each one restarts a
                    // three-second timer.
                    case AudioRecordThread.Audio_Record_DB_Level:
                        //自己的回调
                        double db_mine = msg.getData().getDouble("DB");
                        ((LiveActivity) activity).hasAudioData_Mine(db_mine);
                        break;
                    // Only a message flagged isSelf with a non-empty VFFM replaces ffmUrl_S. A
                    // camera created later in onUserUp_Notice streams to whatever value it holds
                    // at that moment.
                    case FLV_HTTP_Client.FLV_TAG_TYPE_Speaker_FFM: {
                        String VFFM = msg.getData().getString("VFFM");
                        if (msg.getData().getBoolean("isSelf")) {
                            if (!TextUtils.isEmpty(VFFM))
                                ((LiveActivity) activity).ffmUrl_S = VFFM;
                        }
                        ((LiveActivity) activity).reconnectFLV2Teacher();
                    }
                    break;
                    // Forwards the sound level to Video_Playback_View for the stream id carried in
                    // the message.
                    case FLV_HTTP_Client.FLV_TAG_TYPE_AUDIO: {
                        //老师，学生音频消息
                        int id = msg.getData().getInt("videoID");
                        Video_Playback_View.hasAudioData(id, msg.getData().getDouble("DB"));
                        ((LiveActivity) activity).reconnectFLV2Teacher();
                    }
                    break;
                    case FLV_HTTP_Client.FLV_TAG_TYPE_VIDEO://老师，学生视频消息
                        ((LiveActivity) activity).reconnectFLV2Teacher();

                        int id = msg.getData().getInt("videoID");
                        Video_Playback_View.hasVideoData(id);
                        break;
                    // Mode 1 makes both videos visible and hides all overlays. The playback views
                    // are then told that source 0 has video data.
                    case FLV_HTTP_Client.FLV_TAG_TYPE_BOARD:
                        //老师开始视频
                        ((LiveActivity) activity).setShowIndex(1);
                        Video_Playback_View.hasVideoData(0);//占座显示一下
                        break;
                    // exitClassRoom runs before finish so streams, camera and decoders are
                    // released. It nulls what it closes, so its second run from onDestroy skips
                    // them.
                    case FLV_HTTP_Client.FLV_TAG_TYPE_TEXT_Admin_UserLeave://老师踢出教室，退出教室
                        //退出
                        Toast.makeText(activity, "被老师踢出教室", Toast.LENGTH_SHORT).show();
                        ((LiveActivity) activity).exitClassRoom();
                        activity.finish();
                        break;
                    case FLV_HTTP_Client.FLV_TAG_TYPE_TEXT_RSLogIN:
                        //用户上线//UserID,UserName,UserNickName,UserIconId,UserIconNo,UserCityName,UserOutIP,UserOutPort,UserMsgListHandle,UserServerID,UserGroupID,IsVIP
                        ((LiveActivity) activity).onUserRSLogIN(msg);
                        ((LiveActivity) activity).reconnectFLV2Teacher();
                        break;
                    case FLV_HTTP_Client.FLV_TAG_TYPE_TEXT_RSLogOut://用户下线
                        ((LiveActivity) activity).onUserRSLogOut(msg);
                        ((LiveActivity) activity).reconnectFLV2Teacher();
                        break;
                    // Looks up the sender's nickname by UID in list_user; an unknown sender is
                    // shown with an empty name. The message is appended and the list scrolls to
                    // its newest row.
                    case FLV_HTTP_Client.FLV_TAG_TYPE_TEXT_MESSAGE://接收聊天信息
                        String uName = "";
                        for (int i = 0; i < ((LiveActivity) activity).list_user.size(); i++) {
                            Map<String, String> map = ((LiveActivity) activity).list_user.get(i);
                            if (map.get("UserID").equals(msg.getData().getString("UID"))) {
                                uName = map.get("UserNickName");
                                break;
                            }

                        }

                        Map<String, String> map_msg = new HashMap<>();
                        map_msg.put("UserNickName", uName);
                        map_msg.put("Text", msg.getData().getString("Text"));
                        ((LiveActivity) activity).list_msgData.add(map_msg);
                        ((LiveActivity) activity).chatMsgAdapter.notifyDataSetChanged();
                        ((LiveActivity) activity).lv_live_msg.smoothScrollToPosition(((LiveActivity) activity).chatMsgAdapter.getCount() - 1);

                        ((LiveActivity) activity).reconnectFLV2Teacher();
                        break;

                    // A notice with an empty or absent UID re-enables the hand-up button with red
                    // text and the default label. A notice naming a user changes nothing here.
                    case FLV_HTTP_Client.FLV_TAG_TYPE_TEXT_HandNotice:
                        //相应老师同意上台
                        String UID = msg.getData().getString("UID");
                        if (TextUtils.isEmpty(UID)) {//老师同意
                            ((LiveActivity) activity).tv_live_handup.setClickable(true);
                            ((LiveActivity) activity).tv_live_handup.setTextColor(Color.parseColor("#fd5339"));
                            ((LiveActivity) activity).tv_live_handup.setText("举手");
                        }
                        ((LiveActivity) activity).reconnectFLV2Teacher();
                        break;
                    case FLV_HTTP_Client.FLV_TAG_TYPE_TEXT_UserUp_Notice: {//人上台
                        ((LiveActivity) activity).onUserUp_Notice(msg);
                        ((LiveActivity) activity).reconnectFLV2Teacher();
                    }
                    break;
                    case FLV_HTTP_Client.FLV_TAG_TYPE_TEXT_UserDown_Notice: {//人下台
                        ((LiveActivity) activity).onUserDown_Notice(msg);
                        ((LiveActivity) activity).reconnectFLV2Teacher();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Removes the first entry whose UserID matches. The break right after remove matters:
     * advancing this for-each iterator after the list changed would throw
     * ConcurrentModificationException.
     */
    private void onUserRSLogOut(Message msg) {
        String comingID = msg.getData().getString("UserID");

        for (Map<String, String> map : list_user) {
            if (map.get("UserID").equals(comingID)) {
                String s = map.get("UserNickName");
                list_user.remove(map);
                break;
            }
        }
    }

    /**
     * A null id is ignored, and an id already in list_user is skipped, so repeated login messages
     * add no duplicate. A new entry stores the id under both "User_ID" and "UserID", plus the
     * other fields from the message.
     */
    private void onUserRSLogIN(Message msg) {
        boolean hasUser = false;
        String comingID = msg.getData().getString("UserID");
        if (comingID == null) {
            return;
        }

        for (Map<String, String> map : list_user) {
            if (map.get("UserID").equals(comingID)) {
                hasUser = true;
                break;
            }
        }

        if (!hasUser) {
            Map<String, String> newUser = new HashMap<>();
            newUser.put("User_ID", msg.getData().getString("UserID"));
            newUser.put("UserID", msg.getData().getString("UserID"));
            newUser.put("UserName", msg.getData().getString("UserName"));
            newUser.put("UserNickName", msg.getData().getString("UserNickName"));
            newUser.put("UserIconId", msg.getData().getString("UserIconId"));
            newUser.put("UserIconNo", msg.getData().getString("UserIconNo"));
            newUser.put("UserCityName", msg.getData().getString("UserCityName"));
            newUser.put("UserOutIP", msg.getData().getString("UserOutIP"));
            newUser.put("UserOutPort", msg.getData().getString("UserOutPort"));
            newUser.put("UserServerID", msg.getData().getString("UserServerID"));
            newUser.put("UserMsgListHandle", msg.getData().getString("UserMsgListHandle"));
            newUser.put("UserGroupID", msg.getData().getString("UserGroupID"));
            newUser.put("IsVIP", msg.getData().getString("IsVIP"));
            list_user.add(newUser);
        }
    }

    private void onUserUp_Notice(Message msg) {
        String UID = msg.getData().getString("UID");
        String VID = msg.getData().getString("VID");
        // VID and UID must be numeric; Integer.valueOf throws on null or non-numeric text. Only
        // results 1 and 2 are handled below; any other result leaves the screen as it is.
        int res = Video_Playback_View.updateUserUp(Integer.valueOf(VID), Integer.valueOf(UID));
        Log.i("onUserUp_Notice", "UID=" + UID + ",VID=" + VID + ",App.app.getUserID()=" + App.app.getUserID() + ", res=" + res);

        if (res == 1) {//本人上台
            // Any earlier capture is closed first, so only one camera instance runs at a time.
            if (mmCamera != null) {
                mmCamera.close();
                mmCamera = null;
            }
            mmCamera = new CameraCapture(this, ffmUrl_S, sv_live, mHandler);
            mmCamera.switchCamera();

            isTableUsed_S = true;
            isMeInTable_S = true;

            // Both PPT views get the camera's line query and are told the user is at the stand in
            // GroupID. Drawn strokes are then tied to this user's outgoing stream.
            img_live_ppt.setUploadQuery(mmCamera.getLineQuery());
            img_live_ppt_teacher.setUploadQuery(mmCamera.getLineQuery());

            img_live_ppt.setInTable(true, GroupID);
            img_live_ppt_teacher.setInTable(true, GroupID);

            // While on stage, hand-up is greyed and unclickable, and the stage button changes to
            // its "down" label.
            tv_live_handup.setText("举手");
            tv_live_handup.setTextColor(Color.parseColor("#828282"));
            tv_live_handup.setBackgroundResource(R.drawable.shape_textview_corner_disableclick);
            tv_live_handup.setClickable(false);
            tv_live_up.setText("下台");
        } else if (res == 2) {//别人上台
            initVoiceImg();
            if (mmCamera != null)
                mmCamera.close();
            mmCamera = null;

            isMeInTable_S = false;
            img_live_ppt.setInTable(false, 0);
            img_live_ppt_teacher.setInTable(false, 0);

            tv_live_up.setText("上台");
            tv_live_handup.setText("举手");
            tv_live_handup.setTextColor(Color.parseColor("#fd5339"));
            tv_live_handup.setBackgroundResource(R.drawable.shape_textview_corner_disableclick);
            tv_live_handup.setClickable(true);
        }
    }

    private void onUserDown_Notice(Message msg) {
        String VID = msg.getData().getString("VID");
        // Clears the stand by passing user id 0. Only result 2 tears down capture and restores the
        // buttons; hand-up gets the selector background here rather than the disabled shape.
        int res = Video_Playback_View.updateUserUp(Integer.valueOf(VID), 0);
        if (res == 2) {
            initVoiceImg();
            mmCamera.close();
            mmCamera = null;
            Video_Playback_View.setDrawNormalPage(2, true);
            tv_live_handup.setClickable(true);
            tv_live_handup.setTextColor(Color.parseColor("#fd5339"));
            tv_live_handup.setBackgroundResource(R.drawable.selector_txt_bg_main_pop);
            tv_live_up.setText("上台");
            Log.i("com.evvino", "" + tv_live_up.getText());
            isMeInTable_S = false;
            img_live_ppt.setInTable(false, 0);
            img_live_ppt_teacher.setInTable(false, 0);
        }
    }

    /**
     * JavaScript is enabled in both web views. All four overlays share PPTClick, which dispatches
     * on the view id.
     */
    private void initPPTInfo() {
        wv_live_web_teacher.getSettings().setJavaScriptEnabled(true);
        wv_live_web_teacher.setOnClickListener(PPTClick);

        wv_live_web.getSettings().setJavaScriptEnabled(true);
        wv_live_web.setOnClickListener(PPTClick);
        book_live_teacher.setOnClickListener(PPTClick);
        book_live.setOnClickListener(PPTClick);
    }

    /**
     * Book in the PPT slot: only silences the icons. PPT image in the PPT slot: silences and swaps
     * source 0 with the teacher slot. Any teacher-slot overlay toggles the title bar. When showing
     * the bar, the pending hide is removed and rescheduled, so it hides three seconds after the
     * latest tap.
     */
    PPTView.PPTClickListener PPTClick = new PPTView.PPTClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.book_live:
                    initVoiceImg();//关声音
                    break;
                case R.id.img_live_ppt:
                    initVoiceImg();//关声音
                    changeShowPosition(0);
                    break;
                case R.id.wv_live_web_teacher:
                case R.id.book_live_teacher:
                case R.id.img_live_ppt_teacher:
                    if (layout_live_title.getVisibility() == View.GONE) {
                        layout_live_title.setVisibility(View.VISIBLE);
                        mHandler.removeCallbacks(mHideBarRunnable);
                        dissMissTitle();
                    } else
                        layout_live_title.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Click target shared by several views, dispatched by id. The student and PPT videos swap
     * their source with the teacher slot; other ids control hand-up, stage, back, the title bar
     * and the chat list height.
     */
    public void clickBtn(View view) {
        switch (view.getId()) {
            case R.id.video_student:
                initVoiceImg();//关声音
                changeShowPosition(2);
                break;
            case R.id.video_student_2:
                initVoiceImg();//关声音
                changeShowPosition(3);
                break;
            case R.id.video_ppt:
                initVoiceImg();//关声音
                changeShowPosition(0);
                break;
            case R.id.wv_live_web_teacher:
                Toast.makeText(this, "点击了webteacher", Toast.LENGTH_SHORT).show();
                break;
            case R.id.wv_live_web:
                Toast.makeText(this, "点击了web", Toast.LENGTH_SHORT).show();
                break;
            // The button's label records the state. From the default label it sends GroupHost plus
            // "&MAC=HandUp" and switches to the cancel label. Otherwise it sends
            // "&MAC=HandDown&UID=" with this user's id and restores the label. Taps are ignored
            // while the button is not clickable.
            case R.id.tv_live_handup://MAC=HandUp
                if (tv_live_handup.isClickable()) {
                    String GroupHost = map.get("GroupHost");
                    if (tv_live_handup.getText().equals("举手")) {
                        GroupHost += "&MAC=HandUp";
                        requestUploadVideo(GroupHost);
                        tv_live_handup.setText("取消举手");
                    } else {
                        GroupHost += "&MAC=HandDown&UID=" + App.app.getUserID();
                        requestUploadVideo(GroupHost);
                        tv_live_handup.setText("举手");
                    }
                }
                break;
            case R.id.tv_live_up:
                // Before requesting stand 2 it checks whether another user holds it or it is
                // locked, and shows a toast in either case. The label is not changed here; it
                // flips when an on-stage or off-stage notice arrives.
                if (tv_live_up.getText().equals("上台")) {
                    if (Video_Playback_View.checkUsed(2)) {
                        Toast.makeText(this, "有其他同学，暂时无法上台，举手试试~", Toast.LENGTH_SHORT).show();
                    } else if (Video_Playback_View.checkLock(2)) {
                        Toast.makeText(this, "发言台锁定，暂时无法上台，举手试试~", Toast.LENGTH_SHORT).show();
                    } else {
                        String GroupHost = map.get("GroupHost");
                        GroupHost += "&VID=2&MAC=UserSelf_Up";
                        requestUploadVideo(GroupHost);
                    }
                } else {
                    String GroupHost = map.get("GroupHost");
                    GroupHost += "&VID=2&MAC=UserSelf_Down";
                    requestUploadVideo(GroupHost);
                }
                break;
            case R.id.video_teacher:
                if (layout_live_title.getVisibility() == View.GONE) {
                    layout_live_title.setVisibility(View.VISIBLE);
                    mHandler.removeCallbacks(mHideBarRunnable);
                    dissMissTitle();
                } else
                    layout_live_title.setVisibility(View.GONE);
                break;
            case R.id.img_live_back:
                exitClassRoom();
                finish();
                break;
            case R.id.img_live_closeMsg:
                // Toggles the chat list between 198 and 66 pixels of layout height. Any height
                // other than 198, including the one from the layout, expands it on the first tap.
                // Collapsing also scrolls to the newest message.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lv_live_msg.getLayoutParams();
                if (params.height == 198) {
                    params.height = 66;
                    img_live_closeMsg.setImageResource(R.drawable.img_live_msgopen);
                    lv_live_msg.smoothScrollToPosition(chatMsgAdapter.getCount() - 1);
                } else {
                    params.height = 198;
                    img_live_closeMsg.setImageResource(R.drawable.img_live_msgclose);
                }
                lv_live_msg.setLayoutParams(params);
                break;

        }
    }

    /**
     * Hides the title bar if it is still showing when the delay expires.
     */
    private Runnable mHideBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (layout_live_title.getVisibility() == View.VISIBLE)
                layout_live_title.setVisibility(View.GONE);
        }
    };

    /**
     * Posts the hide three seconds from now on mHandler. Callers that re-show the bar remove any
     * pending post first, so only one is queued.
     */
    private void dissMissTitle() {
        mHandler.postDelayed(mHideBarRunnable, 3000);
    }

    private Runnable mHasAudioDataRunnable_Mine = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Removing before posting keeps a single pending run, which fires three seconds after the most
     * recent level report.
     */
    private void hasAudioData_Mine(double db) {
        mHandler.removeCallbacks(mHasAudioDataRunnable_Mine);
        mHandler.postDelayed(mHasAudioDataRunnable_Mine, 3000);
    }

    private void updateVoiceDB(int id, double db) {
        if (id == 1)
            updateVoiceImg(img_live_sound_teacher, db);
        else if (id == 2)
            updateVoiceImg(img_live_sound_student, db);
        else
            updateVoiceImg(img_live_sound_ppt, db);
    }

    /**
     * Sets the teacher, student and PPT icons back to the off image. Every tap that swaps or
     * changes a slot calls it.
     */
    private void initVoiceImg() {
        img_live_sound_teacher.setImageResource(R.drawable.img_sound_off);
        img_live_sound_student.setImageResource(R.drawable.img_sound_off);
        img_live_sound_ppt.setImageResource(R.drawable.img_sound_off);
    }

    private void updateVoiceImg(ImageView img, double db) {
        if (db < 0)
            img.setImageResource(R.drawable.img_sound_off);
        else {
            int idb = (int) db;
            switch (idb / 10) {
                case 0:
                    img.setImageResource(R.drawable.img_sound_0);
                    break;
                case 1:
                    img.setImageResource(R.drawable.img_sound_1);
                    break;
                case 2:
                    img.setImageResource(R.drawable.img_sound_2);
                    break;
                case 3:
                    img.setImageResource(R.drawable.img_sound_3);
                    break;
                case 4:
                    img.setImageResource(R.drawable.img_sound_4);
                    break;
                case 5:
                    img.setImageResource(R.drawable.img_sound_5);
                    break;
                case 6:
                    img.setImageResource(R.drawable.img_sound_6);
                    break;
                case 7:
                    img.setImageResource(R.drawable.img_sound_7);
                    break;
                case 8:
                    img.setImageResource(R.drawable.img_sound_8);
                    break;
                case 9:
                    img.setImageResource(R.drawable.img_sound_9);
                    break;
                case 10:
                    img.setImageResource(R.drawable.img_sound_10);
                    break;
            }
        }
    }

    /**
     * Sets which source slot index displays. When source 0 lands in a slot, the current showIndex
     * is reapplied so the matching PPT, web or book overlay follows it.
     */
    private void setShowPosition(int index, int to) {
        video_work[index].setFrom(to);
        if (to == 0)
            setShowIndex(showIndex);
    }

    /**
     * If slot index still shows its own source, any source already in the teacher slot is first
     * sent home, then index and teacher swap. Otherwise both return home. Example: teacher holds 3
     * and slot 3 holds 1; tapping 2 restores slot 3, then slot 2 shows 1 and the teacher slot
     * shows 2. Tapping 2 again finds from 1, not 2, and restores both.
     */
    private void changeShowPosition(int index) {
        if (video_work[index].getFrom() == index) {
            //本来就在老师位置上
            if (video_work[1].getFrom() != 1)
                setShowPosition(video_work[1].getFrom(), video_work[1].getFrom());
            setShowPosition(index, 1);
            setShowPosition(1, index);
        } else {
            setShowPosition(1, 1);
            setShowPosition(index, index);
        }
    }

    private Runnable mReconnect2TeacherFLVRunnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < fhc_teacher.length; i++) {
                if (fhc_teacher[i] != null) {
                    fhc_teacher[i].disconnect();
                    fhc_teacher[i].disConnectSocket();
                    fhc_teacher[i] = null;
                }

                if (!TextUtils.isEmpty(flvUrl_T[i])) {
                    fhc_teacher[i] = new FLV_HTTP_Client(LiveActivity.this, flvUrl_T[i], mHandler, i + 1);
                }
            }
        }
    };

    private void reconnectFLV2Teacher() {
    }

    /**
     * Sends a hand or stage request as an asynchronous GET. The screen state changes only when the
     * matching notice message arrives through mHandler.
     */
    public void requestUploadVideo(String url) {
        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable error) {
            }

        });
    }

    /**
     * mfThread is non-null only while a book download runs. The fields below hold the last applied
     * book state, which incoming values are compared against so that unchanged values skip
     * reloads. PanelID starts at "0", BookWavStart at "-1" and LanguageID at 1.
     */
    private Http_Download_Thread mfThread = null;
    private String BookFileName = "",
            ListFileID = "", BookID = "", PanelID = "0", BookWavStart = "-1";
    private int LanguageID = 1;

    public void requestClassRoomInfo() {
        String versionName = App.getVersionName("");
        // The query carries the room id and the app version. The success callback decodes the
        // body, parses it into map and list_user, and only then opens the FLV clients.
        client.get("http://chat.liveclass.example/ForIMClient/GetGroupInfo2008.asp?CurVersion=9.00091&GroupID=" + GroupID + "&clientAgent=LiveClassAndroid/" + versionName, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String s = null;
                try {
                    // The body is read as GBK text. The String constructor declares the checked
                    // UnsupportedEncodingException, which is why a catch is needed here.
                    s = new String(responseBody, "GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                s = s.trim();
                parseGroupInfo(s);
                if (map != null) {
                    for (int i = 0; i < flvUrl_T.length; i++) {
                        // Keys GroupFLV1 to GroupFLV3 fill indexes 0 to 2. A client is opened only
                        // for a non-empty URL and gets stream id i+1.
                        flvUrl_T[i] = map.get("GroupFLV" + (i + 1));
                        if (!TextUtils.isEmpty(flvUrl_T[i]))
                            fhc_teacher[i] = new FLV_HTTP_Client(LiveActivity.this, flvUrl_T[i], mHandler, i + 1);
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable error) {

            }
        });
    }

    /**
     * Header lines go into map until the GroupUserCount line, whose value sets how many user
     * records follow and where they start. Each record then collects pairs from tempi until a line
     * keyed IsVIP closes it and moves tempi past it. A record left unclosed at the end of the text
     * is not added. With no GroupUserCount line the user list is empty.
     */
    public void parseGroupInfo(String htmlStr) {
        if (!TextUtils.isEmpty(htmlStr)) {
            String[] arrStr = htmlStr.split("\n");

            String kv_line;
            String[] kv;

            int groupUserCount = 0,
                    tempi = 0;
            for (int i = 0; i < arrStr.length; i++) {
                kv_line = arrStr[i];
                kv = parseLabelString2KeyValue(kv_line);
                if (kv[0].equals("GroupUserCount")) {
                    if (kv != null && kv.length == 2) {
                        map.put(kv[0], kv[1]);
                        groupUserCount = Integer.parseInt(kv[1]);
                        tempi = i + 1;
                    }
                    break;
                } else if (kv != null && kv.length == 2) {
                    map.put(kv[0], kv[1]);
                }
            }

            list_user = new ArrayList<>();
            for (int i = 0; i < groupUserCount; i++) {
                Map<String, String> map_user = new HashMap<>();
                for (int j = tempi; j < arrStr.length; j++) {
                    kv_line = arrStr[j];
                    kv = parseLabelString2KeyValue(kv_line);
                    if (kv != null && kv.length == 2) {
                        map_user.put(kv[0], kv[1]);
                        if (kv[0].equals("IsVIP")) {
                            list_user.add(map_user);
                            tempi = j + 1;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops every "<" and splits on ">". For example, "<GroupHost>abc" gives ["GroupHost", "abc"].
     * A line with no value, such as "<Key>", gives one part, and a value containing ">" gives more
     * than two; callers skip both because they need exactly two.
     */
    public String[] parseLabelString2KeyValue(String data) {
        return data.replace("<", "").split(">");
    }

    //退出教室
    private void exitClassRoom() {
        // Each client and the camera is set to null after being closed, so a second call (after
        // the back key, then from onDestroy) skips them. Decoders 1 and 2 are closed by id on
        // every call.
        for (int i = 0; i < fhc_teacher.length; i++) {
            if (fhc_teacher[i] != null) {
                fhc_teacher[i].disconnect();
                fhc_teacher[i] = null;
            }
        }
        if (ffm_http_client != null) {
            ffm_http_client.disconnect();
            ffm_http_client = null;
        }
        if (mmCamera != null) {
            mmCamera.close();
            mmCamera = null;
        }

        VideoAudioDecoder.closeDecode(1);
        VideoAudioDecoder.closeDecode(2);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // Only the first event of a back press leaves the room; returning true consumes it. Other
        // keys and repeats go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //退出教室
            exitClassRoom();
            finish();

            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The chat list is wrapped as the single element of a raw ArrayList and stored under
        // "listMsg"; onRestoreInstanceState reads that element back.
        ArrayList tempList = new ArrayList();
        tempList.add(list_msgData);
        outState.putParcelableArrayList("listMsg", tempList);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the chat list and builds a new adapter on it, because the existing adapter
        // still points at the old list.
        list_msgData = (List) savedInstanceState.getParcelableArrayList("listMsg").get(0);
        chatMsgAdapter = new ChatMsgAdapter(this, list_msgData);
        lv_live_msg.setAdapter(chatMsgAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        screenListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the one currently shown before orientation tracking resumes.
        App.setCurrentShownActivity(this);
        screenListener.enable();
    }

    @Override
    protected void onDestroy() {
        // Releases streams, camera and decoders before the platform tears the activity down.
        exitClassRoom();
        super.onDestroy();
    }


    /**
     * 屏幕方向监听器
     */
    class ScreenOrientationListener extends OrientationEventListener {

        private Context context;

        public ScreenOrientationListener(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Skips readings where the device is too flat to report an angle.
            if (orientation == ORIENTATION_UNKNOWN)
                return;
            // Only readings within about 10 degrees of 0, 90, 180 or 270 are considered, with
            // exclusive bounds, so 80 and 100 do not count. Near 90 the camera rotation is set to
            // true, and near 270 to false. Portrait readings and anything in between, such as 45,
            // leave the camera's last rotation in place.
            if (orientation > 350 || orientation < 10) {
                //竖屏
            } else if (orientation > 80 && orientation < 100) {
                //右横屏
                if (mmCamera != null)
                    mmCamera.setRotate(true);
            } else if (orientation > 170 && orientation < 190) {
                //反向竖屏
            } else if (orientation > 260 && orientation < 280) {
                //左横屏
                if (mmCamera != null)
                    mmCamera.setRotate(false);
            }
        }
    }
}
