/*
 * Robolectric tests of the content hub features against the in-process stub server; the tests read
 * and change its static ContentHub state directly. setUp starts the stub, makes every AsyncTask
 * run on the calling thread and writes a short wav into the app's audio directory. Uploads go
 * either through the real operation and upload screens or straight through
 * AudioUploadPearlTask.uploadAudio. The other tests cover listening, likes, tags, settings and the
 * mapping of answer codes to messages. Tests take the pearl count before acting, or use the id
 * that upload returns, instead of fixed ids.
 */
package com.mivoria.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.content.AudioPearlActivity;
import com.mivoria.mobile.audio.content.AudioPearlTagActivity;
import com.mivoria.mobile.audio.content.AudioUploadActivity;
import com.mivoria.mobile.audio.content.async.AudioReadSettingTask;
import com.mivoria.mobile.audio.content.async.AudioReadTagTask;
import com.mivoria.mobile.audio.content.async.AudioUploadPearlTask;
import com.mivoria.mobile.audio.content.bean.AudioTag;
import com.mivoria.mobile.audio.graphics.AudioOperationActivity;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.database.CinixDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stubserver.ContentHub;

@RunWith(RobolectricTestRunner.class)
public class ContentHubTest {
	/**
	 * A user token that the stub hub accepts: uploads made with it are stored.
	 */
	private static final String ALICE = "5f2c9a71";
	private File wav;

	@Before
	public void setUp() throws Exception {
		stubserver.StubServer.start();
		// Runnable::run makes the background work of each execute() run synchronously. Idling the
		// main looper then delivers onPostExecute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The recording sits in the app's audio dir, so the screens that take a cur_file path can
		// open it.
		wav = Wav.write(new File(AudioUtils.getAudioDir(RuntimeEnvironment.getApplication())), "morning.wav", 1000, 0);
	}

	private String upload(String title, String comment) {
		new AudioUploadPearlTask(null).uploadAudio(ALICE, "2", title, comment, "audio/wav", wav.getPath(), "1000");
		// The returned id is the pearl count after the upload, and the tests read the new pearl
		// back by that key.
		return "" + ContentHub.pearls.size();
	}

	/** Opens the operation screen on the recording, its upload action and sends with the token. */
	private AudioUploadActivity uploadFromOperationScreen(String token) {
		// The token is stored under the setting key that the upload screen reads before it sends.
		CinixApplication.getInstance().getDataSource().insertOrUpdateSetting(CinixDataSource.SETTING_KEY_TOOL_RECORD_USER_TOKEN, token);
		AudioOperationActivity operation = Robolectric.buildActivity(AudioOperationActivity.class,
				new Intent().putExtra("cur_file", wav.getPath())).setup().get();
		// The click only starts an intent. The upload activity is built from that intent, so it
		// receives the same extras.
		operation.findViewById(R.id.buttonUpload).performClick();
		AudioUploadActivity upload = Robolectric.buildActivity(AudioUploadActivity.class,
				shadowOf(operation).getNextStartedActivity()).setup().get();
		upload.findViewById(R.id.buttonUploadPearl).performClick();
		// Idling delivers the upload's onPostExecute, which shows the toast and, on success,
		// finishes the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return upload;
	}

	@Test
	public void uploadWithKnownToken() throws Exception {
		int before = ContentHub.pearls.size();
		assertEquals(true, uploadFromOperationScreen(ALICE).isFinishing());
		assertEquals("Uploaded to the content hub", ShadowToast.getTextOfLatestToast());
		// before + 1 is the key of the pearl this upload added.
		ContentHub.Pearl pearl = ContentHub.pearls.get("" + (before + 1));
		// the token and the recording go over TLS
		assertEquals("alice morning 1000 morning.wav true",
				pearl.user + " " + pearl.title + " " + pearl.duration + " " + pearl.fileName + " " + pearl.secure);
		// The stored audio must match the local file byte for byte.
		assertArrayEquals(Files.readAllBytes(wav.toPath()), pearl.audio);
	}

	@Test
	public void uploadWithUnknownTokenIsRefused() {
		int before = ContentHub.pearls.size();
		uploadFromOperationScreen("0000");
		assertEquals("The content hub does not know your user token", ShadowToast.getTextOfLatestToast());
		assertEquals(before, ContentHub.pearls.size());
	}

