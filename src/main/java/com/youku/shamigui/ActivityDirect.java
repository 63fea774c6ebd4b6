/*
 * Edits a director name stored under the key "Director" in the private "Preferences"
 * SharedPreferences file. The text field opens with the saved name. The finish button saves the
 * edited text and returns it to the caller as the "directorname" extra with RESULT_OK, while
 * cancel returns RESULT_CANCELED and leaves the stored name unchanged.
 */
package com.youku.shamigui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.youku.shamigui.ui.base.BaseActivity;

public class ActivityDirect
        extends BaseActivity
        implements View.OnClickListener
{
    SharedPreferences mSharePreferences = null;
    EditText          et_Text;
    ImageButton       bt_cancel, bt_finish;
    String            mDirector;
    
    @Override
    protected void onInitViews()
    {
        this.setContentView(R.layout.activity_direct);
        initView();
    }
    
    private void initView()
    {
        mSharePreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // A missing key yields an empty string, so the field starts blank.
        mDirector = mSharePreferences.getString("Director", "");
        
        et_Text = (EditText)this.findViewById(R.id.edit_text);
        et_Text.setText(mDirector);
        // Puts the cursor after the last character, so typing appends to the saved name.
        et_Text.setSelection(et_Text.length());
        et_Text.setSelected(true);
        et_Text.requestFocus();
        et_Text.setFocusableInTouchMode(true);
        et_Text.setFocusable(true);
        
        bt_cancel = (ImageButton)this.findViewById(R.id.bt_cancel);
        bt_finish = (ImageButton)this.findViewById(R.id.bt_finish);
        
        bt_cancel.setOnClickListener(this);
        bt_finish.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.bt_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.bt_finish:
                mDirector = et_Text.getText().toString();
                SharedPreferences.Editor editor = mSharePreferences.edit();
                editor.putString("Director", mDirector);
                // commit writes synchronously on this thread before the result is set and the
                // activity closes.
                editor.commit();
                
                Intent intent = new Intent();
                intent.putExtra("directorname", mDirector);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }
}
