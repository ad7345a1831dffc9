/*
 * Starts the stub server and opens the launcher screen so that its contents can be read from
 * standard output; it asserts nothing. The recordings are copied before the activity is built, so
 * the screen's first listing already includes them. The main looper is idled so that queued work
 * has finished before anything is printed. print walks the view tree depth-first, adding two
 * spaces of indent per level.
 */
package com.mivoria.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivoria.mobile.audio.graphics.AudioMainActivity;
import com.mivoria.mobile.audio.util.AudioUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app under Robolectric with the stub server and prints what the launcher shows. The
 * .wav files of the folder named by -Daudio.dir are put in the app's audio dir first. No test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		stubserver.StubServer.start();
		String from = System.getProperty("audio.dir");
		// Without the audio.dir property the array is empty and nothing is copied.
		File[] files = from == null ? new File[0] : new File(from).listFiles();
		File dir = new File(AudioUtils.getAudioDir(RuntimeEnvironment.getApplication()));
		for (File file : files) {
			if (file.getName().endsWith(".wav")) {
				File to = new File(dir, file.getName());
				// COPY_ATTRIBUTES keeps the file times. Without REPLACE_EXISTING, a file of the
				// same name already in the audio dir makes the copy throw.
				Files.copy(file.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		AudioMainActivity activity = Robolectric.buildActivity(AudioMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("menu: " + menu.getItem(i).getTitle());
		}
	}

	private static void print(View view, String indent) {
		// Returning here skips the whole subtree, so texts inside a hidden container are not
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped so that only views showing something produce a line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
