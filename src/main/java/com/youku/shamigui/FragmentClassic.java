/*
 * Shows server-provided classic lines in a ListView that loads more rows as the user scrolls and
 * reloads on pull-to-refresh. lists is shared with ClassicLineListViewAdapter. loadPage marks
 * isLoading and starts a delayed Task that enqueues an OkHttp GET through doRequest; the callback
 * hands the body to mhandle, where parseData appends the open entries and reports what 1 (refresh
 * the adapter) or what 2 (error toast). Both handler outcomes stop the spinner and clear
 * isLoading. currentPage counts pages and refresh resets it to 1, while hasNext, taken from each
 * reply's next field, stops paging at the end.
 */
package com.youku.shamigui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.youku.shamigui.ui.util.Util;
import com.youku.shamigui.ui.util.task.Task;
import com.youku.shamigui.ui.widget.CompatSwipeRefreshLayout;
import com.youku.shamigui.util.URLContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link FragmentClassic#newInstance} factory method to create an instance of
 * this fragment.
 */
public class FragmentClassic extends Fragment{
    private LayoutInflater inflater;
    //设置一个AdapterView：ListView或者GridView
    private ListView listView;
    //定义一个用来存储列表数据的集合
    private List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
    //定义一个ClassicLineListViewAdapter适配器的引用
    private ClassicLineListViewAdapter adapter;
    /**
     * Pull-to-refresh container. Handler messages 1 and 2 both stop its spinner, so it must be
     * assigned in onCreateView before any load finishes.
     */
    private CompatSwipeRefreshLayout compatSwipeRefreshLayout;

    //总页数，默认为2
    private int totalPages=2;
    //当前加载第几页
    private int currentPage=1;
    //判断是否正在加载数据
    private Boolean isLoading=false;
    //判断是否有下一页
    private Boolean hasNext;

