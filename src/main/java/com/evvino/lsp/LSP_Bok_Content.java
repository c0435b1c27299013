/*
 * Loads one lesson book from a local data file and holds everything the reading and exercise
 * screens need from it. LoadFromFile reads the file's offsets and a 128-int control block, then
 * builds the LSP_Bok_Head from the fixed-size header. If the control block marks the content as
 * coded, it first tries a cached serial-code reply and then asks the server to log in and check
 * the code; replies come back through mHandler. A good reply yields a ten-int key for
 * LSP_Bok_Head.LoadContentData, which decodes the sentence table and reads the exercises, strings,
 * actors and pictures. LoadContentData also lays out the page heights and panels and builds the
 * follow-reading list, then posts LOADBOK_OK to the static mControlHandler. After loading, the
 * head answers hit tests, hint-rectangle queries and follow-reading score questions for the
 * content view.
 */
package com.evvino.lsp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvino.activity.StudyActivity;
import com.evvino.application.App;
import com.evvino.application.StringHandler;
import com.evvino.common.DealSentenceBean;
import com.evvino.common.ReportScoreData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as a process-wide handle: each construction overwrites the static _Instance, so Instance()
 * returns the most recently built loader. The shared ContentLoaded flag lets late network replies
 * tell whether the content is already shown.
 */
public class LSP_Bok_Content {
    private Handler mHandler;
    private Context mcontext;
    /**
     * Ten ints copied from ResTemp[10..19] of the control block by LoadFromFile; they are sent to
     * the server, unchanged, inside the Code parameter of the serial-code check.
     */
    private int ResTempSend[] = new int[10];
    /**
     * Book id from the header, set in LoadFromFile just before the login check; it is the first
     * value of the Code list.
     */
    private int Cur_Bok = 0;
    public LSP_Bok_Head mHead;
    private static LSP_Bok_Content _Instance;
    private static Handler mControlHandler;
    /**
     * Credentials parsed from the last Check_LogIn reply; checkResLogin resets all three before
     * parsing, so a reply without an ID line leaves rUserID at 0 and counts as not logged in.
     */
    private int rUserID = 0;
    private String rUserName = "";
    private String rUserPass = "";
    /**
     * URL of the last serial-code request, rebuilt on every call of either InputRegisterNo.
     */
    private static String CurDealUrl = "";
    /**
     * Message codes posted to mControlHandler; the caller tells login-needed, purchase-needed and
     * loaded apart by msg.what.
     */
    public static final int LOADBOK_INIT_LIST = 4;
    public static final int LOADBOK_NEED_LOGIN = 5;
    public static final int LOADBOK_NEED_BUY = 6;
    public static final int LOADBOK_OK = 16;
    /**
     * Becomes true as soon as LoadContentData starts. From then on failed checks show no toast and
     * post no message, and a repeated good check returns without decoding the content a second
     * time.
     */
    private boolean ContentLoaded = false;

    /**
     * Maps a 0-based selection index to its answer letter, so at most five options (indices 0..4)
     * can be answered.
     */
    private static final String[] Character_Array = {"A", "B", "C", "D", "E"};

    /**
     * Returns null until the first constructor call.
     */
    public static LSP_Bok_Content Instance() {
        return _Instance;
    }

    public static void SetControlHandler(Handler ControlHandler) {
        mControlHandler = ControlHandler;
    }

