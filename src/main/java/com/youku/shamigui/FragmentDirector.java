/*
 * Shows a director header with a main video above a two-column grid of snippets. It loads more
 * snippets on scroll, refreshes on pull and sends the checked snippets to ActivityProduce. Replies
 * from URLContainer.RequestData arrive on OkHttp callback threads and are relayed to mHandle as
 * codes 0, 1, -1 and -2. The handler parses snippet pages into SnippetlistInfos, which
 * HeaderItemAdapter also holds, then calls OnRequestDataComplete to push data to the adapter and
 * clear bInRequestData. Paging follows the next link kept in SnippetlistInfos, and the send button
 * packs every snippet and its check state into two JSON strings.
 */
package com.youku.shamigui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.youku.shamigui.ui.widget.CompatSwipeRefreshLayout;
import com.youku.shamigui.util.URLContainer;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class FragmentDirector extends Fragment implements View.OnClickListener{
    private ImageView msend_imageview;

    private ItemListInfo msnippetlistInfos = new ItemListInfo();
    /**
     * Replaced by the parsed director reply on the OkHttp callback thread. It is read on mHandle's
     * thread after message 0 to get the header's video and picture paths.
     */
    private SpecialTopicInfo.TopicItemInfo mmainInfo = new SpecialTopicInfo.TopicItemInfo();

    private RecyclerView mRecyclerView = null;
    /**
     * Shared with HeaderItemAdapter. Each page is parsed into it on mHandle's thread and refresh
     * clears it. Its next field drives paging, and onClick reads its snippetitems by index.
     */
    private SpecialTopicInfo SnippetlistInfos = new SpecialTopicInfo();
    private RecyclerView.LayoutManager mLayoutManager;
    private CompatSwipeRefreshLayout compatSwipeRefreshLayout;
    private boolean bInRequestData = false; //是否正在请求数据

    private HeaderItemAdapter mHeaderitemadapter = null;
    private boolean isLogin=false;

    /**
     * What 0 means the director info was parsed, and what 1 carries a snippet page to parse. The
     * failure codes -1 and -2 only end the request.
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                OnRequestDataComplete(0);
            }else if (msg.what == 1){
                // The page is parsed here, on the main thread, where the list is read.
                SnippetlistInfos.ParseSnippetlistInfo((String) msg.obj);
                OnRequestDataComplete(1);
            }else {
                OnRequestDataComplete(msg.what);
            }
        }
    };

    public FragmentDirector(){
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Every state clears the request flag and the spinner. State 1 passes the snippet list to the
     * adapter, and state 0 passes the main video and picture paths.
     */
    private void OnRequestDataComplete(int state){
        // The flag is cleared on failures as well, so the next scroll to the bottom can retry.
        bInRequestData = false;
        if (compatSwipeRefreshLayout != null) {
            compatSwipeRefreshLayout.setRefreshing(false);
        }

        if (state == 1) {
            mHeaderitemadapter.setSnippetList(SnippetlistInfos);
        }

        if (state == 0) {
            mHeaderitemadapter.setMainVideoviewPath(mmainInfo.video_addr, mmainInfo.picture_addr);
        }
        return;
    }

    /**
     * Page 0 requests the first snippets page. Any positive value follows the next link stored by
     * the last parsed page. When that link is null, empty or the string "null", it returns without
     * a request, so scrolling at the end of the list does nothing.
     */
    private void RequestSnippetData(int iPage){
        String url = "snippets";
        if (iPage > 0) {
            if (SnippetlistInfos.next == null || SnippetlistInfos.next.equals("") || SnippetlistInfos.next.equals("null")) {
                return;
            }
            url = SnippetlistInfos.next;
            // Removes the base URL, so the link reaches URLContainer.RequestData in the same
            // relative form as the page-0 path snippets.
            url = url.replace(URLContainer.URL_SHAMIGUI_SQUARE,"");
        }

        // Set only after the early return, so an exhausted list never leaves the flag set.
        bInRequestData = true;
        URLContainer.RequestData(url, null, new Callback(){

            @Override
            public void onFailure(Request request, IOException e) {
                mHandle.sendEmptyMessage(-1);
                return;
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read here, off the main thread. Parsing waits until mHandle
                    // handles message 1.
                    String content = response.body().string();
                    //将消息发送到主线程的消息队列
                    mHandle.obtainMessage(1, content).sendToTarget();
                }else {
                    // On a non-2xx status the unread body is closed before -2 is reported.
                    response.body().close();
                    mHandle.sendEmptyMessage(-2);
                    return;
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_director, container, false);

        msend_imageview = (ImageView) rootView.findViewById(R.id.fragment_director_send_imageview);
        msend_imageview.setOnClickListener(this);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_director_snippet_recyclerView);
        // Two columns. The span lookup below lets header positions take both.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new GridItemDecoration(getContext(),true));
        mHeaderitemadapter = new HeaderItemAdapter(SnippetlistInfos,getContext());
        mRecyclerView.setAdapter(mHeaderitemadapter);

        if (layoutManager!= null){
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Example: with a span count of 2, a header position returns 2 and fills its
                    // row, while every snippet returns 1 and shares a row.
                    return mHeaderitemadapter.isHeaderView(position)?layoutManager.getSpanCount():1;
                }
            });
        }

        compatSwipeRefreshLayout = (CompatSwipeRefreshLayout)rootView.findViewById(R.id.fragment_director_swiperefreshlayout);
        compatSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the shared list before requesting page 0 again, so the first page starts
                // from an empty list.
                SnippetlistInfos.Clean();
                RequestSnippetData(0);
            }
        });

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Both stay 0 when there is no layout manager, and totalrowCount > 0 then blocks a
                // request.
                int lastVisiblerow = 0;
                int totalrowCount = 0;
                GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
                if (layoutManager != null){
                    totalrowCount = layoutManager.getItemCount();
                    lastVisiblerow = layoutManager.findLastVisibleItemPosition();
                }

                // Example: with 12 items at positions 0 to 11, showing position 11 makes 11 >= 11
                // true, so the next page is requested. RequestSnippetData itself stops once next
                // is empty.
                if (lastVisiblerow >= (totalrowCount - 1)){
                    if (totalrowCount > 0 && !bInRequestData) {
                        RequestSnippetData(1);
                    }
                }
            }
        });

        // The director header and the first snippet page are requested together on each view
        // creation. Their replies may arrive in either order, and each one updates a different
        // part of the adapter.
        URLContainer.RequestData("director/", null, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mHandle.sendEmptyMessage(-1);
                return;
            }
            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()){
                    String content = response.body().string();
                    // Parsed on the OkHttp callback thread, unlike snippet pages, which are parsed
                    // in mHandle.
                    mmainInfo = SpecialTopicInfo.ParseItem(content);
                    //将消息发送到主线程的消息队列
                    mHandle.sendEmptyMessage(0);
                    return;
                }
                response.body().close();
                mHandle.sendEmptyMessage(-2);
                return;
            }
        });

        // The first page is fetched directly rather than through RequestSnippetData, so
        // bInRequestData stays false while it is pending.
        URLContainer.RequestData("snippets", null, new Callback(){

            @Override
            public void onFailure(Request request, IOException e) {
                mHandle.sendEmptyMessage(-1);
                return;
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String content = response.body().string();
                    //将消息发送到主线程的消息队列
                    mHandle.obtainMessage(1, content).sendToTarget();
                    return;
                }
                response.body().close();
                mHandle.sendEmptyMessage(-2);
                return;
            }
        });
        return rootView;
    }


    /**
     * Returns without starting an activity when content is null or empty. A Director value stored
     * in the Preferences file overrides the director argument, which is used only when none is
     * stored. Both are sent to ActivityProduce with the type cansharetosquare.
     */
    private void gotoActivityProduce(String content, String director) {
        if (content == null || content.length() <= 0) {
            return;
        }
        SharedPreferences preference = getActivity().getSharedPreferences("Preferences",0);
        director = preference.getString("Director", director);

        final Intent intent = new Intent(getActivity(), ActivityProduce.class);
        intent.putExtra(getResources().getString(R.string.data_name_intput_words), content);
        intent.putExtra(getResources().getString(R.string.data_name_intput_director), director);
        intent.putExtra(getResources().getString(R.string.data_name_intput_type), "cansharetosquare");
        startActivity(intent);
    }

    /**
     * Hands the two JSON strings built in onClick to ActivityProduce under the keys json and
     * jsonsnippetchecklist.
     */
    private void gotoActivityProduceSnippet(String jsonsnippetlist,String jsonchecklist){
        final Intent intent = new Intent(getActivity(), ActivityProduce.class);
        intent.putExtra("json", jsonsnippetlist);
        intent.putExtra("jsonsnippetchecklist", jsonchecklist);
        intent.putExtra(getResources().getString(R.string.data_name_intput_type), "cansharetosquare");
        startActivity(intent);
    }

    /**
     * Besides reporting the resume to MobclickAgent, it calls Reset on the ContentViewHolder of
     * each attached grid child from index 1 on. Child 0 is neither cast nor reset.
     */
    public void onResume(){
        super.onResume();
        MobclickAgent.onResume(getActivity());

        if (mRecyclerView != null){
            for (int i = 1; i < mRecyclerView.getChildCount(); i++) {
                View item = mRecyclerView.getChildAt(i);
                if (item != null) {
                    HeaderItemAdapter.ContentViewHolder viewHolder = (HeaderItemAdapter.ContentViewHolder) mRecyclerView.getChildViewHolder(item);
                    viewHolder.Reset();
                }
            }
        }
    }

    /**
     * Mirrors onResume: the same Reset pass runs when the fragment pauses, alongside
     * MobclickAgent's pause report.
     */
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(getActivity());

        if (mRecyclerView != null){
            for (int i = 1; i < mRecyclerView.getChildCount(); i++) {
                View item = mRecyclerView.getChildAt(i);
                if (item != null) {
                    HeaderItemAdapter.ContentViewHolder viewHolder = (HeaderItemAdapter.ContentViewHolder) mRecyclerView.getChildViewHolder(item);
                    viewHolder.Reset();
                }
            }
        }
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fragment_director_send_imageview:
                // Nothing is sent while the snippet list is empty.
                if (SnippetlistInfos.snippetitems.size() > 0) {
                    Boolean anyChecked = false;
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    JSONArray jsonChecklistArray = new JSONArray();
                    JSONObject jsonChecklistObject = new JSONObject();
                    // Both arrays are filled in the same order, so entry i of checklist marks
                    // snippet i, and mCheckedlist is read by that same index. Example: three
                    // snippets with only the second checked give checklist
                    // [{"checked":"0"},{"checked":"1"},{"checked":"0"}].
                    for (int i = 0; i < SnippetlistInfos.snippetitems.size(); i++) {
                        JSONObject tmpObj = new JSONObject();
                        JSONObject tmpChecklistObj = new JSONObject();
                        // Names are sent whole: StreamInfo.parsesnippet downloads each as it is.
                        String tempname = SnippetlistInfos.snippetitems.get(i).name;
                        String tempcheck;
                        if (mHeaderitemadapter.mCheckedlist.get(i)) {//如果为选中
                            anyChecked = true;
                            tempcheck = "1";
                        } else {//未选中
                            tempcheck = "0";
                        }
                        try {
                            tmpObj.put("id", SnippetlistInfos.snippetitems.get(i).id);
                            tmpObj.put("name", tempname);
                            tmpObj.put("dialogue", SnippetlistInfos.snippetitems.get(i).dialogue);
                            tmpObj.put("actor", SnippetlistInfos.snippetitems.get(i).actor);
                            tmpObj.put("program", SnippetlistInfos.snippetitems.get(i).program);
                            tmpObj.put("topic", SnippetlistInfos.snippetitems.get(i).topic);
                            tmpChecklistObj.put("checked", tempcheck);
                        } catch (JSONException e) {
                            // A put failure is only logged. The partly filled objects are still
                            // appended, which keeps the two arrays the same length.
                            e.printStackTrace();
                        }
                        jsonArray.put(tmpObj);
                        jsonChecklistArray.put(tmpChecklistObj);
                    }
                    try {
                        jsonObject.put("snippets", jsonArray);
                        jsonChecklistObject.put("checklist", jsonChecklistArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // ActivityProduce opens only when at least one snippet is checked; otherwise
                    // the tap does nothing.
                    if (anyChecked) {
                        gotoActivityProduceSnippet(jsonObject.toString(), jsonChecklistObject.toString());
                    }
                }
                break;
        }
    }
}
