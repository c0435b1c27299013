/*
 * Shows the signed-in user's collected books in a grid backed by the shared list from
 * App.app.getCollectBooks(). It reloads that list from the server, lets the user multi-select
 * books for deletion, and handles taps on a book. When a book's local catalog file exists, the tap
 * sends the parent handler a message carrying the book's fields; otherwise it requests a download
 * path and forwards that. Server calls made through FastHttpHander carry an InternetConfig key
 * from 1 to 4, and the injected resultOk method branches on that key. Several fields (m_nPostion,
 * m_strSavePath, bookInfoBean, bookId, chapterId, needGoBookDetail) are set before a request and
 * read when its response arrives, so they must not change in between.
 */
package com.evvino.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.app.Ioc;
import com.android.pc.ioc.inject.InjectHttpErr;
import com.android.pc.ioc.inject.InjectHttpOk;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.FastHttpHander;
import com.android.pc.ioc.internet.InternetConfig;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.activity.BookDetailActivity;
import com.evvino.activity.MainActivity;
import com.evvino.adapter.BookShelfAdapter;
import com.evvino.application.App;
import com.evvino.application.StringHandler;
import com.evvino.common.BookInfoBean;
import com.evvino.common.MenuPop;
import com.evvino.zxing.activity.QRCodeScanActivity;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书架模块
 */
@SuppressLint("ValidFragment")
public class BookShelfFragment extends BaseFragment {

    @InjectView
    GridView info_list;

    @InjectView
    ImageView btn_add;

    @InjectView
    TextView tv_tip;

    /**
     * Bottom popup holding the delete and cancel actions for edit mode; it is built once in
     * onCreateView and shown or hidden by the long-click handler.
     */
    private PopupWindow pWindow = null;
    private View view_pop = null;
    private TextView tv_pop_delete;
    private TextView tv_pop_cancel;

    /**
     * Every message this class builds (library switch, open-book 1000, download 1003) is sent
     * here; the handler given to the second constructor decides what they do.
     */
    Handler hParentHandler;

    /**
     * Rendered through Html.fromHtml into tv_tip whenever the shelf falls back to its empty
     * visitor/default state.
     */
    private String htmlStr_visitor = "<p>您的书架还是空的," +
            "<br><font color=\"#000000\">赶快到</font>" +
            "<strong><font color=\"#ff6600\"><span>『书库』</span></font></strong>" +
            "<font color=\"#000000\">中找到您需要的教材，放入书架吧！</font></p>";

    private String htmlStr_null = "您的书架还是空的，\n" +
            "赶快到『书库』中找到您需要的教材，放入书架吧！";

    /**
     * Remembered so a later key-1 response can replay itemBookClick for this book once the shelf
     * list has been reloaded; needGoBookDetail arms that replay.
     */
    private String bookId;
    private String chapterId;
    private boolean needGoBookDetail = false;
    /**
     * Shared async client taken from App, used only by the guest path of itemBookClick.
     */
    private AsyncHttpClient client = App.app.getHttpClient();
    /**
     * Set only by the guest book-info lookup; the key-3 response prefers its fields over the shelf
     * list entry and then clears it, and the open-book path clears it when no download follows.
     */
    private BookInfoBean bookInfoBean = null;


    /**
     * No-argument form for platform re-instantiation; it creates a Handler of its own on the
     * calling thread's looper instead of receiving one from the host.
     */
    public BookShelfFragment() {
        this.hParentHandler = new Handler();
    }

