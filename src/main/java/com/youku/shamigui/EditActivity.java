/*
 * Runs the screen where the user types a line of at most 30 characters or fills it from a list of
 * suggestions, then sends it with a director name to ProduceActivity. A text watcher feeds the
 * length into onStringInputChanged, which shows or hides the send button and switches one shared
 * button between a random-fill mode and a clear mode by swapping its listener. The director name
 * is read from SharedPreferences on create and on every resume, and SettingActivity is opened for
 * result with request code 3 to change it. The background starts after a delay through a Task, and
 * is paused, resumed and cancelled along with the activity lifecycle. Back presses open and close
 * an exit prompt in the FlowView.
 */
package com.youku.shamigui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.youku.shamigui.ui.util.RIContainer;
import com.youku.shamigui.ui.util.Util;
import com.youku.shamigui.ui.util.task.Task;
import com.youku.shamigui.view.FlowView;
import com.youku.shamigui.view.userdraw.BaseActivity;
import com.youku.shamigui.view.userdraw.BaseBackground;

public class EditActivity extends BaseActivity {

	// application context
	private Context   mApplicationContext = null;

	// views
	private BaseBackground mBackground    = null;
	private FlowView       mFlowView = null;

	// view pointer( no resume )
	private View     mViewInputRect       = null;
	private EditText mViewInput           = null;
	private View     mButtonSend          = null;

	// buttons
	private View     mButtonDirector      = null;
	private View     mButtonRandom        = null;
    
	private TextView mViewNumber          = null;
	private TextView mButtonRight         = null;
	/**
	 * Director name read from preferences by refreshDirectorName; it is empty when none has been
	 * saved.
	 */
	private String   mDirector            = "";  
	
	/**
	 * These two listeners take turns on mButtonRandom: each removes itself on click and then
	 * installs the other, so a single button alternates between filling and clearing.
	 */
	private View.OnClickListener mOnClickRandom = null;
	private View.OnClickListener mOnClickClear  = null;
	
	/**
	 * These flags mirror the current button state, so onStringInputChanged changes the send
	 * button's visibility and the listener only when the state actually changes.
	 */
	private boolean mSendable = false;          // can send
	private boolean mClearable = false;         // can clear
	/**
	 * True while the exit prompt is on screen; the next back press hides it instead of opening it
	 * again.
	 */
	private boolean mQuitCheckShown = false;    // quit dialog is show
	
	// flow view listener
    private View.OnClickListener mBackPressedCancel = null;
    private View.OnClickListener mBackPressedEnter  = null;
    private View.OnClickListener mFlowViewShake     = null;
    
    /**
     * Stays false until the first suggestion is taken, so only that first pick is random and every
     * later pick comes in order.
     */
    private boolean mRandomFirst = false;
	
	@Override  
    public void onEnterAnimationComplete() {  
        super.onEnterAnimationComplete();  
		// Resets the background list's animation timer once the enter transition has finished.
		mBackground.mListView.mAnimateController.resetTimer();
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init views
        initViews( EditActivity.this );
        
		// init delay
		initDelay();
		
		// refresh director
		refreshDirectorName();
    }
    
    @Override
    protected void onDestroy() {
    	// stop background services
    	if ( null != mBackground ) {
    		// Stops the background's work before the activity is torn down.
    		mBackground.cancel();
    	}
    	
        super.onDestroy();
        
    }

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
   	 	
		// pause background
		if( null != mBackground ) {
			mBackground.pause();
		}
		
