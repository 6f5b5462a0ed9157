package eu.meldezo.bubbles;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Tips shown before a round. Play ends with result 1, which MainActivity takes as the start of the
 * game; Back ends with no result. The check box turns the tips off for later rounds.
 */
public class TipActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tip);

		CheckBox cbTips = (CheckBox) findViewById(R.id.checkBoxTipsPopup);
		cbTips.setChecked(MyApp.tips);
		cbTips.setOnCheckedChangeListener(this);

		findViewById(R.id.play).setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		MyApp.tips = isChecked;
		((MyApp) getApplication()).serializeProperties();
	}

	@Override
	public void onClick(View v) {
		setResult(1);
		finish();
	}
}