    /**
     * Receives the results of the network path: what 1 after parseData has appended a page, and
     * what 2 on a request, status or JSON failure. Both branches clear isLoading, which lets the
     * scroll listener's next-page check run again. The no-argument Handler binds to the looper of
     * the thread that constructs the fragment, and the adapter and spinner calls here run on that
     * thread.
     */
    private Handler mhandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    adapter.notifyDataSetChanged();
                    compatSwipeRefreshLayout.setRefreshing(false);
                    isLoading=false;
                    break;
                case 2:
                    // Shown on this thread, and only while the fragment is attached.
                    if (FragmentClassic.this.getContext() != null) {
                        Toast.makeText(FragmentClassic.this.getContext(),"数据接口错误",Toast.LENGTH_SHORT).show();
                    }
                    compatSwipeRefreshLayout.setRefreshing(false);
                    isLoading=false;
                    break;
                default:
                    break;
            }
        }
    };

    private OnFragmentInteractionListener mListener;

    public FragmentClassic() {
        // Required empty public constructor
    }

    public static FragmentClassic newInstance(String param1, String param2) {
        FragmentClassic fragment = new FragmentClassic();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_classic, container, false);
        // The adapter is given lists itself, so rows that parseData appends become visible once
        // notifyDataSetChanged runs in message 1.
        adapter = new ClassicLineListViewAdapter(getContext(),lists);
        listView = (ListView) rootView.findViewById(R.id.lines_list);
        listView.setAdapter(adapter);

        compatSwipeRefreshLayout = (CompatSwipeRefreshLayout) rootView.findViewById(R.id.ClassicRefeshLayout);
        //利用compatSwipeRefreshLayout为滑动刷新控件设置一个监听器
        compatSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        //给ListView注册异步加载的滚动监听事件
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Fires on every scroll change. Example: first visible 5, 5 visible and 10 in total
            // gives 10 > 9, so the bottom has been reached. isLoading then blocks repeat loads
            // until the handler clears it, and hasNext stops paging after a reply whose next field
            // is null.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //判断firstVisibleItem+visibleItemCount>=totalItemCount表示滑动列表数据已经滚动到底部
                //判断isLoading为false表示没有处于加载数据的状态
                //判断totalItemCount>0代表该页面第一次加载数据不会进行加载更多操作
                if (firstVisibleItem+visibleItemCount>totalItemCount-1 && !isLoading && totalItemCount > 0
                        && hasNext) {
                    currentPage += 1; //让当前要加载的页数加1
                    loadPage(currentPage); //执行加载数据操作
                }
            }
        });

        // Page 1 is requested on every view creation. totalItemCount stays 0 until it arrives, so
        // the scroll listener cannot start a second load in the meantime.
        loadPage(1); //加载默认页第一页数据
        return rootView;
    }

    /**
     * Used by pull-to-refresh. It empties lists and starts again from page 1, so the reply's rows
     * replace the old ones rather than following them.
     */
    private void refresh(){
        //刷新前清空数据并重置页码
        lists.clear();
        currentPage=1;
        loadPage(currentPage); //再重新加载当前页的数据
    }

    //加载下一页，向URL传递下一页的page值让其进行分页处理
    private void loadPage(int page) {
        // Set before the delayed Task starts, so the scroll listener cannot queue a second load in
        // the gap.
        isLoading=true;
        // Copied to a final local so the anonymous Task and its callback can read it.
        final int current_page = page;
        // The Task is given mhandle and started with Util.TASK_BEGIN_DELAY. execute only enqueues
        // the request, and every outcome comes back through mhandle.
        new Task() {
            @Override
            public void execute() {
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // A network failure becomes what 2, so the spinner stops and isLoading
                        // clears.
                        Message msg = new Message();
                        msg.what = 2;
                        mhandle.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // A non-2xx status is treated like a failure. The body is closed here
                        // because it is never read.
                        if (!response.isSuccessful()){
                            response.body().close();
                            Message msg = new Message();
                            msg.what = 2;
                            mhandle.sendMessage(msg);
                        }else{
                            // Read on the OkHttp callback thread; the rows are added to lists on
                            // the handler's thread, where the adapter reads them.
                            final String string = response.body().string();
                            mhandle.post(new Runnable() {
                                @Override
                                public void run() {
                                    parseData(string);
                                }
                            });
                        }
                    }
                };
                //执行访问的方法
                doRequest(current_page, callback);
            }
        }.setHandler(mhandle).beginDelay(Util.TASK_BEGIN_DELAY);
    }

    //这个方法为执行访问页面的方法数据
    private boolean doRequest(int page, Callback callback){
        // A new client is built for each page request. enqueue returns at once and the callback
        // receives the outcome, so the boolean result is always true.
        OkHttpClient client = new OkHttpClient();
        // Example: page 3 requests URL_SHAMIGUI_SQUARE followed by classic_lines/?page=3.
        Request request = new Request.Builder().url(URLContainer.URL_SHAMIGUI_SQUARE+"classic_lines/?page="+page).get().build();
        client.newCall(request).enqueue(callback);
        return true;
    }

    //解析数据并加入到lists中
    private void parseData(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            // Any non-null next value means another page exists. A JSON null or a missing key sets
            // hasNext to false and ends paging.
            hasNext = !obj.isNull("next");
            // getJSONArray, getInt, getString and getBoolean throw JSONException on a missing or
            // mistyped field, which jumps to the what 2 branch. Rows appended before that entry
            // stay in lists.
            JSONArray array = obj.getJSONArray("results");
            int len = array.length();
            for(int i=0; i < len; i++) {
                JSONObject itemData = array.getJSONObject(i);
                Map<String,Object> info = new HashMap<String, Object>();
                info.put("id",itemData.getInt("id"));
                info.put("owner",itemData.getString("owner"));
                info.put("title",itemData.getString("title"));
                info.put("code",itemData.getString("code"));
                info.put("picture_addr",itemData.getString("picture_addr"));
                info.put("ifopen",itemData.getBoolean("ifopen"));
                info.put("style",itemData.getString("style"));
                info.put("thumbs_up",itemData.getString("thumbs_up"));
                info.put("thumbs_down",itemData.getString("thumbs_down"));
                info.put("forward",itemData.getString("forward"));
                info.put("createtime",itemData.getString("createtime"));
                // nick_name and head_portrait are optional, so a row's map may lack these keys and
                // whatever reads the rows must allow for that.
                if (itemData.has("nick_name")){
                    info.put("nick_name",itemData.getString("nick_name"));
                }
                if (itemData.has("head_portrait")){
                    info.put("head_portrait",itemData.getString("head_portrait"));
                }
                // Entries whose ifopen is false are parsed but dropped, so a page can add fewer
                // rows than results holds, or none at all.
                if (itemData.getBoolean("ifopen")){
                    lists.add(info);
                }
            }
            // Sent after all entries are processed, so the adapter refreshes once per page.
            Message msg = new Message();
            msg.what = 1;
            mhandle.sendMessage(msg);
        }catch (JSONException e){
            Message msg = new Message();
            msg.what = 2;
            mhandle.sendMessage(msg);
        }
    }

    /**
     * Forwards uri only when a listener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Listener for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
