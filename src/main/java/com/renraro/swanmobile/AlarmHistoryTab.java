/*
 * Shows camera web pages for the alarm passed in as the "NewAlarm" parcelable. CameraInfo holds
 * caption/URL pairs, each field ending in '$'. A first pass counts the pairs, a second pass splits
 * them into URL_Record entries, and each entry becomes a radio button whose id is its index.
 * Checking a button loads its URL into the WebView, and a load error shows a toast, blanks the
 * page and clears the selection. The screen vibrates briefly on resume, ignores the back key, and
 * blanks and destroys the WebView on destroy.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

public class AlarmHistoryTab extends Activity {
	/**
	 * Index doubles as the radio button id and as the position in url_records, which lets the
	 * check listener look up the URL directly.
	 */
	private class URL_Record {
		public int Index = 0;
		public String Caption = "";
		public String URL;
	}
	private Alarm_Message amsg;
	private Vibrator pVibrator;
	private ArrayList<URL_Record> url_records;
	private WebView webView;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_alarm_camera);

		//Get the Alarm Message
		final Bundle extras = getIntent().getExtras();		
		amsg = extras.getParcelable("NewAlarm");		
    
		//Radiogroup for the URL captions
		final RadioGroup radiogroup = (RadioGroup) findViewById(R.id.caption_url);		
				
		if (!amsg.CameraInfo.equals("")) {
			amsg.CameraInfo = amsg.CameraInfo + "$";
			try {
				//Set OnCheckedChangeListener
				radiogroup.setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {                            			     
					public void onCheckedChanged(RadioGroup group, int checkedId)      {
						// clearCheck() reports -1, no URL to load then
						if (checkedId < 0) return;
						// checkedId equals the record's Index, because each button's id was set
						// from it.
						webView.loadUrl(url_records.get(checkedId).URL);
					}
				});

				Integer url_count = 0;
				if (!amsg.CameraInfo.equals("")) {
					 Integer j = 0;
					 Integer i = 0;
					 // Each iteration consumes two '$' and counts one pair. For example,
					 // "A$u1$B$u2$" gives 2, and a trailing caption with no URL after it is not
					 // counted.
					 do {
						i = amsg.CameraInfo.indexOf('$',j);
						if (i != -1) j = i+1;
						 else break;
						i = amsg.CameraInfo.indexOf('$',j);
						if (i != -1) j = i+1;
						 else break;
						url_count++;										
					 } while(j<amsg.CameraInfo.length());
				}
				
				//Create ArrayList for URL records
				url_records = new ArrayList<URL_Record>(url_count);
			
				String caption = "";
				String url = "";
				Integer i = 0;
				Integer j = 0;			
				Integer index = 0;
			
			
				// i marks the start of the current field and j finds the '$' that ends it. Both
				// then move past that '$' to the next field.
				for (index = 0; index < url_count; index++) {
					j = amsg.CameraInfo.indexOf('$',j);
					if (j != -1) {
						caption = amsg.CameraInfo.substring(i,j);
						j++;
						i = j;
					} else break;
					j = amsg.CameraInfo.indexOf('$',j);
					if (j != -1) {
						url = amsg.CameraInfo.substring(i,j);
						j++;
						i = j;
					} else break;
					URL_Record ur = new URL_Record();
					ur.Index = index;
					ur.Caption = caption;
					ur.URL = url;
					url_records.add(ur);
				}

				//Add RadioButtons to group
				for (i = 0; i < url_count; i++) {
					View viewRadiobutton = View.inflate(this, R.layout.radiobutton, null);
					RadioButton radioButton = (RadioButton) viewRadiobutton.findViewById(R.id.radioButtonURLCaption);
					radioButton.setId(url_records.get(i).Index);				        		
					radioButton.setText(url_records.get(i).Caption);
					
					// The inflated layout wraps the button in a parent. It must be detached first,
					// because a view that already has a parent cannot be added to the group.
					ViewGroup vrb = (ViewGroup) radioButton.getParent();
					vrb.removeView(radioButton);
					radiogroup.addView(radioButton);
				}
			} catch (Exception e) {
				LogService.getInstance().writeToLog("ERROR", "SwanMobile","Error parsing URL information in Alarm History Tab: " + e.getMessage());
			}
				
				//Web view
				webView = (WebView) findViewById(R.id.webViewCamera);
				webView.setWebChromeClient(new WebChromeClient());
				webView.getSettings().setJavaScriptEnabled(true);

				//Web Callback
				final Activity tab = this;
				webView.setWebViewClient(new WebViewClient() {

				public void onPageStarted(WebView view, String url, Bitmap favicon) {
				}

				public void onLoadResource (WebView view, String url) {
				}
				
				public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            		Toast.makeText(tab,  description, Toast.LENGTH_LONG).show();
            		webView.loadUrl("about:blank");
            		// Unchecking lets the user pick the same camera again to retry the load.
            		radiogroup.clearCheck();
				}
		  });
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();		
		pVibrator = (Vibrator)this.getSystemService(android.content.Context.VIBRATOR_SERVICE);
		// A 40 ms vibration on each resume.
		pVibrator.vibrate(40);
	}
	
	@Override
	public void onBackPressed() {
		// Swallows the back key, so this screen cannot be left with it.
		return;
	}

	public void onDestroy() {
    	super.onDestroy();

    	// webView is null when CameraInfo was empty, since it is only set up inside that branch.
    	if (webView !=null) {
    		webView.loadUrl("about:blank");
    		webView.destroy();
    	}
	}
}
