/*
 * Asks the user for a PIN and returns it to the calling activity as the "PIN" extra of the result.
 * A non-empty entry confirmed with the OK button finishes with RESULT_OK, and the back key
 * finishes with RESULT_CANCELED only when the caller allowed it.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PIN extends Activity implements View.OnClickListener{
	private EditText et;
	private TextView tv;
	private Button btn_ok;
	private String pin;
    private Intent intent = new Intent();
    private Boolean back_allowed;
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin);
                
    	et = (EditText) findViewById(R.id.pin_text);
		tv = (TextView) findViewById(R.id.pin_label);
		tv.setText(getResources().getString(R.string.pin_header));
    	btn_ok = (Button) findViewById(R.id.pin_ok);
    	btn_ok.setOnClickListener(this);
    	
    	//Pull in whether or not the back button is allowed from the calling class
    	back_allowed = getIntent().getBundleExtra("BackPressed").getBoolean("Allow");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    //Check to see if the back button is an allowed activity before doing anything
    public void onBackPressed()
    {
    	// The caller must send a Bundle extra "BackPressed" whose "Allow" flag sets back_allowed.
    	// When it is false, the key press is swallowed and the screen stays open. When it is true,
    	// pin holds whatever the last OK press read, which may be empty, or null if OK was never
    	// pressed.
    	if (back_allowed)
    	{
    	intent.putExtra("PIN",pin);
	   	setResult(RESULT_CANCELED, intent);
    	finish();
    	}    	
    }

    
 
    //OnClickListener
    public void onClick(View v) {    	
    	switch (v.getId())
    	{
    	case R.id.pin_ok:    		    		    		
    		ReturnPIN();
    		break;
    	}
    }
    
    
    private void ReturnPIN()
    {
    	pin = et.getText().toString();
    	// An empty entry keeps the screen open with no result set, so OK returns only once
    	// something has been typed.
    	if (pin.equals(""))
    	{
    		//Do Nothing
    	}
    	else
    	{
    		intent.putExtra("PIN",pin);
    		setResult(RESULT_OK, intent);
    		finish();
    	}
    	

    }
    
}
