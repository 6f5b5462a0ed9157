/*
 * Carries one enter or leave usage event and sends it as a form-encoded HTTP POST when run; MyApp
 * runs each one on its own thread. The constructor captures the class name, the app-wide id and
 * the current time in milliseconds, so the event time is when it was created, not when it was
 * sent. run posts four fields: date, class, id and enterLeave.
 */
package eu.meldezo.bubbles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Statistic implements Runnable {

	private String activeClass;
	private String id;
	private String enterLeave;
	private Date date = new Date();
	private Long milliDate;

	public Statistic(String _activeClass,String _enterLeave)
	{
		activeClass = _activeClass;
		// The id is copied at construction, so a later change to MyApp.id does not affect this
		// event.
		id = MyApp.id;
		milliDate = date.getTime();
		enterLeave = _enterLeave;
	}

	@Override
	public void run() {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(
				"http://www.bubbles-stats.example/Apps/Bubbles/bubbles_statistics_save.php");
		// Network and protocol errors are swallowed. The event is lost, with no retry. The client's
		// connection is closed either way.
		try {
			// The capacity of 4 matches the four fields. UrlEncodedFormEntity encodes them as
			// name=value pairs joined by "&", for example "date=123&...&enterLeave=Enter".
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("date", milliDate.toString()));
			nameValuePairs
			.add(new BasicNameValuePair("class", activeClass));
			nameValuePairs
			.add(new BasicNameValuePair("id", id));
			nameValuePairs
			.add(new BasicNameValuePair("enterLeave", enterLeave));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Execute HTTP Post Request
			httpclient.execute(httppost);

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			// Shutting down the connection manager releases this one-off client's connections,
			// whether the request succeeded or failed.
			httpclient.getConnectionManager().shutdown();
		}
	}

}
