/*
 * Shows the square feed: a RecyclerView backed by ItemContentAdapter over the shared ItemListInfo,
 * filled by paged requests. GetItemContent picks the first-page key or the stored next URL and
 * calls RequestSqareData. Its OkHttp callback reports failures as ERRContainer codes to the
 * activity handler and posts successful bodies to the main thread, where they are parsed and
 * handed to the adapter. isRequestChannelVideoData marks a request in flight and keeps
 * scroll-triggered loads from overlapping. The view is inflated once and cached in mview, and
 * later view creations only reattach the listeners and update the caption.
 */
package com.youku.shamigui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.ui.util.ERRContainer;
import com.youku.shamigui.ui.util.http.HttpRequest;
import com.youku.shamigui.ui.widget.CompatSwipeRefreshLayout;
import com.youku.shamigui.ui.widget.FavView;
import com.youku.shamigui.util.URLContainer;

import java.io.IOException;

public class FragmentSquare extends Fragment{
    private RecyclerView mRecyclerView = null;
    private ItemContentAdapter mAdapter  = null;

    private BaseApplication mbaseapplication;
    private Context mcontext;
    private View mview;
    private ImageView mshortvideoitem_videoviewm_bg;
    private final int MSG_FRESH = 1;
    private final int MSG_LOAD_NEXT_PAGE = 2;
    private final int MSG_UPDATE_UI = 3;
    private final int MSG_REPORTLIVEENTRY = 4;

    /**
     * Set by GetItemContent and cleared in each callback outcome of RequestSqareData.
     */
    private boolean isRequestChannelVideoData = false;
    private HttpRequest mRequestSquare = null;
    private CompatSwipeRefreshLayout compatSwipeRefreshLayout;
    private MainActivity m_activity = null;
    private UserInfor muserinfor;
    private FavView mFavView = null;
    /**
     * The same instance is given to the adapter in initView, so parsing into it and calling
     * setLiveList updates what the list shows.
     */
    private ItemListInfo mitemlistInfos = new ItemListInfo();
    /**
     * The activity's handler, assigned in initDelay. Error codes are sent here, so it must be set
     * before the first request.
     */
    private Handler mFragmentSquareHandler = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_activity =  (MainActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mbaseapplication = (BaseApplication)getActivity().getApplication();
    }

    public FragmentSquare() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MobclickAgent.onEvent(getContext(), "click_SquarePage");

        if (mview == null) {
            // Cleared only with the first request; a reused mview keeps its items.
            CleanData();
            mview = inflater.inflate(R.layout.fragment_square,container,false);
            // mcontext must be set before initView, which builds the layout manager from it.
            // initDelay must run before RequestSqareData because the callbacks use its handler.
            mcontext = getContext();
            initView(mview);
            initDelay();
            // This first load calls RequestSqareData directly rather than through GetItemContent,
            // so the busy flag stays false while it runs.
            RequestSqareData("square", 1);
        }

