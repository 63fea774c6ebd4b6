/*
 * Shows a paged list of topics in a RecyclerView, with pull-to-refresh and load-more on scroll.
 * RequestData fetches either the first page or the page named by Infos.next. The OkHttp callback
 * parses into Infos off the main thread and reports the outcome as a message code to mHandle.
 * mHandle's handleMessage calls OnRequestDataComplete, which clears the busy flag, stops the
 * spinner and, on code 1, gives Infos to the adapter. The inflated view is cached in mView, so a
 * later view creation reuses it without a new first-page load.
 */
package com.youku.shamigui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.ui.widget.CompatSwipeRefreshLayout;
import com.youku.shamigui.ui.widget.FavView;
import com.youku.shamigui.util.URLContainer;

import java.io.IOException;

public class FragmentSpecialTopic extends Fragment {
    /**
     * Accumulates parsed topics and the next-page link. Pull-to-refresh replaces it with a fresh
     * instance.
     */
    private SpecialTopicInfo Infos = new SpecialTopicInfo();
    private SpecialTopicAdapter mAdapter;
    private CompatSwipeRefreshLayout compatSwipeRefreshLayout;
    private MainActivity m_activity = null;
    private BaseApplication mbaseapplication;
    FavView mFavView = null;
    View mView;
    public FragmentSpecialTopic() {

    }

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logged on every view creation, including when the cached view is reused.
        MobclickAgent.onEvent(getContext(), "click_DramaPage");
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_specialtopic,container,false);

            mFavView = (FavView)mView.findViewById(R.id.favView);
            mFavView.init(m_activity.getHandler());

            compatSwipeRefreshLayout = (CompatSwipeRefreshLayout)mView.findViewById(R.id.SwipeRefreshLayout);
            compatSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A fresh list, so the refreshed first page replaces the topics instead of
                    // being appended to them.
                    Infos = new SpecialTopicInfo();
                    RequestData(0);
                }
            });
            RecyclerView recyclerView = (RecyclerView)mView.findViewById(R.id.recyclerView);
            if (recyclerView != null) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);

                recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        int totalItemCount = 0,lastVisibleItem = 0;
                        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                        if (layoutManager != null) {
                            totalItemCount = layoutManager.getItemCount();
                            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        }
                        // Example: with 20 items and position 19 as the last visible, 19 >= 19
                        // loads the next page. totalItemCount > 0 matters because an empty list
                        // reports -1 as the last visible position, and -1 >= -1 would also pass.
                        if (lastVisibleItem >= totalItemCount - 1 && totalItemCount > 0 && !bInRequestData) {
                            RequestData(1);
                        }

                    }
                });

                mAdapter = new SpecialTopicAdapter(getActivity(),mFavView,mbaseapplication);
                recyclerView.setAdapter(mAdapter);
            }

            RequestData(0);
        }

        ((MainActivity)getActivity()).getCaption().showTopic();
        // The caption line is shown on every view creation, whether or not the view is cached.
        View viewCaptionLine = m_activity.findViewById(R.id.caption_titles_line);
        viewCaptionLine.setVisibility(View.VISIBLE);

        return mView;
    }

    private void OnRequestDataComplete(int state)
    {
        // Reset for every code, so after a failed request the next scroll to the end can try
        // again.
        bInRequestData = false;
        if (compatSwipeRefreshLayout != null)
            compatSwipeRefreshLayout.setRefreshing(false);
        if (state == 1) {
            // Only code 1 pushes data to the adapter; every other code just stops the spinner.
            mAdapter.SetData(Infos);
        }
    }
    boolean bInRequestData = false;
    /**
     * Created with the no-argument constructor during field initialization, so it is bound to the
     * looper of the thread that constructs the fragment. This is how results from the network
     * thread reach the views.
     */
    private Handler mHandle = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Codes 2 and above are ignored.
            if(msg.what < 2)
                OnRequestDataComplete(msg.what);
        }
    };

    private void RequestData(int iPage)
    {
        String url = "topics";
        if(iPage >0)
        {
            // Null, empty or the literal "null" all mean there is no further page. Returning here
            // leaves bInRequestData unchanged.
            if(Infos.next == null || Infos.next.equals("") || Infos.next.equals("null"))
            {
                return ;
            }
            else
            {
                url = Infos.next;
                // Removing the base URL turns the absolute next link into a path that
                // URLContainer.RequestData resolves again.
                url = url.replace(URLContainer.URL_SHAMIGUI_SQUARE, "");
            }
        }
        // Set before the request, so scroll events during it do not start a second load.
        bInRequestData = true;
        URLContainer.RequestData(url, null, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mHandle.sendEmptyMessage(0);
            }

            @Override
            public void onResponse(Response response)  throws IOException {
                if(response.isSuccessful())
                {
                    String content = response.body().string();
                    // ParseInfo's return value becomes the message code that mHandle dispatches
                    // on.
                    int result = Infos.ParseInfo(content);
                    mHandle.sendEmptyMessage(result);

                }
                else
                    response.body().close();
                mHandle.sendEmptyMessage(0);
            }
        });
    }
    //umeng
    @Override
    public void onPause() {
        super.onPause();
        // 统计时长
        MobclickAgent.onPause(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // 统计时长
        MobclickAgent.onResume(getActivity());
    }
}
