/*
 * Drives the home input screen, where the user writes a line of at most INPUT_LIMIT characters and
 * sends it to the produce activity. Every text change goes through afterTextChanged into
 * inputChanged. That method rewrites the remaining-count tip, dims or restores the send button,
 * and sets whether the publish checkbox is enabled. The random and clear buttons only replace the
 * EditText content and let that same watcher path update the screen. The publish checkbox mirrors
 * the shared Profiler.ShareLines flag, which is saved on each toggle and read again when the send
 * button decides whether a minimum length applies.
 */
package com.youku.shamigui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.ui.util.RIContainer;
import com.youku.shamigui.ui.widget.Profiler;
import com.youku.shamigui.ui.widget.SharedPreference;

public class FragmentScenario extends Fragment implements View.OnClickListener,TextWatcher {
    private CheckBox m_publish = null;
    private EditText m_input = null;

    private TextView m_tips = null;
    /**
     * Maximum length is counted with String.length, so it counts Java chars rather than displayed
     * glyphs.
     */
    private static final int INPUT_LIMIT =  30;
    private View m_publish_container = null;
    private View m_fashe = null;
    private MainActivity m_activity = null;
    private boolean m_input_soft_shown = false;
    /**
     * Starts at -1, which matches neither computed state 0 nor 1, so the first inputChanged call
     * always sets the send button's alpha.
     */
    private int m_sendable = -1;
    /**
     * Only inputRandom sets this to false, just before it sets new text. The inputChanged run that
     * setText triggers sees false, disables publishing once and sets the flag back to true, so the
     * next manual edit re-enables publishing.
     */
    private boolean m_publush_should_enabled = true;

    private boolean m_publish_enabled = true;
    /**
     * True until the first random fill, which must initialize the entry list before any item can
     * be drawn from it.
     */
    private boolean m_random_first = true;
    private BaseApplication mbaseapplication;

    private ScrollView mscrollview;
    private TextView mclear_textview;
    private OnFragmentInteractionListener mListener;

    public FragmentScenario() {}

    public static FragmentScenario newInstance(String param1, String param2) {
        FragmentScenario fragment = new FragmentScenario();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the gisLogin check in onCreateView. getActivity is non-null here because
        // onCreate runs after onAttach.
        mbaseapplication = (BaseApplication)getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_scenario, container, false);

        m_publish = (CheckBox)rootView.findViewById(R.id.home_publish_checkbox);
        m_publish_container = rootView.findViewById(R.id.home_publish_checkbox_container);
        m_input = (EditText)rootView.findViewById(R.id.home_input_main);
        m_fashe = rootView.findViewById(R.id.home_button_fashe);
        m_tips = (TextView)rootView.findViewById(R.id.home_input_tips);
        mclear_textview = (TextView)rootView.findViewById(R.id.home_input_clear_textview);
        mclear_textview.setOnClickListener(this);

        rootView.findViewById(R.id.home_publish_checkbox_container).setOnClickListener(this);
        rootView.findViewById(R.id.home_button_daoyanchuming).setOnClickListener(this);
        rootView.findViewById(R.id.home_input_container).setOnClickListener(this);
        rootView.findViewById(R.id.home_input_rand).setOnClickListener(this);
        m_fashe.setOnClickListener(this);

        // The default text is set before the watcher is attached, so no callback fires for it. The
        // explicit inputChanged call below initializes the tip and buttons instead.
        m_input.setText("让我们一起摩擦，摩擦！");
        m_input.addTextChangedListener(this);
        inputChanged(m_input.getText().length());

        // The checkbox starts from the shared flag, so it shows the last saved public/private
        // choice.
        m_publish.setChecked(Profiler.ShareLines);

        // For logged-out users the container is hidden with INVISIBLE, which keeps its layout
        // space so the surrounding views do not shift.
        if (!mbaseapplication.gisLogin)
        {
            m_publish_container.setVisibility(View.INVISIBLE);
        }
        else
            m_publish_container.setVisibility(View.VISIBLE);

