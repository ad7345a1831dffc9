/*
 * Reads the tags of the pearl named by the "id" extra with AudioReadTagTask, which hands the
 * result back through displayTags.
 */
package com.mivoria.mobile.audio.content;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.content.async.AudioReadTagTask;
import com.mivoria.mobile.audio.content.bean.AudioTag;
import com.mivoria.mobile.common.ui.AdFrontActivity;

import java.util.ArrayList;

/**
 * The tags of one content hub pearl (the "id" extra) with their counts.
 */
public class AudioPearlTagActivity extends AdFrontActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_pearl_tag);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		new AudioReadTagTask(this).execute(getIntent().getStringExtra("id"));
	}

	/**
	 * Null means the tags could not be read and shows a toast; an empty list just shows an empty
	 * list. Each tag appears as, for example, "rock (3)".
	 */
	public void displayTags(ArrayList<AudioTag> listTags) {
		if (listTags == null) {
			Toast.makeText(this, R.string.tags_not_read, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<String> lines = new ArrayList<String>();
		for (AudioTag tag : listTags) {
			lines.add(tag.getTag() + " (" + tag.getCount() + ")");
		}
		((ListView) findViewById(R.id.listViewTags)).setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, lines));
	}
}
