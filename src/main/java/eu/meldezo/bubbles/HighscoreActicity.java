/*
 * Shows the player's locally stored high scores in a list and lets each one be pushed to a score
 * server, shared or deleted. onCreate takes the scores from the application's shared list into the
 * array local, which backs the list adapter, and copies those whose date string matches the
 * current year and month into in. The push button sends in[0], while the long-press menu picks an
 * entry of local by row id into the shared selectedHighscore and pushes, shares or deletes it.
 * Each push runs an HTTP POST on a new thread, leaves the reply in res and posts a runnable back
 * through handler, so the UI thread closes the progress dialog and shows the reply as a toast.
 */
package eu.meldezo.bubbles;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HighscoreActicity extends Activity implements View.OnClickListener {

	private ListView 				list;
	/**
	 * Every stored score, in the shared list's order; list row positions and context-menu ids
	 * index this array.
	 */
	private Highscore[] 			local;
	/**
	 * Scores dated in the current month; only in[0] is sent by the push button. Stays null if
	 * onCreate fails before it is built.
	 */
	private Highscore[] 			in;
	/**
	 * Progress dialog opened before each push and dismissed when the push ends or the activity is
	 * destroyed.
	 */
	private Dialog 					dialog;
	private final String 	FILE_HIGHSCORE = "data.bin";
	private final String 	DIR = "data";
	/**
	 * Whole file content filled by loadFile; line breaks are dropped, so commas are the only
	 * separators left for parsing.
	 */
	private String 					localHighscoreString;
	/**
	 * Created on the UI thread in onCreate, so runnables posted from push threads run where toasts
	 * and dialogs may be touched.
	 */
	private Handler 				handler;
	/**
	 * Server reply or error text, written by a push thread and read by the runnable that thread
	 * posts to handler.
	 */
	private String 					res;
	private AdView 			adView;
	// Google Analytics
	private GoogleAnalytics 		gaInstance;
	private Tracker 				tracker;
	private LazyAdapter 			adapter;
	private File dir, file;

	public static String 	username;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_highscore_acticity);

		MyApp.enterClass(getClass().getName());

		// Google Analytics
		gaInstance = GoogleAnalytics.getInstance(this);
		tracker = gaInstance.getTracker(MyApp.analyticsID);

		handler = new Handler();

		try {
			// Checks if we have a highscore to show, may be redundant
			boolean highscoreOK = ((MyApp)getApplication()).localHighscoreExists();
			// The toast only warns; the shared list is still read below, and any exception from it
			// lands in the catch.
			if(!highscoreOK)
				Toast.makeText(this, "No local Highscores found", Toast.LENGTH_LONG).show();

			local = MyApp.localHighscore.getLocalHighscore().toArray(new Highscore[0]);

			adapter = new LazyAdapter(this, R.layout.row_layout_locale, local);

			list = (ListView) findViewById(R.id.localHighscoresLV);
			list.setAdapter(adapter);

			// Register the context menu, long click 
			registerForContextMenu(list);


			// Filter the highscore to the current month
			Date range = new Date();
			String  r = "";
			// getYear() counts from 1900 and getMonth() from 0, so this yields the years past 2000
			// and months starting at 1, both without leading zeros, joined by a dash. Only stored
			// dates written in exactly this form pass the equals test below.
			r += (range.getYear() + 1900 - 2000) + "-" + (range.getMonth() + 1);

			HighscoreList inrange = new HighscoreList();

			for(Highscore h :  MyApp.localHighscore.getLocalHighscore()){
				if(h.getDate().equals(r))
					inrange.getLocalHighscore().add(h);
			}

			in = inrange.getLocalHighscore().toArray(new Highscore[0]);

		} catch(Exception e){ 
			// Any exception while reading, adapting or filtering ends here; local and in keep
			// their previous values, null on a fresh activity, and the application is flagged
			// through highscoreCorrupt.
			Toast.makeText(this, "No local Highscores found", Toast.LENGTH_LONG).show();
			MyApp.highscoreCorrupt = true;
		}

		// Create the AdView and load a request.
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// The banner is added to the container from the layout and starts loading at once.
		LinearLayout layout = (LinearLayout)findViewById(R.id.LinLAdHighL);
		//Add the adView to it
		layout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	/**
	 * Laods the local highscore into the apllications HighscoreList localHighscore
	 * @return true if the highscore file was found and loaded
	 */
	public boolean localHighscoreExists(){
		boolean res = false;
		FileInputStream fileIn;
		// getDir creates the private directory if it is missing. The method returns false only
		// when the file cannot be opened, and then MyApp.localHighscore is left as it was.
		dir = getDir(DIR, Context.MODE_PRIVATE);
		file = new File(dir, FILE_HIGHSCORE);
		try {
			fileIn = new FileInputStream(file);
			loadFile(fileIn);

			// Highscore string from serializing process to string-array 
			String[] values = localHighscoreString.split(",");

			MyApp.localHighscore = new HighscoreList();

			// FromSerialize receives the comma-split fields, and its result replaces the fresh
			// list created on the line before.
			MyApp.localHighscore = MyApp.localHighscore.FromSerialize(values);
			res = true;

		} catch (FileNotFoundException e1) {
			// No highscore file yet
		}

		return res;	
	}

	/**
	 * Loads the highscore file into local string variable
	 * @param fileIn
	 */
	private void loadFile(FileInputStream fileIn){
		// readLine strips line terminators, so a file of several lines is joined into one string
		// and an empty file yields an empty string. On an IOException the field keeps its previous
		// content.
		BufferedReader fileInBuffer = new BufferedReader(new InputStreamReader(fileIn));
		String zeile = null;
		String text = "";

		try {
			while(( zeile = fileInBuffer.readLine()) != null  ){
				text += zeile;
			}

			localHighscoreString = text;

		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				// Closing the reader also closes the wrapped FileInputStream.
				fileInBuffer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.buttonPushGlobal:

			// The dialog is opened before pushToPhp because both of its branches dismiss it.
			dialog = ProgressDialog.show(HighscoreActicity.this, "Pushing Data", "", true);
			pushToPhp();
			break;

		case R.id.buttonViewGlobal:
			// leaveClass is reported before switching, but this activity is not finished and stays
			// on the back stack.
			MyApp.leaveClass(getClass().getName());
			startActivity(new Intent(this, HighscoreGlobalActivity.class));
			break;

		case R.id.buttonBackLocal:
			// Same teardown as onBackPressed.
			list = null;
			local = null;
			adapter = null;
			handler = null;
			MyApp.leaveClass(getClass().getName());
			finish();
			break;
		default: break;
		}
	}

	/**
	 *  Pushes the first local highscore of the current month to the server
	 */
	public void pushToPhp(){
		// in is null if onCreate failed and empty if no score is from this month; in either case
		// nothing is sent.
		if(in != null && in.length >= 1){

			Runnable runnable = new Runnable() {


				@Override
				public void run() {
					// Network I/O runs on this worker thread, off the UI thread.
					HttpClient httpclient = new DefaultHttpClient();

					HttpPost httppost = new HttpPost("http://www.bubbles-scores.example/Apps/Bubbles/bubbles_highscore_save.php");
					try {
						// Add your data
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
						// Four form fields are sent URL-encoded: name, score, month string and the
						// score's hash, all taken from in[0].
						nameValuePairs.add(new BasicNameValuePair("username", in[0].getUsername()));
						nameValuePairs.add(new BasicNameValuePair("score",  (in[0].getScore() + "")));
						nameValuePairs.add(new BasicNameValuePair("month", in[0].getDate() + ""));
						nameValuePairs.add(new BasicNameValuePair("hash", in[0].getHash() + ""));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						// Execute HTTP Post Request
						HttpResponse response = httpclient.execute(httppost);

						// Whatever body the server returns is later shown to the user unchanged.
						res = EntityUtils.toString(response.getEntity());
					} catch (ClientProtocolException e) {
						res = "Try again later";
					} catch (IOException e) {
						res = "Try again later";
					}

					// The dialog and the toast must be touched on the UI thread, hence the post
					// through handler.
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							makeToast(res);
						}
					});
				}
			};

			new Thread(runnable).start();
		} else {
			// Shown directly on the UI thread, since no worker thread was started.
			Toast.makeText(this, "No Highscore available", Toast.LENGTH_LONG).show();
			dialog.dismiss();
		} 
	}

	/**
	 *  Pushes a local highscore to the server, this function uses the selectedHighscore variable
	 */
	public void pushSpecificToPhp(){
		// onContextItemSelected sets this static field, shared through MyApp, just before calling
		// here.
		if(MyApp.selectedHighscore == null){
			res = "Try again later";
			makeToast(res);
		} else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					HttpClient httpclient = new DefaultHttpClient();

					HttpPost httppost = new HttpPost("http://www.bubbles-scores.example/Apps/Bubbles/bubbles_highscore_save.php");
					try {
						// Add your data
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
						// selectedHighscore is read on the worker thread at send time, so if it is
						// reassigned before these lines run, the newer entry is sent.
						nameValuePairs.add(new BasicNameValuePair("username", MyApp.selectedHighscore.getUsername()));
						nameValuePairs.add(new BasicNameValuePair("score",  (String.valueOf(MyApp.selectedHighscore.getScore()) + "")));
						nameValuePairs.add(new BasicNameValuePair("month", MyApp.selectedHighscore.getDate() + ""));
						nameValuePairs.add(new BasicNameValuePair("hash", MyApp.selectedHighscore.getHash() + ""));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						// Execute HTTP Post Request
						HttpResponse response = httpclient.execute(httppost);

						res = EntityUtils.toString(response.getEntity());
					} catch (ClientProtocolException e) {
						res = "Try again later";
					} catch (IOException e) {
						res = "Try again later";
					}

					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							makeToast(res);
						}
					});
				}
			};

			new Thread(runnable).start();
		}
	}

	/**
	 * Long toast to display the server response in the runnable functions
	 * @param text
	 */
	public void makeToast(String text){
		// Must run on the UI thread; the push threads reach it only through handler.post.
		Toast.makeText(this, text,Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called: the references are cleared, leaveClass is reported
		// and finish closes the activity, just as the back button does in onClick.
		list = null;
		local = null;
		adapter = null;
		handler = null;
		MyApp.leaveClass(getClass().getName());

		finish();
	}

	@Override
	public void onDestroy(){
		// Releases the banner's views and resources before the activity goes away, and closes a
		// push's progress dialog so that its window goes with the activity.
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the highscore list gets this menu; other views keep what the superclass adds.
		if (v == list) {
			menu.setHeaderTitle(getString(R.string.title_activity_highscore_popup));
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.activity_highscore_acticity, menu);
		}		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For an ArrayAdapter, getItemId returns the position, so info.id is the pressed row and
		// indexes local directly; a long press on the third row gives id 2 and local[2].
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.push:
			tracker.sendEvent("ui_action", "button_press", "push_specific_button", null);
			// dispatch sends the queued event at once instead of waiting for the next periodic
			// upload.
			GAServiceManager.getInstance().dispatch();
			
			// The dialog is shown before the push starts, and the push's worker thread dismisses
			// it.
			dialog = ProgressDialog.show(HighscoreActicity.this, "Pushing Data", "", true);
			MyApp.selectedHighscore = local[(int) info.id];
			pushSpecificToPhp();
			return true;
		case R.id.share:
			tracker.sendEvent("ui_action", "button_press", "share_specific_button", null);
			GAServiceManager.getInstance().dispatch();
			MyApp.selectedHighscore = local[(int) info.id];

			String txt = "Hey! I scored " +MyApp.selectedHighscore.getScore() + " points in Bubbles! Try beat me! ;) https://play.google.com/store/apps/details?id=eu.meldezo.bubbles";

			// Hand the text over to an application with share functionality
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Bubbles");
			sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
			// createChooser lets the user pick the sharing app each time rather than using a
			// default.
			startActivity(Intent.createChooser(sendIntent, "Share via"));
			return true;
		case R.id.delete:
			tracker.sendEvent("ui_action", "button_press", "delete_specific_button", null);
			GAServiceManager.getInstance().dispatch();
			
			MyApp.selectedHighscore = local[(int) info.id];

			// The shared list is changed and written back first. The array and adapter are then
			// rebuilt, because the adapter holds the old array and later ids must index the new
			// one. The month's array loses the score too, so the push button no longer sends it.
			MyApp.localHighscore.getLocalHighscore().remove(MyApp.selectedHighscore);
			((MyApp)getApplication()).serializeHighscore();
			local = MyApp.localHighscore.getLocalHighscore().toArray(new Highscore[0]);
			ArrayList<Highscore> month = new ArrayList<Highscore>(Arrays.asList(in));
			// remove uses equals, so a score from another month leaves this copy unchanged.
			month.remove(MyApp.selectedHighscore);
			in = month.toArray(new Highscore[0]);
			adapter = new LazyAdapter(this, R.layout.row_layout_locale, local);

			list = (ListView) findViewById(R.id.localHighscoresLV);
			list.setAdapter(adapter);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Keeps a row's four text views and is attached to the row as its tag when the row is first
	 * inflated.
	 */
	static class HighscoreHolder{
		TextView rank;
		TextView username;
		TextView score;
		TextView month;
	}

	/**
	 * Binds each Highscore to one row of the given layout. It keeps its own reference to the array
	 * and the context, and the context has to be an Activity because getView casts it to get the
	 * inflater.
	 */
	public class LazyAdapter extends ArrayAdapter<Highscore> {
		public Context context;
		public int layoutResourceId;
		public Highscore data[] = null;

		public LazyAdapter(Context context, int layoutResourceId, Highscore[] data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Highscore high = null;
			HighscoreHolder holder = null;

			// A recycled convertView is reused as it is; only a new row is inflated, with
			// attachToRoot false so the list view adds the row itself.
			if(row == null){
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);

				holder = new HighscoreHolder();

				holder.rank = (TextView)row.findViewById(R.id.rank);
				holder.username = (TextView)row.findViewById(R.id.username);
				holder.score = (TextView)row.findViewById(R.id.score);
				holder.month = (TextView)row.findViewById(R.id.month);
				row.setTag(holder);
			}

			high = data[position];

			TextView rank = (TextView) row.findViewById(R.id.rank);
			TextView username = (TextView) row.findViewById(R.id.username);
			TextView score = (TextView) row.findViewById(R.id.score);
			TextView month = (TextView) row.findViewById(R.id.month);

			// The rank is the 1-based position followed by a dot, so position 0 shows "1."; it
			// follows the array's order.
			rank.setText(Integer.toString(position+1) + ".");
			username.setText(high.getUsername());
			score.setText(Integer.toString(high.getScore()));
			month.setText(high.getDate());

			return row;
		}
	}

	@Override
	protected void onStart() {
		// Paired with activityStop in onStop, so analytics records when this screen is visible.
		EasyTracker.getInstance().activityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}
}
