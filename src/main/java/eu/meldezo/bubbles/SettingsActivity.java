/*
 * Lets the user edit the name and the sound, vibration and tips flags that MyApp keeps in static
 * fields. Checkbox changes and editor actions write straight into those fields. Leaving, by the
 * back button or the system back key, copies the text field, saves the properties file and reports
 * a leave event. onCreate reports an enter event, attaches listeners, fills the views from MyApp
 * and adds a banner ad, while onStart and onStop bracket analytics tracking.
 */
package eu.meldezo.bubbles;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

public class SettingsActivity extends Activity implements
		View.OnClickListener,TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener{
	private CheckBox cbSound, cbVibration, cbTips;
	private EditText etUsername;
	private Handler handler;
	/**
	 * Used to hide the soft keyboard once the user finishes typing the name.
	 */
	InputMethodManager mgr;
	private AdView adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_settings);
		MyApp.enterClass(this.getClass().getName());
		handler = new Handler();
		
        etUsername = (EditText) findViewById(R.id.editText1);
        etUsername.setOnEditorActionListener(this);        
        
        mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		Button buttonBack = (Button) findViewById(R.id.btn_back_settings);
		buttonBack.setOnClickListener(this);

		cbSound = (CheckBox) findViewById(R.id.checkBoxPush);
		cbSound.setOnCheckedChangeListener(this);

		cbVibration = (CheckBox) findViewById(R.id.CheckBoxVibration);
		cbVibration.setOnCheckedChangeListener(this);

		cbTips = (CheckBox) findViewById(R.id.checkBoxTips);
		cbTips.setOnCheckedChangeListener(this);

		// fill the views with the current settings on the UI thread
		Runnable p = new Runnable() {
			@Override
			public void run() {
				// The worker thread only posts to handler, which was created on the UI thread, so
				// the setters run on the UI thread after onCreate. Because the listeners are
				// already attached, setChecked can fire onCheckedChanged, which writes the same
				// values back into MyApp.
				handler.post(new Runnable() {
					@Override
					public void run() {
						etUsername.setText(MyApp.username);
						cbSound.setChecked(MyApp.sound);
						cbVibration.setChecked(MyApp.vibration);
						cbTips.setChecked(MyApp.tips);
					}
				});
			}
		};
		new Thread(p).start();
		
		// Create the adView
	    adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
	    // add admob to layout
	    LinearLayout layout = (LinearLayout)findViewById(R.id.LinLAdSettings);
	    // The banner is appended to the layout before the request, so the ad shows in place once
	    // it loads.
	    layout.addView(adView);
	    AdRequest adRequest = new AdRequest();
	    adView.loadAd(adRequest);	
	}		

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_settings:
			// Typing alone does not update MyApp.username; only done, next or leaving copies the
			// field.
			MyApp.username = etUsername.getText().toString();
			((MyApp) getApplication()).serializeProperties();
			// The leave event pairs with the enter event sent in onCreate.
			MyApp.leaveClass(this.getClass().getName());
			finish();
			break;
		}
	}
	
	@Override
	 public void onBackPressed() {
		// Same save sequence as the back button. finish closes the activity instead of
		// super.onBackPressed.
		MyApp.username = etUsername.getText().toString();
		((MyApp) getApplication()).serializeProperties();
		MyApp.leaveClass(this.getClass().getName());
		finish();
	 }
	
	@Override
	 public void onDestroy() {
		if (adView != null) {
		    // The ad view is released before super.onDestroy runs.
		    adView.removeAllViews();
		    adView.destroy();
		  }
		super.onDestroy();
	 }
	   
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
		{
			MyApp.username = etUsername.getText().toString();
			mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		// Returning false also lets the framework run its default handling of the action.
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each box maps to one MyApp field, and other ids are ignored. Nothing is saved here;
		// saving happens only on leaving.
		switch (buttonView.getId()) {
		case R.id.checkBoxPush:
			MyApp.sound = isChecked;
			break;
		case R.id.checkBoxTips:
			MyApp.tips = isChecked;
			break;
		case R.id.CheckBoxVibration:
			MyApp.vibration = isChecked;
			break;
		}
	}
	@Override
	protected void onStart() {
		EasyTracker.getInstance().activityStart(this);	
	    super.onStart();
	}

	@Override
	protected void onStop() {		
		EasyTracker.getInstance().activityStop(this);
	    super.onStop();
	}
}
