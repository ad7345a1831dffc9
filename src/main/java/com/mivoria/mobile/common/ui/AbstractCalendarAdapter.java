package com.mivoria.mobile.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.util.AudioUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * A month grid: a row of weekday names from Sunday on, blank cells up to the first day, then the
 * days, each with an image that subclasses show on chosen days.
 */
public abstract class AbstractCalendarAdapter extends BaseAdapter {
	private Context context;
	private Calendar month;

	public AbstractCalendarAdapter(Context c, Calendar monthCalendar) {
		context = c;
		month = (Calendar) monthCalendar.clone();
		month.set(Calendar.DATE, 1);
		AudioUtils.clearFields(month);
	}

	private int getFirstDayPosition() {
		return 7 + AudioUtils.convertWeekDayToIndex(month.get(Calendar.DAY_OF_WEEK));
	}

	@Override
	public int getCount() {
		return getFirstDayPosition() + month.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @return the day of the cell, null for a weekday name or a blank cell
	 */
	@Override
	public Calendar getItem(int position) {
		if (position < getFirstDayPosition()) {
			return null;
		}
		Calendar day = (Calendar) month.clone();
		day.set(Calendar.DATE, position - getFirstDayPosition() + 1);
		return day;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.calendar_day,
				parent, false);
		Calendar day = getItem(position);
		TextView tv = (TextView) view.findViewById(R.id.textViewDay);
		if (position < 7) {
			tv.setText(new DateFormatSymbols().getShortWeekdays()[Calendar.SUNDAY + position]);
		} else {
			tv.setText(day == null ? "" : "" + day.get(Calendar.DATE));
		}
		ImageView iv = (ImageView) view.findViewById(R.id.imageViewMark);
		iv.setImageResource(getImageResourceId());
		iv.setVisibility(day != null && isImageVisible(day) ? View.VISIBLE : View.INVISIBLE);
		return view;
	}

	protected abstract int getImageResourceId();

	protected abstract boolean isImageVisible(Calendar day);
}
