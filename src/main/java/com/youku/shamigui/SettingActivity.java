/*
 * Edits a director name stored in the private preferences file named by SettingDefine.SettingFile
 * under the SettingDefine.Director key. initViews loads the saved value into an EditText; the back
 * view closes without saving, while button_random reads the text, commits it and finishes. The
 * background view starts after a delay and is paused, resumed and cancelled with the activity
 * lifecycle.
 */
package com.youku.shamigui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.youku.shamigui.ui.util.task.Task;
import com.youku.shamigui.ui.util.Util;
import com.youku.shamigui.view.userdraw.BaseActivity;
import com.youku.shamigui.view.userdraw.BaseBackground;

public class SettingActivity extends BaseActivity {

	private Context mApplicationContext = null;	
	private BaseBackground mBackground = null;	

	private String mDirector = null;
	
	SharedPreferences mSharePreferences = null;
	EditText mEdit = null;
	
	/**
	 * Resets the background list's animation timer once the enter transition ends; mBackground is
	 * expected to be set, since onCreate runs initViews first.
	 */
	@Override
	public void onEnterAnimationComplete() {
		super.onEnterAnimationComplete();
		mBackground.mListView.mAnimateController.resetTimer();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);	
		initViews(this);
		initDelay();
	}

	@Override
	protected void onDestroy() {
		
		if (mBackground != null) {
			mBackground.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);	
		if (mBackground != null) {
			mBackground.pause();
		}
		
		super.onPause();		
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);					
		if (mBackground != null) {
			mBackground.resume();
		}		
	}	

	private void initDelay() {
		new Task() {			
			@Override
			public void execute() {	
				if (mBackground != null) {
					mBackground.begin();
				}				
			}
		}.beginDelay(Util.TASK_BEGIN_DELAY);
	}

	private void initViews(Context context) {
		
		mApplicationContext = context;
		setMainView(R.layout.activity_setting);	
		setBackgroundView(mBackground = new BaseBackground(this));	

		mSharePreferences = this.getSharedPreferences(SettingDefine.SettingFile, Context.MODE_PRIVATE);   
		mEdit = (EditText) findViewById(R.id.Setting_Director);
		mDirector = mSharePreferences.getString(SettingDefine.Director, "");
		mEdit.setText(mDirector);
		// Puts the cursor after the loaded text.
		mEdit.setSelection(mEdit.length());
		// Limits typed input to five characters.
		InputFilter[] filters =new InputFilter[1];    
		filters[0] =new InputFilter.LengthFilter(5);   
		mEdit.setFilters(filters);  
		
		View view = findViewById(R.id.back);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});
		
		view = findViewById(R.id.button_random);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDirector = mEdit.getText().toString();
				finishWithSave(mDirector);
			}
		});
	}
	
    /**
     * commit writes the value synchronously before finish, so the next reader of the preferences
     * sees it; empty text is saved as an empty string.
     */
    private void finishWithSave(String value) {
    	SharedPreferences.Editor editor = mSharePreferences.edit();
    	editor.putString(SettingDefine.Director, value);   
    	editor.commit();
    	finish();
    }
}