        return rootView;
    }



    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if any activity other than MainActivity hosts this fragment.
        // The handler, tips and SharedPreferences calls below depend on this reference.
        m_activity =  (MainActivity)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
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

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    private void inputFocus() {
        // Focus is requested first so that showSoftInput targets the EditText.
        m_input.requestFocus();
        inputSoft(true);
    }
    private void inputSoft(boolean shown) {
        InputMethodManager imm;
        if(shown)
        {
            imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(m_input, 0);
        }
        else
        {
            imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(m_input.getWindowToken(),0);
        }

        // Recorded after the call, whether or not the input method honored the request.
        m_input_soft_shown = shown;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        inputChanged(s.toString().length());
    }

    /**
     * Worked examples: length 35 shows the over-limit text with 5 and sendable 0; length 0 shows
     * 30 remaining and sendable 0; length 10 shows 20 remaining and sendable 1. An empty input
     * therefore keeps the normal tip color but still dims the send button.
     */
    private void inputChanged(int length) {
        String str = null;
        int sendable = 0;
        if (length > INPUT_LIMIT) {
            str = "已经超出%d个字符";
            str = String.format(str, length - INPUT_LIMIT);

            sendable = 0;
            m_tips.setTextColor(0xFFFF5602);
        } else if (length <=0){
            str = "还可以输入%d个字符";
            str = String.format(str, INPUT_LIMIT - length);

            sendable = 0;
            m_tips.setTextColor(0xFFD7D7D7);
        }
        else {
            str = "还可以输入%d个字符";
            str = String.format(str, INPUT_LIMIT - length);

            sendable = 1;
            m_tips.setTextColor(0xFFD7D7D7);
        }

        m_tips.setText(str);
        // Alpha changes only on a transition between 0 and 1, so typing within the same state does
        // not touch the background drawable again.
        if (sendable != m_sendable) {
            m_sendable = sendable;
            if(m_sendable == 0) {
                //disable
                m_fashe.getBackground().setAlpha(127);
            } else {
                //enable
                m_fashe.getBackground().setAlpha(255);
                m_tips.setTextColor(0xFFD7D7D7);
            }
        }

        // Runs after every change, so the first edit after a random fill re-enables the publish
        // checkbox.
        if (m_publush_should_enabled) {
            enablePublish(true);
        }
        else {
            m_publush_should_enabled = true;
            enablePublish(false);
        }
    }

    /**
     * 启用/禁用发布按钮
     * @param enabled 是否启用发布按钮
     */
    private void enablePublish(boolean enabled) {
        // Redundant updates are skipped here. Because m_publish_enabled starts true, the initial
        // enablePublish(true) from onCreateView changes nothing.
        if (m_publish_enabled != enabled) {
            m_publish_enabled = enabled;

            m_publish_container.setEnabled(enabled);
            m_publish.setEnabled(enabled);

            // Besides setEnabled, the disabled state is shown by drawing the whole container at
            // 30% opacity.
            m_publish_container.setAlpha(enabled ? 1.0f : 0.3f);

            Log.e("FragmentHome", "enablePublish : " + String.valueOf(enabled));
        }
    }

    /**
     * 随机输入
     */
    private void inputRandom() {
        String str = null;
        // The first call loads and filters the entries, then picks a random one. Every later call
        // uses getItemByOrder instead.
        if (m_random_first) {
            m_random_first = false;
            RIContainer.sEntriesEdit.initEntries(getContext(), new RIContainer.IEntriesFilter() {
                @Override
                public boolean onFilter(String entry) {
                    // Keeps non-empty entries of at most INPUT_LIMIT characters, so a random line
                    // never starts over the limit.
                    return entry != null && entry.length() > 0 && entry.length() <= INPUT_LIMIT;
                }
            });
            str = RIContainer.sEntriesEdit.getItemByRandom();
        }
        else {
            str = RIContainer.sEntriesEdit.getItemByOrder();
        }
        // A null item leaves the current text and the publish state untouched.
        if (str!=null) {
            m_publush_should_enabled = false;
            m_input.setText(str);
            // Puts the cursor after the new text.
            m_input.setSelection(str.length());
        }
    }

    /**
     * 清空输入
     */
    private void inputClear() {
        // Clearing goes through the watcher, so the tip returns to the full count of 30 and the
        // send button dims.
        m_input.setText("");
        m_input.setSelection(0);
    }


    /**
     * Used by the delayed save path. When it runs on the activity handler, it performs a
     * synchronous write of the flag.
     */
    private Runnable  m_runnable_save_publish_status = new Runnable() {
        @Override
        public void run() {
            savePublishStatus(true);
        }
    };

    /**
     * 保存公开/非公开选择状态
     * @param sync 同步/异步方式保存
     */
    private void savePublishStatus(boolean sync) {
        // With sync true, the flag is written immediately. Otherwise this runnable is posted 30 ms
        // later on the activity handler, and each call posts it again.
        if (sync) {
            SharedPreference.putBoolean("ShareLines",Profiler.ShareLines);
        }
        else {
            m_activity.getHandler().postDelayed(m_runnable_save_publish_status, 30);
        }
    }

    /**
     * 启动发表台词Activity
     */
    private void gotoActivityProduce(String input, String director) {
        // Null or empty input starts nothing.
        if (input != null && input.length() > 0) {
            SharedPreferences storage = m_activity.getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
            // A stored "Director" value overrides the argument. The argument is used only when
            // nothing is stored.
            director = storage.getString("Director", director);

            Intent intent = new Intent(m_activity, Profiler.ActivityClassFashe);
            intent.putExtra(getResources().getString(R.string.data_name_intput_words),input);
            intent.putExtra(getResources().getString(R.string.data_name_intput_director),director);
            intent.putExtra(getResources().getString(R.string.data_name_intput_type),"cannotsharetosquare");
            // Started from the fragment with request code 8241, so the result comes back through
            // this fragment.
            startActivityForResult(intent,8241);
            MobclickAgent.onEvent(getContext(), "finish_homeMerge");
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
            case R.id.home_input_container:
                inputFocus();
                break;
            case R.id.home_input_rand:
                inputRandom();
                break;
            case R.id.home_input_clear_textview:
                inputClear();
                break;
            case R.id.home_publish_checkbox_container : {
                // The click lands on the container, so the checkbox is toggled by hand. Its new
                // state goes into the shared flag and is written synchronously.
                m_publish.toggle();
                boolean checked = m_publish.isChecked();

                Profiler.ShareLines = checked;

                savePublishStatus(true); // 保存状态
            }
            break;
            case R.id.home_button_fashe: {
                // Public lines need at least 5 characters. Private lines only need to be
                // non-empty, which gotoActivityProduce checks.
                if (Profiler.ShareLines) {
                    if (m_input.getText().toString().length() < 5) {
                        m_activity.setTips("您公开的台词不能少于5个字");
                        return;
                    }
                    gotoActivityProduce(m_input.getText().toString(), "");
                } else
                    gotoActivityProduce(m_input.getText().toString(), "");
            }
            break;
            case R.id.home_button_daoyanchuming:{
                Intent intent = new Intent(m_activity,Profiler.ActivityClassDaoyan);
                // Started through the activity, so the 8242 result is delivered to MainActivity
                // rather than to this fragment.
                m_activity.startActivityForResult(intent, 8242);
            }
            break;
        }
    }
}
