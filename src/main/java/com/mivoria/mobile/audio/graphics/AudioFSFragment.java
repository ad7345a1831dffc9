package com.mivoria.mobile.audio.graphics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.async.AudioMultipleFileCopyTask;
import com.mivoria.mobile.audio.backend.AudioInfo;
import com.mivoria.mobile.audio.backend.AudioRecordService;
import com.mivoria.mobile.audio.model.AudioFSAdapter;
import com.mivoria.mobile.audio.util.AudioFSComparator;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.LVModelItem;
import com.mivoria.mobile.common.LVModelObjectItem;
import com.mivoria.mobile.common.LVModelSectionItem;
import com.mivoria.mobile.common.RuntimeUpdator;
import com.mivoria.mobile.common.async.RuntimeUpdatorTimerTask;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.common.ui.AdFrontFragment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;

/**
 * Lists the files in the audio directory, grouped under day headers by creation time. In choose
 * mode a tap returns the path to the calling activity; otherwise it opens AudioOperationActivity.
 * Multi-selection drives an action bar for delete and share.
 */
public class AudioFSFragment extends AdFrontFragment implements
		AdapterView.OnItemClickListener, RuntimeUpdator, View.OnClickListener {
	public static final String ARG_BOOLEAN_CHOOSE_FILE = "choose_file";
	private ListView lvFS;
	private Timer timerUpdator;
	private AudioFSComparator comparator;
	private boolean chooseFile;

	private ArrayList<LVModelItem> listItems;
	private HashMap<String, AudioInfo> mapAudioInfos;
	private CinixDataSource ds;
	private File curFile;
	private String curParent;

	private Dialog dialogProgress;
	private static final int SHARE_MULTIPLE_FILE_CODE = 11;
	private AudioFSAdapter curAdapter;
	private LinearLayout actionBar;

	private HashMap<String, Boolean> mapSharedFiles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		chooseFile = false;
		curParent = AudioUtils.getAudioDir(getActivity());
		curFile = null;
		if (getArguments() != null) {
			chooseFile = getArguments().getBoolean(ARG_BOOLEAN_CHOOSE_FILE,
					false);
		}

		ds = CinixApplication.getInstance().getDataSource();
		mapAudioInfos = new HashMap<String, AudioInfo>();
		comparator = new AudioFSComparator(mapAudioInfos);
		listItems = new ArrayList<LVModelItem>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.audio_fs_main, container, false);
		lvFS = (ListView) view.findViewById(R.id.listViewChannelFS);
		lvFS.setOnItemClickListener(this);
		lvFS.setEmptyView(view.findViewById(R.id.textViewEmpty));
		curAdapter = new AudioFSAdapter(getActivity(), listItems);
		curAdapter.setFragment(this);
		lvFS.setAdapter(curAdapter);

		actionBar = (LinearLayout) view
				.findViewById(R.id.linearLayoutActionBar);
		actionBar.setVisibility(View.GONE);
		Button btDelete = (Button) view.findViewById(R.id.buttonDelete);
		Button btShare = (Button) view.findViewById(R.id.buttonShare);
		btDelete.setOnClickListener(this);
		btShare.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateItems();

		timerUpdator = new Timer();
		// Refreshes every 5 seconds after a 5 second delay. onPause cancels the timer, so nothing
		// ticks while the fragment is hidden.
		timerUpdator.schedule(new RuntimeUpdatorTimerTask(this), 5000, 5000);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (timerUpdator != null) {
			timerUpdator.cancel();
			timerUpdator = null;
		}
	}

	public HashMap<String, AudioInfo> getMapAudioInfos() {
		return mapAudioInfos;
	}

	public void updateItems() {
		curParent = AudioUtils.getAudioDir(getActivity());
		// get all the audios info from database
		mapAudioInfos.clear();
		// The map is cleared and refilled rather than replaced because the comparator holds this
		// same instance.
		ds.readAllAudioInfos(mapAudioInfos);

		File parent = new File(curParent);
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				return !file.isDirectory();
			}
		};
		File[] files = parent.listFiles(fileFilter);
		// listFiles returns null when the directory can't be read. The list then keeps its
		// previous items.
		if (files == null) {
			Toast.makeText(getActivity(),
					"No permission to open " + curParent, Toast.LENGTH_SHORT)
					.show();
		} else {
			sortAfterCreationTime(files);
			curAdapter.notifyDataSetChanged();
		}
	}

	// sort after create time: today, yesterday, other dates
	private void sortAfterCreationTime(File[] files) {
		listItems.clear();
		if (files.length == 0) {
			return;
		}

		ArrayList<File> listFiles = new ArrayList<File>(Arrays.asList(files));
		Collections.sort(listFiles, comparator);

		Calendar cal = Calendar.getInstance();
		AudioUtils.clearFields(cal);
		// The "today" header is added up front and removed below if no file falls on today.
		listItems.add(new LVModelSectionItem(getResources().getString(
				R.string.today)));
		long start = cal.getTimeInMillis();
		int numRecords = 0;
		AudioInfo audioInfo;
		for (int i = 0; i < listFiles.size(); i++) {
			File file = listFiles.get(i);
			audioInfo = mapAudioInfos.get(file.getAbsolutePath());
			if (audioInfo == null) {
				// A file with no database row gets one. Its creation time is taken as last
				// modified time minus audio duration, since a recording is written until it ends.
				int id = ds
						.insertAudioInfo(file.getAbsolutePath(),
								file.lastModified()
										- AudioUtils.getAudioDuration(file));
				audioInfo = ds.selectAudioInfoById(id);
				mapAudioInfos.put(file.getAbsolutePath(), audioInfo);
			}
			long time;
			// Falls back to the file's own time if the inserted row could not be read back.
			if (audioInfo != null) {
				time = audioInfo.getCreateTime();
			} else {
				time = file.lastModified();
			}
			if (time < cal.getTimeInMillis()) {
				// Drops the previous header when it got no files, so no empty section is shown.
				if (numRecords == 0) {
					listItems.remove(listItems.size() - 1);
				}
				cal.setTimeInMillis(time);
				AudioUtils.clearFields(cal);
				// A day start exactly 24 hours before today's start is labelled "yesterday"; any
				// other day shows its date.
				if (start - cal.getTimeInMillis() == 24 * 3600 * 1000) {
					listItems.add(new LVModelSectionItem(getResources()
							.getString(R.string.yesterday)));
				} else {
					// Calendar months are zero-based, hence the +1.
					String title = cal.get(Calendar.YEAR) + "-"
							+ AudioUtils.fillString(cal.get(Calendar.MONTH) + 1)
							+ "-" + AudioUtils.fillString(cal.get(Calendar.DATE));
					listItems.add(new LVModelSectionItem(title));
				}
				numRecords = 0;
			}
			listItems.add(new LVModelObjectItem(file));
			numRecords++;
		}

		listFiles.clear();
	}

	public void showActionBar() {
		actionBar.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		actionBar.startAnimation(animation);
	}

	public void hideActionBar() {
		actionBar.setVisibility(View.GONE);
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(500);
		actionBar.startAnimation(animation);

	}

	public File getCurFile() {
		return curFile;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		LVModelObjectItem entry = (LVModelObjectItem) listItems.get(position);
		curFile = (File) entry.getObject();

		if (chooseFile) {
			Intent data = new Intent();
			data.putExtra("file_name", curFile.getAbsolutePath());
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), AudioOperationActivity.class);
			intent.putExtra("cur_file", curFile.getAbsolutePath());
			startActivity(intent);
		}
	}

	@Override
	public void refresh() {
		// The timer thread can't touch views, so the update runs on the UI thread. It only runs
		// near the top of the list, so a user who has scrolled is not jumped back.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (lvFS.getFirstVisiblePosition() <= 1) {
					updateItems();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonDelete:
			final HashMap<String, Boolean> mapSelectedFiles = curAdapter
					.getMapSelectedFiles();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			alertDialogBuilder.setTitle(R.string.delete);
			alertDialogBuilder
					.setMessage(
							"Delete selected "
									+ mapSelectedFiles.size()
									+ (mapSelectedFiles.size() == 1 ? " file?"
											: " files?"))
					.setCancelable(true)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									String recordedPath = null;
									for (String path : mapSelectedFiles
											.keySet()) {
										// The file currently being recorded is never deleted.
										if (path.equals(AudioRecordService
												.getCurFilePath())) {
											recordedPath = path;
											continue;
										}
										// delete the file and its audio info
										File file = new File(path);
										file.delete();
										ds.deleteAudioInfo(mapAudioInfos
												.get(path));
										mapAudioInfos.remove(path);
									}
									mapSelectedFiles.clear();
									if (recordedPath != null) {
										File file = new File(recordedPath);
										int index = file.getName().indexOf(".");
										Toast.makeText(
												getActivity(),
												"Can't deleted file being recorded : "
														+ file.getName()
																.substring(0,
																		index),
												Toast.LENGTH_LONG).show();
										// The recorded file is put back into the selection after
										// the clear, so it stays selected and the action bar stays
										// shown.
										mapSelectedFiles.put(recordedPath,
												true);
									} else {
										hideActionBar();
									}
									updateItems(); // force update
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// do nothing
								}
							});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			break;
		case R.id.buttonShare:
			if (mapSharedFiles == null) {
				mapSharedFiles = new HashMap<String, Boolean>();
			} else {
				mapSharedFiles.clear();
			}
			// With the external directory the selected files are shared in place. Otherwise an
			// async task copies them first and reports back through the handleShare methods.
			if (AudioUtils.isExtAudioDirEnabled()) {
				// validate
				for (String path : curAdapter.getMapSelectedFiles().keySet()) {
					// The current path is skipped only while the record service is running.
					if (CinixApplication.getInstance().getAudioContainer()
							.isRecordServiceRunning()
							&& path.equals(AudioRecordService.getCurFilePath())) {
						continue;
					}
					mapSharedFiles.put(path, true);
				}
				if (mapSharedFiles.size() > 0) {
					handleShareSendOut();
				} else {
					Toast.makeText(getActivity(), "No valid files to share",
							Toast.LENGTH_LONG).show();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				View view = getActivity()
						.getLayoutInflater()
						.inflate(R.layout.audio_sharing_multiple_files, null);
				builder.setView(view);
				dialogProgress = builder.create();
				dialogProgress.show();
				Log.d("cinix", "click share");
				// validation will finish within the async task
				AudioMultipleFileCopyTask task = new AudioMultipleFileCopyTask();
				task.setFragment(this);
				ArrayList<String> list = new ArrayList<String>(curAdapter
						.getMapSelectedFiles().keySet());
				task.execute(list);
				Log.d("cinix", "task executed : " + list.size());
			}
			break;
		case R.id.buttonShowMap:
			Intent intentMap = new Intent();
			intentMap.setClass(getActivity(), AudioMapActivity.class);
			startActivity(intentMap);
			break;
		}
	}

	/**
	 * Called by the copy task for each file. Only a non-null target with result "1" is added to
	 * the share set.
	 */
	public void handleShareProgressUpdate(String from, String to, String result) {
		if (dialogProgress != null) {
			Log.d("cinix", "update: " + from);
			TextView tvHint = (TextView) dialogProgress
					.findViewById(R.id.textViewHint);
			File file = new File(from);
			tvHint.setText(file.getName());
			if (to != null) {
				if (result.equalsIgnoreCase("1")) {
					mapSharedFiles.put(to, true);
				}
			}
		}
	}

	/**
	 * The dialog check means this only acts after a share started from this fragment.
	 */
	public void handleSharePostExecute(boolean succ) {
		if (dialogProgress != null) {
			Log.d("cinix", "post execute");
			dialogProgress.dismiss();
			if (mapSharedFiles.size() > 0) {
				handleShareSendOut();
			} else {
				Toast.makeText(getActivity(),
						"No valid files to share, esp. the file being recorded",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends every collected path as a file Uri in one ACTION_SEND_MULTIPLE chooser.
	 */
	private void handleShareSendOut() {
		Intent intentShare = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intentShare.setType("application/octet-stream");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String path : mapSharedFiles.keySet()) {
			uris.add(Uri.fromFile(new File(path)));
		}
		intentShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		startActivityForResult(
				Intent.createChooser(intentShare, "Send multiple recordings"),
				SHARE_MULTIPLE_FILE_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SHARE_MULTIPLE_FILE_CODE) {
			// Only success is reported; cancel and other results are silent.
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(getActivity(),
						"Sharing multiple recordings succeeded",
						Toast.LENGTH_LONG).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
