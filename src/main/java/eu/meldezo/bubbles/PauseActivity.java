package eu.meldezo.bubbles;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shown while a round is paused. Continue ends with result 1, End with result 2; GameActivity
 * shows this screen again on any other result, such as Back.
 */
public class PauseActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pause);

		findViewById(R.id.continu).setOnClickListener(this);
		findViewById(R.id.endGame).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		setResult(v.getId() == R.id.continu ? 1 : 2);
		finish();
	}
}