    public BookShelfFragment(Handler handler) {
        hParentHandler = handler;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the inflater in a field inherited from BaseFragment, since it is not declared in
        // this class.
        this.inflater = inflater;
        View rootView = inflater
                .inflate(R.layout.fragment_bookshelf, container, false);

        // Must run on rootView before anything touches the injected views; it also wires the
        // @InjectMethod click handler for btn_add and tv_tip.
        Handler_Inject.injectFragment(this, rootView);

        //实例化PopupWindow
        view_pop = inflater
                .inflate(R.layout.popup_main, null);
        // Full width and content height; the long-click handler shows it anchored at the bottom.
        pWindow = new PopupWindow(view_pop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //实例化popup中的控件
        tv_pop_delete = (TextView) view_pop.findViewById(R.id.tv_pop_delete);
        tv_pop_cancel = (TextView) view_pop.findViewById(R.id.tv_pop_cancel);

        //设置监听，与实现类中onClick中判断一致
        tv_pop_delete.setOnClickListener(new PopWindowClickListener());
        // Both buttons share one listener class that dispatches on the clicked view's id.
        tv_pop_cancel.setOnClickListener(new PopWindowClickListener());

        return rootView;
    }

    /**
     * Long press toggles the adapter's edit state for one book and toggles the delete popup
     * together with it.
     */
    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {

            // The last adapter position is treated as the entry that opens the library (see
            // ItemClickListener), so a long press there does nothing.
            if (position != adapter.getCount() - 1) {
                adapter.changeEditState(position);

                if (pWindow.isShowing()) {
                    //隐藏popupWindow
                    pWindow.dismiss();
                } else {
                    //显示popupWindow
                    pWindow.showAtLocation(view_pop, Gravity.BOTTOM, 0, 0);
                }
            }

            // Returning true consumes the long press, so no item click is delivered for the same
            // touch.
            return true;
        }
    }

    /**
     * Recreated on every load (visitor branch of initCollectBooks and the key-1 response), so it
     * stays null until the first load finishes; OnRefreshBookList checks for that.
     */
    public BookShelfAdapter adapter;
    /**
     * Index into getCollectBooks() written by taps, by the adapter callback and by itemBookClick,
     * then read by OnDetail and the key-3 response; it must still point at the same book when that
     * response arrives.
     */
    public int m_nPostion;

