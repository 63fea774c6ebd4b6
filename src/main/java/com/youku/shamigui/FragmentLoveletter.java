/*
 * Builds a love-letter page. The user types a name and taps create. The name is posted as the form
 * field "who" to "poems/select", and the reply comes back on a network callback thread. The
 * callback sends message 1, carrying the reply's "code" string and the name, or message 2 on any
 * failure, to a handler. The handler highlights the name's characters in red within the text and
 * shows the result under the name. It also keeps a plain-text copy that the send button passes to
 * Profiler.ActivityClassFashe.
 */
package com.youku.shamigui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.ui.widget.Profiler;
import com.youku.shamigui.util.URLContainer;

import java.io.IOException;

import org.json.JSONObject;

public class FragmentLoveletter extends Fragment {
	
    private OnFragmentInteractionListener mListener;
	private MainActivity m_activity;
	View rootView = null;
	EditText letter_input = null;
	ImageButton letter_send = null;
	/**
	 * Holds the name, a comma, then the returned text as plain text. It stays null until a
	 * successful reply has been handled, and while it is null the send button does nothing.
	 */
	String mlovecontent = null;

	public static FragmentLoveletter newInstance(String param1, String param2) {
        FragmentLoveletter fragment = new FragmentLoveletter();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }
    public FragmentLoveletter() {
        // Required empty public constructor
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	// 主线程处理数据
		private Handler mhandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					Bundle result = msg.getData();
					// Message 1 carries the returned text under "data" and the name that was
					// searched under "linekey".
					String data = result.getString("data");
					String linekey = result.getString("linekey");
					
					//搜索出特定的关键字然后变色
					updateLetters(data,linekey);
					
					break;
				case 2:// 数据接口错误
					// Shown only while the fragment is attached.
					if (getContext() != null) {
						Toast.makeText(getContext(), "数据接口错误", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};
		

		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		    rootView = inflater.inflate(R.layout.fragment_loveletter, container, false);
		    letter_input =  (EditText)rootView.findViewById(R.id.letter_input);
		    View letter_creat =  rootView.findViewById(R.id.letter_creat);
		    TextView letter_content = (TextView)rootView.findViewById(R.id.letter_content);
		    letter_send = (ImageButton)rootView.findViewById(R.id.letter_send);
		    
		    letter_input.setOnFocusChangeListener(new View.OnFocusChangeListener()
		    {
		        public void onFocusChange(View v, boolean hasFocus)
		        {
		        }
		    });
		    
		    letter_creat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 清除焦点
					letter_input.clearFocus();
					String who = letter_input.getText().toString();
					// The name is not trimmed, so only a completely empty field gets the prompt.
					if (who.length()==0) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getContext(), "请输入TA的姓名",Toast.LENGTH_SHORT).show();
							}

						});
						
					} else {

						requestLoveLetter(who);
					
					}
					
				}
			});
		    
		    letter_send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Passes the last processed letter, which may be null if no reply has arrived
					// yet.
					startProduce(mlovecontent);
				}
			});
		    
			return rootView;
		}
		
		private void updateLetters(String data,String linekey){
		    
			SpannableStringBuilder style=new SpannableStringBuilder(data);
			int linekeylen = linekey.length();
			// Each character of the name colours only its first occurrence in the text. Example:
			// data "春风十里" and name "风雨" colour index 1 ("风") and skip "雨", which is absent. A
			// character repeated in the name colours the same position again.
			for (int i = 0; i < linekeylen; i++){
				String currentword = linekey.substring(i, i+1);
				int index = data.indexOf(currentword);
				if (index!=-1){
					style.setSpan(new ForegroundColorSpan(Color.RED), index, index+1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
			TextView letter_content = (TextView)rootView.findViewById(R.id.letter_content);
			// The name line comes first, then a newline, then the coloured text.
			SpannableStringBuilder linestring = new SpannableStringBuilder(letter_input.getText().toString());
			linestring.append("\n").append(style);
			// Concatenating the builder calls its toString, so the spans are dropped and only the
			// plain characters are kept.
			mlovecontent = letter_input.getText().toString()+","+style;
			letter_content.setText(linestring);
	    }
		
		private void startProduce(String nsplotentry) {
			
	        String words = nsplotentry; // 剧情
	        String director = ""; // 导演
	        
	        // Does nothing for a null or empty letter. The director name comes from the "Director"
	        // entry in the "Preferences" shared preferences, and defaults to an empty string.
	        if (words != null && words.length() > 0){
	            SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	            director = preferences.getString("Director", director);
	            
	            Intent intent = new Intent(getActivity(), Profiler.ActivityClassFashe);
	                    
	            intent.putExtra(getResources().getString(R.string.data_name_intput_words), words);
	            intent.putExtra(getResources().getString(R.string.data_name_intput_director), director);
	            intent.putExtra(getResources().getString(R.string.data_name_intput_type), "cannotsharetosquare");
	            startActivityForResult(intent, 8241);
	        }
	    }
	    
		private void requestLoveLetter(final String who){
			RequestBody rbody = new FormEncodingBuilder().add("who",who).build();
			// The callback runs off the main thread, so every result is handed to mhandler as a
			// Message and no view is touched here.
			URLContainer.RequestData("poems/select", rbody,new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					Message msg = new Message();
					msg.what = 2;
					mhandler.sendMessage(msg);
				}

				@Override
				public void onResponse(Response response) throws IOException {
					if (response.isSuccessful()) {
						
							String linesdata = null;
							
							try {
								// The whole body is read as a JSON object and its "code" field is
								// taken as a string. A parse error or a missing key falls into the
								// catch block and becomes message 2.
								JSONObject data = new JSONObject(response
										.body().string());
								linesdata = data.getString("code");
	
	
								Message msg = new Message();
								msg.what = 1;
								Bundle result = new Bundle();
								result.putString("data", linesdata);
								result.putString("linekey",who);
								msg.setData(result);
								mhandler.sendMessage(msg);
	
							} catch (final Exception e) {
								Message msg = new Message();
								msg.what = 2;
								mhandler.sendMessage(msg);
							}
						
						
	
					} else {
						// A non-success status closes the body without reading it, then reports
						// message 2.
						response.body().close();
						Message msg = new Message();
						msg.what = 2;
						mhandler.sendMessage(msg);
					}
	
				}
			});
		}

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not MainActivity.
        m_activity = (MainActivity) activity;
        //在这里获得主窗口
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
