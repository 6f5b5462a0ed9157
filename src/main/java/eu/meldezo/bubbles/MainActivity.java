/*
 * Runs the main menu. On creation it registers with MyApp, loads the saved settings from a private
 * file when any MyApp setting is still null, and adds a banner ad. Each time it resumes it fetches
 * a news text on a worker thread and posts it, or an error message, to the scrolling text view on
 * the UI thread. The buttons open the tip, game, highscore and settings screens. When tips are on,
 * the game starts only after TipActivity returns the matching result code.
 */
package eu.meldezo.bubbles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity implements View.OnClickListener
{
	private InputStream is; 
	View.OnClickListener oncl;
	String error;
	Handler handler;
	private String newsText;
	private AdView adView;
	LinearLayout linearLayout1;
	DisplayMetrics dm;
	ScrollTextView news;
	
	/**
	 * Settings file inside the app-private directory DIR. It holds one value per line: username,
	 * sound, vibration, tips.
	 */
	private final String FILE_CONFIGS = "config.bin";
	private final String DIR = "data";
	private File file, dir;
	String res;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		MyApp.enterClass(this.getClass().getName());
		
		if (MyApp.username == null || MyApp.sound == null || MyApp.vibration == null || MyApp.tips == null)
            loadProperties();

		handler = new Handler();

		news = (ScrollTextView)findViewById(R.id.scrolltext);
		news.setTextColor(Color.BLACK);
		
		
		
		// Invoke the Advertising Request
		// Create the adView
	    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    // Look up the AdView as a resource and load a request.
	    
	    LinearLayout layout = (LinearLayout)findViewById(R.id.LinLAdMain);
	    layout.addView(adView);
	    AdRequest adRequest = new AdRequest();
	    adView.loadAd(adRequest);
	}

	@Override
	protected void onResume(){
		// onResume also runs after onCreate, so this one call fetches the news on a fresh start too.
		getNews();
		super.onResume();
	}
	
	/**
	 * The worker thread and the runnable it posts share res and error through fields. Both are
	 * reset at the start of each run.
	 */
	public void getNews(){
		Thread t;
		class getData implements Runnable{
			public getData(){}
			
			public void run() {
				res = "";
				error = "";
				try
				{
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost("http://www.bubbles-highscores.example/Apps/Bubbles/bubbles_get_news.php");
					HttpResponse response = httpClient.execute(httpPost);
					HttpEntity entity = response.getEntity();
					// A non-200 status records the error but still reads the body. Because error
					// is then not empty, the runnable shows the message instead of the body.
					if(response.getStatusLine().getStatusCode() != 200)
						error = "Couldn't load news. Try again later.";
					is = entity.getContent();
				}catch(Exception e){
					error = "Couldn't load news. Try again later.";
				}
				
				//convert response to string
				try{
					// If the request failed, reading is throws here and the same message is
					// recorded. The lines are joined without separators, so the news shows as one
					// line.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is),8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						sb.append(line);
					}
					is.close();
					res=sb.toString();
				}catch(Exception e){
					error = "Couldn't load news. Try again later.";
				}

				// Every outcome ends with text set and scrolling started on the UI thread,
				// followed by error being cleared.
				handler.post(new Runnable(){
					
					@Override
					public void run() {
						
						if(error == ""){
							newsText = res;
							news.setText(res);
							news.startScroll();
						}else{
							newsText = error;
							news.setText(newsText);
							news.startScroll();
						}
						error = "";
					}
				});
			}
		}
		t = new Thread(new getData());
		t.start();
		
	}
	
	/**
	 * Returns false when the file is missing or unreadable. In every case, settings still null
	 * afterwards receive defaults: sound on, vibration off, tips on. The username is taken from
	 * the first line as-is and is null for an empty file.
	 */
	public boolean loadProperties(){
		boolean success = true;
		// read from file
		dir = this.getDir(DIR, Context.MODE_PRIVATE);
		file = new File(dir, FILE_CONFIGS);
		try {
			FileInputStream fileIn = new FileInputStream(file);
			BufferedReader fileInBuffer = new BufferedReader(new InputStreamReader(fileIn));
			String s = null;
			// username on the first line, followed by sound, vibration and tips
			
			try{
				s = fileInBuffer.readLine();
				MyApp.username = s;
				
				s = fileInBuffer.readLine();
				if(s != null){
					// Boolean.valueOf yields true only for "true", ignoring case. Any other text,
					// or a missing vibration line (null), yields false.
					MyApp.sound = Boolean.valueOf(s);
					s = fileInBuffer.readLine();
					MyApp.vibration = Boolean.valueOf(s);
				}
				
				s = fileInBuffer.readLine();
				if(s != null)
					MyApp.tips = Boolean.valueOf(s);
				
			}catch(IOException e){
				e.printStackTrace();
				success = false;
			}finally{
				// Runs after both a full read and a failed read, so a partly read file still ends
				// with every setting set.
				if(MyApp.sound == null)
					MyApp.sound = true;
				
				if(MyApp.vibration == null)
					MyApp.vibration = false;
				
				if(MyApp.tips == null)
					MyApp.tips =  true;
				
				try {
					fileInBuffer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			success = false;
			
			if(MyApp.sound == null)
				MyApp.sound = true;
			
			if(MyApp.vibration == null)
				MyApp.vibration = false;
			
			if(MyApp.tips == null)
				MyApp.tips =  true;
		}
		return success;
	}

	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.play:
			MyApp.leaveClass(this.getClass().getName());
			if(MyApp.tips){
				// Request code 1 is paired with onActivityResult, which starts the game only if
				// TipActivity finishes with result code 1.
				startActivityForResult(new Intent(this,TipActivity.class), 1);
			}else{
				startActivity(new Intent(this,GameActivity.class));
			}
			break;
		case R.id.button2:
			MyApp.leaveClass(this.getClass().getName());
			startActivity(new Intent(this,HighscoreActicity.class));
			break;
		case R.id.button3:
			MyApp.leaveClass(this.getClass().getName());
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);

	  // The result code is compared with the request code, so only a result of 1 from the tip
	  // screen leads on to GameActivity.
	  if (resultCode == requestCode) {  
		  startActivity(new Intent(this,GameActivity.class));
	  }
	}
	
	@Override
	public void onBackPressed()
	{
		MyApp.leaveClass(this.getClass().getName());
		this.finish();
	}
	
	@Override
	// releases the ad view before the activity goes away
	public void onDestroy(){
		if (adView != null) {
	        adView.removeAllViews();
	        adView.destroy();
	    }
		super.onDestroy();
		// Asks the VM for a garbage collection once the activity is torn down.
		System.gc();
		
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