		super.onPause();
	}
	@Override
	protected void onResume() {
        super.onResume();
        
        MobclickAgent.onResume(this);
        
        // refresh director
        refreshDirectorName();
		
		// resume background
		if( null != mBackground ) {
			mBackground.resume();
		}
	}
    @Override
    protected void onStop() {
    	
        super.onStop();
    }
	
	// initialize delay
	private void initDelay() {
		// begin task
		final Task task = new Task() {
			@Override
			public void execute() {

				if( null != mBackground ) {
					mBackground.begin();					
				}
				
				// initialize edit entries
				RIContainer.sEntriesEdit.initEntries( EditActivity.this , new RIContainer.IEntriesFilter() {
					@Override
					public boolean onFilter( String str ) {
						return ( null != str && str.length() > 0 && str.length() <= 30 );
					}
				} );
			}
		};
		// Start the background and load entries after a short delay instead of inside onCreate.
		task.beginDelay( Util.TASK_BEGIN_DELAY );
	}
	
	@Override
	public void onBackPressed() {
		onQuitButtonOnClick();
	}

	/**
	 * Each call toggles the exit prompt: the first shows it and the next hides it.
	 */
	private void onQuitButtonOnClick() {
		if( !mQuitCheckShown ) {
			mQuitCheckShown = true;
			
			// create listener
			if( null == mBackPressedCancel ) {
				// The listeners are built on the first call and reused by later prompts.
				mBackPressedCancel = new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mFlowView.hide();
						mQuitCheckShown = false;
					}
		        };
			}
			if( null == mBackPressedEnter ) {
				mBackPressedEnter = new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mFlowView.hide();
						finish();									
					}
		        };
			}
			if( null == mFlowViewShake ) {
				mFlowViewShake = new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mFlowView.shake();									
					}
		        };
			}
			// The prompt text and both button labels come from resources; the cancel listener
			// fills two of the listener slots, and the last slot shakes the flow view.
			mFlowView.showSelect(
				this.getResources().getString( R.string.flowtips_exit ),
				this.getResources().getString( R.string.flowtips_cancel ),
				this.getResources().getString( R.string.flowtips_enter ),
				mBackPressedCancel,
				mBackPressedEnter,
				mBackPressedCancel,
				mFlowViewShake );
		}
		else {
			mFlowView.hide();
			mQuitCheckShown = false;
		}
	}
	
	// requestInputFocus
	private void requestInputFocus() {
		// Focus is set first so the soft keyboard attaches to the input field.
		mViewInput.requestFocus();
		InputMethodManager imm = ( InputMethodManager )getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput( mViewInput,0 );//显示键盘
	}
	
	// initViews
	private void initViews( Context context ) {
		// application context
		mApplicationContext = context;
		
		// main layout
        this.setMainView( R.layout.activity_edit );

        // background
        mBackground = new BaseBackground(this);
        // The background and flow view are handed to BaseActivity, which owns their placement in
        // the layout.
        this.setBackgroundView( mBackground );
        // flow view for dialogs
        mFlowView = new FlowView( this );
        this.setFlowView( mFlowView );
        
        // input
        mViewInputRect     = findViewById(R.id.text_input_rect);
        mViewInput         = (EditText)findViewById(R.id.text_input);
        mButtonSend        = findViewById(R.id.button_send);

        // buttons
        mButtonDirector    = findViewById(R.id.button_director);
        mButtonRandom      = findViewById(R.id.button_random);

        // letter text
        mViewNumber        = (TextView)findViewById(R.id.text_number);
        mButtonRight       = (TextView)findViewById(R.id.button_right);

        
        // send button click event
        mButtonSend.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
   			 	
   			 	MobclickAgent.onEvent( EditActivity.this , "Create" );

   				// Passes the current text; gotoActivityProduce reads the director from preferences
   				// again instead of using this argument.
   				gotoActivityProduce( mViewInput.getText().toString() , mDirector );
			}
        });
        
        // director
        mButtonDirector.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// goto setting page
				gotoActivityDirector( mDirector );
			}
        });
        
        // input focus
        mViewInputRect.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				requestInputFocus();
			}
        });
        
        // init input text page
        mOnClickRandom = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The listener removes itself first, so a second tap does nothing until
				// gotoButtonClear installs the clear listener.
				v.setOnClickListener(null);
            	// retrieve a string
            	String str = getRandomString();
				// set text  mViewInput
				mViewInput.setText( str );
				// Places the caret after the inserted suggestion.
				mViewInput.setSelection( str.length() ); 
				// goto clear
				gotoButtonClear();
			}
        };
        mOnClickClear = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// setText("") fires the watcher with length 0, which already switches to random
				// mode; the following gotoButtonRandom sets the same text and listener again, so
				// it has no further effect.
				v.setOnClickListener(null);
				// set text  mViewInput
				mViewInput.setText( "" );
				// goto random
				gotoButtonRandom();
			}
		};
		// default
		gotoButtonRandom();
		
        // add text listener
		TextWatcher textWatcher = new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void afterTextChanged( Editable s ) {
				// count text changed
				onStringInputChanged( s.toString().length() );
			}};
        // Registered after the default random mode is set, so that setup does not go through the
        // watcher.
        mViewInput.addTextChangedListener( textWatcher );
        
        // disable send
        mButtonSend.setVisibility( View.INVISIBLE );
        
        // Both flags start false, so a length of 0 only sets the counter text to 30 remaining and
        // leaves the random mode in place.
        onStringInputChanged( 0 );
        
        // request focus
        requestInputFocus();
	}
	
	/**
	 * Maps the input length to three states. For example, 35 shows the over-limit text with 5,
	 * hides send and sets clear mode; 0 shows 30 left, hides send and sets random mode; 12 shows
	 * 18 left, shows send and sets clear mode.
	 */
	private void onStringInputChanged( int count ) {
		String text = null;
		
		if( count > 30 ) {
			text = this.getResources().getString( R.string.edit_chars_over );
			text = String.format( text , count - 30 );

			if( mSendable ) {
				mSendable = false;
				mButtonSend.setVisibility( View.INVISIBLE );
			}
			if( !mClearable ) {
				mClearable = true;
				// goto button clear
				gotoButtonClear();
			}
		}
		else if( count <= 0 ) {
			text = this.getResources().getString( R.string.edit_chars_left );
			text = String.format( text , 30 - count );

			if( mSendable ) {
				mSendable = false;
				mButtonSend.setVisibility( View.INVISIBLE );
			}
			if( mClearable ) {
				mClearable = false;
				// goto button random
				gotoButtonRandom();
			}
		}
		else {
			text = this.getResources().getString( R.string.edit_chars_left );
			text = String.format( text , 30 - count );

			if( !mSendable ) {
				mSendable = true;
				mButtonSend.setVisibility( View.VISIBLE );
			}
			if( !mClearable ) {
				mClearable = true;
				// goto button clear
				gotoButtonClear();
			}
		}
		
		// set text
		mViewNumber.setText( text );
	}
	/**
	 * Both picks come from the edit entries that initDelay loads through the length filter.
	 */
	private String getRandomString() {
		String str = null;
		
		if( !mRandomFirst ) {
			mRandomFirst = true;
			// first pick is random
			str = RIContainer.sEntriesEdit.getItemByRandom();
		}
		else {
			// get next recommend string
			str = RIContainer.sEntriesEdit.getItemByOrder();
		}
		
		return str;
	}
	
	// goto button random
	private void gotoButtonRandom() {
		// Random mode: the label reads randomake and a tap fills in a suggestion.
		mButtonRight.setText( R.string.edit_randomake );
		mButtonRandom.setOnClickListener( mOnClickRandom );		
	}
	// goto button clear
	private void gotoButtonClear() {
		// Clear mode: the label reads clear and a tap empties the input.
		mButtonRight.setText( R.string.edit_clear );
		mButtonRandom.setOnClickListener( mOnClickClear );		
	}
	
	// go to produce activity
	private void gotoActivityProduce( String input , String director ) {
		// An empty input starts nothing.
		if( null != input && input.length() > 0 ) {
			SharedPreferences sharePreferences = 
					getSharedPreferences( SettingDefine.SettingFile,
							Context.MODE_PRIVATE );
			// get director
			director = sharePreferences.getString( SettingDefine.Director , "" );
			
			// The words and the director travel as extras under keys taken from string resources.
			final Intent intent = new Intent( EditActivity.this , ProduceActivity.class );

			intent.putExtra( getResources().getString( R.string.data_name_intput_words ) , input );	
			intent.putExtra( getResources().getString( R.string.data_name_intput_director ) , director );
			
			startActivity( intent );
		}
	}
	
	// refresh director name
	private void refreshDirectorName() {
		// Called from both onCreate and onResume, so a name saved in settings shows up when the
		// user returns.
		SharedPreferences sharePreferences = 
				getSharedPreferences( SettingDefine.SettingFile,
						Context.MODE_PRIVATE );
		// get director
		mDirector = sharePreferences.getString( SettingDefine.Director , "" );
		
		TextView director = (TextView)findViewById(R.id.button_director);
		
		// A saved name is formatted into the signature string; without one, the plain signature
		// text is shown.
		if( null != mDirector && mDirector.length() > 0 ) {
			director.setText( String.format( getResources().getString( R.string.edit_director_signature_ext ) , mDirector ) );
		}
		else {
			// reload director text
			director.setText( getResources().getString( R.string.edit_director_signature ) );
		}
	}

	// go to setting activity
	private void gotoActivityDirector( String director ) {
		// Request code 3 is the one onActivityResult checks for.
		final Intent intent = new Intent( this , SettingActivity.class );

		// put current director
		intent.putExtra( getResources().getString( R.string.data_name_intput_director ) , director );
		
		// start activity for result
		startActivityForResult( intent , 3 );
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results other than RESULT_OK are ignored.
		switch( resultCode ) {
		case RESULT_OK:
			Bundle extras = intent.getExtras();
			if( requestCode == 3 && null != extras ) {
				mDirector = extras.getString(getResources().getString( R.string.data_name_intput_director ));
			}
			
			break;
		}
	}

}