	@Test
	public void listenLikeAndDislikeCountOnTheServer() {
		String id = upload("Rain", "");
		// The view link must resolve to AudioPearlActivity through the manifest's intent filters,
		// as a tapped link would.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.contenthub.example/pearl?id=" + id));
		assertEquals(AudioPearlActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		AudioPearlActivity activity = Robolectric.buildActivity(AudioPearlActivity.class, link).setup().get();
		activity.findViewById(R.id.buttonLike).performClick();
		activity.findViewById(R.id.buttonLike).performClick();
		activity.findViewById(R.id.buttonDislike).performClick();
		ContentHub.Pearl pearl = ContentHub.pearls.get(id);
		// Opening the screen counts one listen. Two like clicks give 2, so a second click does not
		// take the like back, and one dislike gives 1.
		assertEquals("1 2 1", pearl.listens + " " + pearl.likes + " " + pearl.dislikes);
	}

	@Test
	public void tagsShowWithCounts() {
		String id = upload("Birds at dawn", "Dawn birds, birds!");
		AudioPearlActivity pearl = Robolectric.buildActivity(AudioPearlActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.contenthub.example/pearl?id=" + id))).setup().get();
		pearl.findViewById(R.id.buttonTags).performClick();
		AudioPearlTagActivity tags = Robolectric.buildActivity(AudioPearlTagActivity.class,
				shadowOf(pearl).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) tags.findViewById(R.id.listViewTags);
		String shown = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown += list.getAdapter().getItem(i) + ";";
		}
		// Tags are counted over the title and comment together, case ignored, and listed in
		// alphabetical order: birds occurs three times, dawn twice and at once.
		assertEquals("at (1);birds (3);dawn (2);", shown);
	}

	@Test
	public void settingReadsBack() {
		AudioReadSettingTask task = new AudioReadSettingTask(null);
		assertEquals("1", task.readSetting(ContentHub.SETTING_UPLOAD_ENABLED));
		// An unknown key reads back as the string invalid, not as null.
		assertEquals("invalid", task.readSetting("no_such_key"));
	}

	@Test
	public void uploadAnswerCodesAndTheirMessages() {
		AudioUploadPearlTask task = new AudioUploadPearlTask(null);
		String path = wav.getPath();
		// This token yields the same-token error code.
		assertEquals(AudioUploadPearlTask.ERROR_CODE_FAIL_REMOTE_MORE_USER_WITH_SAME_TOKEN,
				task.uploadAudio("8d41e0b3", "2", "t", "", "audio/wav", path, "1000"));
		assertEquals(AudioUploadPearlTask.ERROR_CODE_FAIL_REMOTE_QUERY_ERROR,
				task.uploadAudio(ALICE, "2", "t", "", "audio/wav", path, "long"));
		// The switch is set back in finally, so a failing assert doesn't leave uploads disabled
		// for the tests that follow.
		ContentHub.settings.put(ContentHub.SETTING_UPLOAD_ENABLED, "0");
		try {
			assertEquals(AudioUploadPearlTask.ERROR_CODE_FAIL_REMOTE_PEARL_UPLOAD_DISABLED,
					task.uploadAudio(ALICE, "2", "t", "", "audio/wav", path, "1000"));
		} finally {
			ContentHub.settings.put(ContentHub.SETTING_UPLOAD_ENABLED, "1");
		}

		AudioUploadActivity activity = Robolectric.buildActivity(AudioUploadActivity.class,
				new Intent().putExtra("cur_file", path)).setup().get();
		activity.findViewById(R.id.buttonUploadPearl).performClick();
		// With no token stored, the click stops at this dialog and does not upload.
		assertEquals("No user token is stored. Sign in first.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Each code has its own message; 99 matches none of the others and gets the generic one.
		// None of the codes finishes the screen.
		int[] codes = { 3, 4, 9, 7, 99 };
		String[] messages = { "Your user token is held by several users", "The content hub could not store the recording",
				"Uploads to the content hub are disabled", "The content hub can't be reached", "Upload failed" };
		for (int i = 0; i < codes.length; i++) {
			activity.finishUpload(codes[i]);
			assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(false, activity.isFinishing());
	}

	@Test
	public void tagLinesParse() {
		// Worked example: the title splits at '#', '&', ':' and spaces, and lower-cases. C# and F#
		// become c and f, and the two 2s count as one tag with count 2.
		String id = upload("C# & F# live: 2 x 2", "");
		ArrayList<AudioTag> tags = new ArrayList<AudioTag>();
		new AudioReadTagTask(null).readTags(tags, id);
		assertEquals("2=2 c=1 f=1 live=1 x=1", join(tags));
		tags.clear();
		// titles and comments are sent as UTF-8
		String gull = upload("Möwe", "");
		new AudioReadTagTask(null).readTags(tags, gull);
		// The umlaut survives both in the stored title and in the lower-cased tag.
		assertEquals("Möwe möwe=1", ContentHub.pearls.get(gull).title + " " + join(tags));
		tags.clear();
		// An id the stub doesn't have leaves the list empty rather than throwing.
		new AudioReadTagTask(null).readTags(tags, "999999");
		assertEquals(0, tags.size());

		AudioPearlTagActivity activity = Robolectric.buildActivity(AudioPearlTagActivity.class,
				new Intent().putExtra("id", id)).setup().get();
		// null is passed as a failed read, which shows the error toast.
		activity.displayTags(null);
		assertEquals("The tags can't be read", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds tag=count pairs separated by single spaces, in list order.
	 */
	private static String join(ArrayList<AudioTag> tags) {
		String s = "";
		for (AudioTag tag : tags) {
			s += (s.isEmpty() ? "" : " ") + tag.getTag() + "=" + tag.getCount();
		}
		return s;
	}
}