    //选择书籍
    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Without WRITE_EXTERNAL_STORAGE a tap only asks for the permission (behind a
            // rationale dialog when the platform says one is due) and does nothing else, so the
            // user has to tap again once it is granted.
            int storagePermissionsState = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storagePermissionsState != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    App.showAlertDialog(getActivity(), "需要文件存储权限保存书籍信息。", "取消", "确定", new StringHandler() {
                        @Override
                        public void onOK() {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            } else {
                m_nPostion = position;
                // In delete mode a tap flips the selection flag at this position; the bounds check
                // keeps a position outside list_state, such as the trailing library entry, from
                // throwing.
                if (adapter.getDeleteState()) {
                    if (m_nPostion >= 0 && m_nPostion < adapter.list_state.size()) {
                        adapter.list_state.set(position, !adapter.list_state
                                .get(position));
                    }
                    // Redraws the grid so the changed selection state is shown.
                    adapter.notifyDataSetChanged();
                } else {

                    if (m_nPostion == adapter.getCount() - 1) {
                        OnLibrary();

                    } else {
                        // The position indexes getCollectBooks() directly. m_strSavePath is stored
                        // before any request because the key-3 response puts it into the download
                        // message as "save".
                        m_strSavePath = App.app.GetMuLuPath(App.app.getCollectBooks().get(position).get("ID"));
                        m_strID = App.app.getCollectBooks().get(position).get("ID");

                        File fileMulu = new File(m_strSavePath);
                        // An existing catalog file means the book is already local: its six fields
                        // go to the parent as message 1000 and no request is made.
                        if (fileMulu.exists()) {
                            Message msg = new Message();
                            msg.what = 1000;
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("ID", App.app.getCollectBooks().get(m_nPostion).get("ID"));
                            map.put("Name", App.app.getCollectBooks().get(m_nPostion).get("Name"));
                            map.put("Picture", App.app.getCollectBooks().get(m_nPostion).get("Picture"));
                            map.put("Author", App.app.getCollectBooks().get(m_nPostion).get("Author"));
                            map.put("Grade", App.app.getCollectBooks().get(m_nPostion).get("Grade"));
                            map.put("Style", App.app.getCollectBooks().get(m_nPostion).get("Style"));

                            msg.obj = map;

                            hParentHandler.sendMessage(msg);
                            // Returns so the download request below is skipped.
                            return;
                        }
                        InternetConfig config = new InternetConfig();
                        config.setSave(false);
                        // Key 3 routes the reply to the download branch of resultOk, which reads
                        // m_nPostion set above.
                        config.setKey(3);
                        LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
                        paHashMap.put("flag", "9");
                        paHashMap.put("bid", App.app.getCollectBooks().get(position).get("ID"));

                        FastHttpHander.ajaxGet("http://mobile.bookshelf.example/mobile/interface/book.jsp?act=category", paHashMap,
                                config, BookShelfFragment.this);
                        Log.e("FastHttpHander", "--------------------------" + getClass());
                    }
                }
            }
        }
    }

    //弹出窗口中按钮的点击监听
    private class PopWindowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dispatches on the id of the clicked popup text view.
            switch (v.getId()) {
                case R.id.tv_pop_delete:
                    // deleteSelectBook runs before changeEditState(-1) because it reads the
                    // current selection from the adapter; cancel makes the same
                    // changeEditState(-1) call without deleting.
                    deleteSelectBook();
                    adapter.changeEditState(-1);
                    pWindow.dismiss();
                    break;
                case R.id.tv_pop_cancel:
                    pWindow.dismiss();
                    adapter.changeEditState(-1);
                    break;
                default:
                    break;
            }
        }
    }

    //删除书籍
    public void deleteSelectBook() {

        // Flags run parallel to getCollectBooks(), so index i names the same book in both lists.
        List<Boolean> list = adapter.getDeleteList();

        // Builds a comma-separated ID list; for flags [true, false, true] over IDs 12, 7 and 30
        // the loop yields "12,30," and the trim below gives "12,30".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i)) {
                sb.append(App.app.getCollectBooks().get(i).get("ID"));

                m_strSavePath = App.app.GetMuLuPath(App.app.getCollectBooks().get(i).get("ID"));

                File fileMulu = new File(m_strSavePath);
                if (fileMulu.exists()) {
                    // The local catalog file is removed here, before the server has answered.
                    fileMulu.delete();
                }

                sb.append(",");
            }
        }
        String s_bid = sb.toString();
        if (s_bid.endsWith(",")) {
            s_bid = s_bid.substring(0, s_bid.length() - 1);
        }

        InternetConfig config = new InternetConfig();
        config.setSave(false);
        config.setKey(2);

        // App.getHttp receives the URL, a handler, then alternating parameter names and values. A
        // reply with state 0 shows the server's info text, state 1 reloads the shelf, and state 2
        // opens the login prompt, matching the key-2 branch of resultOk.
        App.getHttp("http://mobile.bookshelf.example/mobile/interface/book.jsp", new StringHandler() {
            @Override
            public void onJSONObject(JSONObject jsonObject) {
                int code = getJSONInt("state");
                if (code == 0) {
                    Toast.makeText(getActivity(), getJSONString("info"), Toast.LENGTH_SHORT).show();
                } else if (code == 1) {
                    initCollectBooks(false);
                } else if (code == 2) {
                    // show() comes before setContentView so the custom alert_tip layout replaces
                    // the dialog's content rather than being overwritten when the dialog builds
                    // its default content on first show.
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.show();

                    Window window = alertDialog.getWindow();
                    window.setContentView(R.layout.alert_tip);

                    TextView labelTip = (TextView) window.findViewById(R.id.label_tip);
                    labelTip.setText("您当前的操作需要登录才能进行，是否继续？");

                    Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
                    btn_cancel.setText("放弃");

                    Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
                    btn_ok.setText("继续");
                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.cancel();
                        }
                    });

                    btn_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Continue restarts the app at its package launch intent with
                            // FLAG_ACTIVITY_CLEAR_TOP and finishes the current activity.
                            Intent intent = getActivity().getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            getActivity().finish();

                        }
                    });

                }
            }
        }, "act", "category", "flag", "8", "uid", "" + App.app.getUserID(), "bid", s_bid);
    }

    /**
     * Asks the server, under key 4, to add a book to the user's shelf; a key-4 success arms
     * needGoBookDetail and reloads, so the book opens once the new list arrives.
     */
    public void OnAdd(String bookID, String chapterId) {
        InternetConfig config = new InternetConfig();
        config.setSave(false);
        config.setKey(4);

        // Login cookies are sent as a Cookie header only when some are stored; otherwise the
        // request goes without one.
        if (!App.app.loginCookies.isEmpty()) {
            HashMap<String, Object> head = new HashMap<String, Object>();
            head.put("Cookie", App.app.loginCookies);
            config.setHead(head);
        }


        LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
        paHashMap.put("flag", "7");


        paHashMap.put("uid", "" + App.app.getUserID());
        paHashMap.put("bid", bookID);

        FastHttpHander.ajaxGet("http://mobile.bookshelf.example/mobile/interface/book.jsp?act=category", paHashMap, config, this);
        Log.e("FastHttpHander", "--------------------------" + getClass());

        // For user ID 0 the parameters, with uid removed, are stored in App through
        // setHashMap_AddBook after the request has been issued.
        if (App.app.getUserID() == 0) {

            paHashMap.remove("uid");

            App.app.setHashMap_AddBook(paHashMap);
        }

    }

    //阅读书籍
    public void itemBookClick(String id, String chapterId) {

        // Stored so a key-1 response with needGoBookDetail set can call this method again with the
        // same arguments.
        bookId = id;
        this.chapterId = chapterId;

        boolean existCollect = false;

        // Membership is tested by string equality of the shelf entry's "ID"; the first match wins
        // and its index becomes m_nPostion.
        if (App.app.getLoginUID() != 0) {
            for (int i = 0; i < App.app.getCollectBooks().size(); i++) {
                if (id.equals(App.app.getCollectBooks().get(i).get("ID"))) {
                    existCollect = true;
                    // Kept for the key-3 response, which reads the book's fields from this index
                    // when bookInfoBean is null.
                    m_nPostion = i;
                    break;
                }
            }

            if (existCollect) {
                m_strSavePath = App.app.GetMuLuPath(id);
                m_strID = id;

                File fileMulu = new File(m_strSavePath);

                if (fileMulu.exists()) {
                    //已下载,调转阅读详细页
                    Message msg = new Message();
                    msg.what = 1000;
                    HashMap<String, String> map = new HashMap<>();
                    map.put("ID", App.app.getCollectBooks().get(m_nPostion).get("ID"));
                    map.put("Name", App.app.getCollectBooks().get(m_nPostion).get("Name"));
                    map.put("Picture", App.app.getCollectBooks().get(m_nPostion).get("Picture"));
                    map.put("Author", App.app.getCollectBooks().get(m_nPostion).get("Author"));
                    map.put("Grade", App.app.getCollectBooks().get(m_nPostion).get("Grade"));
                    map.put("Style", App.app.getCollectBooks().get(m_nPostion).get("Style"));

                    msg.obj = map;

                    hParentHandler.sendMessage(msg);
                } else {
                    //未下载,去下载
                    InternetConfig config = new InternetConfig();
                    config.setSave(false);
                    config.setKey(3);
                    LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
                    paHashMap.put("flag", "9");
                    paHashMap.put("bid", id);

                    FastHttpHander.ajaxGet("http://mobile.bookshelf.example/mobile/interface/book.jsp?act=category", paHashMap,
                            config, BookShelfFragment.this);
                    Log.e("FastHttpHander", "--------------------------" + getClass());
                }
            } else {
                // Book not on the shelf: it is added first, and the reload that follows replays
                // this method, which then finds it.
                OnAdd(id, chapterId);
            }
        } else {
            // Guest path clears the shared chapter id before the lookup.
            App.app.chapterId = "";
            //未登录状态,从book接口获取书籍信息
            RequestParams params = new RequestParams();
            params.put("action", "defaultBookInfo");
            params.put("id", id);
            client.get("http://api.bookshelf.example/book/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Decodes the body with the platform default charset, then Gson maps the JSON
                    // onto BookInfoBean.
                    String data = new String(responseBody);
                    Gson gson = new Gson();
                    // Must remain set until the key-3 response, which builds the download message
                    // from it and then clears it.
                    bookInfoBean = gson.fromJson(data, BookInfoBean.class);

                    m_strSavePath = App.app.GetMuLuPath(id);
                    m_strID = id;

                    File fileMulu = new File(m_strSavePath);
                    if (fileMulu.exists()) {
                        Message msg = new Message();
                        msg.what = 1000;
                        HashMap<String, String> map = new HashMap<>();
                        map.put("ID", bookInfoBean.getId() + "");
                        map.put("Name", bookInfoBean.getName());
                        map.put("Picture", bookInfoBean.getPicture());
                        map.put("Author", bookInfoBean.getAuthor());
                        map.put("Grade", bookInfoBean.getGrade());
                        map.put("Style", bookInfoBean.getStyle());

                        msg.obj = map;

                        hParentHandler.sendMessage(msg);
                        // Cleared here because no download request follows to consume it.
                        bookInfoBean = null;

                    } else {
                        //未下载,去下载
                        InternetConfig config = new InternetConfig();
                        config.setSave(false);
                        config.setKey(3);

                        LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
                        paHashMap.put("flag", "9");
                        paHashMap.put("bid", id);

                        FastHttpHander.ajaxGet("http://mobile.bookshelf.example/mobile/interface/book.jsp?act=category", paHashMap,
                                config, BookShelfFragment.this);
                        Log.e("FastHttpHander", "--------------------------" + getClass());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed lookup only shows a toast; bookInfoBean keeps whatever value it
                    // held before.
                    Toast.makeText(activity, "通信失败！", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Makes the visitor/default branch of initCollectBooks switch to the library at most once; a
     * successful key-1 load clears it as well.
     */
    private boolean firstLoad = true;

    @InjectInit
    private void init() {
        Ioc.getIoc().getLogger().s("子类的初始化");

        /**
         * 获取书架信息
         */
        initCollectBooks(false);
        info_list.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Does nothing before the first adapter exists. If App's needUpdate flag is set it clears the
     * flag and reloads from the server; otherwise it rebinds the current shared list and redraws.
     */
    public void OnRefreshBookList() {

        if (adapter != null) {
            if (App.app.needUpdate) {
                App.app.needUpdate = false;
                initCollectBooks(false);
            } else {
                adapter.setData(App.app.getCollectBooks());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reloads and arms needGoBookDetail so the key-1 response opens bookId; the fields are set
     * after the call, which works because the server reply arrives later.
     */
    public void refreshBookListAndEnterBook(String bookId, String chapterId) {
        initCollectBooks(false);
        this.bookId = bookId;
        this.chapterId = chapterId;
        needGoBookDetail = true;
        App.app.chapterId = "" + chapterId;
    }

    /**
     * The visitor or loadDefault branch shows the empty-shelf tip, empties the shared list and
     * binds an empty adapter, adding long-click only for non-visitors. Otherwise the tip is hidden
     * and the list is requested under key 1 with the user id. For example, a signed-in user whose
     * key-1 reply has state 0 ends up here with loadDefault true.
     */
    private void initCollectBooks(boolean loadDefault) {
        InternetConfig config = new InternetConfig();
        config.setSave(false);
        config.setKey(1);

        if (App.app.isVisitor() || loadDefault) {
            if (firstLoad) {
                OnLibrary();
                firstLoad = false;
            }
            tv_tip.setVisibility(View.VISIBLE);
            tv_tip.setText(Html.fromHtml(htmlStr_visitor));
            // Clears the App-wide list itself, so every other reader of getCollectBooks() sees it
            // empty as well.
            App.app.getCollectBooks().clear();
            adapter = new BookShelfAdapter(activity, App.app.getCollectBooks(), mListener1);
            info_list.setAdapter(adapter);
            info_list.setOnItemClickListener(new ItemClickListener());
            if (!App.app.isVisitor()) {
                info_list.setOnItemLongClickListener(new ItemLongClickListener());
            }
        } else {
            tv_tip.setVisibility(View.GONE);
            LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
            paHashMap.put("flag", "1");
            paHashMap.put("id", String.valueOf(App.app.getUserID()));

            FastHttpHander.ajaxGet("http://mobile.bookshelf.example/mobile/interface/book.jsp?act=category", paHashMap, config, this);
        }
    }

    /**
     * Wired by the injection framework to both btn_add and tv_tip; the empty-shelf tip opens the
     * library.
     */
    @InjectMethod(@InjectListener(ids = {R.id.btn_add, R.id.tv_tip}, listeners = OnClick.class))
    private void click(View v) {
        switch (v.getId()) {

            case R.id.btn_add:
                displayDialog(btn_add);
                break;
            case R.id.tv_tip:
                OnLibrary();
                break;
        }
    }

    /**
     * Shows the add menu anchored at v, offering the library and the code scanner.
     */
    public void displayDialog(View v) {

        MenuPop myPopupWindow = new MenuPop(getActivity(), new MenuPop.InnerClick() {
            @Override
            public void shukuClick() {
                OnLibrary();
            }

            @Override
            public void scanClick() {
                Intent intent = new Intent();
                intent.setClass(activity, QRCodeScanActivity.class);
                // Started through the host activity, so request code 101's result goes to the
                // activity's onActivityResult rather than to this fragment.
                activity.startActivityForResult(intent, 101);
            }

        });

        myPopupWindow.show(v, 0, 0, 0);
        // Puts the host window's opacity back to 1 when the menu closes.
        myPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Dims the host window to 60% opacity.
     */
    private void lightOff() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.6f;
        getActivity().getWindow().setAttributes(lp);
    }


    public String m_strID;
    public String m_strSavePath;

    /**
     * Inflates menu_book_shelf into a PopupMenu anchored at target and shows it; no item listener
     * is attached here.
     */
    public void showPop(View target) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), target);
        //将菜单资源加载到popup菜单中
        getActivity().getMenuInflater().inflate(R.menu.menu_book_shelf, popupMenu.getMenu());
        //显示菜单
        popupMenu.show();
    }

    /**
     * Opens BookDetailActivity for the book at m_nPostion, passing its six fields as the
     * serializable HashMap extra "data".
     */
    public void OnDetail(String id) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), BookDetailActivity.class);

        HashMap<String, String> map = new HashMap<>();
        map.put("ID", App.app.getCollectBooks().get(m_nPostion).get("ID"));
        map.put("Name", App.app.getCollectBooks().get(m_nPostion).get("Name"));
        map.put("Picture", App.app.getCollectBooks().get(m_nPostion).get("Picture"));
        map.put("Author", App.app.getCollectBooks().get(m_nPostion).get("Author"));
        map.put("Grade", App.app.getCollectBooks().get(m_nPostion).get("Grade"));
        map.put("Style", App.app.getCollectBooks().get(m_nPostion).get("Style"));

        intent.putExtra("data", map);
        startActivity(intent);
    }

    /**
     * Given to every BookShelfAdapter built here; each position it reports becomes the current
     * m_nPostion.
     */
    private BookShelfAdapter.MyClickListener mListener1 = new BookShelfAdapter.MyClickListener() {
        @Override
        public void myOnClick(int position) {
            m_nPostion = position;
        }
    };

    /**
     * Asks the parent handler to switch fragments, with 5 as the message object.
     */
    public void OnLibrary() {

        Message msg = new Message();
        msg.what = MainActivity.DEAL_SWITCH_FRAGMENT;
        msg.obj = 5;
        hParentHandler.sendMessage(msg);
    }

    /**
     * Receives successful replies for keys 1 to 4 and branches on r.getKey(); each branch reads
     * "state". A missing JSON field throws JSONException out of this method.
     */
    @InjectHttpOk({1, 2, 3, 4})
    private void resultOk(ResponseEntity r) throws JSONException {
        if (r.getKey() == 1) {
            JSONObject jsonObject = new JSONObject(r.getContentAsString());
            int code = jsonObject.getInt("state");
            if (code == 0) {
                if (!App.app.isVisitor()) {
                    // Signed-in user with state 0 falls back to the empty default shelf.
                    initCollectBooks(true);
                }
            } else if (code == 1) {
                // Replaces the shared list with the "data" array; each entry must have all six
                // string fields.
                firstLoad = false;
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                App.app.getCollectBooks().clear();
                for (int i = 0; i < jsonArray.length(); i++) {

                    HashMap<String, String> map = new HashMap<>();

                    map.put("ID", jsonArray.getJSONObject(i).getString("ID"));

                    map.put("Name", jsonArray.getJSONObject(i).getString("Name"));
                    map.put("Picture", jsonArray.getJSONObject(i).getString("Picture"));
                    map.put("Author", jsonArray.getJSONObject(i).getString("Author"));
                    map.put("Grade", jsonArray.getJSONObject(i).getString("Grade"));
                    map.put("Style", jsonArray.getJSONObject(i).getString("Style"));
                    App.app.getCollectBooks().add(map);
                }
                // A new adapter and new listeners are bound each time because the list was
                // rebuilt.
                adapter = new BookShelfAdapter(activity, App.app.getCollectBooks(), mListener1);
                info_list.setAdapter(adapter);
                info_list.setOnItemClickListener(new ItemClickListener());
                if (!App.app.isVisitor()) {
                    info_list.setOnItemLongClickListener(new ItemLongClickListener());
                }

                // Replays a pending open only after the list is filled, so itemBookClick can find
                // a book that was just added.
                if (needGoBookDetail) {
                    needGoBookDetail = false;
                    itemBookClick(bookId, chapterId);
                }
            }

        } else if (r.getKey() == 2) {
            JSONObject jsonObject = new JSONObject(r.getContentAsString());
            int code = jsonObject.getInt("state");
            if (code == 0) {
                Toast.makeText(getActivity(), jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
            } else if (code == 1) {
                initCollectBooks(false);
            } else if (code == 2) {

                final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity()).create();
                alertDialog.show();

                Window window = alertDialog.getWindow();
                window.setContentView(R.layout.alert_tip);

                TextView labelTip = (TextView) window.findViewById(R.id.label_tip);
                labelTip.setText("您当前的操作需要登录才能进行，是否继续？");

                Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
                btn_cancel.setText("放弃");

                Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
                btn_ok.setText("继续");
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                    }
                });

                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = getActivity().getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
            }
        } else if (r.getKey() == 3) {
            JSONObject jsonObject = new JSONObject(r.getContentAsString());
            int code = jsonObject.getInt("state");
            if (code == 0) {  // 失败
                Toast.makeText(getActivity(), jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
            } else if (code == 1) {
                HashMap<String, String> map = new HashMap<>();
                map.put("download", "http://" + jsonObject.getString("path"));
                map.put("save", m_strSavePath);
                if (bookInfoBean != null) {
                    map.put("ID", bookInfoBean.getId() + "");
                    map.put("Name", bookInfoBean.getName());
                    map.put("Picture", bookInfoBean.getPicture());
                    map.put("Author", bookInfoBean.getAuthor());
                    map.put("Grade", bookInfoBean.getGrade());
                    map.put("Style", bookInfoBean.getStyle());

                    bookInfoBean = null;
                } else {
                    map.put("ID", App.app.getCollectBooks().get(m_nPostion).get("ID"));

                    map.put("Name", App.app.getCollectBooks().get(m_nPostion).get("Name"));
                    map.put("Picture", App.app.getCollectBooks().get(m_nPostion).get("Picture"));
                    map.put("Author", App.app.getCollectBooks().get(m_nPostion).get("Author"));
                    map.put("Grade", App.app.getCollectBooks().get(m_nPostion).get("Grade"));
                    map.put("Style", App.app.getCollectBooks().get(m_nPostion).get("Style"));
                }

                Message msg = new Message();
                msg.what = 1003;
                msg.obj = map;
                hParentHandler.sendMessage(msg);
            }
        } else if (r.getKey() == 4) {
            JSONObject jsonObject = new JSONObject(r.getContentAsString());

            int code = jsonObject.getInt("state");
            if (code == 0) {
                Toast.makeText(activity, jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
            } else if (code == 1) {

                needGoBookDetail = true;
                initCollectBooks(false);
            } else if (code == 2) {
                Toast.makeText(activity, "请登录后重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Any failed request shows one toast with its key appended, so the failing call can be told
     * apart.
     */
    @InjectHttpErr({1, 2, 3, 4})
    private void resultErr(ResponseEntity r) {
        Toast.makeText(activity, "通信失败！" + r.getKey(), Toast.LENGTH_SHORT).show();
    }

}
