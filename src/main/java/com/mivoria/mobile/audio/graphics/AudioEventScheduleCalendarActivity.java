/*
 * Shows one month in a grid, built by AudioCalendarAdapter from the month field. The previous and
 * next buttons move the month by one and rebuild the adapter. A tapped day becomes a date string
 * in AudioUtils.dateFormat: in pick-date mode it is returned as the result, otherwise it opens
 * that day's view.
 */
package com.mivoria.mobile.audio.graphics;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.ui.CommonActionBarActivity;

import java.util.Calendar;

/**
 * A month of the schedule, with the record mark on days with entries. A tapped day opens its day
 * view; in pick_date mode (extras "pick_date", "date" as a long) it is returned as the "date"
 * string instead.
 */
public class AudioEventScheduleCalendarActivity extends CommonActionBarActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Any instant inside the month shown; only its year and month matter for the grid title.
	 */
	private Calendar month = Calendar.getInstance();
	private boolean pickDate;
	private GridView grid;
	private AudioCalendarAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_calendar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		pickDate = getIntent().getBooleanExtra("pick_date", false);
		// Without a "date" extra the current time is kept, so the current month opens.
		month.setTimeInMillis(getIntent().getLongExtra("date", month.getTimeInMillis()));
		grid = (GridView) findViewById(R.id.gridViewCalendar);
		grid.setOnItemClickListener(this);
		findViewById(R.id.buttonPrev).setOnClickListener(this);
		findViewById(R.id.buttonNext).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The grid is rebuilt on every resume, so marks reflect events changed on a screen opened
		// from here.
		showMonth();
	}

	private void showMonth() {
		((TextView) findViewById(R.id.textViewMonth)).setText(DateFormat.format("yyyy/MM", month));
		adapter = new AudioCalendarAdapter(this, month);
		grid.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// Calendar.add keeps the month right even when the day cannot exist: from the 31st, one
		// month back lands on the 30th of a 30-day month.
		month.add(Calendar.MONTH, v.getId() == R.id.buttonPrev ? -1 : 1);
		showMonth();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Calendar day = adapter.getItem(position);
		// The adapter can return null for a cell; tapping such a cell does nothing.
		if (day == null) {
			return;
		}
		// The result goes back as a formatted string, while the incoming "date" extra is a long.
		String date = AudioUtils.dateFormat.format(day.getTime());
		if (pickDate) {
			setResult(RESULT_OK, new Intent().putExtra("date", date));
			finish();
		} else {
			startActivity(new Intent(this, AudioDayViewActionBarActivity.class).putExtra("date", date));
		}
	}
}
