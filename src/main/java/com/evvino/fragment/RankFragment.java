/*
 * Shows a ranking list whose rows each carry up to three books (ID, Name, Picture, Grade and Style
 * suffixed 1 to 3) plus one shared Author value, and reacts when a book is tapped. init requests
 * the list under key 1, and resultOk rebuilds list and the adapter from the JSON array. A tap
 * reaches OnClickBook. If the book's local catalog file exists, message 1000 with that book's
 * fields goes to hParentHandler. Otherwise a key 2 info request goes out, and on state 1 message
 * 1003 carries the download URL, save path, id and the same fields. A pending flag keeps only one
 * info request in flight at a time.
 */
package com.evvino.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.pc.ioc.app.Ioc;
import com.android.pc.ioc.inject.InjectHttpErr;
import com.android.pc.ioc.inject.InjectHttpOk;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.FastHttpHander;
import com.android.pc.ioc.internet.InternetConfig;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.activity.VersionBooksActivity;
import com.evvino.adapter.RankListAdapter;
import com.evvino.application.App;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class RankFragment extends BaseFragment {
    /**
     * Bound by Handler_Inject.injectFragment in onCreateView; resultOk for key 1 sets its adapter,
     * so the view must be injected before that response arrives.
     */
    @InjectView
    ListView info_list;
    /**
     * One map per displayed row; slots 1 to 3 hold the three books' fields, while "Author" has no
     * suffix and is shared by the whole row.
     */
    public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    /**
     * Receiver of the 1000 (open reader) and 1003 (start download) messages this fragment posts.
     */
    Handler hParentHandler;
    public String m_strSavePath;//书籍下载保存的路径
    public String m_strID;//书籍id
    /**
     * Row index of the last tapped book; OnClickBook and the key 2 response use it to find that
     * book's fields in list.
     */
    public int m_nPosition = 0;
    /**
     * Set when a key 2 request is sent; cleared by either the success or the error handler for key
     * 2.
     */
    private boolean m_bInfoPending = false;//下载信息请求是否未返回
    /**
     * Snapshot of the ID, save path and row taken when the key 2 request is sent. A tap during the
     * wait still overwrites m_strID, m_strSavePath and m_nPosition before OnClickBook returns
     * early, so resultOk restores these three to match the book actually requested.
     */
    private String m_strPendingID;
    private String m_strPendingSavePath;
    private int m_nPendingPosition;

    /**
     * With no parent handler given, a fresh Handler is created and receives the 1000 and 1003
     * messages instead.
     */
    public RankFragment() {
        super();
        this.hParentHandler = new Handler();
    }

    public RankFragment(Handler hParentHandler) {
        this.hParentHandler = hParentHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_recomment, container, false);
        Handler_Inject.injectFragment(this, view);
        return view;
    }

    /**
     * The first three listeners differ only in which slot's ID they read. Each records the row
     * before calling OnClickBook, which reads m_nPosition.
     */
    private RankListAdapter.MyClickListener mListener1 = new RankListAdapter.MyClickListener() {
        @Override
        public void myOnClick(int position) {
            m_nPosition = position;
            String strID = list.get(position).get("ID1");
            OnClickBook(strID);
        }
    };
    private RankListAdapter.MyClickListener mListener2 = new RankListAdapter.MyClickListener() {
        @Override
        public void myOnClick(int position) {
            m_nPosition = position;
            String strID = list.get(position).get("ID2");
            OnClickBook(strID);
        }
    };
    private RankListAdapter.MyClickListener mListener3 = new RankListAdapter.MyClickListener() {
        @Override
        public void myOnClick(int position) {
            m_nPosition = position;
            String strID = list.get(position).get("ID3");
            OnClickBook(strID);
        }
    };
    /**
     * Does not touch m_nPosition. It passes the row's shared Author value as the "version" extra
     * to VersionBooksActivity.
     */
    private RankListAdapter.MyClickListener mListener4 = new RankListAdapter.MyClickListener() {
        @Override
        public void myOnClick(int position) {
            String strVersion = list.get(position).get("Author");

            Intent intent = new Intent();
            intent.setClass(getActivity(), VersionBooksActivity.class);
            intent.putExtra("version", strVersion);
            startActivity(intent);
        }
    };

    /**
     * Chooses between opening and fetching by whether the catalog file at
     * App.app.GetMuLuPath(strID) exists. The save path and ID are stored in fields before either
     * branch runs.
     */
    public void OnClickBook(String strID) {
        m_strSavePath = App.app.GetMuLuPath(strID);
        m_strID = strID;
        File fileMulu = new File(m_strSavePath);

        // This branch runs even while a key 2 request is pending, because only the fetch branch
        // checks m_bInfoPending.
        if (fileMulu.exists()) {
            //发送显示阅读界面的消息
            Message msg = new Message();
            msg.what = 1000;
            HashMap<String, String> map = new HashMap<String, String>();
            // Matching is case-insensitive and tried in slot order. If the same ID sits in two
            // slots, the first wins; if none match, an empty map is sent.
            if (strID.equalsIgnoreCase(list.get(m_nPosition).get("ID1"))) {
                map.put("ID", list.get(m_nPosition).get("ID1"));
                map.put("Name", list.get(m_nPosition).get("Name1"));
                map.put("Picture", list.get(m_nPosition).get("Picture1"));
                map.put("Author", list.get(m_nPosition).get("Author"));
                map.put("Grade", list.get(m_nPosition).get("Grade1"));
                map.put("Style", list.get(m_nPosition).get("Style1"));
            } else if (strID.equalsIgnoreCase(list.get(m_nPosition).get("ID2"))) {
                map.put("ID", list.get(m_nPosition).get("ID2"));
                map.put("Name", list.get(m_nPosition).get("Name2"));
                map.put("Picture", list.get(m_nPosition).get("Picture2"));
                map.put("Author", list.get(m_nPosition).get("Author"));
                map.put("Grade", list.get(m_nPosition).get("Grade2"));
                map.put("Style", list.get(m_nPosition).get("Style2"));
            } else if (strID.equalsIgnoreCase(list.get(m_nPosition).get("ID3"))) {
                map.put("ID", list.get(m_nPosition).get("ID3"));
                map.put("Name", list.get(m_nPosition).get("Name3"));
                map.put("Picture", list.get(m_nPosition).get("Picture3"));
                map.put("Author", list.get(m_nPosition).get("Author"));
                map.put("Grade", list.get(m_nPosition).get("Grade3"));
                map.put("Style", list.get(m_nPosition).get("Style3"));
            }
            msg.obj = map;
            hParentHandler.sendMessage(msg);
        } else {
            // A second tap while a download-info request is in flight is dropped rather than
            // queued.
            if (m_bInfoPending) {
                return;
            }
            m_bInfoPending = true;
            m_strPendingID = strID;
            m_strPendingSavePath = m_strSavePath;
            m_nPendingPosition = m_nPosition;
            InternetConfig config = new InternetConfig();
            config.setSave(false);
            // Key 2 marks this as the download-info request, so resultOk and resultErr can tell it
            // from the list request (key 1).
            config.setKey(2);

            LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
            param.put("flag", "9");
            // bid carries the tapped book's ID to the server.
            param.put("bid", strID);
            FastHttpHander.ajaxGet("http://mobile.bookstore.example/mobile/interface/book.jsp?act=category", param, config, this);
            Log.e("FastHttpHander", "--------------------------" + getClass());
        }
    }

    @InjectInit
    private void init() {
        Ioc.getIoc().getLogger().s("子类的初始化");
        InternetConfig config = new InternetConfig();
        config.setSave(false);
        // Key 1 routes the list response to the first branch of resultOk.
        config.setKey(1);

        LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
        param.put("flag", "5");
        FastHttpHander.ajaxGet("http://mobile.bookstore.example/mobile/interface/book.jsp?act=category", param, config, this);
        Log.e("FastHttpHander", "--------------------------" + getClass());
    }

    /**
     * Both keys arrive here; r.getKey() returns the key set on the request's InternetConfig, and
     * the method branches on it.
     */
    @InjectHttpOk({1, 2})
    private void resultOk(ResponseEntity r) throws JSONException {
        if (r.getKey() == 1) {
            JSONArray ja = new JSONArray(r.getContentAsString());
            // The list is cleared before parsing. getString throws JSONException on any missing
            // field, so a bad entry leaves the list holding only the rows parsed so far, and the
            // new adapter is never set.
            list.clear();
            for (int i = 0; i < ja.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ID1", ja.getJSONObject(i).getString("ID1"));
                map.put("Name1", ja.getJSONObject(i).getString("Name1"));
                map.put("Picture1", ja.getJSONObject(i).getString("Picture1"));
                map.put("Author", ja.getJSONObject(i).getString("Author"));
                map.put("Grade1", ja.getJSONObject(i).getString("Grade1"));
                map.put("Style1", ja.getJSONObject(i).getString("Style1"));

                map.put("ID2", ja.getJSONObject(i).getString("ID2"));
                map.put("Name2", ja.getJSONObject(i).getString("Name2"));
                map.put("Picture2", ja.getJSONObject(i).getString("Picture2"));
                map.put("Grade2", ja.getJSONObject(i).getString("Grade2"));
                map.put("Style2", ja.getJSONObject(i).getString("Style2"));

                map.put("ID3", ja.getJSONObject(i).getString("ID3"));
                map.put("Name3", ja.getJSONObject(i).getString("Name3"));
                map.put("Picture3", ja.getJSONObject(i).getString("Picture3"));
                map.put("Grade3", ja.getJSONObject(i).getString("Grade3"));
                map.put("Style3", ja.getJSONObject(i).getString("Style3"));

                list.add(map);
            }
            // The three book listeners and the version listener are handed to the adapter, which
            // reports the tapped row position back to them.
            RankListAdapter adapter = new RankListAdapter(info_list, list, R.layout.rank_list, mListener1, mListener2, mListener3, mListener4);//创建适配器
            info_list.setAdapter(adapter);//设置适配器

        }
        if(r.getKey() == 2){
            m_bInfoPending = false;
            // Restores the state snapshotted at request time. An intervening ignored tap may have
            // changed these fields.
            m_strID = m_strPendingID;
            m_strSavePath = m_strPendingSavePath;
            m_nPosition = m_nPendingPosition;
            JSONObject jo = new JSONObject(r.getContentAsString());
            int nState = jo.getInt("state");
            // State 0 shows the server's info text. State 1 starts a download. Any other state
            // does nothing.
            if(nState == 0){
                Toast.makeText(getActivity(), jo.getString("info"), Toast.LENGTH_SHORT).show();
            }else if(nState == 1){
                //通知上层下载电子书
                HashMap<String,String> map = new HashMap<String,String>();
                map.put("download", "http://"+jo.getString("path"));//电子书下载的地址
                map.put("save",m_strSavePath);
                map.put("id",m_strID);
                // Uses the same slot-matching rule as OnClickBook to copy the requested book's
                // fields into the message.
                if(m_strID.equalsIgnoreCase(list.get(m_nPosition).get("ID1"))){
                    map.put("ID", list.get(m_nPosition).get("ID1"));
                    map.put("Name", list.get(m_nPosition).get("Name1"));
                    map.put("Picture", list.get(m_nPosition).get("Picture1"));
                    map.put("Author", list.get(m_nPosition).get("Author"));
                    map.put("Grade",list.get(m_nPosition).get("Grade1"));
                    map.put("Style",list.get(m_nPosition).get("Style1"));
                }
                else if(m_strID.equalsIgnoreCase(list.get(m_nPosition).get("ID2"))){
                    map.put("ID", list.get(m_nPosition).get("ID2"));
                    map.put("Name", list.get(m_nPosition).get("Name2"));
                    map.put("Picture", list.get(m_nPosition).get("Picture2"));
                    map.put("Author", list.get(m_nPosition).get("Author"));
                    map.put("Grade",list.get(m_nPosition).get("Grade2"));
                    map.put("Style",list.get(m_nPosition).get("Style2"));
                }
                else if(m_strID.equalsIgnoreCase(list.get(m_nPosition).get("ID3"))){
                    map.put("ID", list.get(m_nPosition).get("ID3"));
                    map.put("Name", list.get(m_nPosition).get("Name3"));
                    map.put("Picture", list.get(m_nPosition).get("Picture3"));
                    map.put("Author", list.get(m_nPosition).get("Author"));
                    map.put("Grade",list.get(m_nPosition).get("Grade3"));
                    map.put("Style",list.get(m_nPosition).get("Style3"));
                }
                Message msgSave = new Message();
                msgSave.what = 1003;
                msgSave.obj = map;
                hParentHandler.sendMessage(msgSave);
            }
        }
    }

    /**
     * Handles failures for both keys, but only a key 2 failure clears the pending flag; a failed
     * list load leaves any in-flight info request untouched.
     */
    @InjectHttpErr({1, 2})
    private void resultErr(ResponseEntity r) {
        if (r.getKey() == 2) {
            m_bInfoPending = false;
        }
        Toast.makeText(activity, "通信失败！", Toast.LENGTH_SHORT).show();
    }
}