        if (mRecyclerView != null) {
            // Set on each view creation, replacing any earlier listener on the same RecyclerView.
            mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    int visibleItemCount = 0,totalItemCount = 0,lastVisibleItem = 0;
                    LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    }
                    // Example: with 15 items and position 14 as the last visible, the next page
                    // loads. An empty list does not trigger a load, even though its last visible
                    // position of -1 passes the first test.
                    if (lastVisibleItem >= totalItemCount - 1 && totalItemCount > 0 && !isRequestChannelVideoData) {
                        LoadNextPage();
                    }
                }
            });
        }

        if (compatSwipeRefreshLayout != null) {
            compatSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Refresh();
                }
            });
        }

        ((MainActivity)getActivity()).getCaption().showSquard();
        View viewCaptionLine = m_activity.findViewById(R.id.caption_titles_line);
        viewCaptionLine.setVisibility(View.VISIBLE);

        return mview;
    }

    public void initView(View view)
    {
        mFavView = (FavView)view.findViewById(R.id.favView);
        mFavView.init(m_activity.getHandler());
        compatSwipeRefreshLayout = (CompatSwipeRefreshLayout)view.findViewById(R.id.SquareRefeshLayout);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.SquarerecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mcontext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter shares mitemlistInfos with this fragment rather than holding its own list.
        mAdapter = new ItemContentAdapter(mitemlistInfos,mFavView,m_activity,mbaseapplication);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void ShowLoading(boolean bShow){
        if (compatSwipeRefreshLayout != null)
            compatSwipeRefreshLayout.setRefreshing(bShow);
    }

    private void initDelay(){
        mFragmentSquareHandler = m_activity.getHandler();
    }

    /**
     * Returns 0 whatever the parse does, so the caller treats any successful HTTP response as a
     * completed page.
     */
    private int onRequestListSuccess(String data){
        mitemlistInfos.ParseSquareInfo(data);
        return 0;
    }

    private void RequestSqareData(String strkey, final int page){
        // Either failure stops the spinner on the main thread.
        final Runnable stopLoading = new Runnable() {
            @Override
            public void run() {
                ShowLoading(false);
            }
        };
        URLContainer.RequestData(strkey, null, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                isRequestChannelVideoData = false;
                mFragmentSquareHandler.sendEmptyMessage(ERRContainer.ERROR_SQUARE_REQUEST_FAIL);
                m_activity.getHandler().post(stopLoading);
            }

            @Override
            public void onResponse(Response response)  throws IOException {

                if(!response.isSuccessful())
                {
                    // Closes the body that was not read, releasing the response.
                    response.body().close();
                    isRequestChannelVideoData = false;
                    mFragmentSquareHandler.sendEmptyMessage(ERRContainer.ERROR_SQUARE_RESPONSE_FAIL);
                    m_activity.getHandler().post(stopLoading);
                    return;
                }

                // Read on the OkHttp thread. string() consumes the body, so it can be read only
                // once.
                final String content = response.body().string();
                // Posted to the activity handler because this callback runs on an OkHttp
                // worker thread, and the item list and OnLoadPageComplete's views belong to the
                // main thread.
                m_activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        int err = onRequestListSuccess(content);
                        if (err == 0) {
                            isRequestChannelVideoData = false;
                            OnLoadPageComplete(); return;
                        }
                        else{
                            isRequestChannelVideoData = false;
                            mFragmentSquareHandler.sendEmptyMessage(ERRContainer.ERROR_SQUARE_INVALID_JSON);
                        }
                    }
                });
            }
        });
    }
    private boolean GetItemContent(int page) {
        isRequestChannelVideoData = true;
        String url = "square";
        // Page 1 always requests "square". Pages from 2 on follow nexturl with the base URL
        // removed. If nexturl is null, empty or "null", the method returns false and makes no
        // request.
        if(page >= 2) { // nexturl population strategy.
            if(mitemlistInfos.nexturl == null || mitemlistInfos.nexturl.equals("") || mitemlistInfos.nexturl.equals("null")) {
                return false;
            } else {
                url = mitemlistInfos.nexturl;
                url = url.replace(URLContainer.URL_SHAMIGUI_SQUARE, "");
            }
        }
        RequestSqareData(url, page);
        return true;
    }

    private void CleanData(){
        mitemlistInfos.Clean();
    }

    public void Refresh(){
        // Clears the list before requesting page 1, so the reply replaces the items rather than
        // being added after them.
        CleanData();
        GetItemContent(1);
    }

    private void LoadNextPage(){

        // Skips the call while a request is in flight.
        if (!isRequestChannelVideoData)
            GetItemContent(2);
        return;
    }

    private void OnLoadPageComplete(){
        mAdapter.setLiveList(mitemlistInfos);
        // Stops the spinner that pull-to-refresh starts.
        compatSwipeRefreshLayout.setRefreshing(false);
    }

    private void InitSharePreferences(){
        // Clears every key in the "SquareSharePreferences" file. commit writes synchronously.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SquareSharePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }
}
