/*
 * Runs one timed round of a bubble-tapping game on a grid of ImageViews, where each cell's state
 * lives in its view tag. spielStarten sets zeit to 60 and starts two background threads: one
 * counts zeit down each second, the other parks a bomb on a random cell, and both post view
 * changes through handler to the UI thread. onButtonClick scores each tap by tag and starts a Wait
 * thread that refills the tapped cell a few seconds later. When zeit runs out, gameOver opens
 * LogInActivity, whose result decides whether punkte is stored in MyApp.localHighscore and posted
 * to a server. onPause sets paused and opens PauseActivity, whose result resumes or ends the
 * round.
 */
package eu.meldezo.bubbles;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GameActivity extends Activity implements View.OnClickListener {

	private TableLayout spielbereich;
	/**
	 * Running score with no lower bound, since a broken bubble costs 2 and a bomb 10.
	 */
	private int punkte;
	/**
	 * Seconds left in the round; the timer thread and the tap handler both change it inside
	 * synchronized blocks that lock this activity.
	 */
	private int zeit;
	private Bitmap kaputt, ganz, watch, bomb, watchBad,ganz5;
	private FrameLayout flZeit;
	private Vibrator vibrator;
	private ViewGroup.LayoutParams lpZeit;
	private float masstab;
	private Handler handler;
	/**
	 * Polled by the background loops. over stays null until onCreate sets it to false, before any
	 * thread starts reading it.
	 */
	private volatile Boolean over, paused = false;
	private float volume;
	private Random bombRandom;
	TableRow tr;
	ImageView im;
	boolean loaded = false;
	private AdView adView;
	private Dialog dialog;
	private String res;
	// false once the player quits from the pause screen, so no highscore is saved
	boolean shouldSave = true;
	/**
	 * Time of the latest pause; refill timers compare it with their own start time to see whether
	 * a pause fell inside their sleep.
	 */
	private Date interruptDate;
	private AudioManager mAudioManager;
	/**
	 * Index order matters: 0 pops a bubble, 1 taps a broken one, 2 ticks in the last seconds, 3
	 * hits a bomb, 4 breaks a watch, 5 breaks a watchBad.
	 */
	private final int[] msoundIDs = {R.raw.platz, R.raw.wrong, R.raw.ticktick, R.raw.bomb, R.raw.cuckoo, R.raw.timebad};
	/**
	 * SoundPool ids for msoundIDs at the same index, filled in onCreate.
	 */
	private int[] mSoundPoolIDs;

	private SoundPool soundPool;
	ImageView imageView;
	/**
	 * Set once the tick sound starts and never cleared, so it plays at most once per activity.
	 */
	private Boolean isTicking = false;

	/**
	 * Every cell carries one of these strings as its tag; onButtonClick and the refill timers read
	 * and write them to track what the cell shows.
	 */
	final private String shouldTag = "ganz", notTag = "kaputt", primeTag = "ganz5", watchTag = "watch", bombTag="bomb", watchBadTag="watchBad";
	/**
	 * Cleared when the first bonus watch appears, so at most one appears per activity instance.
	 */
	private Boolean bonusTime;
	
	public GameActivity() {
		bonusTime = true;
		mSoundPoolIDs = new int[msoundIDs.length];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ingame);
		
		bombRandom = new Random();

		 // Later holds the server reply or an error text, shown as a toast.
		 res = "";

		MyApp.enterClass(this.getClass().getName());

		kaputt = BitmapFactory.decodeResource(getResources(),
				R.drawable.kaputt);
		ganz = BitmapFactory.decodeResource(getResources(), R.drawable.ganz);

		ganz5 = BitmapFactory.decodeResource(getResources(), R.drawable.ganz5);
		watch = BitmapFactory.decodeResource(getResources(), R.drawable.watch);
		bomb = BitmapFactory.decodeResource(getResources(), R.drawable.bomb);
		watchBad = BitmapFactory
				.decodeResource(getResources(), R.drawable.watchbad);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		flZeit = (FrameLayout) findViewById(R.id.bar_time);
		lpZeit = flZeit.getLayoutParams();
		over = false;

		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Up to 10 streams may play at once on the music stream, which setVolumeControlStream also
		// ties to the volume keys.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0); 

		// Loads the raw sounds from the last index down, keeping each pool id at its resource's
		// index.
		for (int i = msoundIDs.length; --i >= 0;) {
			mSoundPoolIDs[i] = soundPool.load(this, msoundIDs[i], 1);
		} 
		

		masstab = getResources().getDisplayMetrics().density;

		// zeit is still 0 here, so the label reads 0 and the bar has width 0 until spielStarten
		// sets zeit and redraws.
		TextView tvRunde = (TextView) findViewById(R.id.time);
		tvRunde.setText(Integer.toString(zeit));
		lpZeit.width = Math.round(masstab * zeit * 300 / 60);
		flZeit.setLayoutParams(lpZeit);

		// Created on the main thread, so runnables posted to it from the worker threads run where
		// views may be touched.
		handler = new Handler();

		// Ads
			// Create an ad.
			adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

			// Add the AdView to the view hierarchy.
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout2);
			layout.addView(adView);

			// Create an ad request.
			AdRequest adRequest = new AdRequest();

			// Start loading the ad in the background.
			adView.loadAd(adRequest);
		

		// Must be looked up before spielStarten, because the bomb thread reads rows from it as
		// soon as it starts.
		spielbereich = (TableLayout) findViewById(R.id.spielbereich);
		spielStarten();

	}

	private void spielStarten() {
		// zeit is set before the threads start; otherwise their loop condition zeit > 0 would fail
		// at once.
		punkte = 0;
		zeit = 60;
		bildschirmAktualisieren();

		starteRunde();
		starteBombe();
	}

	/**
	 * Counts down on its own thread so Thread.sleep does not block the UI.
	 */
	private void starteRunde() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				while (zeit > 0 && over == false) {

					// While paused the loop only polls every 100 ms, so no seconds are taken off.
					if (!paused) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						synchronized (GameActivity.this) { zeit--; }
						// Fires once zeit drops below 5, e.g. at 4, and plays the tick at the
						// current music volume.
						if (zeit < 5 && !isTicking) {
							
							volume = mAudioManager
									.getStreamVolume(AudioManager.STREAM_MUSIC);
							soundPool
									.play(mSoundPoolIDs[2],
											volume, volume, 1, 0, 1f);
							isTicking = true;
						}

						// Views may only change on the UI thread, so the redraw is posted rather
						// than called here.
						handler.post(new Runnable() {

							@Override
							public void run() {
								bildschirmAktualisieren();
							}
						});
					}

					else
					{
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {

						}
					}

				}

				// Only a round that ran out of time reaches gameOver; quitting or destroying sets
				// over first and skips it.
				if (over == false) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							gameOver();
						}
					});
				}
			}
		};

		new Thread(runnable).start();

	}

	/**
	 * Each pass picks a row 0–9 and a column 0–6, so spielbereich needs at least 10 rows of 7
	 * cells. The bomb shows for 2 s, then the cell becomes a plain ganz bubble whatever it held
	 * before, and 300 ms pass before the next bomb.
	 */
	private void starteBombe() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				while (zeit > 0 && over == false) {

					if (!paused) {

						int z = bombRandom.nextInt(10);
						final int zl = bombRandom.nextInt(7);
						
						// tr and imageView are fields, and the posted runnables read imageView
						// when they run, not when they are posted.
						tr = (TableRow) spielbereich.getChildAt(z);
						
						imageView = (ImageView) tr.getChildAt(zl);

						handler.post(new Runnable() {

							@Override
							public void run() {
								imageView.setImageBitmap(bomb);
								imageView.setTag(bombTag);
							
							}
						});
					
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						if(imageView != null)
							handler.post(new Runnable() {

								@Override
								public void run() {
									imageView.setImageBitmap(ganz);
									imageView.setTag(shouldTag);
								}
							});

						try {
							Thread.sleep(300);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

					}

					else
					{
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {

						}
					}

				}

			}
		};

		new Thread(runnable).start();

	}

	/**
	 * Setting over first stops both loops and blocks pending refills. When shouldSave is set, a
	 * missing or flagged highscore list is replaced by an empty HighscoreList, as is any list
	 * whose check throws, before LogInActivity is opened with request code 0.
	 */
	private void gameOver() {

		over = true;
				
		try{
			if (shouldSave) {
				if (MyApp.highscoreCorrupt || !((MyApp)getApplication()).localHighscoreExists()){
					MyApp.localHighscore = new HighscoreList();
					MyApp.highscoreCorrupt = false;
				}
			}
		}
		catch (Exception e) {
			MyApp.localHighscore = new HighscoreList();
		}
		Intent i = new Intent(this, LogInActivity.class);
		startActivityForResult(i, 0);
	}

	/**
	 * Request code 0 comes from LogInActivity after game over and 1 from PauseActivity. Any other
	 * result code reopens the same activity, so the player has to pick one of the listed choices.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {

			switch (resultCode) {

			// Highscore
			case 1:

					// Result 1 stores the score locally and also posts it; dialog has to be
					// assigned before pushToPhp, whose reply callback dismisses it and finishes
					// this activity.
					MyApp.localHighscore.AddScoreNSort(MyApp.username, punkte,
							null);

				dialog = ProgressDialog.show(this, "Pushing Data", "", true,
						false);
				
				pushToPhp();

				((MyApp)getApplication()).serializeHighscore();

				MyApp.leaveClass(this.getClass().getName());
				startActivity(new Intent(this, HighscoreActicity.class));

				break;

			case 2:
				
				// Result 2 keeps the score only in the local list and finishes at once.
				MyApp.localHighscore.AddScoreNSort(MyApp.username, punkte, null);
				
				((MyApp)getApplication()).serializeHighscore();
				
				MyApp.leaveClass(this.getClass().getName());
				finish();
				startActivity(new Intent(this, HighscoreActicity.class));

				break;

			default:
				Intent i = new Intent(this, LogInActivity.class);
				startActivityForResult(i, 0);
				break;
			}
		}

		if (requestCode == 1) {

			switch (resultCode) {

			// Fortsetzen
			case 1:
				// Clearing paused resumes both loops and releases refill timers waiting out the
				// pause.
				paused = false;
				break;

			// Quit
			case 2:
				// Clearing shouldSave and setting over ends the loops without reaching gameOver,
				// so the score is dropped.
				shouldSave = false;
				over = true;
				MyApp.leaveClass(this.getClass().getName());
				finish();
				break;

			default:
				Intent i = new Intent(this, PauseActivity.class);
				startActivityForResult(i, 1);
				break;
			}

		}

	}

	/**
	 * Must run on the UI thread. The bar is 5 dp per second, 300 dp at 60 s; e.g. zeit 30 at
	 * density 1.5 gives round(1.5 × 30 × 300 / 60) = 225 px.
	 */
	private void bildschirmAktualisieren() {

		TextView tvRunde = (TextView) findViewById(R.id.time);

		tvRunde.setText(Integer.toString(zeit));
		lpZeit.width = Math.round(masstab * zeit * 300 / 60);
		flZeit.setLayoutParams(lpZeit);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * v must be an ImageView tagged with a String.
	 */
	public void onButtonClick(View v) {

		final ImageView i = (ImageView) v;
		
		TextView tvPunkte = (TextView) findViewById(R.id.points);

			String tag = (String) i.getTag();
		

			// Taps after time runs out change nothing.
			if(zeit > 0)
			{

		volume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		final Random r = new Random();

		// Already broken bubble -> penalty
		if (tag.equals(notTag)) {

				// A broken bubble costs 2 points and stays broken; no refill timer is started for
				// it.
				punkte -= 2;
				
				if(MyApp.vibration)
				vibrator.vibrate(10);
				
				if(MyApp.sound){
				soundPool
				.play(mSoundPoolIDs[1],
						volume, volume, 1, 0, 1f);
				}

				tvPunkte.setText("Score: "
						+ Integer.toString(punkte));

		} else if (tag.equals(bombTag)) {

				// A bomb costs 10 points; the bomb thread, not this handler, restores the cell.
				punkte -= 10;
				
				if(MyApp.vibration)
				vibrator.vibrate(30);
				
				if(MyApp.sound){
				soundPool
				.play(mSoundPoolIDs[3],
						volume, volume, 1, 0, 1f);
				}

				tvPunkte.setText("Score: "
						+ Integer.toString(punkte));
				
		} else {

				// Each of the four following checks breaks the bubble and sets notTag; only the
				// effect differs: ganz +1 point, ganz5 +5 points, watch +5 s, watchBad −5 s. E.g.
				// a ganz5 tap at punkte 3 gives 8.
				if (tag.equals(shouldTag)) {
					i.setImageBitmap(kaputt);

					if(MyApp.vibration)
						vibrator.vibrate(10);

					if(MyApp.sound){
					soundPool
							.play(mSoundPoolIDs[0],
									volume, volume, 1, 0, 1f);
					}

					i.setTag(notTag);
					punkte++;
				}

				if (tag.equals(primeTag)) {
					i.setImageBitmap(kaputt);

					if(MyApp.vibration)
						vibrator.vibrate(10);

					if(MyApp.sound){
					soundPool
							.play(mSoundPoolIDs[0],
									volume, volume, 1, 0, 1f);
					}

					i.setTag(notTag);
					punkte += 5;
				}

				if (tag.equals(watchTag)) {
					i.setImageBitmap(kaputt);

					if(MyApp.vibration)
						vibrator.vibrate(10);

					if(MyApp.sound){
					soundPool
							.play(mSoundPoolIDs[4],
									volume, volume, 1, 0, 1f);
					}

					i.setTag(notTag);
					synchronized (this) { zeit += 5; }
				}

				if (tag.equals(watchBadTag)) {
					i.setImageBitmap(kaputt);

					if(MyApp.vibration)
						vibrator.vibrate(30);

					if(MyApp.sound){
					soundPool
							.play(mSoundPoolIDs[5],
									volume, volume, 1, 0, 1f);
					}

					i.setTag(notTag);
					synchronized (this) { zeit -= 5; }
				}

				// Redraws here because a watch or watchBad changes zeit.
				bildschirmAktualisieren();

				tvPunkte.setText("Score: "
						+ Integer.toString(punkte));

			// Timer to restore "ganz" picture

			final int w = r.nextInt(12) + 4;
			
			// Sleeps w seconds, then stretches the wait if a pause began meanwhile: it spins until
			// paused clears, then sleeps w*1000 minus the time from its start to the pause. E.g. w
			// = 10 and a pause 3000 ms after start add a 7000 ms sleep; date is then reset to now,
			// past interruptDate, so the loop ends.
			class Wait implements Runnable
			{
				
				int w;
				ImageView i;
				/**
				 * The refill code below uses this field, since it hides the outer r.
				 */
				Random r = new Random();

				Wait(int w, ImageView i) {
					this.w = w;
					this.i = i;
				}
				
				
				@Override
				public void run() {

					Boolean gotInterrupted = false;
					Date date = new Date();

					try {
						Thread.sleep(w*1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if(interruptDate != null && interruptDate.getTime() > date.getTime()){
						gotInterrupted = true;
						
						while(paused){
						}
					}
					
					if(gotInterrupted){
						while(interruptDate.getTime() > date.getTime()){
							try {
								Thread.sleep(Math.max(0, w*1000 - (interruptDate.getTime() - date.getTime())));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							date = new Date();
						}
					}

					// Skips the refill when the round ended during the wait.
					if(!over)
						handler.post(new Runnable() {

							@Override
							public void run() {
				
									// Each test draws a fresh number, so the chances chain: with
									// bonusTime still set, a watch needs 1 in 500 and zeit > 5,
									// then a watchBad 1 in 50 with zeit > 10, then ganz5 1 in 5 of
									// what remains, else ganz.
									if (bonusTime) {

										// 1/500 chance for a bonus hourglass
										if (r.nextInt(500) == 23  && zeit > 5) {
											i.setTag(watchTag);
											i.setImageBitmap(watch);

											bonusTime = false;

											// About 2 s later, with the same pause stretching as
											// Wait, the cell is set back to ganz whatever it shows
											// then.
											Runnable runnable = new Runnable() {

												@Override
												public void run() {

													Boolean gotInterrupted = false;
													Date date = new Date();

													try {
														Thread.sleep(2000);
													} catch (InterruptedException e1) {
														e1.printStackTrace();
													}

													if (interruptDate != null
															&& interruptDate.getTime() > date
																	.getTime()) {
														gotInterrupted = true;

														while (paused) {
														}
													}

													if (gotInterrupted) {
														while (interruptDate
																.getTime() > date
																.getTime()) {
															try {
																Thread.sleep(Math.max(0, 2000 - (interruptDate
																		.getTime() - date
																		.getTime())));
															} catch (InterruptedException e) {
																e.printStackTrace();
															}

															date = new Date();
														}
													}

													handler.post(new Runnable() {

														@Override
														public void run() {
															i.setTag(shouldTag);
															i.setImageBitmap(ganz);

														}
													});

												}
											};

											Thread t = new Thread(runnable);
											t.start();
										}

										// 1/50 chance for a "bad" hourglass
										else if (r.nextInt(50) == 1 && zeit > 10) {
											i.setTag(watchBadTag);
											i.setImageBitmap(watchBad);

											// The watchBad cell likewise reverts to ganz after
											// about 2 s.
											Runnable runnable = new Runnable() {

												@Override
												public void run() {

													Boolean gotInterrupted = false;
													Date date = new Date();

													try {
														Thread.sleep(2000);
													} catch (InterruptedException e1) {
														e1.printStackTrace();
													}

													if (interruptDate != null
															&& interruptDate.getTime() > date
																	.getTime()) {
														gotInterrupted = true;

														while (paused) {
														}
													}

													if (gotInterrupted) {
														while (interruptDate
																.getTime() > date
																.getTime()) {
															try {
																Thread.sleep(Math.max(0, 2000 - (interruptDate
																		.getTime() - date
																		.getTime())));
															} catch (InterruptedException e) {
																e.printStackTrace();
															}

															date = new Date();
														}
													}

													handler.post(new Runnable() {

														@Override
														public void run() {
															i.setTag(shouldTag);
															i.setImageBitmap(ganz);

														}
													});

												}
											};

											Thread t = new Thread(runnable);
											t.start();
										} else if (r.nextInt(5) == 4) {
											i.setTag(primeTag);
											i.setImageBitmap(ganz5);
										} else {
											i.setTag(shouldTag);
											i.setImageBitmap(ganz);
										}
									} else {
										// Once the bonus watch has been used, only watchBad, ganz5
										// and ganz can appear, with the same odds and zeit limit.
										if (r.nextInt(50) == 1 && zeit > 10) {
											i.setTag(watchBadTag);
											i.setImageBitmap(watchBad);

											Runnable runnable = new Runnable() {

												@Override
												public void run() {

													Boolean gotInterrupted = false;
													Date date = new Date();

													try {
														Thread.sleep(2000);
													} catch (InterruptedException e1) {
														e1.printStackTrace();
													}

													if (interruptDate != null
															&& interruptDate.getTime() > date
																	.getTime()) {
														gotInterrupted = true;

														while (paused) {
														}
													}

													if (gotInterrupted) {
														while (interruptDate
																.getTime() > date
																.getTime()) {
															try {
																Thread.sleep(Math.max(0, 2000 - (interruptDate
																		.getTime() - date
																		.getTime())));
															} catch (InterruptedException e) {
																e.printStackTrace();
															}

															date = new Date();
														}
													}

													handler.post(new Runnable() {

														@Override
														public void run() {
															i.setTag(shouldTag);
															i.setImageBitmap(ganz);

														}
													});

												}
											};

											Thread t = new Thread(runnable);
											t.start();
										} else if (r.nextInt(5) == 4) {
											i.setTag(primeTag);
											i.setImageBitmap(ganz5);
										} else {
											i.setTag(shouldTag);
											i.setImageBitmap(ganz);
										}

									}

							}
						});

			      }
			
			}
			
			// Each scored tap starts its own timer thread.
			Thread t = new Thread(new Wait(w, i));
			t.start();
			
		}
			}
	}

	/**
	 * Network work runs on a new thread, off the UI thread. It sends username, score, month and
	 * the score check string as form fields; the reply body, or "Try again later" on an I/O error,
	 * is shown as a toast before the activity finishes.
	 */
	public void pushToPhp() {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						"http://www.bubbles.example/Apps/Bubbles/bubbles_highscore_save.php");

				try {
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							4);
					nameValuePairs.add(new BasicNameValuePair("username",
							MyApp.username));
					nameValuePairs.add(new BasicNameValuePair("score", ""
							+ punkte));
					nameValuePairs.add(new BasicNameValuePair("month", ""
							+ Highscore.createDate()));
					// Same value Highscore.createHash gives: the score mod 23 as text.
					nameValuePairs.add(new BasicNameValuePair("hash", ""
							+ Highscore.createHash(punkte)));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response;

					response = httpclient.execute(httppost);

					res = EntityUtils.toString(response.getEntity());

				} catch (ClientProtocolException e) {
					res = "Try again later";
				} catch (IOException e) {
					res = "Try again later";
				}

				// The toast and dismissal must run on the UI thread; dialog is the progress dialog
				// set in onActivityResult.
				handler.post(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();

						makeToast(res);

						finish();

					}

				});
			}
		};

		Thread t = new Thread(runnable);
		t.start();

	}
	
	public void makeToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();

	}
	
	/**
	 * The guard stops a second pause screen: onPause runs again when PauseActivity covers this
	 * one, and after game over when LogInActivity does. Each new pause records interruptDate
	 * before setting paused.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		
		if(!paused && !over){
		interruptDate = new Date();
		
		paused = true;
		Intent i = new Intent(this, PauseActivity.class);
		startActivityForResult(i, 1);
		
		}
		
		
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Back opens the pause screen instead of closing the round.
	 */
	@Override
	public void onBackPressed() {

		onPause();
	}

	@Override
	public void onDestroy() {

		// Setting over ends both loops and stops pending refills from touching views.
		over = true;
		// lets the bubble timers that wait out a pause end with the round
		paused = false;

		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
		// Sounds cannot play after release; the loops are ended by over above.
		soundPool.release();
		if (dialog != null)
			dialog.dismiss();
		
		super.onDestroy();

		
	}
	
	@Override
	protected void onStart() {
		// Analytics session tracking for this screen.
		EasyTracker.getInstance().activityStart(this);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

}
