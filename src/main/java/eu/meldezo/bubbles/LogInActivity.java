package eu.meldezo.bubbles;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Name entry at game over. OK keeps the name and ends with result 1 when the score is also to go
 * to the global list, else 2; GameActivity shows this screen again on any other result.
 */
public class LogInActivity extends Activity implements View.OnClickListener {

	private EditText etUsername;
	private CheckBox cbPush;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_in);

		etUsername = (EditText) findViewById(R.id.username);
		etUsername.setText(MyApp.username);
		cbPush = (CheckBox) findViewById(R.id.checkBoxPush);

		findViewById(R.id.ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		MyApp.username = etUsername.getText().toString();
		((MyApp) getApplication()).serializeProperties();
		setResult(cbPush.isChecked() ? 1 : 2);
		finish();
	}
}
