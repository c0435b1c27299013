/*
 * Displays a list of ranking entries handed in through newInstance. The entries are packed into
 * the fragment arguments, unpacked in onCreate, and turned into string maps for a RankPlayAdapter.
 * onCreateView posts message 1 to mHandler, which builds the adapter once the view exists.
 * onDetach closes the adapter's media when an adapter was built.
 */
package com.evvino.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.pc.ioc.inject.InjectView;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.adapter.RankAdapter;
import com.evvino.adapter.RankPlayAdapter;
import com.evvino.common.RankDataBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ValidFragment")
public class RankStudyFragment extends Fragment {

    @InjectView(R.id.recycler_rank)
    ListView recycler_rank;

    private List<RankDataBean.DataBean> data;

    /**
     * Wraps the whole list as the single element of an ArrayList; onCreate reads element 0 to get
     * it back.
     */
    public static RankStudyFragment newInstance(List<RankDataBean.DataBean> rankData) {
        RankStudyFragment fragment = new RankStudyFragment();
        Bundle arg = new Bundle();
        ArrayList datas = new ArrayList();
        datas.add(rankData);
        arg.putParcelableArrayList("data", datas);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, data stays null, and the for-each in createDataMap would then throw
        // when message 1 is handled. The fragment is meant to be built through newInstance.
        if (getArguments() != null) {
            ArrayList datas = getArguments().getParcelableArrayList("data");
            data = (List<RankDataBean.DataBean>) datas.get(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rank_study, container, false);
        Handler_Inject.injectFragment(this, view);
        // Adapter setup is deferred to mHandler, so it runs on a later pass of the handler's
        // message queue, after recycler_rank has been injected.
        mHandler.sendEmptyMessage(1);
        return view;
    }

    /**
     * Both callbacks are empty, so item clicks and long clicks have no effect here.
     */
    RankAdapter.OnItemClickListener listener = new RankAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

        }

        @Override
        public void onItemLongClick(View view, int position) {
        }

    };

    RankPlayAdapter adapter;

    /**
     * Created at field initialisation with no Looper argument, so it is bound to the looper of the
     * thread that constructs the fragment.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ArrayList<HashMap<String, String>> hashMapList = createDataMap();
                    adapter = new RankPlayAdapter(recycler_rank, hashMapList, R.layout.item_rank_recycler, getActivity(), listener, data);
                    recycler_rank.setAdapter(adapter);
                    break;
            }
        }
    };

    /**
     * Produces one map per entry in data, in the same order. Numeric playState and score become
     * strings through concatenation with an empty string.
     */
    private ArrayList<HashMap<String, String>> createDataMap() {
        ArrayList<HashMap<String, String>> hashMapList = new ArrayList<>();
        for (RankDataBean.DataBean item : data) {
            HashMap<String, String> map = new HashMap<>();
            map.put("completeDate", item.getCompletedate());
            map.put("mp3url", item.getMp3url());
            map.put("trueName", item.getTruename());
            map.put("userIcon", item.getUsericon());
            map.put("playState", item.getPlayState() + "");
            map.put("score", item.getScore() + "");
            hashMapList.add(map);
        }
        return hashMapList;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // adapter is set only after message 1 is handled, so a detach before then skips the media
        // close.
        if (adapter != null) {
            adapter.closeMedia();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
