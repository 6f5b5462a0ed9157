/*
 * Shows the global highscore table, loaded from a remote server on background threads. On creation
 * a progress dialog the user cannot cancel is shown and getMonths starts a worker that POSTs for
 * the list of months and turns the JSON reply into spinner labels. Choosing a spinner entry calls
 * fillList, whose worker POSTs that label as "range", parses the reply into Highscore rows and
 * hands them to a LazyAdapter on the UI thread. The workers and the UI-thread runnables they post
 * share the fields error, dialog, is, months and global. Each failure cancels the dialog and posts
 * a toast with the error.
 */
package eu.meldezo.bubbles;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HighscoreGlobalActivity extends Activity 
implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private JSONObject json_data;
	/**
	 * An empty string means no failure is pending. Worker threads set a message, and the UI-thread
	 * runnables show it and then reset it.
	 */
	private String error;
	private Handler handler;
	private Runnable toastRunnable;
	/**
	 * Rows from the latest list load, in server order. The adapter's rank numbers depend on that
	 * order.
	 */
	private Highscore[] global; 
	/**
	 * Spinner labels. A spinner position indexes straight into this array, which onItemSelected
	 * relies on.
	 */
	private String[] months;
	private ListView list;
	private LazyAdapter adapter;
	private Spinner spinner;
	/**
	 * Response stream of whichever worker is running. It is written by the request step and read
	 * and closed by the step after it.
	 */
	private InputStream is;
	private Thread t;
	private Thread t2;
	private Dialog dialog;
	private AdView adView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_highscore_global);

		// The dialog can't be cancelled by the user (last argument false). It goes away only when
		// a list load finishes, an error path cancels it or the screen is destroyed.
		dialog = ProgressDialog.show(this, "Fetching Data", "",
				true,false);
		MyApp.enterClass(this.getClass().getName());
		Button buttonBack = (Button)findViewById(R.id.buttonBackGlobal);
		buttonBack.setOnClickListener(this);
		// Toasts must be shown on the UI thread, so worker threads post this through handler. It
		// reads error when it runs, not when it is posted, and then resets it for the next load.
		toastRunnable = new Runnable(){
			public void run() {
				makeToast(error);
				error = "";
			}
		};       

		spinner = (Spinner)findViewById(R.id.spinner1);
		spinner.setOnItemSelectedListener(this);
		error = "";
		handler = new Handler();
		
		
		getMonths();
		
		// Invoke the Advertising Request
		// Create the adView
	    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    // Look up the AdView as a resource and load a request.
	    LinearLayout layout = (LinearLayout)findViewById(R.id.LinLAdHighG);
	    layout.addView(adView);
	    AdRequest adRequest = new AdRequest();
	    adView.loadAd(adRequest);
		
	}
	
	/**
	 * Fills the spinner from the server. On success the progress dialog is left showing, and the
	 * list load started by the spinner's selection dismisses it.
	 */
	public void getMonths(){
		class getData implements Runnable{
			Context con;
			
			public getData(Context con){
				this.con = con;
			}
			
			public void run() {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
				try
				{
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost("http://www.bubbles-highscores.example/Apps/Bubbles/bubbles_highscore_get_months.php");
					// The request carries no form fields.
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = httpClient.execute(httpPost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
				}catch(Exception e){
					error = "|Couldn't load Data. Try again later.|";
					dialog.cancel();
					handler.post(toastRunnable);
					return;
				}
				String res = "";
				//convert response to string
				try{
					// The reply is read line by line and each line is re-joined with "\n", so the
					// text handed to the JSON parser keeps its line breaks.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is),8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						sb.append(line + "\n");
					}
					is.close();
					res=sb.toString();
				}catch(Exception e){
					error = "| Couldn't parse Data. Try again later.|";
					dialog.cancel();
					handler.post(toastRunnable);
					return;
				}

				// parse received data: each month twice (TOP-100 and full), then "ALL"
				try{
					JSONArray jArray = new JSONArray(res);
					// Two labels per month plus a final "ALL". For months "A" and "B" the array
					// becomes ["A TOP-100", "A", "B TOP-100", "B", "ALL"]. An empty reply array
					// gives just ["ALL"].
					months = new String[jArray.length() * 2 + 1];
					int j = 0;
					for(int i=0;i<jArray.length();i++){
						json_data = jArray.getJSONObject(i);
						months[j+1] = new String((String)json_data.get("month"));
						months[j] = new String((String)json_data.get("month") +" TOP-100");
						j+=2;
					}
					months[months.length-1] = "ALL";
				}
				catch(Exception e){
					error = "| Couldn't parse Data. Try again later.|";
					dialog.cancel();
					handler.post(toastRunnable);
					return;
				}
				
				// Only the spinner is touched here, so this runs on the UI thread through handler.
				handler.post(new Runnable(){

					@Override
					public void run() {
						
						if(error == ""){
							// fill the spinner with months data
							ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(con,
								    android.R.layout.simple_spinner_item,months);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinner.setAdapter(adapter);
							
							con = null;
						}
						error = "";
					}
				});
			}
		}
		t2 = new Thread(new getData(this));
		t2.start();
	}
	
	/**
	 * Loads the rows for one spinner label on a worker thread. The label is sent as-is as the
	 * "range" form field.
	 */
	public void fillList(String range){
		class getData implements Runnable{
			Context con;
			String range;
			
			public getData(Context con, String range){
				this.con = con;
				this.range = range;
			}
			
			public void run() {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
				nameValuePairs.add(new BasicNameValuePair("range",range));
				try
				{
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost("http://www.bubbles-highscores.example/Apps/Bubbles/bubbles_highscore_view_json.php");
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = httpClient.execute(httpPost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
				}catch(Exception e){
					error = "|Couldn't load Data. Try again later.|";
					dialog.cancel();
					handler.post(toastRunnable);
					return;
				}
				String res = "";
				//convert response to string
				try{
					BufferedReader reader = new BufferedReader(new InputStreamReader(is),8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						sb.append(line + "\n");
					}
					is.close();
					res=sb.toString();
				}catch(Exception e){
					error = "| Couldn't parse Data. Try again later.|";
					dialog.cancel();
					handler.post(toastRunnable);
					return;
				}

				// parse received data into highscores
				try{
					JSONArray jArray = new JSONArray(res);
					global = new Highscore[jArray.length()];
					for(int i=0;i<jArray.length();i++){
						json_data = jArray.getJSONObject(i);
						// The score goes through toString() and then parseInt, so it is accepted
						// as either a JSON number or a numeric string. A non-numeric score throws,
						// and the catch below reports it as a parse error.
						global[i] = new Highscore((String)json_data.get("username"),
								Integer.parseInt(json_data.get("score").toString()));
					}
				}
				catch(Exception e){
					error = "| Couldn't parse Data. Try again later.|";
					dialog.cancel();
					handler.post(toastRunnable);
					return;
				}
				
				handler.post(new Runnable(){

					@Override
					public void run() {
						// On success error is set to a success message, so the single makeToast
						// call below reports either outcome. The dialog is dismissed only if it is
						// still showing, because error paths may already have cancelled it.
						if(error == ""){
							adapter = new LazyAdapter(con, R.layout.row_layout, global);
							list=(ListView)findViewById(R.id.globalHighscoresLV);
							list.setAdapter(adapter);
							error = "Data successfully loaded";
						}
						if(dialog.isShowing())
							dialog.dismiss();
						makeToast(error);
						error = "";
					}
				});
			}
		}
		t = new Thread(new getData(this, range));
		// A new dialog is shown only when none is up, so onItemSelected and this check together
		// never stack two dialogs.
		if(!dialog.isShowing())
			dialog = ProgressDialog.show(this, "Fetching Data", "",
					true,false);
		t.start();
	}
	
	public void makeToast(String s)
	{
		Toast.makeText(this,s,Toast.LENGTH_LONG).show();
	}

	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.buttonBackGlobal:
			MyApp.leaveClass(this.getClass().getName());
			this.finish();
			break;		
		}
	}
	
	@Override
	public void onBackPressed()
	{
		MyApp.leaveClass(this.getClass().getName());
		this.finish();
	}

	/**
	 * Holds a row's three text views. It is created once for each newly inflated row and stored as
	 * that row's tag.
	 */
	static class HighscoreHolder
	{
		TextView rank;
		TextView username;
		TextView score;
	}

	// Adapter showing rank, username and score of each highscore in a row
	public class LazyAdapter extends ArrayAdapter<Highscore>
	{

		public Context context;
		public int layoutResourceId;    
		public Highscore[] data = null;

		public LazyAdapter(Context context, int layoutResourceId, Highscore[] data)
		{       
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data; 
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			HighscoreHolder holder = null;

			// A recycled convertView is reused as-is. Only rows built from scratch are inflated
			// from layoutResourceId.
			if(row == null)
			{
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				holder = new HighscoreHolder();

				holder.rank = (TextView)row.findViewById(R.id.rank);
				holder.username = (TextView)row.findViewById(R.id.username);
				holder.score = (TextView)row.findViewById(R.id.score);

				row.setTag(holder);
			}

			Highscore high = data[position];
			
			TextView rank = (TextView)row.findViewById(R.id.rank);
			TextView username = (TextView)row.findViewById(R.id.username);
			TextView score = (TextView)row.findViewById(R.id.score);
			
			// Ranks are 1-based and come from the list position, so position 0 shows "1.".
			rank.setText(Integer.toString(position + 1) + ".");
			username.setText(high.getUsername());
			score.setText(Integer.toString(high.getScore()));

			return row;
		}
	}

	@Override
	public void onDestroy(){
		// The ad view is released and the progress dialog closed before super.onDestroy().
		if (adView != null) {
	        adView.removeAllViews();
	        adView.destroy();
	    }
		// Closes the progress dialog before the activity's window goes away.
		dialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if(!dialog.isShowing())
			dialog = ProgressDialog.show(this, "Fetching Data", "",
					true,false);
		// The label is taken from the spinner's current selection and mapped through months to the
		// range string sent to the server.
		int index = this.spinner.getSelectedItemPosition();
		this.fillList(months[index]);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) { }
	@Override
	protected void onStart() {
	    // Analytics tracking is started and stopped in step with the activity's visible lifetime.
	    EasyTracker.getInstance().activityStart(this);
	    super.onStart();
	}

	@Override
	protected void onStop() {
	    EasyTracker.getInstance().activityStop(this);
	    super.onStop();
	}

	
}
