/*
 * Runs as a background poll over every service process the application holds. doInBackground walks
 * a snapshot of that list, fetches quotes for processes in state 2 and hands those in state 5 to
 * ServiceCheckDeliveryTask.checkDelivery. It then returns whether any process is still in either
 * state. onPostExecute runs on the main thread and posts one delayed restart; a static flag keeps
 * at most one restart pending however many runs finish. post and save are package-visible helpers:
 * post sends a form command for a process's job and returns the answer as a reader, and save
 * copies the rest of such an answer into a file.
 */
package com.mivoria.mobile.service.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.service.ServiceProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Polls the service server for the open processes and moves them on: quotes arrive (state 2 -> 3),
 * the deliverable is ready (5 -> 6). Polls again while a process waits.
 */
public class ServiceRemoteHub extends AsyncTask<Void, Void, Boolean> {
	public static final String URL_SERVICE = "https://www.contenthub.example/service/app/audio_service_process.php";
	/**
	 * Delay between polls in milliseconds: 60000 is one minute.
	 */
	private static final long POLL_INTERVAL = 60000;
	/**
	 * True while a delayed restart is posted. It is only read and written in onPostExecute and in
	 * the posted Runnable, and both run on the main thread.
	 */
	private static boolean scheduled = false;

	public static void start() {
		// A new task is built on every call because an AsyncTask instance can execute only once.
		new ServiceRemoteHub().execute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean waiting = false;
		// The loop iterates over a copy, so changes made to the application's list while it runs
		// don't disturb it.
		for (ServiceProcess p : new ArrayList<ServiceProcess>(CinixApplication.getInstance().getServiceProcesses())) {
			if (p.getState() == 2) {
				fetchQuotes(p);
			} else if (p.getState() == 5) {
				ServiceCheckDeliveryTask.checkDelivery(p);
			}
			// The state is read again after the calls above. A process that fetchQuotes moved to 3
			// no longer counts as waiting, while one whose poll failed stays at 2 and keeps the
			// polling alive.
			waiting |= p.getState() == 2 || p.getState() == 5;
		}
		return waiting;
	}

	@Override
	protected void onPostExecute(Boolean waiting) {
		// A restart is scheduled only when something still waits. With scheduled already true a
		// restart is pending, and a second one would double the polling rate.
		if (waiting && !scheduled) {
			scheduled = true;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					// The flag is cleared before start(), so the run it begins can schedule the
					// next poll.
					scheduled = false;
					start();
				}
			}, POLL_INTERVAL);
		}
	}

	/**
	 * Answer: a code line (0 quotes ready, 1 token invalid, 2 none yet), then
	 * "advance=..#tax=..#ack=..#" and one line a quote.
	 */
	private void fetchQuotes(ServiceProcess p) {
		try {
			BufferedReader rd = post(p, "quote");
			// Codes 1 and 2 return here and leave the process at state 2 for the next poll. An
			// empty answer makes readLine return null, the trim throws, and the catch below logs
			// it.
			if (!rd.readLine().trim().equals("0")) {
				return;
			}
			String ack = "";
			// The header is split at '#' and each pair is cut at its first '='. For example
			// "advance=30#tax=0.19#" gives the pairs advance=30 and tax=0.19, because split drops
			// the trailing empty string. Unknown names are ignored.
			for (String pair : rd.readLine().split("#")) {
				int equalPos = pair.indexOf("=");
				String what = pair.substring(0, equalPos);
				String value = pair.substring(equalPos + 1);
				if (what.equals("advance")) {
					p.setAdvancePaymentRatio(Integer.parseInt(value));
				} else if (what.equals("tax")) {
					p.setTaxRate(Double.parseDouble(value));
				} else if (what.equals("ack")) {
					// ack is parsed as a long and formatted with AudioUtils.dateFormatEvent. It
					// stays empty when the header has no ack pair.
					ack = AudioUtils.dateFormatEvent.format(Long.parseLong(value));
				}
			}
			String quotes = "";
			String line;
			while ((line = rd.readLine()) != null) {
				// Each remaining line is one quote and gets a trailing newline, so two quote lines
				// give "q1\nq2\n".
				quotes += line + "\n";
			}
			p.setQuotes(quotes);
			// The state moves to 3 only after the whole answer has been read. Any exception before
			// this point leaves the process at 2, to be polled again.
			p.setState(3);
			CinixApplication app = CinixApplication.getInstance();
			// The setting key carries the job id, so each process keeps its own deadline setting.
			app.getDataSource().insertOrUpdateSetting("service_process_quote_ack_deadline_" + p.getIdJob(), ack);
			app.getDataSource().updateServiceState(p);
		} catch (Exception e) {
			Log.d("cinix", "quote poll failed: " + e);
		}
	}

	/**
	 * Posts a command about the process's job to the service server; the answer starts with a
	 * code line.
	 */
	static BufferedReader post(ServiceProcess p, String cmd, String... pairs) throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(URL_SERVICE);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cmd", cmd));
		nameValuePairs.add(new BasicNameValuePair("token", p.getToken()));
		nameValuePairs.add(new BasicNameValuePair("job", "" + p.getIdJob()));
		// Extra arguments are taken two at a time as name and value. An odd last element is
		// dropped, so ("a","1","b") sends only a=1.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			nameValuePairs.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		// Form fields go out as UTF-8, and the reader below decodes the answer as UTF-8 too.
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		HttpResponse response = httpclient.execute(httppost);
		// The caller reads from this reader, starting with the code line.
		return new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	}

	/**
	 * Writes the rest of an answer to the named file in the download folder.
	 */
	static void save(BufferedReader rd, String name) throws Exception {
		// FileOutputStream replaces any existing file of that name under
		// ServiceProcess.getToPathRoot().
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(ServiceProcess.getToPathRoot(), name)),
				"UTF-8");
		String line;
		while ((line = rd.readLine()) != null) {
			// readLine strips line endings, so every line is rewritten with '\n'. CR LF endings
			// become LF, and the file always ends with a newline.
			out.write(line + "\n");
		}
		out.close();
	}
}