    /**
     * The gotoStudyPage flag is captured by the handler below and passed on to every Check_Code
     * reply that this loader handles.
     */
    public LSP_Bok_Content(Context context, boolean gotoStudyPage) {
        super();
        _Instance = this;
        mcontext = context;
        for (int i = 0; i < 10; i++) {
            ResTempSend[i] = 0;
        }
        // A no-argument Handler binds to the Looper of the constructing thread, so the download
        // threads' replies are processed on that thread. A reply arrives as what=0 with the
        // request name in "mFileName", the body in "mString" and the caller's key in "mWork".
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        Bundle bundle = msg.getData();
                        String FileName = bundle.getString("mFileName");
                        // Login reply: the body is split into CRLF lines of key=value pairs before
                        // parsing.
                        if (FileName.equals("Check_LogIn")) {
                            String s = bundle.getString("mString");
                            String[] lines = s.split("\r\n");
                            checkResLogin(lines);
                            String mWork = bundle.getString("mWork");
                            // A serial-code request is sent when the user has a positive ID, or
                            // when the current book id, turned into a string, is found by
                            // contains() in the free-book list. The reply to that request arrives
                            // later as Check_Code.
                            if (rUserID > 0 || App.app.getFreeBookID().contains(""+ App.app.getCurrentBookID())) {
                                InputRegisterNo(mWork);
                                break;
                            }
                            // Login failed and nothing is shown yet: a toast asks the user to log
                            // in and LOADBOK_NEED_LOGIN is posted, but only when a control handler
                            // is set.
                            if(!ContentLoaded) {
                                Toast.makeText(mcontext, "需要用户登录后使用", Toast.LENGTH_SHORT).show();
                                Message m = new Message();
                                m.what = LOADBOK_NEED_LOGIN;
                                if (mControlHandler != null)
                                    mControlHandler.sendMessage(m);
                            }
                        } else if (FileName.equals("Check_Code")) {
                            String s = bundle.getString("mString");
                            String[] lines = s.split("\r\n");
                            boolean checkResOK = checkResSeriseCodeString(lines, gotoStudyPage);
                            if (checkResOK) {
                                String mWork = bundle.getString("mWork");
                                if (mWork != null) {
                                    LSP_BookCase_List.Instance().SaveSerid(mWork, s);
                                }
                            }
                        }
                        break;

                    default:
                        if (ContentLoaded)
                            break;
                }
            }
        };
    }

    /**
     * Parses a decimal int and falls back to def when Integer.valueOf throws. For example, "12"
     * gives 12, while "abc" or " 12" give def. The assignment to def is only a temporary.
     */
    private int StringtoIntdef(String s, int def) {
        try {
            def = Integer.valueOf(s);
            return def;
        } catch (NumberFormatException e) {
            return def;
        }
    }


    /**
     * Reads key=value lines, matching keys without regard to case. String.split drops trailing
     * empty strings, so "ID=" gives one part and is skipped. A value that itself holds '=' is cut
     * at it: "Pass=a=b" stores "a".
     */
    private void checkResLogin(String[] lines) {
        Log.i("LSP_Bok_Content", "checkResLogin");
        rUserID = 0;
        rUserName = "";
        rUserPass = "";
        for (int i = 0; i < lines.length; i++) {
            String[] parts = lines[i].split("=");
            if (parts.length <= 1)
                continue;
            if (parts[0].equalsIgnoreCase("ID")) {
                rUserID = StringtoIntdef(parts[1], 0);
            } else if (parts[0].equalsIgnoreCase("Name")) {
                rUserName = parts[1];
            } else if (parts[0].equalsIgnoreCase("Pass")) {
                rUserPass = parts[1];
            }
        }
    }

    /**
     * Collects integers into ReturnData, starting at the first line that parses to a non-negative
     * number. Every later line is kept as well, and a line that is not a number is stored as -1.
     * At most 20 values are collected. The check passes only when the first value collected is 2.
     */
    private boolean checkResSeriseCodeString(String[] lines, boolean gotoStudyPage) {
        Log.i("LSP_Bok_Content", "checkResSeriseCodeString");
        int Counter = 0;
        int[] ReturnData = new int[20];
        int[] ResSeriseCode = new int[10];
        String logText = "";
        for (int i = 0; i < lines.length; i++) {
            logText += "," + lines[i];
            // Counter!=0 keeps collecting once the first number is found, so header text in front
            // of the numbers is skipped but the numbers stay in order.
            if (StringtoIntdef(lines[i], -1) >= 0 || (Counter!=0)) {
                ReturnData[Counter] = StringtoIntdef(lines[i], -1);
                Counter++;
                if (Counter >= 20)
                    break;
                ReturnData[Counter] = 0;
            }
        }
        // Failure path. The toast and LOADBOK_NEED_BUY are sent only if nothing is loaded yet.
        // mControlHandler is used here without a null check, so LoadFromFile must have set it, and
        // the method returns false.
        if (ReturnData[0] != 2) {
            if(!ContentLoaded) {
                Toast.makeText(mcontext, "用户权限验证失败，请购买后使用", Toast.LENGTH_SHORT).show();

                Message m = new Message();
                m.what = LOADBOK_NEED_BUY; // 需要购买才能使用
                mControlHandler.sendMessage(m);
            }
        }
        else if(ContentLoaded) {
            return true;
        }
        else
        {
            // Derives the key by XOR-ing values 10..19 with value 9. For example, ReturnData[9]=5
            // and ReturnData[10]=7 give key[0]=7^5=2.
            for (int i = 0; i < 10; i++) {
                ResSeriseCode[i] = (ReturnData[i + 10] ^ ReturnData[9]);
            }
            mHead.LoadContentData(ResSeriseCode, gotoStudyPage);
            return true;
        }
        return false;
    }

    // Check Data Coded
    private boolean CheckCoded(int[] ResTemp, int[] ResSeriesCode) {
        boolean Cancalled = true;
        for (int i = 54; i < 54 + 10; i++) {
            if (ResTemp[i + 64] != ResTemp[i] - (i + 1)) {
                Cancalled = false;
                break;
            }
        }
        if (!Cancalled) {
            for (int i = 0; i < 10; i++) {
                ResSeriesCode[i] = 0;
            }
            return true;
        }
        return false;
    }


    /**
     * Builds the serial-code request as a GET URL. Code is a comma list: book id, user id, the
     * literal Phone, password, the ten control values, Phone again, then the user name. Fixed
     * product, version and action parameters and the device's system id follow. Cur_Bok and
     * ResTempSend must already be set by LoadFromFile. The reply comes back to mHandler as
     * Check_Code with mWork attached.
     */
    private void InputRegisterNo(String mWork) {
        StringBuilder builder = new StringBuilder("http://user.example/ForProduct/Phone/Check_Code.asp");
        builder.append("?Code=").append(Cur_Bok)
                .append(',').append(rUserID)
                .append(',').append("Phone")
                .append(',').append(rUserPass);
        for (int i = 0; i < 10; i++) {
            builder.append(",").append(ResTempSend[i]);
        }
        builder.append(",Phone,").append(rUserName);
        builder.append("&DefaultProductID=").append(0);
        builder.append("&VersionID=").append(1);
        builder.append("&CurVersion=").append("8.0");
        builder.append("&ActionID=").append("1");
        builder.append("&systemID=").append(System_Info_Function.Get_System_ID(mcontext));
        CurDealUrl = builder.toString();
        Http_Download_Thread fThread = new Http_Download_Thread(mcontext, CurDealUrl, "Check_Code", mHandler, 1, mWork);
        fThread.start();
    }

    /**
     * Two checks run one after the other. A serial reply cached under mWork is verified at once,
     * which may load the content straight away and set ContentLoaded. The login request is then
     * sent in every case, and its later replies see ContentLoaded and stay silent.
     */
    private void CheckLogIn(String mWork, boolean gotoStudyPage) {
        String s = LSP_BookCase_List.Instance().LoadSerid(mWork);
        // An empty or absent cache entry skips the local check, so the content waits for the
        // server round trip.
        if (s != null && !s.equals("")) {
            String[] lines = s.split("\r\n");
            checkResSeriseCodeString(lines, gotoStudyPage);
        }
        {
            String Url = "http://learnapp.example/ForProduct/Check_LogIn.asp";
            Http_Download_Thread fThread = new Http_Download_Thread(mcontext, Url, "Check_LogIn", mHandler, 1, mWork);
            fThread.start();
        }
    }


    /**
     * Starts loading a book file; the result is asynchronous when the content is coded. The two
     * ints at CodePos are the end of the audio blocks. At kmp3DataEnd come the 128-int control
     * block and a list count. The data structure follows at kmp3DataEnd + 4*listCount + 512 + 4,
     * skipping the 512-byte block and the count int. For example, kmp3DataEnd=1000 and listCount=3
     * give 1528.
     */
    public void LoadFromFile(String FileName, int CodePos, Handler ControlHandler, String mWork, boolean gotoStudyPage) {
        mControlHandler = ControlHandler;
        LSP_ReadingStream stream = new LSP_ReadingStream(mcontext, FileName, "r");
        stream.seek(CodePos);
        // Both ends are kept on the head, because every later file position is turned into a
        // stream offset as pos - kwavDataEnd + kmp3DataEnd - 44.
        int kmp3DataEnd = stream.ReadInteger();
        int kwavDataEnd = stream.ReadInteger();
        int[] ResTemp = new int[128];
        int[] ResSeriseCode = new int[10];

        stream.seek(kmp3DataEnd); // 到达MP3文件的最后，读取控制结构，长度为128
        stream.ReadIntegers(ResTemp, 128);// 读取控制结构，获取加密信息
        int listCount = stream.ReadInteger();// 读取列表表头中包含的项数
        // After seeking here, the stream must point at the 19-byte identifier and then at the
        // header that LSP_Bok_Head reads field by field.
        stream.seek(kmp3DataEnd + listCount * 4 + 512 + 4);// 移动到数据结构开始地方
        String kBokFile = stream.ReadString(19);// 读取数据文件标识

        // An empty identifier means the file holds no book; the stream is closed and mHead keeps
        // its old value.
        if (!kBokFile.equals("")) {
            // 读取课本的基本信息
            mHead = new LSP_Bok_Head(stream);
            // 长度和其他信息填写
            mHead.kmp3DataEnd = kmp3DataEnd;
            mHead.kwavDataEnd = kwavDataEnd;
            // The cached file size is taken from the stream length before the stream is closed.
            // LoadContentData opens the file again by name.
            mHead.kmp3filesize = (int) (stream.length());
            mHead.Filename = FileName;
            stream.close();

            // A plain file loads at once, on this thread, with a zero key.
            if (CheckCoded(ResTemp, ResSeriseCode)) { // 数据没有被加密
                mHead.LoadContentData(ResSeriseCode, gotoStudyPage);

            } else { // 优先通过老的序列号进行尝试
                // A coded file needs the server. The ten control values and the book id are kept
                // for the request, then the cached and network checks start.
                System.arraycopy(ResTemp, 10, ResTempSend, 0, 10);
                Cur_Bok = mHead.BokId;
                CheckLogIn(mWork, gotoStudyPage);
            }
        } else {
            stream.close();
        }
    }


    /**
     * Sends the same Code list as a form field through App.getHttp instead of in the URL, and only
     * shows the reply text as a toast. It does not parse the reply or load any content.
     */
    private void InputRegisterNo() {
        StringBuilder ss = new StringBuilder();
        ss.append(Cur_Bok)
                .append(',').append(rUserID)
                .append(',').append("Phone")
                .append(',').append(rUserPass);
        for (int i = 0; i < 10; i++) {
            ss.append(",").append(ResTempSend[i]);
        }
        ss.append(",Phone,").append(rUserName);

        CurDealUrl = "http://user.example/ForProduct/Phone/Check_Code.asp";

        App.getHttp(CurDealUrl, new StringHandler() {
            @Override
            public void onMessage(String msg) {
                App.makeToast(msg);
            }
        }, "Code", ss.toString());

    }


    // 课本头
    public class LSP_Bok_Head {
        // 数据（从stream中读取）
        public String Name;// 课本名称
        /**
         * Sent to the server as Cur_Bok when the content is coded.
         */
        public int BokId; // 课本ID号
        public double Version;// 该课本的版本
        /**
         * Sizes SentenceSeg and Book_En, and sets the coded table length to SentenceCount*148
         * bytes.
         */
        public short SentenceCount;    // 该课本的句子数目
        public byte PictureCount;        // 该课本的图片数目
        public byte BackPictureCount;    // 背景图片的数目
        /**
         * Positions in the book's own numbering; LoadContentData and LoadPictureFromStream turn
         * them into stream offsets with the kmp3DataEnd/kwavDataEnd formula.
         */
        public int DataPos;                    // 课本数据结构的指针
        public int StringPos;                // 课本字符串编号指针
        public int ActorsPos;                // 课本的角色名称指针
        public int PicturePos;                // 课本的图片数据指针
        public int BackColor;                // 课本的底色
        /**
         * Read in 1/44100-second units, then divided by 44.1 in LoadContentData, so they are
         * milliseconds once loaded.
         */
        public int WavStart;
        public int WavLength;
        /**
         * Used in two ways. A negative value with an odd magnitude is a flag (see CheckUpset):
         * Upset1 means exercises exist and Upset2 means exercises show with the text. A value
         * above 1000 is a time and is scaled like WavStart. Upset1=-1 with Upset2=0 also hides
         * every sentence in the normal view.
         */
        public int Upset1;
        public int Upset2;
        public String EnglishName;                // 英文名称
        public String ChineseName;                // 中文名称

        /**
         * Scrollable page height, recomputed by GetPlayingHeight after loading, and reduced there
         * by the height of closed panels.
         */
        public int bokHeight=1550;
        //自建字段
        public int kmp3DataEnd;                // MP3文件的结尾位置
        public int kwavDataEnd;
        public int kmp3filesize;            // 该课本数据文件的大小
        public String Filename; // 该课本的数据文件名称（本地缓存文件）

        // 其他信息
        public int CurBokCount;
        /**
         * Layout constants used only when publishDefault lays out the text: line gap, nominal font
         * size for the line step, and left/top border.
         */
        private static final int DefaultLineSpace = 10;
        private static final int DefaultFontSize = 24;
        private static final int DefaultBorderSize = 14;

        /**
         * Height of the whole text part. updateExerciseParagraphPanel uses it as the height of the
         * single panel it makes when exercise paragraphs carry no text.
         */
        public int exHeight=1550;
        /**
         * Page width in layout units; an NPWD block can raise it, and it is never left below 550.
         */
        public int Width = 550;
        public LSP_SentenceREC SentenceSeg[];
        public String Sentences[];    // 课本内容
        public Book_EnREC Book_En[];
        public Book_PanelREC Book_Panel[];
        public int Book_Panel_Count;
        public String Actors[];        // 课本角色
        public PicturesRec PicturesData[]; //图片内容
        public boolean ExerciseShowWithText; // 练习是否与正文一起显示
        public ExerciseHeadRec ExerciseHead; // 练习题头

        /**
         * In follow mode only sentences whose Book_En TypeID is 0 are visible.
         */
        public boolean FollowOption = false; // 是跟读；
        /**
         * 1-based panel number, used only while drawPanel is true. Coordinates are then measured
         * from that panel's top.
         */
        public int id_drawPanel=0;
        public boolean drawPanel = false;// 是否绘制Panel
        public int CurHintType = 0; //当前提示类型

        /**
         * Sentence indices of the follow-reading session, in page order; rebuilt by
         * updateFollowSentences.
         */
        ArrayList<Integer> listFollowSentenceIds = new ArrayList<>(); //跟读句子id
        /**
         * Subset of the follow list whose English text splits into more than two space-separated
         * words.
         */
        private ArrayList<Integer> listFormationSentenceIds = new ArrayList<>();//多于两个单词的跟读句子id
        /**
         * Position in listFollowSentenceIds of the sentence being read: -1 before the first one
         * and again after the last.
         */
        private int curFollowSentenceId = -1; //当前跟读句子在列表中的位置
        /**
         * Sentence index to read again. getNextFollowSentence returns it once ahead of advancing
         * and then clears it.
         */
        private int loopFollowSentenceId = -1; //需要重读的句子id

        /**
         * Reread count per follow sentence. Only sentences in the follow list get an entry, set to
         * 0 by updateFollowSentences.
         */
        private Map<Integer, Integer> timesRead = new HashMap<>();

        /**
         * Per-sentence results keyed by sentence index: word scores, a recording path and the
         * overall score. All are cleared whenever the follow list is rebuilt.
         */
        private Map<Integer, List<DealSentenceBean.SentBean>> sentenceScoreData = new HashMap<>();
        private Map<Integer, String> sentenceRecordPath = new HashMap<>();
        private Map<Integer, Integer> sentenceScores = new HashMap<>();

        /**
         * Reads the header fields in file order, and the order must match the file exactly. Name
         * is read as 187 bytes and each of the two titles as 139 bytes. SentenceCount and the
         * picture counts are narrowed to short and byte.
         */
        public LSP_Bok_Head(LSP_ReadingStream stream) {
            CurBokCount = stream.ReadInteger();
            Name = stream.ReadString(187);
            Version = stream.ReadDatetime();
            BokId = stream.ReadInteger();
            SentenceCount = (short) stream.ReadShort();
            PictureCount = (byte) stream.Readbyte();
            BackPictureCount = (byte) stream.Readbyte();
            DataPos = stream.ReadInteger();
            StringPos = stream.ReadInteger();
            ActorsPos = stream.ReadInteger();
            PicturePos = stream.ReadInteger();
            BackColor = stream.ReadInteger();
            WavStart = stream.ReadInteger();
            WavLength = stream.ReadInteger();
            Upset1 = stream.ReadInteger();
            Upset2 = stream.ReadInteger();
            EnglishName = stream.ReadString(139);
            ChineseName = stream.ReadString(139);
        }

        /**
         * While one panel is drawn alone, a top is made relative to that panel, and id_drawPanel
         * must be at least 1. Otherwise hidden panels above it are taken out of the page.
         */
        int getNewPanelTop(int top) {
            if (drawPanel)
                return top - Book_Panel[id_drawPanel - 1].ShowPose.Top;
            return getNewTop(top);
        }

        /**
         * Turns a record rectangle, relative to an origin, into page coordinates. For example,
         * Left=10, Top=20, Wide=100, Height=30 with origin (14,200) and no panels gives
         * Rect(24,220,124,250).
         */
        Rect getRect(TextRectRec r, int left, int top) {
            int top1 = getNewPanelTop(r.Top + top);
            int bottom = top1 + r.Height;
            int left1 = left + r.Left;
            int right = left1 + r.Wide;
            return new Rect(left1, top1, right, bottom);
        }

        // 扣除位于上方且未显示的面板高度
        int getNewTop(int top) {
            int newTop = top;
            if (Book_Panel != null) {
                for (int i = 0; i < Book_Panel_Count; i++) {
                    Book_PanelREC book_Panel = Book_Panel[i];
                    // A hidden panel counts when the top lies below that panel's bottom minus 50.
                    // For example, a hidden panel with Top=300 and Height=200 moves top=600 up to
                    // 400 but leaves top=400 alone.
                    if (book_Panel.PanelVisible != 1 && top > book_Panel.ShowPose.Top + book_Panel.ShowPose.Height - 50) {
                        newTop -= book_Panel.ShowPose.Height;
                    }
                }
            }
            return newTop;
        }

        /**
         * Marks only TypeID-3 entries, the ones getHintRect treats as play buttons: the entry at
         * index v shows its changed picture and all others are cleared. A v of -1 clears them all.
         */
        public void setPlayingButton(int v) {
            for (int i = 0; i < Book_En.length; i++) {
                if (Book_En[i] != null && Book_En[i].TypeID == 3) {
                    Book_En[i].showChangePicture = (i == v);
                }
            }
        }

        /**
         * Rules are checked in order. The Upset1=-1/Upset2=0 book hides everything outside panel
         * and follow modes, and sentences without a Book_En entry are visible.
         */
        public boolean sentenceVisible(int v) {
            boolean result = true;
            if ((Upset1 == -1 && Upset2 == 0 && !drawPanel && !FollowOption))
                result = false;
            else {
                // With one panel drawn, only that panel's sentences are shown. In the normal view,
                // a sentence in a panel that is not marked visible is hidden.
                if (Book_En != null && Book_En.length > v) {
                    Book_EnREC temp = Book_En[v];
                    if (temp != null) {
                        if (drawPanel) {
                            if (temp.LocatePanel != id_drawPanel) {
                                return false;
                            }
                        } else {
                            if (temp.LocatePanel > 0 && Book_Panel.length >= temp.LocatePanel) {
                                if (Book_Panel[temp.LocatePanel - 1].PanelVisible != 1)
                                    return false;
                            }
                        }
                        // Follow mode keeps only TypeID 0; the normal view drops TypeID 7 and 4.
                        if (FollowOption) {
                            if (temp.TypeID != 0)// 跟读
                                return false;
                        } else {
                            if (temp.TypeID == 7 || temp.TypeID == 4)
                                return false;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Gives "" for an index out of range or a bad line number, never null from the range
         * checks. The text itself is null only if the string list holds null.
         */
        public String getSentenceString(int v) {
            String result = "";
            if (v >= 0 && v < SentenceSeg.length) {
                int ln = SentenceSeg[v].EnglishLn;
                if (ln >= 0 && ln < Sentences.length) {
                    result = Sentences[ln];
                }
            }
            return result;
        }

        public String getSentenceChiString(int v) {
            String result = "";
            if (v >= 0 && v < SentenceSeg.length) {
                int ln = SentenceSeg[v].ChineseLn;
                if (ln >= 0 && ln < Sentences.length) {
                    result = Sentences[ln];
                }
            }
            return result;
        }

        /**
         * Decides whether sentence v is left out of the follow list when panel temp is chosen (0
         * means none). TypeID 4 is always hidden. A sentence with no panel is hidden only when a
         * panel is chosen. A sentence in another panel is hidden when a panel is chosen, or when
         * its panel has style 2 and is closed. A sentence in the chosen panel stays.
         */
        public boolean isHiddenPanel(int v, int temp) {
            if (Book_En != null && Book_En.length > v) {
                Book_EnREC tempbook = Book_En[v];
                if (tempbook != null) {
                    if (tempbook.TypeID == 4) {
                        return true;
                    }
                    int ck = tempbook.LocatePanel;
                    if (ck > 0 && temp != ck) {
                        Book_PanelREC book_Panel1 = Book_Panel[ck - 1];
                        // Java evaluates this as (style 2 and closed) or (temp>0). For example,
                        // temp=0 with a sentence in closed style-2 panel 2 gives true.
                        return book_Panel1.PanelStyle == 2 && book_Panel1.PanelVisible != 1 || temp > 0;
                    } else return ck == 0 && temp > 0;
                }
            }
            return false;
        }

        /**
         * Hit test of one line rectangle after hidden panels are taken out; drawPanel is not
         * considered here.
         */
        boolean intersectsLinePose(Rect c, int left, int top, TextRectRec linePose) {
            Rect rect = new Rect();
            rect.left = linePose.Left + left;
            rect.top = getNewTop(linePose.Top + top);
            rect.right = rect.left + linePose.Wide;
            rect.bottom = rect.top + linePose.Height;

            return Rect.intersects(c, rect);
        }

        /**
         * Tests the text lines up to the first empty one, then the picture rectangle. The picture
         * is tested even when PictureNo is 0, unlike getExerciseTextRect.
         */
        boolean intersectsExerciseText(Rect c, int v) {
            if (ExerciseHead == null || v < 0 || v >= ExerciseHead.ExerciseText.length)
                return false;
            ExerciseHeadRec.ExerciseTextRec eText = ExerciseHead.ExerciseText[v];
            int l = 0;
            for (; l < eText.Lines.length; l++) {
                if (eText.Lines[l].Count <= 0) break;
                if (intersectsLinePose(c, eText.left, eText.top, eText.Lines[l].Rect)) {
                    return true;
                }
            }
            // Reached only when no text line matched.
            return intersectsLinePose(c, eText.left, eText.top, eText.PicturePose);
        }

        Rect getExerciseTextRect(int left, int top, TextRectRec linePose) {
            Rect rect = new Rect();
            rect.left = linePose.Left + left;
            rect.top = getNewTop(linePose.Top + top);
            rect.right = rect.left + linePose.Wide;
            rect.bottom = rect.top + linePose.Height;

            return rect;
        }

        /**
         * Grows r1 in place to the union and returns it, so the caller's r1 object changes. Null
         * on either side returns the other, and two nulls give null.
         */
        Rect mergeRect(Rect r1, Rect r2) {
            if (r1 == null)
                return r2;
            else if (r2 == null)
                return r1;
            else {
                if (r1.left > r2.left) r1.left = r2.left;
                if (r1.top > r2.top) r1.top = r2.top;
                if (r1.right < r2.right) r1.right = r2.right;
                if (r1.bottom < r2.bottom) r1.bottom = r2.bottom;
                return r1;
            }
        }

        /**
         * Union of the text lines up to the first empty one, plus the picture only when
         * PictureNo>0. Gives null for a bad index or when nothing is present.
         */
        Rect getExerciseTextRect(int v) {
            if (ExerciseHead == null || v < 0 || v >= ExerciseHead.ExerciseText.length)
                return null;

            ExerciseHeadRec.ExerciseTextRec eText = ExerciseHead.ExerciseText[v];
            Rect result = null;
            for (int i = 0; i < eText.Lines.length; i++) {
                if (eText.Lines[i].Count <= 0)
                    break;
                result = mergeRect(result, getExerciseTextRect(eText.left, eText.top, eText.Lines[i].Rect));
            }
            if (eText.PictureNo > 0)
                result = mergeRect(result, getExerciseTextRect(eText.left, eText.top, eText.PicturePose));
            return result;
        }

        /**
         * The box size is that of the last picture, PictureCount-1, which serves as the selection
         * marker image. The box is widened to cover its linked hidden text line. An ActiveLineNo
         * of 0 gives index -1, so the linked rect is null and the box stays as it is.
         */
        Rect getExerciseSelectionRect(int left, int top, ExerciseHeadRec.SelectionDataRec sData) {
            Rect c = new Rect();
            c.left = sData.left + left;
            c.top = getNewTop(sData.top + top);
            // Needs at least one picture; PictureCount-1 must be a valid index.
            c.right = c.left + PicturesData[PictureCount - 1].width;
            c.bottom = c.top + PicturesData[PictureCount - 1].height;
            c = mergeRect(c, getExerciseTextRect(sData.ActiveLineNo - 1));
            return c;
        }

        /**
         * A selection whose Index is 0 or less does not exist. A hit on either the marker box or,
         * when ActiveLineNo>0, its linked text counts.
         */
        boolean intersectsSelection(Rect c, int left, int top, ExerciseHeadRec.SelectionDataRec sData) {
            if (sData.Index <= 0) return false;
            Rect rect = new Rect();
            rect.left = sData.left + left;
            rect.top = getNewTop(sData.top + top);
            rect.right = rect.left + PicturesData[PictureCount - 1].width;
            rect.bottom = rect.top + PicturesData[PictureCount - 1].height;
            if (Rect.intersects(c, rect) || sData.ActiveLineNo > 0 && intersectsExerciseText(c, sData.ActiveLineNo - 1))
                return true;
            return false;
        }

        /**
         * Returns the 1-based number of the first selection hit, or -1.
         */
        int intersectsExerciseData(Rect c, ExerciseHeadRec.ExerciseDataRec eData, int selectCount) {
            int l = 0;
            for (; l < selectCount; l++) {
                if (intersectsSelection(c, eData.left, eData.top, eData.SelectionPose[l]))
                    return l + 1;
            }
            return -1;
        }

        /**
         * Uses picture PictureCount-4 as the paragraph button strip and returns a button column
         * 0..2, or -1. The column is (centerX - left + 4) / (h + 2). For example, h=40 and
         * centerX=left+50 give 54/42=1.
         */
        int intersectsExerciseParagraph(Rect c, ExerciseHeadRec.ExerciseParagraphRec eData) {
            Rect rect = new Rect();
            rect.left = eData.left;
            rect.top = getNewTop(eData.top);
            rect.right = rect.left + PicturesData[PictureCount - 4].width;
            rect.bottom = rect.top + PicturesData[PictureCount - 4].height;

            // A paragraph without text shows fewer buttons: one button width (h), or two (2h) when
            // no paragraph in the book has text.
            if (eData.SegCount == 0) {
                rect.right = rect.left + PicturesData[PictureCount - 4].height;
                if (!ExerciseHead.paragraphWithText) {
                    rect.right = rect.left + PicturesData[PictureCount - 4].height * 2;
                }
            }
            if (Rect.intersects(c, rect)) {
                int v = (c.centerX() - eData.left + 4) / (PicturesData[PictureCount - 4].height + 2);
                if (v < 0) v = 0;
                if (v > 2) v = 2;
                // For a paragraph without text the column is shifted up by one, and forced to 1
                // when other paragraphs have text, so a tap there never gives button 0.
                if (eData.SegCount == 0) {
                    v++;
                    if (ExerciseHead.paragraphWithText)
                        v = 1;
                }
                return v;
            } else
                return -1;
        }

        /**
         * Returns {paragraph, button, start, count} for the last paragraph hit, or all -1 when
         * none. Button 1 gives the paragraph's exercise range; other buttons give its sentence
         * range.
         */
        int[] intersectsExerciseParagraph(Rect c) {
            int[] result = {-1, -1, -1, -1};
            int v = -1;

            for (int t = 0; t < ExerciseHead.ExerciseParagraph.length; t++) {
                int m = intersectsExerciseParagraph(c, ExerciseHead.ExerciseParagraph[t]);
                if (m == 1) {
                    v = t;
                    result[0] = v;
                    result[1] = m;
                    result[2] = ExerciseHead.ExerciseParagraph[v].ExerciseStart;
                    result[3] = ExerciseHead.ExerciseParagraph[v].ExerciseCount;
                } else if (m >= 0) {
                    v = t;
                    result[0] = v;
                    result[1] = m;
                    result[2] = ExerciseHead.ExerciseParagraph[v].SegStart;
                    result[3] = ExerciseHead.ExerciseParagraph[v].SegCount;
                    // A paragraph without text reports paragraph index 0.
                    if (result[3] == 0) {
                        result[0] = 0;
                    }
                }

            }
            return result;
        }

        /**
         * Like intersectsExerciseData but collects every hit, as 0-based indices, so overlapping
         * markers can be cycled.
         */
        ArrayList<Integer> intersectsExerciseDataAll(Rect c, ExerciseHeadRec.ExerciseDataRec eData, int selectCount) {
            ArrayList<Integer> res = new ArrayList<>();

            for (int l = 0; l < selectCount; l++) {
                if (intersectsSelection(c, eData.left, eData.top, eData.SelectionPose[l]))
                    res.add(l);
            }
            return res;
        }

        /**
         * Stops at the first selection that does not exist. Each linked text line is hidden unless
         * its letter is the current answer: with CurAnswer "B", only selection 1's text shows.
         */
        void updateExerciseDataHide(ExerciseHeadRec.ExerciseDataRec eData, int selectCount) {

            // selectCount must not exceed 5, the size of SelectionPose.
            for (int l = 0; l < selectCount && (eData.SelectionPose[l].Index > 0); l++) {
                if (eData.SelectionPose[l].ActiveLineNo > 0)
                    ExerciseHead.ExerciseText[eData.SelectionPose[l].ActiveLineNo - 1].hide = !eData.CurAnswer.equals(Character_Array[l]);
            }
        }


        /**
         * Returns 0 for a hit on the answer box and -1 for a miss, so it can be tried after the
         * selections.
         */
        int intersectsExerciseAnswer(Rect c, ExerciseHeadRec.ExerciseDataRec eData) {
            return intersectsLinePose(c, eData.left, eData.top, eData.AnswerPose) ? 0 : -1;
        }

        /**
         * Only editable style -4 exercises react. A selection hit (1..5) wins, and otherwise the
         * answer box is tried.
         */
        int checkMouseExerciseData(Rect c, ExerciseHeadRec.ExerciseDataRec eData) {
            if (eData.ExerciseStyle == -4 && eData.canEdit) {
                int result = intersectsExerciseData(c, eData, 5);
                if (result <= 0)
                    result = intersectsExerciseAnswer(c, eData);
                return result;
            }
            return -1;
        }

        /**
         * Handles a tap on an exercise and may change CurAnswer.
         */
        int checkClickExerciseData(Rect c, ExerciseHeadRec.ExerciseDataRec eData) {
            int result = -1;
            // A positive style is single choice with that many options. A hit on an editable
            // exercise stores that letter; any other case falls back to the answer box test.
            if (eData.ExerciseStyle > 0) {
                result = intersectsExerciseData(c, eData, eData.ExerciseStyle);
                if (eData.canEdit && result > 0)
                    eData.CurAnswer = Character_Array[result - 1];
                else
                    result = intersectsExerciseAnswer(c, eData);
                return result;
            } else if (eData.ExerciseStyle != 0 && eData.ExerciseStyle != -1 && eData.ExerciseStyle != -3) {
                if (eData.ExerciseStyle <= -8 && eData.ExerciseStyle >= -12) {
                    // For styles -8..-12 the option count is -7-style, so -8 gives 1 option and
                    // -12 gives 5.
                    ArrayList<Integer> res = intersectsExerciseDataAll(c, eData, -7 - eData.ExerciseStyle);
                    if (res.size() > 0) {
                        int k = -1;
                        for (int i = 0; i < res.size(); i++) {
                            // Finds the current answer among the options under the tap; k stays -1
                            // if it is not there, so the first option hit is chosen.
                            if (eData.CurAnswer.equals(Character_Array[res.get(i)])) {
                                k = i;
                                break;
                            }
                        }
                        // Moves to the next overlapping option, and past the last clears the
                        // answer. With hits [0,2] a tap goes from "A" to "C", and the next tap
                        // goes from "C" to "".
                        k++;
                        if (k >= res.size())
                            eData.CurAnswer = "";
                        else
                            eData.CurAnswer = Character_Array[res.get(k)];
                        updateExerciseDataHide(eData, -7 - eData.ExerciseStyle);
                        return 1;
                    }
                }
                // Still -1 here, because result is never set on this path.
                return result;
            } else {
                result = intersectsExerciseAnswer(c, eData);
                return result;
            }
        }

        /**
         * Shows the user's answer next to the stored answer text of exercise n.
         */
        void setAnswerHint(int n, TextView answerHint) {
            StringBuilder sb = new StringBuilder();
            sb.append("我的答案：\n");
            sb.append("  ").append(ExerciseHead.ExerciseData[n].CurAnswer).append("\n");
            sb.append("\n");
            // Styles 0 and above get the standard-answer label; all negative styles get the
            // reference-answer label.
            if (ExerciseHead.ExerciseData[n].ExerciseStyle >= 0) {
                sb.append("标准答案：\n");
            } else if (ExerciseHead.ExerciseData[n].ExerciseStyle == -1 || ExerciseHead.ExerciseData[n].ExerciseStyle == -3) {
                sb.append("参考答案：\n");
            } else {
                sb.append("参考答案：\n");
            }
            sb.append("  ").append(ExerciseHead.ExerciseData[n].TrueAnswer).append("\n");
            answerHint.setText(sb);
        }

        /**
         * Margin in page units. Hint rectangles must stay this far below the visible top, and
         * blank-area splitting leaves this gap around each item.
         */
        private int pad = 20;
        private Rect checkRectRange(int left, int top,int right, int bottom, LSP_Bok_Content_View senderView) {
            return checkRectRange(new Rect(left, top, right, bottom), senderView);
        }

        /**
         * Turns the view's scroll and zoom into page coordinates and returns c only if it lies
         * fully in view. Above 400 screen pixels at the bottom must also stay free. For example,
         * with ScaleRatio 2, OffsetY 200 and height 1000, c needs top at least 120 and bottom at
         * most 400.
         */
        private Rect checkRectRange(Rect c, LSP_Bok_Content_View senderView) {
            if (c == null)
                return null;
            float ireal_Height = senderView.getHeight();
            float ioffsetY = senderView.OffsetY;
            float iScaleRatio = senderView.ScaleRatio;
            float ireal_OffsetX = senderView.OffsetX;

            // 底部不可见
            if ((ioffsetY + ireal_Height) / iScaleRatio < c.bottom + 400 / iScaleRatio)
                return null;
            // The top margin is pad in page units, not scaled.
            if (ioffsetY / iScaleRatio > c.top - pad) // 顶部不可见
                return null;

            int ireal_Width = senderView.getWidth();
            if (ireal_OffsetX / iScaleRatio > c.left)
                return null;
            if ((ireal_OffsetX + ireal_Width) / iScaleRatio < c.right)
                return null;
            return c;
        }

        private void checkBlankRect(ArrayList<Rect> ll, int left, int top, int right, int bottom) {
            Rect c = new Rect(left, top, right, bottom);
            checkBlankRect(ll, c);
        }

        /**
         * Takes the padded rectangle c out of every free rectangle it meets. Each hit is replaced
         * by up to four overlapping strips (above, below, left, right), and a null c changes
         * nothing.
         */
        private void checkBlankRect(ArrayList<Rect> ll, Rect c) {
            if (c == null)
                return;
            int vlen = ll.size();
            int l = 0;
            // Only the first vlen entries are tested. New strips go to the end, past vlen, so they
            // are not tested against the same c again.
            while (l < vlen) {
                Rect p = ll.get(l++);
                if (Rect.intersects(p, c)) {
                    if (c.top - pad > p.top) {
                        ll.add(new Rect(p.left, p.top, p.right, c.top - pad));
                    }
                    if (c.bottom + pad < p.bottom) {
                        ll.add(new Rect(p.left, c.bottom + pad, p.right, p.bottom));
                    }

                    if (c.left - pad > p.left) {
                        ll.add(new Rect(p.left, p.top, c.left - pad, p.bottom));
                    }
                    if (c.right + pad < p.right) {
                        ll.add(new Rect(c.right + pad, p.top, p.right, p.bottom));
                    }
                    // Steps back so that, after the removal, the entry that moved into this slot
                    // is tested.
                    l--;
                    ll.remove(l);
                    vlen--;
                }
            }
        }

        /**
         * Starts the free-area list with the visible page area, inset by pad on three sides and by
         * 300 at the bottom.
         */
        private ArrayList<Rect> initBlankRect(LSP_Bok_Content_View senderView) {
            ArrayList<Rect> rect = new ArrayList<>();
            rect.add(new Rect(
                    (int) (senderView.OffsetX / senderView.ScaleRatio + pad),
                    (int) (senderView.OffsetY / senderView.ScaleRatio + pad),
                    (int) ((senderView.OffsetX + senderView.getWidth()) / senderView.ScaleRatio - pad),
                    (int) ((senderView.OffsetY + senderView.getHeight()) / senderView.ScaleRatio - 300)

            ));
            return rect;
        }

        /**
         * Hint types 7, 8 and 9 point at button column m = type-7 of a paragraph. Type 7 skips
         * paragraphs without text. Type 8 uses column 0 for them. Type 9 uses column 1 for them,
         * or skips them when other paragraphs have text. The first paragraph whose button is fully
         * in view wins.
         */
        public Rect getParagraphHintRect(int CurHintType, LSP_Bok_Content_View senderView) {
            if (ExerciseHead == null || drawPanel || ExerciseShowWithText)
                return null;
            for (ExerciseHeadRec.ExerciseParagraphRec eData : ExerciseHead.ExerciseParagraph) {
                // m is reset for each paragraph before the type rules change it.
                int m = CurHintType - 7;
                if (CurHintType == 7) {
                    if (eData.SegCount <= 0)
                        continue;
                } else if (CurHintType == 8) {
                    if (eData.SegCount <= 0)
                        m = 0;
                } else {
                    if (eData.SegCount <= 0) {
                        if (ExerciseHead.paragraphWithText)
                            continue;
                        m = 1;
                    }
                }
                // The same button strip image (PictureCount-4) as the paragraph hit test, so h is
                // both the button width and its height.
                int h = PicturesData[PictureCount - 4].height;
                Rect c = checkRectRange(new Rect(
                        eData.left + m * h,
                        eData.top,
                        eData.left + (m + 1) * h,
                        eData.top + h), senderView);
                if (c != null) {
                    return c;
                }
            }
            return null;
        }

        /**
         * Type 4 looks for typed-answer boxes (styles 0, -1, -3), type 5 for single-choice
         * exercises and type 6 for cycling exercises (styles below -7). The first fully visible
         * one is returned.
         */
        public Rect getExerciseHintRect(int CurHintType, LSP_Bok_Content_View senderView) {
            if (ExerciseHead == null || drawPanel)
                return null;
            for (ExerciseHeadRec.ExerciseDataRec eData : ExerciseHead.ExerciseData) {
                if (CurHintType == 4 && (eData.ExerciseStyle == 0 || eData.ExerciseStyle == -1 || eData.ExerciseStyle == -3)) {
                    Rect c = eData.answerShownValue(senderView);
                    if (c != null)
                        return c;
                }
                if (CurHintType == 5 && eData.ExerciseStyle > 0 || CurHintType == 6 && eData.ExerciseStyle < -7) {
                    Rect c = eData.selectShownValue(senderView);
                    if (c != null)
                        return c;
                }
            }
            return null;
        }

        /**
         * Has no result when exercises are shown on their own page. Otherwise it gives the first
         * follow sentence whose shown lines are fully in view.
         */
        public Rect getSentenceHintRect(LSP_Bok_Content_View senderView) {
            if (ExerciseHead != null && !ExerciseShowWithText && !drawPanel)
                return null;
            for (int i : listFollowSentenceIds) {
                Rect c = SentenceSeg[i].textShownValue(senderView);
                if (c != null)
                    return c;
            }
            return null;
        }

        /**
         * Finds the largest empty visible area. It starts from the visible page, takes out every
         * visible sentence and exercise item, and keeps the remaining rectangle with the largest
         * area. The first one wins a tie, and a zero area is never chosen.
         */
        public Rect getBlankRect(LSP_Bok_Content_View senderView) {
            ArrayList<Rect> ll = initBlankRect(senderView);

            // Sentences are taken out only when they are on screen: no exercises, exercises shown
            // with the text, or a single panel drawn.
            if (ExerciseHead == null || ExerciseShowWithText || drawPanel) {
                for (int l = 0; l < SentenceSeg.length; l++) {
                    if (!sentenceVisible(l))
                        continue;
                    SentenceSeg[l].checkTextBlankRect(ll);
                }
            }

            // Exercise items count except in single-panel mode. Answer boxes, selections and texts
            // always count; paragraph buttons count only when exercises have their own page.
            if (ExerciseHead != null && !drawPanel) {
                for (int l = 0; l < ExerciseHead.ExerciseData.length; l++) {
                    ExerciseHeadRec.ExerciseDataRec eData = ExerciseHead.ExerciseData[l];
                    if (eData.ExerciseStyle == 0 || eData.ExerciseStyle == -1 || eData.ExerciseStyle == -3) {
                        eData.checkAnswerBlankRect(ll);
                    }
                    if (eData.ExerciseStyle > 0 || eData.ExerciseStyle < -7) {
                        eData.checkSelectBlankRect(ll);
                    }
                }
                for (int l = 0; l < ExerciseHead.ExerciseText.length; l++) {
                    checkBlankRect(ll, getExerciseTextRect(l));
                }
                if (!ExerciseShowWithText) {
                    for (int j = 0; j < ExerciseHead.ExerciseParagraph.length; j++) {
                        checkBlankRect(ll,
                                new Rect(ExerciseHead.ExerciseParagraph[j].left,
                                        ExerciseHead.ExerciseParagraph[j].top,
                                        ExerciseHead.ExerciseParagraph[j].left + PicturesData[PictureCount - 4].width,
                                        ExerciseHead.ExerciseParagraph[j].top + PicturesData[PictureCount - 4].height));

                    }
                }
            }
            // Builds a log line of all candidates while picking the largest.
            int size=0;
            Rect r=null;
            String s="ll.size()="+ll.size();
            for(Rect r1 : ll){
                s+=(", "+r1);
                    if((r1.width()*r1.height())>size) {
                        size = (r1.width() * r1.height());
                        r=r1;
                    }
            }
            Log.e("getBlankRect", s);
            ll.clear();
            return r;
        }

        /**
         * Book_En and SentenceSeg share the same index, so a matching button entry's picture
         * rectangle comes from the sentence with that index.
         */
        public Rect getButtonHintRect(int CurHintType, LSP_Bok_Content_View senderView) {
            if (Book_En == null || drawPanel)
                return null;

            // Buttons are not offered while exercises are on their own page.
            if (ExerciseHead != null && !ExerciseShowWithText) {
                return null;
            } else {
                for (int l = 0; l < Book_En.length; l++) {
                    if (Book_En[l] != null && Book_En[l].TypeID == CurHintType) {
                        Rect c = SentenceSeg[l].picShownValue(senderView);
                        if (c != null)
                            return c;
                    }
                }
            }
            return null;
        }


        //显示哪个地方的提示信息
        public Rect getHintRect(LSP_Bok_Content_View senderView) {
            // Tries the hint kinds in the order ShowHintChecker gives and returns the first one
            // with a fully visible rectangle. Cases 1–3 map to Book_En TypeIDs 3, 5 and 6.
            Rect rec = null;
            // CurHintType is left at the last kind tried, so after a hit it names the kind found.
            for (int i : ShowHintChecker.getShowHintInfo()) {
                CurHintType = i;
                switch (CurHintType) {
                    case 0: //句子
                        rec = getSentenceHintRect(senderView);
                        break;
                    case 1: //播放按钮
                        rec = getButtonHintRect(3, senderView);
                        break;
                    case 2: //答疑按钮
                        rec = getButtonHintRect(5, senderView);
                        break;
                    case 3: //重读按钮
                        rec = getButtonHintRect(6, senderView);
                        break;
                    case 4:
                    case 5:
                    case 6:
                        rec = getExerciseHintRect(CurHintType, senderView);
                        break;
                    case 7:
                    case 8:
                    case 9:
                        rec = getParagraphHintRect(CurHintType, senderView);
                        break;
                    case 10: //空白区域
                        rec = getBlankRect(senderView);
                        break;
                    default:
                        break;
                }
                if (rec != null)
                    return rec;
            }
            return null;
        }


        /**
         * Besides giving the text, this switches the sentence's ShowLines to the English or
         * Chinese line records. Drawing and the hint code use whatever was chosen last. Chinese is
         * used only when asked, when not in follow mode, and when the sentence has a Chinese line.
         */
        public String getSentenceText(int i, boolean isChi, boolean FollowOption) {
            LSP_SentenceREC sen = SentenceSeg[i];
            int k = sen.EnglishLn;
            // The FollowOption parameter hides the field of the same name; the caller's value is
            // what counts.
            if (isChi && !FollowOption && sen.ChineseLn >= 0) {
                k = sen.ChineseLn;
                sen.Position.ShowLines = sen.Position.ChLines;
            } else {
                sen.Position.ShowLines = sen.Position.EnLines;
            }
            return (k >= 0 && k < Sentences.length) ? Sentences[k] : null;
        }

        /**
         * True when at least one sentence has English and Chinese texts that both exist and truly
         * differ. They must not be equal without regard to case, and neither may start with the
         * other.
         */
        public boolean CheckChinese() {
            if (SentenceSeg == null)
                return false;
            for (int i = 0; i < SentenceCount; i++) {
                if (SentenceSeg[i] == null)
                    return false;
                // Chinese text counts only when its first line record holds characters, so a
                // Chinese string that is never laid out is ignored.
                String chiStr = "";
                if (SentenceSeg[i].ChineseLn >= 0 && SentenceSeg[i].ChineseLn < Sentences.length) {
                    if (Sentences[SentenceSeg[i].ChineseLn] != null && SentenceSeg[i].Position.ChLines[0].Count > 0)
                        chiStr = Sentences[SentenceSeg[i].ChineseLn];
                }
                if (SentenceSeg[i].EnglishLn >= 0 && SentenceSeg[i].EnglishLn < Sentences.length) {
                    if (Sentences[SentenceSeg[i].EnglishLn] != null) {
                        String engStr = Sentences[SentenceSeg[i].EnglishLn];
                        if (!engStr.equals("") && !chiStr.equals("")) {
                            // A null segment stops the scan with false before later sentences are
                            // checked.
                            if (!chiStr.equalsIgnoreCase(engStr) && !chiStr.startsWith(engStr) && !engStr.startsWith(chiStr)) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Needs Sentences loaded; LoadContentData calls it after reading the string list.
         */
        private void updateExerciseTrueAnswer() {
            if (ExerciseHead == null)
                return;
            for (ExerciseHeadRec.ExerciseDataRec aData : ExerciseHead.ExerciseData) {
                aData.TrueAnswer = Sentences[aData.AnswerLn];
            }
        }

        /**
         * Returns the next sentence index to read, or -1 when the list is done. A pending reread
         * comes first and does not move the cursor.
         */
        public int getNextFollowSentence(){
            int n=-1;
            // The reread id is used once.
            if (loopFollowSentenceId >= 0) {
                n = loopFollowSentenceId;
                loopFollowSentenceId = -1;
            } else {
                curFollowSentenceId++;
                if (curFollowSentenceId < listFollowSentenceIds.size())
                    n = listFollowSentenceIds.get(curFollowSentenceId);
                else {
                    curFollowSentenceId = -1;
                    n = -1;
                }
            }
            return n;
        }

        /**
         * Marks the current sentence for reading again; does nothing before the first sentence.
         */
        public void pauseFollowSentence(){
            if(curFollowSentenceId>=0) {
                loopFollowSentenceId = listFollowSentenceIds.get(curFollowSentenceId);
            }
        }

        /**
         * Looks for sentence n among the positions already reached (0..cursor). If found, the
         * current sentence is queued for rereading; the result is -2 when n is the current one,
         * otherwise n. With list [3,5,8] and cursor 1, n=5 gives -2, n=3 gives 3 and n=8 gives -1.
         */
        public int checkFollowSentence(int n){
            int num=-1;
            // With the cursor at -1 the loop does not run and -1 is returned.
            for (int i=0;i<=curFollowSentenceId;i++) {
                if(listFollowSentenceIds.get(i)==n){
                    loopFollowSentenceId = listFollowSentenceIds.get(curFollowSentenceId);
                    if(loopFollowSentenceId==n)
                        num=-2;// 错误时&&是同一个句子  重读的情况
                    else
                        num=n;// 错误时不是同一个句子
                    return num;
                }else {
                    num=-1; // 之前都正确
                }
            }
            return num;
        }

        //得到单词结果
        public void countWordScore(ReportScoreData reportScoreData) {
            // Counts scored words over all follow sentences: 80 and up is good, 60–79 normal,
            // below 60 bad.
            int wordnum=0;
            int wordgood=0;
            int wordnormal=0;
            int wordbad=0;
            // A sentence with no score data counts as one bad word, so wordnum is never below the
            // number of follow sentences.
            for (int i = 0; i < listFollowSentenceIds.size(); i++) {
                List<DealSentenceBean.SentBean> bean = sentenceScoreData.get(listFollowSentenceIds.get(i));
                if (bean != null) {
                    for (int j = 0; j < bean.size(); j++) {
                        DealSentenceBean.SentBean sendata = bean.get(j);
                        wordnum += 1;
                        if (sendata.getS() >= 80) {
                            wordgood += 1;
                        } else if (sendata.getS() >= 60) {
                            wordnormal += 1;
                        } else {
                            wordbad += 1;
                        }
                    }
                } else {
                    wordnum += 1;
                    wordbad += 1;
                }
            }
            reportScoreData.setWordgood(wordgood);
            reportScoreData.setWordnormal(wordnormal);
            reportScoreData.setWordbad(wordbad);
            reportScoreData.setWordnum(wordnum);

        }

        public void getFistShowSentence() {
            int i = 0;
            if (listFollowSentenceIds.size() > 0) {
                for (int j : listFollowSentenceIds) {
                    i = j;
                }
            }
        }

        // 统计句子得分
        public int countSentenceScore(ReportScoreData reportScoreData) {
            // Sorts each follow sentence by its overall score (missing counts as 0, so bad) and
            // fills the report counts.
            int total = 0;
            int sentencenum = listFollowSentenceIds.size();
            int sentencegood = 0;
            int sentencenormal = 0;
            int sentencebad = 0;
            for (int i = 0; i < listFollowSentenceIds.size(); i++) {
                int tmp = 0;
                if (sentenceScores.containsKey(listFollowSentenceIds.get(i))) {
                    tmp = sentenceScores.get(listFollowSentenceIds.get(i));
                }
                if (tmp >= 80) {
                    sentencegood += 1;
                } else if (tmp >= 60) {
                    sentencenormal += 1;
                } else {
                    sentencebad += 1;
                }
                total += tmp;
            }

            reportScoreData.setSentencenum(sentencenum);
            reportScoreData.setSentencegood(sentencegood);
            reportScoreData.setSentencenormal(sentencenormal);
            reportScoreData.setSentencebad(sentencebad);

            if(listFollowSentenceIds.size()<=0)
                return 0;
            // Returns the score total times 100 divided by the sentence count. For example, scores
            // 80 and 60 give 140*100/2 = 7000, and an empty list gives 0.
            return total * 100 / listFollowSentenceIds.size();
        }

        /**
         * Progress label "position/total": cursor -1 and 0 both show 1; cursor 2 of 5 shows "3/5".
         */
        String getFollowHint() {
            String text="";
            if(curFollowSentenceId<1){
                text="1/"+listFollowSentenceIds.size();
            }else {
                text="" + (curFollowSentenceId+1)+"/"+listFollowSentenceIds.size();
            }
            return text;
        }

        public ArrayList<Integer> getListFormationSentenceIds(){
            return listFormationSentenceIds;
        }

        public ArrayList<Integer> geListFollowSentenceIds(){
            return listFollowSentenceIds;
        }

        /**
         * Gives -1 for a sentence with no stored score.
         */
        int getSentenceScore(int n) {
            if (!sentenceScores.containsKey(n)) {
                return -1;
            } else {
                return sentenceScores.get(n);
            }
        }

        List<DealSentenceBean.SentBean> getSentenceScoreData(int n) {
            return sentenceScoreData.get(n);
        }

        /**
         * n must be in the follow list, since only those sentences get a timesRead entry.
         */
        void countRereadTime(int n) {
            int tmp = timesRead.get(n);
            timesRead.put(n,tmp+1);
        }

        public int getTimesRead(int n) {
            return timesRead.get(n);
        }

        /**
         * Stores the overall score and the word scores of sentence n, replacing any earlier
         * values.
         */
        public void setSentenceScore(int n, List<DealSentenceBean.SentBean> sent, int r) {
            sentenceScores.put(n, r);
            sentenceScoreData.put(n, sent);
        }

        /**
         * Rebuilds the follow-reading session for panel panelId (0 means none) and clears all
         * scores, counts and cursors first.
         */
        public void updateFollowSentences(int panelId) {
            listFollowSentenceIds.clear();
            listFormationSentenceIds.clear();
            sentenceScores.clear();
            sentenceScoreData.clear();
            sentenceRecordPath.clear();
            timesRead.clear();
            curFollowSentenceId=-1;
            loopFollowSentenceId=-1;
            // With no sentences loaded the session stays empty.
            if (SentenceSeg == null) {
                return;
            }
            for (int i = 0; i < SentenceSeg.length; i++) {
                LSP_SentenceREC sen = SentenceSeg[i];
                // A sentence is followed when its TextStyle is below 17, it has English audio, and
                // isHiddenPanel does not hide it for this panel.
                if (sen.TextStyle < 17 && sen.WavLen > 0 && (!isHiddenPanel(i, panelId))) {
                    listFollowSentenceIds.add(i);

                    timesRead.put(i,0);

                    String[] words = getSentenceString(i).split(" ");
                    if (words.length > 2) {
                        listFormationSentenceIds.add(i);
                    }
                }
            }
        }

        /**
         * Used only when exercises have their own page. It replaces any loaded panels with panels
         * made from the exercise paragraphs and gives each paragraph an audio range in
         * milliseconds.
         */
        private void updateExerciseParagraphPanel() {
            if (ExerciseHead == null || ExerciseShowWithText)
                return;

            // The array has one slot per paragraph, even when only slot 0 is filled below.
            Book_Panel = new Book_PanelREC[ExerciseHead.ExerciseParagraph.length];
            Book_Panel_Count = Book_Panel.length;

            // Book_En gets an empty record for each sentence that lacks one, so LocatePanel can be
            // set for every sentence.
            if (Book_En == null) {
                Book_En = new Book_EnREC[SentenceSeg.length];
            }
            for (int i = 0; i < Book_En.length; i++) {
                if (Book_En[i] == null) {
                    Book_En[i] = new Book_EnREC();
                }
            }

            // No paragraph has text: one always-visible panel covers the whole text height and
            // holds every sentence, and every paragraph plays the whole book's audio.
            if (!ExerciseHead.paragraphWithText) {
                Book_PanelREC panel = new Book_PanelREC();
                panel.PanelVisible = 1;
                panel.PanelStyle = 0;
                panel.AutoClose = 0;
                panel.BackColor = BackColor;
                panel.BorderWide = 0;
                panel.BorderColor = BackColor;
                panel.PictureNo = -1;
                panel.TransParent = 0;

                for (int k = 0; k < SentenceSeg.length; k++) {
                    Book_En[k].LocatePanel = 1;
                }
                // The panel covers 0..exHeight, so exHeight must already be set by
                // GetPlayingHeight.
                panel.ShowPose.Top = 0;
                panel.ShowPose.Height = exHeight;

                Book_Panel[0] = panel;
                Book_Panel_Count = 1;

                for (int j = 0; j < ExerciseHead.ExerciseParagraph.length; j++) {
                    ExerciseHead.ExerciseParagraph[j].wavStart = WavStart;
                    ExerciseHead.ExerciseParagraph[j].wavLen = WavLength;
                }
            } else {
                // Paragraphs with text: each gets its own visible panel that covers its sentences.
                for (int j = 0; j < ExerciseHead.ExerciseParagraph.length; j++) {
                    ExerciseHeadRec.ExerciseParagraphRec ePara = ExerciseHead.ExerciseParagraph[j];
                    Book_PanelREC panel = new Book_PanelREC();
                    panel.PanelVisible = 1;
                    panel.PanelStyle = 0;
                    panel.AutoClose = 0;
                    panel.BackColor = BackColor;
                    panel.BorderWide = 0;
                    panel.BorderColor = BackColor;
                    panel.PictureNo = -1;
                    panel.TransParent = 0;

                    int t1 = Integer.MAX_VALUE;
                    int b1 = 0;
                    int w1 = Integer.MAX_VALUE;
                    int w2 = 0;
                    // SegStart is 1-based, hence the -1. A paragraph with SegCount 0 keeps t1 at
                    // Integer.MAX_VALUE and its audio start at MAX_VALUE.
                    for (int i = 0; i < ePara.SegCount; i++) {
                        if (t1 > SentenceSeg[ePara.SegStart + i - 1].Position.showTop) {
                            t1 = SentenceSeg[ePara.SegStart + i - 1].Position.showTop;
                        }

                        if (b1 < SentenceSeg[ePara.SegStart + i - 1].Position.showBottom) {
                            b1 = SentenceSeg[ePara.SegStart + i - 1].Position.showBottom;
                        }

                        // Ties each of the paragraph's sentences to panel j+1, the 1-based number
                        // that sentenceVisible and isHiddenPanel check.
                        Book_En[ePara.SegStart + i - 1].LocatePanel = j + 1;

                        if (w1 > SentenceSeg[ePara.SegStart + i - 1].WavStart) {
                            w1 = SentenceSeg[ePara.SegStart + i - 1].WavStart;
                        }

                        if (w2 < SentenceSeg[ePara.SegStart + i - 1].WavStart + SentenceSeg[ePara.SegStart + i - 1].WavLen) {
                            w2 = SentenceSeg[ePara.SegStart + i - 1].WavStart + SentenceSeg[ePara.SegStart + i - 1].WavLen;
                        }
                    }

                    // The audio range runs from the earliest sentence start to the latest sentence
                    // end.
                    ePara.wavStart = w1;
                    ePara.wavLen = w2 - w1;

                    // The panel starts 60 units above the highest sentence. For example, tops 100
                    // and 180 with bottoms 150 and 260 give Top 40 and Height 220.
                    panel.ShowPose.Top = t1 - 60;
                    panel.ShowPose.Height = b1 - t1 + 60;

                    Book_Panel[j] = panel;

                }
            }
        }

        /**
         * Sets the sentence's font height and style as a side effect: fType 1 gives height 26,
         * other values 24, and fType 2 alone picks style 2. The matching asset font is loaded
         * again on each call.
         */
        private Paint getFontPaint(LSP_SentenceREC temp, int fType) {
            temp.Position.FrontHeight = fType == 1 ? 26 : 24;
            temp.Position.FrontStyle = fType == 2 ? 2 : 1;

            Typeface font = null;

            // Style 2 takes one asset font file and every other style takes the other.
            if (temp.Position.FrontStyle == 2)
                font = Typeface.createFromAsset(mcontext.getAssets(), "font/courbi.ttf");
            else
                font = Typeface.createFromAsset(mcontext.getAssets(), "font/courbd.ttf");

            Paint pen = new Paint();
            pen.setTextScaleX(0.85f);
            pen.setTypeface(font);
            pen.setTextAlign(Paint.Align.LEFT);
            pen.setTextSize(temp.Position.FrontHeight);
            pen.setAntiAlias(true);
            pen.setSubpixelText(true);
            return pen;
        }

        /**
         * Pen positions for layout, index 0 for English and 1 for Chinese. publishDefault resets
         * them and formatSent keeps them in line between sentences.
         */
        int publishLeft[] = {DefaultBorderSize, DefaultBorderSize};
        int publishTop[] = {DefaultBorderSize, DefaultBorderSize};

        /**
         * Writes line record j of one language. Nothing happens when count is 0.
         */
        private void addSent(LSP_SentenceREC sen, int start, int count, int j, int w1, int lang) {
            if (count > 0) {
                LinePoseRec temp;
                if (lang == 0)
                    temp = sen.Position.EnLines[j];
                else
                    temp = sen.Position.ChLines[j];

                // Start is stored 1-based; it is a byte offset into the GBK text.
                temp.Start = start + 1;
                temp.Count = count;

                // Line rectangles are kept relative to the sentence origin that formatSent set.
                temp.Rect.Left = publishLeft[lang] - sen.Position.left;
                temp.Rect.Top = publishTop[lang] - sen.Position.top;
                temp.Rect.Height = sen.Position.FrontHeight;
                temp.Rect.Wide = w1;

                // Moves the pen past the line's text plus 12 units, so the next text on the same
                // row leaves a gap.
                publishLeft[lang] += w1 + 12;
            }
        }

        /**
         * Wraps GBK-encoded text into line records, measuring with the sentence's paint. Breaks
         * can fall at a space or after a double-byte character. When the text up to a break point
         * would pass Width-DefaultBorderSize, the part that fits becomes line j. The pen then
         * moves to a new row 34 units lower, and the rest is laid out by a recursive call.
         */
        private void formatSentPub(LSP_SentenceREC sen, byte buf[], int fType, int start, int count, int j, int lang) throws UnsupportedEncodingException {
            Paint p = getFontPaint(sen, fType);
            int w1 = 0;
            int k = 0;
            for (int i = start; i < start + count; i++) {
                // A space or a negative byte, the lead byte of a GBK double-byte character, ends a
                // piece to measure; other bytes are skipped. For a double-byte character, i is
                // moved to its second byte first.
                if (buf[i] == 32) {

                } else if (buf[i] < 0) {
                    i++;
                } else continue;
                // Measures from the line start through the current break point, so w2 is the width
                // of the whole line so far.
                String s = new String(buf, start, i - start + 1, "GBK");

                int w2 = (int) p.measureText(s) + 1;

                // If there is no room, the fitted prefix of k bytes is written. The remainder goes
                // to the next line record only when something fitted (k>0).
                if (publishLeft[lang] + w2 > Width - DefaultBorderSize) {
                    addSent(sen, start, k, j, w1, lang);
                    publishLeft[lang] = DefaultBorderSize;
                    publishTop[lang] += DefaultFontSize + DefaultLineSpace;
                    // Once the recursive call has laid out the rest, this call returns.
                    formatSentPub(sen, buf, fType, start + k, count - k, k > 0 ? j + 1 : j, lang);
                    return;
                } else {
                    w1 = w2;
                    k = i + 1 - start;
                }
            }
            // Only four line records exist per language; text that would need a fifth line gets no
            // record.
            if (j < sen.Position.EnLines.length) {
                String s = new String(buf, start, count, "GBK");
                int w2 = (int) p.measureText(s) + 1;
                if (publishLeft[lang] + w2 > Width - DefaultBorderSize) {
                    addSent(sen, start, k, j, w1, lang);
                    publishLeft[lang] = DefaultBorderSize;
                    publishTop[lang] += DefaultFontSize + DefaultLineSpace;
                    formatSentPub(sen, buf, fType, start + k, count - k, k > 0 ? j + 1 : j, lang);
                    return;
                } else {
                    addSent(sen, start, count, j, w2, lang);
                }
            }
            if (j + 1 < sen.Position.EnLines.length)
                addSent(sen, start, 0, j + 1, 0, lang);
        }

        /**
         * Sets the sentence origin and lays out its English text and then, if present, its Chinese
         * line.
         */
        private void formatSent(LSP_SentenceREC sen, byte buf[], int fType, int start, int count) throws UnsupportedEncodingException {
            // Only the low four bits of TextStyle pick the paragraph start. Styles 3 and 5 start a
            // new block indented to 62, style 4 starts one at the border, and any other style
            // keeps running on.
            int Style = sen.TextStyle % 16;
            switch (Style) {
                case 3:
                case 5:
                    publishLeft[0] = publishLeft[1] = 62;
                    publishTop[0] += 38;
                    publishTop[1] += 38;
                    // Both languages move down to the lower of the two pens, so a new block starts
                    // below whichever text ran longer.
                    if (publishTop[1] > publishTop[0]) {
                        publishTop[0] = publishTop[1];
                    }
                    if (publishTop[1] < publishTop[0]) {
                        publishTop[1] = publishTop[0];
                    }
                    break;
                case 4:
                    publishLeft[0] = publishLeft[1] = DefaultBorderSize;
                    publishTop[0] += 38;
                    publishTop[1] += 38;
                    if (publishTop[1] > publishTop[0]) {
                        publishTop[0] = publishTop[1];
                    }
                    if (publishTop[1] < publishTop[0]) {
                        publishTop[1] = publishTop[0];
                    }
                    break;
            }
            // The sentence origin is the English pen position, so all line rectangles of this
            // sentence are measured from here.
            sen.Position.left = publishLeft[0];
            sen.Position.top = publishTop[0];

            formatSentPub(sen, buf, fType, start, count, 0, 0);
            // The Chinese text is encoded and laid out in full, with its own pen (index 1) and the
            // same font type.
            if (sen.ChineseLn >= 0) {
                byte[] bufChi = Sentences[sen.ChineseLn].getBytes("GBK");
                formatSentPub(sen, bufChi, fType, 0, bufChi.length, 0, 1);
            }
        }

        /**
         * Lays out the text when the file gives no usable positions. Markup picks the font: a '{'
         * ... '}' block may span several sentences and uses fType 1. A '[' ... ']' title in one
         * sentence uses fType 2 when TextStyle is 3, and fType 1 otherwise.
         */
        private void publishDefault() {
            int PotionSent = 0;
            publishLeft[0] = publishLeft[1] = DefaultBorderSize;
            publishTop[0] = publishTop[1] = DefaultBorderSize;

            // Walks mHead's sentence list, the one this head loaded when this head is mHead.
            for (LSP_SentenceREC sen : mHead.SentenceSeg) {
                String SentText = Sentences[sen.EnglishLn];

                int start = 0;
                int count = SentText.length();

                if (!SentText.equals("")) {
                    // A leading '{' opens a block (state 1), and the brace is skipped by starting
                    // at character 1.
                    if (PotionSent == (byte) 0 && SentText.startsWith("{")) {
                        PotionSent = 1;
                        start = 1;
                        count = SentText.length() - 1;
                    }
                    // Inside a block, a '}' closes it (state 2) and the text is cut just before
                    // the brace. Without a '}' the whole sentence is laid out and state 1 carries
                    // on to the next sentence.
                    if (PotionSent == (byte) 1) {
                        int k = SentText.indexOf("}");
                        if (k >= 0) {
                            PotionSent = 2;
                            count = k - start;
                        }
                    }
                    // Only outside a block: "[Title]" gives start 1, ']' at 6 and count 5, so
                    // "Title" is laid out.
                    if (PotionSent == (byte) 0 && SentText.startsWith("[")) {
                        start = 1;
                        count = SentText.length() - 1;
                        if (sen.TextStyle == (byte) 3) {
                            PotionSent = 3;
                        } else {
                            PotionSent = 4;
                        }

                        // A ']' in first position (k=0) leaves count as the rest of the string.
                        int k = SentText.indexOf("]");

                        if (k > 0) {
                            count = k - 1;
                        }
                    }


                    // Plain text outside any markup uses fType 0.
                    int fType = 0;
                    if (PotionSent == (byte) 1 || PotionSent == (byte) 2 || PotionSent == (byte) 4) {
                        fType = 1;
                    } else if (PotionSent == (byte) 3) {
                        fType = 2;
                    }
                    try {
                        // start is a character index but is used as a byte index. It is only ever
                        // 0 or 1, after a one-byte ASCII marker, so the two agree. count is
                        // changed to the GBK byte length of the chosen text.
                        formatSent(sen, SentText.getBytes("GBK"), fType, start, SentText.substring(start, start + count).getBytes("GBK").length);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Every state except an open block goes back to 0 for the next sentence.
                    if (PotionSent != (byte) 1) {
                        PotionSent = 0;
                    }
                }

            }
        }

        // 判断是否需要发布
        private boolean publishNeeded() {
            // Layout is redone only when there are no background pictures, at least one sentence,
            // and every sentence shares the same left edge.
            if (mHead.BackPictureCount > 0)
                return false;
            if (mHead.SentenceSeg.length <= 0)
                return false;
            int left = mHead.SentenceSeg[0].Position.left;
            for (LSP_SentenceREC sen : mHead.SentenceSeg) {
                if (left != sen.Position.left)
                    return false;
            }
            return true;
        }

        /**
         * Decodes and loads the whole content with the given key. Each part is read after the part
         * it depends on.
         */
        private void LoadContentData(int[] ResSeriseCode, boolean gotoStudyPage) {
            ContentLoaded = true;

            LSP_ReadingStream stream = new LSP_ReadingStream(mcontext, Filename, "r");
            // All file positions map to stream offsets the same way: pos - kwavDataEnd +
            // kmp3DataEnd - 44.
            stream.seek(DataPos - kwavDataEnd + kmp3DataEnd - 44);

            // Each sentence record is 148 bytes (LSP_SentenceREC.DataSize). For example, 5
            // sentences give 740 bytes, which is 185 ints.
            int DataLen = (SentenceCount * 148);

            int[] tempData = new int[DataLen / 4];
            stream.ReadIntegers(tempData, DataLen / 4);

            // 解密
            int j = 0;
            // XORs each int with the key, cycling every ten ints. A zero key leaves the data as
            // stored.
            for (int i = 0; i < DataLen / 4; i++) {
                tempData[i] ^= ResSeriseCode[j];
                j++;
                if (j >= 10) j = 0;
            }
            // The decoded table is written to the app's private file "temp3" so that the normal
            // stream reader can parse it. The file is deleted once the records are read.
            LSP_ReadingStream tempstream = new LSP_ReadingStream(mcontext, "temp3", "rw");

            tempstream.WriteIntegers(tempData, DataLen / 4);
            tempstream.seek(0);

            SentenceSeg = new LSP_SentenceREC[SentenceCount];
            Book_En = new Book_EnREC[SentenceCount];
            // Audio times are stored in 1/44100 s; dividing by 44.1 gives milliseconds. For
            // example, 441000 becomes 10000.
            double ChangeRate = 44.1;
            for (int i = 0; i < SentenceCount; i++) {
                SentenceSeg[i] = new LSP_SentenceREC();
                SentenceSeg[i].LoadFromStream(tempstream);
                SentenceSeg[i].WavStart = (int) (SentenceSeg[i].WavStart / ChangeRate);
                SentenceSeg[i].WavLen = (int) (SentenceSeg[i].WavLen / ChangeRate);
            }
            // Book-wide audio and time-like Upset values get the same change; values of 1000 or
            // less are kept as flags.
            WavStart = (int) (WavStart / ChangeRate);
            WavLength = (int) (WavLength / ChangeRate);
            if (Upset1 > 1000)
                Upset1 = (int) (Upset1 / ChangeRate);
            if (Upset2 > 1000)
                Upset2 = (int) (Upset2 / ChangeRate);

            tempstream.close();
            // getFileStreamPath resolves "temp3" in the app's private files directory.
            File TempFile = mcontext.getFileStreamPath("temp3");
            TempFile.delete();

            // 读取练习
            LoadExerciseData(stream);

            // The exercise block is read straight after the sentence table, because the main
            // stream still sits at the table's end; then the stream jumps to the strings.
            stream.seek(StringPos - kwavDataEnd + kmp3DataEnd - 44);
            Sentences = stream.ReadStringList();

            // An int 0 after the strings marks the extended blocks (extra sentence data, panels,
            // width); otherwise the width stays 550 and no Book_En records are read.
            int temp = stream.ReadInteger();
            if (temp == 0) // 说明是新数据结构
            {
                SentenceExHeadLoadFromStream(stream);
            } else {
                Width = 550;
            }

            // Layout runs after the strings and Width are known, because publishDefault measures
            // the text against Width.
            if (publishNeeded()) {
                publishDefault();
            }

            stream.seek(ActorsPos - kwavDataEnd + kmp3DataEnd - 44);
            Actors = stream.ReadStringList();

            stream.seek(PicturePos - kwavDataEnd + kmp3DataEnd - 44);
            // Picture directory entries come first, and each image is then decoded from its own
            // data position, which moves the stream.
            PicturesData = new PicturesRec[PictureCount];
            for (int i = 0; i < PictureCount; i++) {
                PicturesData[i] = new PicturesRec();
                PicturesData[i].LoadFromStream(stream);
            }
            for (int i = 0; i < PictureCount; i++) {
                PicturesData[i].LoadPictureFromStream(stream);
            }
            stream.close();

            // The rest runs in this order. Exercise answers need Sentences. Heights need pictures
            // and sentence positions. Exercise panels need exHeight. Follow lists need the panels.
            updateExerciseTrueAnswer();

            GetPlayingHeight();// 计算课本的高度


            updateExerciseParagraphPanel();

            updateFollowSentences(0);

            // Starts StudyActivity from the loader's context only when the caller asked for it,
            // then posts LOADBOK_OK to the control handler, which must be set.
            if(gotoStudyPage) {
                Intent intent = new Intent(mcontext, StudyActivity.class);
                mcontext.startActivity(intent);
            }
            Message m = new Message();
            m.what = LOADBOK_OK;
            mControlHandler.sendMessage(m);
        }


        /**
         * Frees every bitmap and sets PictureCount to 0, so later code that indexes PicturesData
         * by PictureCount must not run afterwards.
         */
        public void FreePicture() {
            for (int i = 0; i < PictureCount; i++) {
                PicturesData[i].freePicture();
            }
            PictureCount = 0;
        }

        /**
         * Deletes the book's cached data file from the app's private files.
         */
        public void FreeFile(Context context) {
            File f = context.getFileStreamPath(Filename);
            f.delete();
        }


        /**
         * Scales every audio time by disp/4; disp 4 changes nothing. Division comes first, so 1001
         * with disp 3 becomes 250*3 = 750.
         */
        public void ChangeWavposByDisp(int disp) {
            if (disp != 4) {
                for (int k = 0; k < SentenceCount; k++) {
                    SentenceSeg[k].WavStart = SentenceSeg[k].WavStart / 4 * disp;
                    SentenceSeg[k].WavLen = SentenceSeg[k].WavLen / 4 * disp;
                    SentenceSeg[k].ChiWavStart = SentenceSeg[k].ChiWavStart / 4 * disp;
                    SentenceSeg[k].ChiWavLen = SentenceSeg[k].ChiWavLen / 4 * disp;
                }
                WavStart = WavStart / 4 * disp;
                WavLength = WavLength / 4 * disp;
                if (Upset1 > 1000)
                    Upset1 = Upset1 / 4 * disp;
                if (Upset2 > 1000)
                    Upset2 = Upset2 / 4 * disp;
            }
        }

        /**
         * Reads the exercise block only when Upset1 marks one. Whether exercises share the text
         * page comes from Upset2.
         */
        private void LoadExerciseData(LSP_ReadingStream stream) {
            if (CheckUpset(Upset1)) // 存在练习
            {
                ExerciseHead = new ExerciseHeadRec();
                ExerciseHead.LoadFromStream(stream);
                ExerciseShowWithText = CheckUpset(Upset2);
            } else {
                ExerciseHead = null;
                ExerciseShowWithText = false;
            }
        }

        /**
         * True only for a negative value with an odd magnitude: -1 and -3 are true, while -2, 0
         * and 5 are false.
         */
        private boolean CheckUpset(int Upset) {
            if (Upset < 0) {
                int i = -Upset;

                if ((i & 1) != 0)
                    return true;
                else
                    return false;
            }
            return false;
        }

        // 计算需要显示的課本的高度。
        private void GetPlayingHeight() {
            // Computes bokHeight (scroll height) and exHeight (text-part height) from pictures,
            // sentences, exercises and closed panels.
            int Counter = 0;
            // With background pictures the start value is their stacked height; otherwise it is at
            // least 500.
            if (BackPictureCount > 0) {
                int i = 0;
                for (; i < BackPictureCount; i++) {
                    Counter += PicturesData[i].height;
                }
                bokHeight = Counter + 60;
            } else
                Counter = 500;

            // Grows to the lowest text row (top + font height + 10) and the lowest sentence
            // picture.
            for (LSP_SentenceREC aSentenceSeg : SentenceSeg) {
                if (Counter < aSentenceSeg.Position.top + aSentenceSeg.Position.FrontHeight + 10) {
                    Counter = aSentenceSeg.Position.top + aSentenceSeg.Position.FrontHeight + 10;
                }
                if (aSentenceSeg.Position.PictureNo > 0) {
                    if (Counter < aSentenceSeg.Position.top + aSentenceSeg.Position.PicturePose.Top + aSentenceSeg.Position.PicturePose.Height + 10) {
                        Counter = aSentenceSeg.Position.top + aSentenceSeg.Position.PicturePose.Top + aSentenceSeg.Position.PicturePose.Height + 10;
                    }
                }
            }
            bokHeight = Counter + 60;
            exHeight = bokHeight;
            // Without exercises both heights get a 100-unit margin and nothing else changes.
            if (ExerciseHead == null)  // Keep the Margin
            {
                bokHeight += 100;
                exHeight += 100;
                return;
            }
            // From here Counter measures only the exercise items.
            Counter = 0;

            for (int i = 0; i < ExerciseHead.ExerciseTextCount; i++) {
                for (int j = 0; j < 4; j++) {
                    if (ExerciseHead.ExerciseText[i].Lines[j].Count > 0) {
                        // Uses the text's top + line top + font height as the bottom of each
                        // laid-out line, stopping at the first empty line.
                        int k = ExerciseHead.ExerciseText[i].top + ExerciseHead.ExerciseText[i].Lines[j].Rect.Top + ExerciseHead.ExerciseText[i].FontHeight;
                        if (Counter < k) {
                            Counter = k;
                        }
                    } else {
                        break;
                    }
                }
                if (ExerciseHead.ExerciseText[i].PictureNo > 0)
                {
                    // The picture bottom is taken as stored, without the exercise text's top.
                    int k = ExerciseHead.ExerciseText[i].PicturePose.Top + ExerciseHead.ExerciseText[i].PicturePose.Height;
                    if (Counter < k) {
                        Counter = k;
                    }
                }
            }
            // Shared page: the page is as tall as the taller of text and exercises. Separate page:
            // the page is the exercise extent, and exHeight keeps the text height.
            if (ExerciseShowWithText) {
                if (bokHeight < Counter + 60) {
                    bokHeight = Counter + 60;
                }
                exHeight = bokHeight;
            } else {
                bokHeight = Counter + 60;
                if (ExerciseHead.ExerciseParagraphCount > 0) {
                    // The paragraph button image is widened by a quarter (40 becomes 50) before
                    // buttons are kept inside the width. Each paragraph moves up by a quarter of
                    // the old height, and the height (40 to 50) grows last.
                    PicturesData[PictureCount - 4].width = PicturesData[PictureCount - 4].width * 5 / 4;
                    for (int i = 0; i < ExerciseHead.ExerciseParagraphCount; i++) {
                        ExerciseHead.ExerciseParagraph[i].top -= PicturesData[PictureCount - 4].height / 4;
                        if (ExerciseHead.ExerciseParagraph[i].left > Width - PicturesData[PictureCount - 4].width - 5) {
                            ExerciseHead.ExerciseParagraph[i].left = Width - PicturesData[PictureCount - 4].width - 5;
                        }
                    }
                    PicturesData[PictureCount - 4].height = PicturesData[PictureCount - 4].height * 5 / 4;
                }
            }
            // Closed style-2 panels are taken out of the page height, matching getNewTop.
            if (Book_Panel != null) {
                for (Book_PanelREC aBook_Panel : Book_Panel) {
                    if (aBook_Panel.PanelStyle == 2 && aBook_Panel.PanelVisible != 1) {//面板是关闭的，应该扣除显示高度
                        bokHeight -= aBook_Panel.ShowPose.Height;
                    }
                }
            }

            bokHeight += 100;
            exHeight += 100;
        }

        // 读取扩展数据块，遇到未知标识时结束
        private void SentenceExHeadLoadFromStream(LSP_ReadingStream stream) {
            // Reads up to 100 blocks, each a 4-byte tag with a count and a size. Unknown tags end
            // the loop; that tag's count and size are already consumed.
            AddHeadRec newHead = new AddHeadRec();
            headLoop:
            for (int i = 0; i < 100; i++) {
                // The same AddHeadRec is reused for every block.
                newHead.LoadFromStream(stream);
                try {
                    String sign = new String(newHead.Sign, "GBK");
                    switch (sign) {
                        // SEEX, TMQU and PNMA blocks are skipped by their size.
                        case "SEEX":
                            stream.skip(newHead.Size);
                            break;
                        // SEEN first gives every sentence an empty record, then reads Count
                        // records by index. Records past the sentence count all land in the last
                        // slot, so the last one read wins there.
                        case "SEEN":
                            for (int j = 0; j < Book_En.length; j++) {
                                Book_En[j] = new Book_EnREC();
                            }
                            for (int j = 0; j < newHead.Count; j++) {
                                int k = j;
                                if (Book_En.length <= j) {
                                    k = Book_En.length - 1;
                                }
                                Book_En[k] = new Book_EnREC();
                                Book_En[k].LoadFromStream(stream);
                            }
                            break;
                        // SEPA replaces the panel list with Count panels read in order.
                        case "SEPA":
                            Book_Panel_Count = newHead.Count;
                            Book_Panel = new Book_PanelREC[Book_Panel_Count];
                            for (int j = 0; j < Book_Panel_Count; j++) {
                                Book_Panel[j] = new Book_PanelREC();
                                Book_Panel[j].LoadFromStream(stream);
                            }
                            break;
                        // NPWD has no payload; its size field is the page width.
                        case "NPWD":
                            Width = newHead.Size;
                            break;
                        case "TMQU":
                            stream.skip(newHead.Size);
                            break;
                        case "PNMA":
                            stream.skip(newHead.Size);
                            break;
                        default:
                            break headLoop;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // The width is never below 550, whatever NPWD said.
            if (Width < 550) {
                Width = 550;
            }
        }

        /**
         * Header of one extended block: a tag, a record count and a payload size in bytes.
         */
        public class AddHeadRec {
            public int Count;
            public int Size;
            byte[] Sign = new byte[4];

            void LoadFromStream(LSP_ReadingStream stream) {
                stream.ReadBytes(Sign, 4);
                Count = stream.ReadInteger();
                Size = stream.ReadInteger();
            }
        }


        /**
         * A picture from the book file. An image taller than 550 pixels is cut into strips of 500
         * pixels, stored as JPEG bytes and decoded only while on screen; smaller images stay as
         * one bitmap.
         */
        public class PicturesRec {
            /**
             * Non-null only for split images; then pic1 is null.
             */
            private ArrayList<SplitImage> bufferList = null;

            // Image_Height_Need_Split是切分图片的阀值，大于它的图片将会被分割成段
            private static final int Image_Height_Need_Split = 550;
            // Image_Height_Split_Step是切分图片的每段步进高度
            private static final int Image_Height_Split_Step = 500;

            /**
             * Directory entry: pDataPose is a file position, converted like the others, and
             * pDataSize is the byte length of the encoded image.
             */
            int pLeft;
            int pDataPose;
            int pDataSize;
            public int height;                        // bitmap height
            public int width;                        // bitmap width
            private Bitmap pic1;                // bitmap data

            /**
             * Reads only the directory entry; the image data is read later by
             * LoadPictureFromStream.
             */
            private void LoadFromStream(LSP_ReadingStream stream) {
                pLeft = stream.ReadInteger();
                pDataPose = stream.ReadInteger();
                pDataSize = stream.ReadInteger();
            }

            /**
             * Frees both forms of the image and empties the strip list; width and height keep
             * their values.
             */
            public void freePicture() {
                if (pic1 != null)
                    pic1.recycle();
                pic1 = null;
                if (bufferList != null) {
                    for (SplitImage s : bufferList) {
                        s.recycle();
                    }
                    bufferList.clear();

                    bufferList = null;
                }
                System.gc();
            }

            /**
             * Draws the whole image into dst; the visibility test for strips uses OffsetY and
             * ScaleRatio.
             */
            public void drawBitmap(Canvas c, Rect dst, Paint paint, View senderView, int OffsetY, float ScaleRatio) {
                Rect src = new Rect(0, 0, width, height);
                drawBitmap1(c, src, dst, paint, senderView, OffsetY, ScaleRatio);
            }

            /**
             * Split images ignore src and draw every strip in its proportional part of dst; a
             * single bitmap uses src. If neither exists nothing is drawn.
             */
            private void drawBitmap1(Canvas c, Rect src, Rect dst, Paint paint, View senderView, int OffsetY, float ScaleRatio) {

                if (bufferList != null) {
                    for (int i = 0; i < bufferList.size(); i++) {
                        bufferList.get(i).drawBitmap(c, dst, paint, senderView, OffsetY, ScaleRatio);
                    }
                } else if (pic1 != null) {
                    c.drawBitmap(pic1, src, dst, paint);
                }
            }

            /**
             * Draws at the image's own size with its top-left at (left, top).
             */
            private void drawPicM(Canvas canvas, int left, int top, Paint paint, View senderView, int OffsetY, float ScaleRatio) {
                Rect src = new Rect(0, 0, width, height);
                Rect dst = new Rect(left, top, width + left, height + top);
                drawBitmap1(canvas, src, dst, paint, senderView, OffsetY, ScaleRatio);
            }


            /**
             * Needs the unsplit bitmap pic1. With showChi the centre square of the image is drawn
             * into an h-by-h box. Otherwise the area from that square's left edge to the right
             * edge goes into a 2h-wide box. For example, a 120x40 image gives src (40,0,80,40), or
             * (40,0,120,40) without showChi.
             */
            void drawPicS(Canvas canvas, int left, int top, Paint paint, View senderView, int OffsetY, float ScaleRatio, boolean showChi) {
                Rect src = new Rect((pic1.getWidth() - pic1.getHeight()) / 2, 0, (pic1.getWidth() + pic1.getHeight()) / 2, pic1.getHeight());
                Rect dst = new Rect(left, top, height + left, height + top);
                if (!showChi) {
                    src.right = pic1.getWidth();
                    dst.right = 2 * height + left;
                }
                drawBitmap1(canvas, src, dst, paint, senderView, OffsetY, ScaleRatio);
            }

            /**
             * Draws only when some form of the image exists.
             */
            public void drawPic(Canvas canvas, int left, int top, Paint paint, View senderView, int OffsetY, float ScaleRatio) {
                if (pic1 != null || bufferList != null)  // 该图片存在
                    drawPicM(canvas, left, top, paint, senderView, OffsetY, ScaleRatio);
            }

            /**
             * Reads the encoded bytes and decodes them as RGB_565. width and height come from the
             * decoded bitmap, so a split image keeps its full size.
             */
            private void LoadPictureFromStream(LSP_ReadingStream stream) {
                stream.seek(pDataPose - kwavDataEnd + kmp3DataEnd - 44);
                byte[] buf = new byte[pDataSize];
                stream.ReadBytes(buf, pDataSize);

                BitmapFactory.Options opt = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel and drops alpha.
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inSampleSize = 1;
                opt.inPurgeable = true;// 防止OOM
                opt.inInputShareable = true;

                pic1 = BitmapFactory.decodeByteArray(buf, 0, pDataSize, opt);
                System.gc();
                height = pic1.getHeight();
                width = pic1.getWidth();
                // Once split, the full bitmap is freed and only the strips remain.
                if (pic1.getHeight() > Image_Height_Need_Split) {
                    splitImage();
                    pic1.recycle();
                    pic1 = null;
                }
            }

            /**
             * Copies one strip of pic1 from row buffIndex*500 and saves it as JPEG at quality 75.
             */
            private void createSplitImage(int buffIndex, int buffHeight) {
                // The row stride is rounded up past the width to the next multiple of 16, for
                // example 100 to 112. The pixel buffer is sized by that stride.
                int buffPixelWidth = (pic1.getWidth() / 16 + 1) * 16;
                int pixels[] = new int[buffPixelWidth * buffHeight];

                pic1.getPixels(pixels, 0, buffPixelWidth, 0, buffIndex * Image_Height_Split_Step, pic1.getWidth(), buffHeight);
                Bitmap bmp = Bitmap.createBitmap(pixels, 0, buffPixelWidth, pic1.getWidth(), buffHeight, Bitmap.Config.RGB_565);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 75, bo);
                SplitImage sImage = new SplitImage();
                sImage.buffer = bo.toByteArray();
                // The strip's top and bottom rows and the full image height are kept so the strip
                // can be placed within any target rectangle.
                sImage.top = buffIndex * Image_Height_Split_Step;
                sImage.bottom = sImage.top + buffHeight;
                sImage.allHeight = pic1.getHeight();
                bufferList.add(sImage);
                bmp.recycle();
            }

            /**
             * Cuts 500-row strips while more than 550 rows remain, then one final strip for the
             * rest. For example, 1300 rows give strips at rows 0, 500 and 1000 with heights 500,
             * 500 and 300, and 560 rows give 500 and 60.
             */
            private void splitImage() {
                int BuffHeight = pic1.getHeight();
                int i = 0;

                bufferList = new ArrayList<>(pic1.getHeight() / Image_Height_Split_Step + 1);
                while (BuffHeight > Image_Height_Need_Split) {
                    BuffHeight -= Image_Height_Split_Step;
                    createSplitImage(i++, Image_Height_Split_Step);
                }
                createSplitImage(i, BuffHeight);
            }

            /**
             * One JPEG strip. Its bitmap exists only while the strip is near the screen.
             */
            private class SplitImage {
                private byte[] buffer = null;
                private Bitmap pic = null;
                private int top = 0;
                private int bottom = 0;
                private int allHeight = 0;

                /**
                 * Maps the strip's rows into dst in proportion to the full height. The bottom gets
                 * one extra pixel so strips overlap. For example, dst 0..650 for a 1300-row image
                 * puts rows 500..1000 at 250..501.
                 */
                private Rect getIndexDst(Rect dst) {
                    int h1 = (dst.bottom - dst.top) * top / allHeight + dst.top;
                    int h2 = (dst.bottom - dst.top) * bottom / allHeight + dst.top + 1;
                    return new Rect(dst.left, h1, dst.right, h2);
                }

                /**
                 * Drops both the JPEG bytes and the bitmap; later draws of this strip do nothing.
                 */
                private void recycle() {
                    buffer = null;
                    if (pic != null) {
                        pic.recycle();
                    }
                    pic = null;
                }

                /**
                 * Scaled by ScaleRatio, the strip is compared with the view window widened by 10
                 * pixels. A strip fully outside is freed, and one inside is decoded if needed and
                 * drawn.
                 */
                void drawBitmap(Canvas c, Rect dst, Paint paint, View senderView, int OffsetY, float ScaleRatio) {
                    if (buffer != null) {
                        Rect dst1 = getIndexDst(dst);
                        if ((dst1.bottom * ScaleRatio < OffsetY - 10) || (dst1.top * ScaleRatio > (OffsetY + senderView.getHeight() + 10))) {
                            if (pic != null) {
                                pic.recycle();
                                pic = null;
                            }
                        } else {
                            if (pic == null) {
                                pic = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                            }
                            Rect src = new Rect(0, 0, pic.getWidth(), pic.getHeight());
                            c.drawBitmap(pic, src, dst1, paint);
                        }
                    }
                }
            }
        }


        // 句子的节拍表
        public class LSP_SentenceREC
        {
            /**
             * Byte size of one record as read by LoadFromStream. LoadContentData uses the same 148
             * to size the coded table.
             */
            public static final int DataSize = 148;


            public int TextStyle = 0;
            public int RoleNum = 0;
            public int WavStart = 0;    // 英文录音开始的地方 单位 1/44100 秒
            public int WavLen = 0;        // 英文录音长度 单位 1/44100 秒
            public int ChiWavStart = 0; // 中文录音开始的地方
            public int ChiWavLen = 0; // 中文录音长度
            public int EnglishLn = 0;
            public int ChineseLn = 0;
            /**
             * Layout of the sentence: origin, font, picture box and up to four line boxes per
             * language.
             */
            public PositionRec Position = new PositionRec();

            /**
             * Gives the sentence picture's page rectangle only when it is fully in view.
             */
            public Rect picShownValue(LSP_Bok_Content_View senderView) {
                Rect r1 = getRect(Position.PicturePose, Position.left, Position.top);
                return checkRectRange(r1, senderView);
            }

            /**
             * Takes the shown lines, up to the first empty one, and the picture box out of the
             * free-area list, in page coordinates.
             */
            public void checkTextBlankRect(ArrayList<Rect> ll) {
                Rect r1 = null;
                for (LinePoseRec aShowLines : Position.ShowLines) {
                    if (aShowLines.Count <= 0)
                        break;
                    r1 = getRect(aShowLines.Rect, Position.left, Position.top);
                    checkBlankRect(ll, r1);
                }
                r1 = getRect(Position.PicturePose, Position.left, Position.top);
                checkBlankRect(ll, r1);
            }

            /**
             * Bounding box of the shown lines in page coordinates, returned only when fully in
             * view.
             */
            public Rect textShownValue(LSP_Bok_Content_View senderView) {
                // Start values outside any real line, so the first line sets all four bounds.
                int min_top = Position.top + 5000;
                int max_bottom = Position.top - 5000;
                int min_left = 2000;
                int max_right = 0;
                for (LinePoseRec aShowLines : Position.ShowLines) {
                    if (aShowLines.Count <= 0)
                        break;
                    if (min_top > aShowLines.Rect.Top + Position.top) {
                        min_top = aShowLines.Rect.Top + Position.top;
                    }
                    if (max_bottom < aShowLines.Rect.Top + Position.top + aShowLines.Rect.Height) {
                        max_bottom = aShowLines.Rect.Top + Position.top + aShowLines.Rect.Height;
                    }
                    if (min_left > aShowLines.Rect.Left + Position.left) {
                        min_left = aShowLines.Rect.Left + Position.left;
                    }
                    if (max_right < aShowLines.Rect.Left + Position.left + aShowLines.Rect.Wide) {
                        max_right = aShowLines.Rect.Left + Position.left + aShowLines.Rect.Wide;
                    }
                }
                // Only the top goes through panel handling; the height is kept.
                int top = getNewPanelTop(min_top);
                int bottom = top + max_bottom - min_top;
                return checkRectRange(min_left, top, max_right, bottom, senderView);
            }

            /**
             * Reads the fields in file order: two shorts, four ints, two shorts, then the 124-byte
             * position record.
             */
            private void LoadFromStream(LSP_ReadingStream stream) {
                TextStyle = stream.ReadShort();
                RoleNum = stream.ReadShort();
                WavStart = stream.ReadInteger();
                WavLen = stream.ReadInteger();
                ChiWavStart = stream.ReadInteger();
                ChiWavLen = stream.ReadInteger();
                EnglishLn = stream.ReadShort();
                ChineseLn = stream.ReadShort();
                Position.LoadFromStream(stream);
            }
        }

        // 句子的显示结构
        public class PositionRec {
            /**
             * Byte size of this record: twelve bytes of fields, two 8-byte rectangles and eight
             * 12-byte line records.
             */
            public static final int DataSize = 124;

            public int left = 0;
            public int top = 0;
            public int FrontHeight = 0;
            public int FrontStyle = 0;
            public int frontName = 0;
            public int PictureNo = 0;
            public TextRectRec PicturePose = new TextRectRec();

            /**
             * Read from the file; the panel code uses the Book_PanelREC rectangle instead.
             */
            TextRectRec ShowPose = new TextRectRec();

            LinePoseRec[] EnLines = new LinePoseRec[4];
            LinePoseRec[] ChLines = new LinePoseRec[4];
            /**
             * Starts as the English lines; getSentenceText switches it to the Chinese lines and
             * back.
             */
            public LinePoseRec[] ShowLines = EnLines;
            /**
             * Vertical extent of the sentence in page units, worked out at load time.
             * updateExerciseParagraphPanel uses it to size paragraph panels.
             */
            int showBottom;
            int showTop;

            PositionRec() {
                int i = 0;
                for (; i < 4; i++) {
                    EnLines[i] = new LinePoseRec();
                }
                for (i = 0; i < 4; i++) {
                    ChLines[i] = new LinePoseRec();
                }
            }

            /**
             * Reads the position record in file order and then works out the sentence's vertical
             * extent.
             */
            private void LoadFromStream(LSP_ReadingStream stream) {
                left = stream.ReadShort();
                top = stream.ReadShort();
                FrontHeight = stream.ReadShort();
                FrontStyle = stream.Readbyte();
                frontName = stream.Readbyte();
                PictureNo = stream.ReadInteger();
                PicturePose.LoadFromStream(stream);
                ShowPose.LoadFromStream(stream);
                int i;
                for (i = 0; i < 4; i++) {
                    EnLines[i].LoadFromStream(stream);
                }
                for (i = 0; i < 4; i++) {
                    ChLines[i].LoadFromStream(stream);
                }
                // The extent starts at 0, the sentence origin, and always includes the picture
                // box. It then includes each language's lines up to the first empty one.
                showBottom = 0;
                showTop = 0;
                if (showTop > PicturePose.Top) {
                    showTop = PicturePose.Top;
                }
                if (showBottom < PicturePose.Top + PicturePose.Height) {
                    showBottom = PicturePose.Top + PicturePose.Height;
                }
                for (i = 0; i < 4; i++) {
                    if (EnLines[i].Count > 0) {
                        if (showTop > EnLines[i].Rect.Top) {
                            showTop = EnLines[i].Rect.Top;
                        }
                        if (showBottom < EnLines[i].Rect.Top + EnLines[i].Rect.Height) {
                            showBottom = EnLines[i].Rect.Top + EnLines[i].Rect.Height;
                        }
                    } else
                        break;
                }
                for (i = 0; i < 4; i++) {
                    if (ChLines[i].Count > 0) {
                        if (showTop > ChLines[i].Rect.Top) {
                            showTop = ChLines[i].Rect.Top;
                        }
                        if (showBottom < ChLines[i].Rect.Top + ChLines[i].Rect.Height) {
                            showBottom = ChLines[i].Rect.Top + ChLines[i].Rect.Height;
                        }
                    } else
                        break;
                }
                // Moved to page units. For example, top 200 and one line at 0 with height 30 give
                // showTop 200 and showBottom 230.
                showBottom += top;
                showTop += top;
            }
        }

        /**
         * One laid-out line: a range of the sentence's text and its box relative to the sentence
         * origin.
         */
        public class LinePoseRec // 每个LINE RECORD 的位置记录
        {
            public static final int DataSize = 12;

            /**
             * Start is 1-based when set by addSent; Count is the number of bytes, and 0 marks the
             * end of the used lines.
             */
            public int Start = 0;    //句子开始的地方
            public int Count = 0;    //句子的字关键数量
            public TextRectRec Rect = new TextRectRec();

            private void LoadFromStream(LSP_ReadingStream stream) {
                Start = stream.ReadShort();
                Count = stream.ReadShort();
                Rect.LoadFromStream(stream);
            }
        }

        /**
         * A rectangle stored as four shorts (8 bytes), relative to the record that holds it.
         */
        public class TextRectRec {
            /**
             * Matches the four shorts read below.
             */
            static final int DataSize = 8;
            public int Left = 0;
            public int Top = 0;
            public int Wide = 0;
            public int Height = 0;

            private void LoadFromStream(LSP_ReadingStream stream) {
                Left = stream.ReadShort();
                Top = stream.ReadShort();
                Wide = stream.ReadShort();
                Height = stream.ReadShort();
            }
        }

        /**
         * Exercise block: texts, answer items and paragraphs, read in that order, with counts from
         * the block head.
         */
        public class ExerciseHeadRec {
            public ExerciseTextRec[] ExerciseText;
            public ExerciseDataRec[] ExerciseData;
            public ExerciseParagraphRec[] ExerciseParagraph;

            public int TestColor=0;
            public int TotalTimer=0;
            public int TotalScore=0;

            /**
             * Exercise whose typed answer is being edited, or -1 for none.
             */
            public int CurExercise = -1;


            //paragraphWithText 表示是否存在带正文的练习段落
            public boolean paragraphWithText = false;
            public int ExerciseTextCount = 0;
            public int ExerciseDataCount = 0;
            public int ExerciseParagraphCount = 0;

            /**
             * Moves the small editor to exercise i_ex. The previous typed-answer exercise (styles
             * 0, -1, -3) first gets the editor's text as its answer. The editor is then hidden.
             */
            void setCurExercise(int i_ex, EditText editSmall, float ScaleRatio) {
                if (CurExercise >= 0 && CurExercise < ExerciseData.length) {
                    switch (ExerciseData[CurExercise].ExerciseStyle) {
                        case -3:
                        case -1:
                        case 0:
                            // Choice exercises keep their answer from taps, so only typed styles
                            // read the editor.
                            ExerciseData[CurExercise].CurAnswer = editSmall.getText().toString();
                            break;
                        default:
                            break;
                    }
                }
                // The editor is never shown here; it is only filled, and the caller must make it
                // visible.
                editSmall.setVisibility(View.INVISIBLE);
                CurExercise = i_ex;
                if (CurExercise >= 0 && CurExercise < ExerciseData.length) {
                    if (ExerciseData[CurExercise].ExerciseStyle == 0 || ExerciseData[CurExercise].ExerciseStyle == -1 || ExerciseData[CurExercise].ExerciseStyle == -3) {

                        // A read-only exercise is selected but its answer is not loaded into the
                        // editor.
                        if (!ExerciseData[CurExercise].canEdit)
                            return;
                        editSmall.setText(ExerciseData[CurExercise].CurAnswer);
                        Typeface font = LSP_Bok_Content_View.getFontTypeface(ExerciseData[CurExercise].fontName, 10);
                        editSmall.setTextScaleX(0.85f);
                        editSmall.setTypeface(font);
                        // The font size follows the exercise's font height times the zoom, plus 1.
                        editSmall.setTextSize(ExerciseData[CurExercise].FontHeight * ScaleRatio + 1);

                        editSmall.setSelectAllOnFocus(true);
                    }
                }
            }

            /**
             * Reads the head fields and then each list in file order, with the counts as read.
             * Each list's array length equals its count, so later code can use either.
             */
            public void LoadFromStream(LSP_ReadingStream stream) {
                ExerciseTextCount = stream.ReadShort();
                ExerciseDataCount = stream.ReadShort();
                ExerciseParagraphCount = stream.ReadShort();

                TestColor = stream.ReadInteger();
                TotalTimer = stream.ReadShort();
                TotalScore =  stream.ReadShort();

                ExerciseText = new ExerciseTextRec[ExerciseTextCount];
                ExerciseData = new ExerciseDataRec[ExerciseDataCount];
                ExerciseParagraph = new ExerciseParagraphRec[ExerciseParagraphCount];
                int i = 0;
                for (; i < ExerciseTextCount; i++) {
                    ExerciseText[i] = new ExerciseTextRec();
                    ExerciseText[i].LoadFromStream(stream);
                }
                for (i = 0; i < ExerciseDataCount; i++) {
                    ExerciseData[i] = new ExerciseDataRec();
                    ExerciseData[i].LoadFromStream(stream);

                    // Cycling exercises (styles -8..-12) start with all linked texts hidden.
                    // -7-style options are checked: style -10 checks selections 0..2.
                    if (ExerciseData[i].ExerciseStyle <= -8 && ExerciseData[i].ExerciseStyle >= -12) {
                        for (int j = 0; j <= -7 - ExerciseData[i].ExerciseStyle - 1; j++) {
                            if (ExerciseData[i].SelectionPose[j].ActiveLineNo > 0) {
                                ExerciseText[ExerciseData[i].SelectionPose[j].ActiveLineNo - 1].hide = true;
                            }
                        }
                    }
                }

                // True when any paragraph holds sentences; it changes the paragraph buttons, the
                // hints and the panel building.
                paragraphWithText = false;
                for (i = 0; i < ExerciseParagraphCount; i++) {
                    ExerciseParagraph[i] = new ExerciseParagraphRec();
                    ExerciseParagraph[i].LoadFromStream(stream);
                    if (ExerciseParagraph[i].SegCount > 0) {
                        paragraphWithText = true;
                    }
                }
            }

            /**
             * A block of exercise text, laid out like a sentence: origin, font, optional picture
             * and up to four lines.
             */
            public class ExerciseTextRec {
                public int TextLn;
                public int left;
                public int top;

                public int FontHeight;
                public int FontStyle;
                public int FontName;
                public int PictureNo;
                public TextRectRec PicturePose = new TextRectRec();

                public int Color;
                /**
                 * Set for texts linked to cycling options; updateExerciseDataHide shows only the
                 * text of the chosen option.
                 */
                public boolean hide = false;
                /**
                 * Used lines come first; the first one with Count 0 ends the list.
                 */
                public LinePoseRec[] Lines = new LinePoseRec[4];

                ExerciseTextRec() {
                    for (int i = 0; i < 4; i++) {
                        Lines[i] = new LinePoseRec();
                    }
                }

                void LoadFromStream(LSP_ReadingStream stream) {
                    TextLn = stream.ReadShort();
                    left = stream.ReadShort();
                    top = stream.ReadShort();
                    FontHeight = stream.ReadShort();
                    FontStyle = stream.Readbyte();
                    FontName = stream.Readbyte();
                    PictureNo = stream.ReadInteger();
                    PicturePose.LoadFromStream(stream);
                    Color = stream.ReadInteger();
                    for (int i = 0; i < 4; i++) {
                        Lines[i].LoadFromStream(stream);
                    }
                }
            }

            /**
             * An exercise paragraph and its button strip. SegStart is a 1-based sentence number
             * with SegCount sentences, and SegCount 0 means the paragraph has no text.
             */
            public class ExerciseParagraphRec {
                public int left;
                public int top;
                /**
                 * 1-based, as updateExerciseParagraphPanel uses it.
                 */
                public int SegStart;
                public int SegCount;
                public int ExerciseStart;//该段包含的练习起始值
                public int ExerciseCount;//该段包含的练习数量
                public int Timer;//每段的跟读练习时间
                int TitleSegEnd;


                ExerciseParagraphRec() {
                }

                void LoadFromStream(LSP_ReadingStream stream) {
                    left = stream.ReadShort();
                    top = stream.ReadShort();
                    SegStart = stream.ReadShort();
                    SegCount = stream.ReadShort();
                    ExerciseStart = stream.ReadShort();
                    ExerciseCount = stream.ReadShort();
                    Timer = stream.ReadShort();
                    TitleSegEnd = stream.ReadShort();
                }

                /**
                 * Audio range in milliseconds, set by updateExerciseParagraphPanel rather than
                 * read from the file.
                 */
                int wavStart;
                int wavLen;
            }

            /**
             * One answerable exercise: an answer box, up to five selection markers and the user's
             * answer.
             */
            public class ExerciseDataRec {

                public int left;
                public int top;
                /**
                 * Styles used here: 0, -1 and -3 take typed answers; a positive style has that
                 * many single-choice options; -4 reacts to mouse hover; -8..-12 cycle through
                 * -7-style options.
                 */
                public int ExerciseStyle; // 练习的类型 0=录音/填空；>0 选择框；
                public int Score;
                public int fontName;
                public int FontHeight;
                public int FontStyle;
                public int AnswerLn;  //  标准答案所在的行
                public TextRectRec AnswerPose=new TextRectRec();

                /**
                 * Holds a typed answer or a letter from Character_Array; "" means not answered.
                 */
                public String CurAnswer = "";
                public String TrueAnswer = "";
                public int LeftAnswer = 0;
                public int TopAnswer = 0;
                public int CurState = 0;
                public boolean showAnswer = false;
                /**
                 * Not read from the file; defaults to editable.
                 */
                public boolean canEdit = true;// 是否可编辑

                /**
                 * Always five records; the first with Index 0 or less ends the used list.
                 */
                public SelectionDataRec[] SelectionPose = new SelectionDataRec[5];

                public ExerciseDataRec() {
                    for (int i = 0; i < 5; i++)
                        SelectionPose[i] = new SelectionDataRec();
                }

                public void LoadFromStream(LSP_ReadingStream stream) {
                    left = stream.ReadShort();
                    top = stream.ReadShort();
                    ExerciseStyle = stream.Readbyte();
                    Score = stream.Readbyte();
                    FontHeight = stream.ReadShort();
                    FontStyle = stream.Readbyte();
                    fontName = stream.Readbyte();
                    AnswerLn = stream.ReadShort();

                    AnswerPose.LoadFromStream(stream);

                    for (int i = 0; i < 5; i++)
                        SelectionPose[i].LoadFromStream(stream);
                }

                /**
                 * Union of all present markers and their linked texts, returned only when fully in
                 * view.
                 */
                public Rect selectShownValue(LSP_Bok_Content_View senderView) {
                    Rect r1 = null;
                    for (SelectionDataRec aSelectionPose : SelectionPose) {
                        if (aSelectionPose.Index <= 0)
                            break;
                        Rect r2 = getExerciseSelectionRect(left, top, aSelectionPose);
                        r1 = mergeRect(r1, r2);
                    }
                    // If no marker exists, r1 stays null and checkRectRange returns null.
                    return checkRectRange(r1, senderView);
                }

                /**
                 * The answer box in page coordinates, returned only when fully in view.
                 */
                public Rect answerShownValue(LSP_Bok_Content_View senderView) {
                    return checkRectRange(getRect(AnswerPose, left, top), senderView);
                }

                /**
                 * Takes every present marker, with its linked text, out of the free-area list.
                 */
                public void checkSelectBlankRect(ArrayList<Rect> ll) {
                    for (SelectionDataRec aSelectionPose : SelectionPose) {
                        if (aSelectionPose.Index <= 0)
                            break;
                        checkBlankRect(ll, getExerciseSelectionRect(left, top, aSelectionPose));
                    }
                }

                /**
                 * Takes the answer box out of the free-area list.
                 */
                public void checkAnswerBlankRect(ArrayList<Rect> ll) {
                    checkBlankRect(ll, getRect(AnswerPose, left, top));
                }

            }

            /**
             * A selection marker: Index 0 means absent. ActiveLineNo is the 1-based exercise text
             * it shows or hides, and 0 means none.
             */
            public class SelectionDataRec {
                public int Index;            //  	0=表示选择框不存在
                public int ImageIndex;
                public int left;
                public int top;
                public int ActiveLineNo;        // 0表示不隐藏，> 0 隐藏的

                public SelectionDataRec() {
                }

                public void LoadFromStream(LSP_ReadingStream stream) {
                    Index = stream.Readbyte();
                    ImageIndex = stream.Readbyte();
                    left = stream.ReadShort();
                    top = stream.ReadShort();
                    ActiveLineNo = stream.ReadShort();
                }


            }
        }

        /**
         * Extra per-sentence data from a SEEN block, at the same index as SentenceSeg, or an empty
         * record made by the panel code. The code tests TypeID 3, 5 and 6 as button kinds for
         * hints, and hides TypeID 4 and 7 in the normal view.
         */
        public class Book_EnREC {
            public int LocatePanel = 0;    // 该句子所在的Panel，为0不属于任何Panel
            public int ControlPanel = 0;
            /**
             * The field order in the file differs from the declaration order; LoadFromStream below
             * follows the file.
             */
            public int TypeID = 0;    // 0 无效果
            public int WavStart = 0;
            public int WavLen = 0;    //
            public int SentenceStart = 0;    //
            public int SentenceCount = 0;    //
            public int HideText = 0;
            public int TextColor = 0;
            public int ChangePictureNo = 0;
            public boolean showChangePicture = false;
            public int ShowHint = 0;            // 是否需要显示提示
            public int Upset1 = 0;
            public int Upset2 = 0;

            public void LoadFromStream(LSP_ReadingStream stream) {
                LocatePanel = stream.ReadShort();
                ControlPanel = stream.ReadShort();
                TypeID = stream.ReadInteger();
                WavStart = stream.ReadInteger();
                WavLen = stream.ReadInteger();
                SentenceStart = stream.ReadShort();
                SentenceCount = stream.ReadShort();
                HideText = stream.Readbyte();
                TextColor = stream.ReadInteger();
                ChangePictureNo =stream.ReadInteger();
                ShowHint = stream.Readbyte();
                Upset1 = stream.ReadInteger();
                Upset2 = stream.ReadInteger();
            }
        }

        /**
         * A collapsible area. PanelVisible 1 means shown; a closed style-2 panel is taken out of
         * the page height and out of the follow list.
         */
        public class Book_PanelREC {
            public int PanelVisible;    //1为显示
            public int PanelStyle;
            public int AutoClose;
            public TextRectRec ShowPose = new TextRectRec();
            public int BackColor;
            public int TransParent;
            public int PictureNo;
            public int BorderWide;
            public int BorderColor;

            /**
             * Fields are read in file order, rectangle first and visibility flags last.
             */
            public void LoadFromStream(LSP_ReadingStream stream) {
                ShowPose.LoadFromStream(stream);
                PanelStyle = stream.ReadShort();
                BackColor = stream.ReadInteger();
                TransParent = stream.Readbyte();
                PictureNo = stream.ReadInteger();
                BorderWide = stream.ReadShort();
                BorderColor = stream.ReadInteger();
                PanelVisible = stream.Readbyte();
                AutoClose = stream.Readbyte();
            }
        }


    }
}
