/*
 * Provides an editing screen for one audio event: it loads an existing event or prepares a new one
 * from intent extras, fills date, time, title and repeat controls, and on the save action
 * validates the fields and writes the event to the data source. The date and time fields share
 * `etWaitForResult`, which records which field opened a picker so the picked value returns to it.
 * Repeat settings live in plain fields (`repeatType`, `repeatEvery`, `repeatByMonth`,
 * `repeatEndType`) and in Boolean tags on the weekday buttons, all kept current by click handlers.
 * Subclasses supply the event type, the calendar activity, extra view setup and a hook that
 * adjusts the event before its config is built.
 */
package com.mivoria.mobile.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.backend.AudioEvent;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Base activity for editing an audio event.
 */
public abstract class AbstractEventEditActivity extends CommonActionBarActivity
{
	/**
	 * Null until save in create mode; on save a new event is created here, so a later save in the
	 * same activity takes the update path.
	 */
	protected AudioEvent curEvent;
	private EditText etFromDate;
	private EditText etFromTime;
	private EditText etToDate;
	private EditText etToTime;
	private CheckBox cbEnabled;
	private EditText etTitle;
	/**
	 * Read from the stored event or the "task_id" extra (-1 when absent); subclasses may use it.
	 */
	protected int idTask;
	private CheckBox cbRepeat;
	private LinearLayout panelRepeat;
	private Spinner spinnerRepeatType;
	/**
	 * Spinner position 0 to 6 while repeat is on (0 daily, 4 weekly, 5 monthly, 6 yearly); the
	 * value 9 means no repeat.
	 */
	private int repeatType;
	/**
	 * Always the spinner position plus one, so it ranges from 1 to 30.
	 */
	private int repeatEvery;
	private TableRow rowRepeatEvery;
	private TextView tvRepeatEveryUnit;
	private TableRow rowRepeatOn;
	private TableRow rowRepeatBy;
	/**
	 * True when repeating by day of month, stored on the event as repeat-by 0; false is stored as
	 * 1.
	 */
	private boolean repeatByMonth;
	private EditText etRepeatStart;
	private RadioGroup rgRepeatBy;
	private RadioButton rbRepeatEndNever;
	private RadioButton rbRepeatEndAfter;
	private RadioButton rbRepeatEndOn;
	private EditText etRepeatEndAfter;
	private EditText etRepeatEndOn;

	/**
	 * 0 ends never, 1 ends after a count, 2 ends on a date; the same codes are stored on the
	 * event.
	 */
	private int repeatEndType;
	/**
	 * Index 0 is Sunday through 6 for Saturday; each button's tag holds a Boolean for whether that
	 * day is selected, and a null tag counts as unselected.
	 */
	private ArrayList<Button> listWeekButtons;
	/**
	 * Reference day for the repeat section, taken from the "date" extra or the current time; it
	 * seeds the repeat start, the default end-on date and the preselected weekday.
	 */
	private long date;
	/**
	 * The field that opened the last date or time picker and receives its result.
	 */
	private EditText etWaitForResult;

	/**
	 * Held in a field so the OK and Cancel handlers of the time dialog can dismiss it.
	 */
	private Dialog dialog;
	/**
	 * Audio format of the event, from the stored event, the "format" extra, or
	 * AudioUtils.getAudioFormat(0) as fallback.
	 */
	protected String format;

	private String title;

	/**
	 * Start and end of the event in epoch milliseconds; the time picker seeds from them and the
	 * save action recomputes them from the text fields.
	 */
	private long from;
	private long to;
	/**
	 * Request code that onActivityResult matches to recognise a date pick.
	 */
	private static final int PICK_DATE_CODE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit_event);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		cbEnabled = (CheckBox) findViewById(R.id.checkBoxEnabled);
		etFromDate = (EditText) findViewById(R.id.editTextFromDate);
		etFromTime = (EditText) findViewById(R.id.editTextFromTime);
		etToDate = (EditText) findViewById(R.id.editTextToDate);
		etToTime = (EditText) findViewById(R.id.editTextToTime);
		etTitle = (EditText) findViewById(R.id.editTextTitle);
		cbRepeat = (CheckBox) findViewById(R.id.checkBoxRepeat);

		if (getIntent() != null)
		{
			// Ids above zero select edit mode; a missing extra gives -1, so zero and negative ids
			// all fall into create mode.
			int id = getIntent().getIntExtra("id", -1);
			// not create mode
			if (id > 0)
			{
				// Fields of the loaded event overwrite only enabled, title, task and format here;
				// its repeat settings are applied further down once the repeat views exist.
				curEvent = CinixApplication.getInstance().getDataSource().selectAudioEvent(id);
				cbEnabled.setChecked(curEvent.isEnabled());
				title = curEvent.getName();
				idTask = curEvent.getIdTask();
				format = curEvent.getFormat();
			}
			// create mode
			else
			{
				// A null curEvent is the create-mode marker checked later in this method and on
				// save.
				curEvent = null;
				cbEnabled.setChecked(true);
				title = getIntent().getStringExtra("title");
				if (title == null)
				{
					title = "";
				}
				// Title and format get non-null fallbacks because the title is measured for the
				// cursor position below.
				idTask = getIntent().getIntExtra("task_id", -1);
				format = getIntent().getStringExtra("format");
				if (format == null)
				{
					format = AudioUtils.getAudioFormat(0);
				}
			}
			// Both default to the current time, so a new event opened with no extras starts with
			// from equal to to, which save rejects until one is changed.
			from = getIntent().getLongExtra("from", System.currentTimeMillis());
			to = getIntent().getLongExtra("to", System.currentTimeMillis());
		}
		// wrong input
		else
		{
			finish();
		}

		// Dates use yyyy/MM/dd and times kk:mm; save joins them with a space and parses them back
		// through AudioUtils.dateFormatEvent.
		etFromDate.setText(DateFormat.format("yyyy/MM/dd", from));
		etFromTime.setText(DateFormat.format("kk:mm", from));
		etToDate.setText(DateFormat.format("yyyy/MM/dd", to));
		etToTime.setText(DateFormat.format("kk:mm", to));
		etTitle.setText(title);

		// Moves the cursor to the end of the prefilled text.
		etFromTime.setSelection(etFromTime.getText().length());
		etToTime.setSelection(etFromTime.getText().length());
		etTitle.setSelection(title.length());

		// Each picker listener first stores its own field in etWaitForResult, because the picker
		// and its result handler read that field to know where the value belongs.
		etFromDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				etWaitForResult = etFromDate;
				requestPickDate();
			}
		});
		etToDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				etWaitForResult = etToDate;
				requestPickDate();
			}
		});
		etFromTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				etWaitForResult = etFromTime;
				requestPickTime();
			}
		});
		etToTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				etWaitForResult = etToTime;
				requestPickTime();
			}
		});

		// --- setup repeat
		panelRepeat = (LinearLayout) findViewById(R.id.repeat_config);
		// The repeat panel starts hidden; the repeat checkbox handling below decides whether it is
		// shown.
		panelRepeat.setVisibility(View.GONE);
		rowRepeatEvery = (TableRow) findViewById(R.id.tableRowRepeatEvery);
		rowRepeatOn = (TableRow) findViewById(R.id.tableRowRepeatOn);
		rowRepeatBy = (TableRow) findViewById(R.id.tableRowRepeatBy);
		tvRepeatEveryUnit = (TextView) findViewById(R.id.textViewRepeatEveryUnit);
		etRepeatStart = (EditText) findViewById(R.id.editTextRepeatStart);
		rgRepeatBy = (RadioGroup) findViewById(R.id.radioGroupRepeatBy);
		rbRepeatEndNever = (RadioButton) findViewById(R.id.radioRepeatEndNever);
		rbRepeatEndAfter = (RadioButton) findViewById(R.id.radioRepeatEndAfter);
		rbRepeatEndOn = (RadioButton) findViewById(R.id.radioRepeatEndOn);
		etRepeatEndAfter = (EditText) findViewById(R.id.editTextRepeatEndAfter);
		etRepeatEndOn = (EditText) findViewById(R.id.editTextRepeatEndOn);

		Calendar cal = Calendar.getInstance();
		// An explicit "date" extra replaces this default of now.
		date = cal.getTimeInMillis();
		if(getIntent() != null)
		{
			date = getIntent().getLongExtra("date", date);
		}

		// spinner repeat type
		spinnerRepeatType = (Spinner) findViewById(R.id.spinnerRepeatType);
		// The list order fixes the meaning of repeatType: positions 0 to 6 are the codes used by
		// updateGUI and stored on the event.
		ArrayList<String> listRepeatType = new ArrayList<String>();
		listRepeatType.add(getString(R.string.daily));
		listRepeatType.add(getString(R.string.every_1to5));
		listRepeatType.add(getString(R.string.every_135));
		listRepeatType.add(getString(R.string.every_24));
		listRepeatType.add(getString(R.string.weekly));
		listRepeatType.add(getString(R.string.monthly));
		listRepeatType.add(getString(R.string.yearly));

		ArrayAdapter<String> adapterRepeatType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				listRepeatType);
		adapterRepeatType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerRepeatType.setAdapter(adapterRepeatType);
		// weekly by default
		repeatType = 4;
		spinnerRepeatType.setSelection(4);
		// Changing the type both records the position and refreshes which repeat rows are visible.
		spinnerRepeatType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				repeatType = pos;
				updateGUI();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// spinner repeat every
		Spinner spinnerRepeatEvery = (Spinner) findViewById(R.id.spinnerRepeatEvery);
		ArrayList<Integer> listRepeatEvery = new ArrayList<Integer>();
		// Offers intervals from 1 to 30.
		for (int i = 1, max = 30; i <= max; i++)
		{
			listRepeatEvery.add(Integer.valueOf(i));
		}

		ArrayAdapter<Integer> adapterRepeatEvery = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item,
				listRepeatEvery);
		adapterRepeatEvery.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerRepeatEvery.setAdapter(adapterRepeatEvery);
		spinnerRepeatEvery.setSelection(0);
		repeatEvery = 1;
		spinnerRepeatEvery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Position 0 means every 1 unit, so pos 2 stores an interval of 3.
				repeatEvery = pos + 1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// These two buttons are looked up here, after the spinners, and declared as fields further
		// down the class.
		rbRepeatByDayOfMonth = (RadioButton) findViewById(R.id.radioRepeatByDayOfMonth);
		rbRepeatByDayOfWeek = (RadioButton) findViewById(R.id.radioRepeatByDayOfWeek);
		// Starts with day-of-month chosen so the repeat-by choice has a checked button before any
		// stored setting is applied.
		rbRepeatByDayOfMonth.performClick();

		// Buttons are added Sunday first, matching the indices that repeatOn strings and
		// convertWeekDayToIndex refer to.
		listWeekButtons = new ArrayList<Button>();
		listWeekButtons.add((Button) findViewById(R.id.buttonSun));
		listWeekButtons.add((Button) findViewById(R.id.buttonMon));
		listWeekButtons.add((Button) findViewById(R.id.buttonTue));
		listWeekButtons.add((Button) findViewById(R.id.buttonWed));
		listWeekButtons.add((Button) findViewById(R.id.buttonThu));
		listWeekButtons.add((Button) findViewById(R.id.buttonFri));
		listWeekButtons.add((Button) findViewById(R.id.buttonSat));

		// repeat start date
		etRepeatStart.setText(AudioUtils.dateFormat.format(date));

		// preselect the weekday button of the date
		cal.setTimeInMillis(date);
		// Calendar.SUNDAY through SATURDAY map to list indices 0 through 6; a Wednesday date, for
		// example, selects index 3.
		int weekday = cal.get(Calendar.DAY_OF_WEEK);
		Button b = null;
		switch (weekday)
		{
			case Calendar.SUNDAY:
				b = listWeekButtons.get(0);
				break;
			case Calendar.MONDAY:
				b = listWeekButtons.get(1);
				break;
			case Calendar.TUESDAY:
				b = listWeekButtons.get(2);
				break;
			case Calendar.WEDNESDAY:
				b = listWeekButtons.get(3);
				break;
			case Calendar.THURSDAY:
				b = listWeekButtons.get(4);
				break;
			case Calendar.FRIDAY:
				b = listWeekButtons.get(5);
				break;
			case Calendar.SATURDAY:
				b = listWeekButtons.get(6);
				break;
		}
		// performClick runs the toggle in handleOnClick, turning the button's tag true and its
		// background blue.
		if (b != null)
		{
			b.performClick();
		}

		// The repeat start field reuses the same date picker as the event dates.
		etRepeatStart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				etWaitForResult = etRepeatStart;
				requestPickDate();
			}
		});

		// repeat end mode
		repeatEndType = 1;
		// End-after is the default end mode, with a count of 10 and the matching state of the
		// other two controls set by hand.
		rbRepeatEndNever.setChecked(false);
		rbRepeatEndAfter.setChecked(true);
		rbRepeatEndOn.setChecked(false);
		etRepeatEndOn.setEnabled(false);
		etRepeatEndOn.setFocusable(false);

		etRepeatEndAfter.setText("10");
		// 30L keeps the product in long arithmetic: 30 * 24 * 60 * 60 * 1000 is 2,592,000,000,
		// which exceeds the int maximum of 2,147,483,647.
		etRepeatEndOn.setText(AudioUtils.dateFormat.format(date + 30L * 24 * 60 * 60 * 1000));
		etRepeatEndOn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				etWaitForResult = etRepeatEndOn;
				requestPickDate();
			}
		});

		// --- event repeat config, if any
		if (curEvent != null)
		{
			// Any stored repeat type other than 9 means the event repeats.
			if (curEvent.getRepeatType() != 9)
			{
				// Setting unchecked and then clicking leaves the box checked, so its click
				// handling runs in the repeat-on state.
				cbRepeat.setChecked(false);
				cbRepeat.performClick();

				// setup gui
				spinnerRepeatType.setSelection(curEvent.getRepeatType());
				// Stored intervals start at 1 while spinner positions start at 0, so an interval
				// of 3 selects position 2.
				spinnerRepeatEvery.setSelection(curEvent.getRepeatEvery() - 1);

				// Days listed in repeatOn as "i," are clicked; every other day is first forced to
				// true so its click leaves it unselected and grey.
				for (int i = 0; i < listWeekButtons.size(); i++)
				{
					if (curEvent.getRepeatOn().contains("" + i + ","))
					{
						listWeekButtons.get(i).performClick();
					}
					else
					{
						listWeekButtons.get(i).setTag(Boolean.valueOf(true));
						listWeekButtons.get(i).performClick();
					}
				}

				// Repeat-by 0 is day of month and anything else is day of week, mirroring how save
				// stores repeatByMonth.
				if (curEvent.getRepeatBy() == 0)
				{
					rbRepeatByDayOfMonth.performClick();
				}
				else
				{
					rbRepeatByDayOfWeek.performClick();
				}

				// The repeat start is stored as epoch milliseconds and shown in the yyyy/MM/dd
				// form that save parses back.
				etRepeatStart.setText(DateFormat.format("yyyy/MM/dd", curEvent.getRepeatStart()));

				// The end parameter is a string: the repeat count for type 1, and epoch
				// milliseconds for type 2, which is parsed back to a date here.
				switch (curEvent.getRepeatEndType())
				{
					case 0:
						rbRepeatEndNever.performClick();
						break;
					case 1:
						rbRepeatEndAfter.performClick();
						etRepeatEndAfter.setText(curEvent.getRepeatEndParam());
						break;
					case 2:
						rbRepeatEndOn.performClick();
						etRepeatEndOn.setText(DateFormat.format("yyyy/MM/dd", Long.parseLong(curEvent
								.getRepeatEndParam())));
						break;
				}
			}
			// existing event without repeat: repeat unchecked
			else
			{
				// Checked first so the click leaves the box unchecked and the repeat panel hidden.
				cbRepeat.setChecked(true);
				cbRepeat.performClick();
			}
		}
		// new event: repeat unchecked
		else
		{
			// Same checked-then-click sequence as above, so a new event starts without repeat.
			cbRepeat.setChecked(true);
			cbRepeat.performClick();
		}
		
		// Subclass views are set up last, once all base fields and views are ready.
		initGUI();
	}

	/**
	 * Opens the calendar activity in pick mode, seeded with the date already in the waiting field;
	 * the answer arrives in onActivityResult.
	 */
	private void requestPickDate()
	{
		Intent intent = new Intent();
		intent.setClass(this, getCalendarActivityClass());
		intent.putExtra("pick_date", true);
		// Falls back to the reference date when the field's text does not parse.
		long pickedDate = date;
		try
		{
			pickedDate = AudioUtils.dateFormat.parse(etWaitForResult.getText().toString().trim()).getTime();
		}
		catch (Exception e)
		{

		}

		intent.putExtra("date", pickedDate);
		startActivityForResult(intent, PICK_DATE_CODE);
	}

	/**
	 * Shows a 24-hour time picker dialog for whichever time field is waiting and writes the chosen
	 * time both to that field and to from or to.
	 */
	private void requestPickTime()
	{
		View view = getLayoutInflater().inflate(R.layout.audio_pick_time, null);
		final TimePicker tp = (TimePicker) view.findViewById(R.id.timePickerTime);
		tp.setIs24HourView(true);
		final Calendar cal = Calendar.getInstance();
		// Any field other than etFromTime is treated as the end time.
		cal.setTimeInMillis(etWaitForResult == etFromTime ? from : to);
		// The picker starts at the current from or to value, not at the text in the field.
		tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(cal.get(Calendar.MINUTE));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		// The dialog is built from the inflated layout, whose own OK and Cancel buttons close it.
		dialog = builder.create();
		Button buttonOK = (Button) view.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ends editing in the picker before its hour and minute are read.
				tp.clearFocus();
				// Only hour and minute change; the calendar keeps the day of from or to.
				cal.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
				cal.set(Calendar.MINUTE, tp.getCurrentMinute());

				if (etWaitForResult == etFromTime)
				{
					from = cal.getTimeInMillis();
				}
				else
				{
					to = cal.getTimeInMillis();
				}

				// The field shows the new time in the same kk:mm form that save parses.
				etWaitForResult.setText(DateFormat.format("kk:mm", cal));

				dialog.dismiss();
			}
		});
		Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Shows only the repeat rows that apply to repeatType, and for weekly also selects the weekday
	 * of the from time.
	 */
	private void updateGUI()
	{
		// Codes 1 to 3 are fixed day patterns, so no interval, weekday or repeat-by row is shown
		// for them.
		switch (repeatType)
		{
			case 0:
				rowRepeatEvery.setVisibility(View.VISIBLE);
				tvRepeatEveryUnit.setText(R.string.days);
				rowRepeatOn.setVisibility(View.GONE);
				rowRepeatBy.setVisibility(View.GONE);
				break;
			case 1:
			case 2:
			case 3:
				rowRepeatEvery.setVisibility(View.GONE);
				rowRepeatOn.setVisibility(View.GONE);
				rowRepeatBy.setVisibility(View.GONE);
				break;
			case 4:
				rowRepeatEvery.setVisibility(View.VISIBLE);
				tvRepeatEveryUnit.setText(R.string.weeks);
				rowRepeatOn.setVisibility(View.VISIBLE);
				rowRepeatBy.setVisibility(View.GONE);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(from);
				// convertWeekDayToIndex turns the Calendar weekday of from into an index of
				// listWeekButtons.
				Button b = listWeekButtons.get(AudioUtils.convertWeekDayToIndex(cal.get(Calendar.DAY_OF_WEEK)));
				// Setting the tag to false first makes the following click always end selected,
				// even if the day was already on.
				b.setTag(false);
				b.performClick();
				break;
			case 5:
				rowRepeatEvery.setVisibility(View.VISIBLE);
				tvRepeatEveryUnit.setText(R.string.months);
				rowRepeatOn.setVisibility(View.GONE);
				rowRepeatBy.setVisibility(View.VISIBLE);
				break;
			case 6:
				rowRepeatEvery.setVisibility(View.VISIBLE);
				tvRepeatEveryUnit.setText(R.string.years);
				rowRepeatOn.setVisibility(View.GONE);
				rowRepeatBy.setVisibility(View.GONE);
				break;
		}
	}

	private RadioButton rbRepeatByDayOfMonth;
	private RadioButton rbRepeatByDayOfWeek;

	/**
	 * Records the repeat-by choice and the end mode, enabling only the input that matches the
	 * chosen end mode.
	 */
	public void onRadioButtonClicked(View view)
	{
		switch (view.getId())
		{
			case R.id.radioRepeatByDayOfMonth:
			case R.id.radioRepeatByDayOfWeek:
				// The flag is read from the group's checked id rather than from which button was
				// clicked.
				repeatByMonth = (rgRepeatBy.getCheckedRadioButtonId() == R.id.radioRepeatByDayOfMonth);
				break;
			case R.id.radioRepeatEndNever:
				repeatEndType = 0;
				// All three end buttons are set explicitly in each case so only the clicked one
				// remains checked.
				rbRepeatEndNever.setChecked(true);
				rbRepeatEndAfter.setChecked(false);
				rbRepeatEndOn.setChecked(false);
				etRepeatEndAfter.setEnabled(false);
				etRepeatEndOn.setEnabled(false);
				etRepeatEndOn.setFocusable(false);
				break;
			case R.id.radioRepeatEndAfter:
				repeatEndType = 1;
				rbRepeatEndNever.setChecked(false);
				rbRepeatEndAfter.setChecked(true);
				rbRepeatEndOn.setChecked(false);
				etRepeatEndAfter.setEnabled(true);
				etRepeatEndOn.setEnabled(false);
				etRepeatEndOn.setFocusable(false);
				break;
			case R.id.radioRepeatEndOn:
				repeatEndType = 2;
				rbRepeatEndNever.setChecked(false);
				rbRepeatEndAfter.setChecked(false);
				rbRepeatEndOn.setChecked(true);
				etRepeatEndAfter.setEnabled(false);
				etRepeatEndOn.setEnabled(true);
				etRepeatEndOn.setFocusable(true);
				break;
		}
	}

	/**
	 * Turning repeat on restores the type from the spinner; turning it off stores 9, the no-repeat
	 * code.
	 */
	public void onCheckBoxClicked(View view)
	{
		if (cbRepeat.isChecked())
		{
			panelRepeat.setVisibility(View.VISIBLE);
			repeatType = spinnerRepeatType.getSelectedItemPosition();
		}
		else
		{
			panelRepeat.setVisibility(View.GONE);
			// no repeat
			repeatType = 9;
		}
	}

	/**
	 * Toggles a weekday button's Boolean tag and colours it blue when selected and gray when not.
	 */
	public void handleOnClick(View view)
	{
		// weekday button clicked
		switch (view.getId())
		{
			case R.id.buttonSun:
			case R.id.buttonMon:
			case R.id.buttonTue:
			case R.id.buttonWed:
			case R.id.buttonThu:
			case R.id.buttonFri:
			case R.id.buttonSat:
				Object tag = view.getTag();
				// A null tag counts as unselected, so the first click on an untouched button
				// selects it.
				if (tag == null || tag.equals(false))
				{
					view.setTag(Boolean.valueOf(true));
				}
				else
				{
					view.setTag(Boolean.valueOf(false));
				}
				// The tag has just been set to a Boolean, so this unboxing cannot see null.
				boolean sel = (Boolean) view.getTag();
				if (sel)
				{
					view.setBackgroundResource(R.color.blue);
				}
				else
				{
					view.setBackgroundResource(R.color.gray);
				}

				break;
		}
	}

	/**
	 * Parses a date and a time joined by one space; 0 means the text did not parse, and the save
	 * action rejects that value.
	 */
	private long getTimeInMilli(String date, String time)
	{
		String dateTime = date + " " + time;
		try
		{
			return AudioUtils.dateFormatEvent.parse(dateTime).getTime();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Parses a yyyy/MM/dd-style date through AudioUtils.dateFormat and returns 0 when parsing
	 * fails.
	 */
	private long getTimeInMilli(String date)
	{
		try
		{
			return AudioUtils.dateFormat.parse(date).getTime();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	// activity results

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only date picks return here; the picked date arrives as a ready-formatted string.
		switch (requestCode)
		{
			case PICK_DATE_CODE:
				if (resultCode == RESULT_OK)
				{
					String date = data.getStringExtra("date");
					// The result is dropped when no field is waiting for it.
					if (etWaitForResult != null)
					{
						etWaitForResult.setText(date);
					}
				}
				break;
		}
		// Passed on to the superclass for every request code, including handled date picks.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adds this screen's actions, including save, to the action bar menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.audio_act_event_edit_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// Each failed check shows a toast and breaks out of the switch, so it reaches the
			// superclass handler instead of returning true.
			case R.id.action_save:
				// check from + to time
				from = getTimeInMilli(etFromDate.getText().toString(), etFromTime.getText().toString());
				// A parse failure gives 0, which is treated as a bad date or time.
				if (from == 0)
				{
					Toast.makeText(this, "Wrong date format of From\n(e.g. 08:00 2013/01/01)", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				to = getTimeInMilli(etToDate.getText().toString(), etToTime.getText().toString());
				if (to == 0)
				{
					Toast.makeText(this, "Wrong date format of To\n(e.g. 08:00 2013/01/01)", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				// Equal times are rejected too, so the event always lasts at least one millisecond
				// before the conversion to seconds.
				if (from >= to)
				{
					Toast.makeText(this, "From should be earlier than To", Toast.LENGTH_SHORT).show();
					break;
				}

				// An empty title blocks saving.
				title = etTitle.getText().toString();
				if (title.equalsIgnoreCase(""))
				{
					Toast.makeText(this, "No title set", Toast.LENGTH_SHORT).show();
					break;
				}

				// check repeat days
				String repeatOn = "";
				// Defaults used when repeat is off; they are then not stored on the event.
				long start = 0;
				int repeatEndAfter = 1;
				long repeatEndOn = 0;

				if (cbRepeat.isChecked())
				{
					// Weekdays are collected only for weekly repeat; with Monday and Wednesday
					// selected, repeatOn becomes "1,3,".
					if (repeatType == 4)
					{
						for (int i = 0; i < listWeekButtons.size(); i++)
						{
							Button b = listWeekButtons.get(i);
							if (b.getTag() != null && b.getTag().equals(true))
							{
								repeatOn = repeatOn + i + ",";
							}
						}
					}

					// check repeat date
					start = getTimeInMilli(etRepeatStart.getText().toString());
					// An unreadable start date blocks saving.
					if (start == 0)
					{
						Toast.makeText(this, "Wrong date format of repeat start\n(e.g. 2013/01/01)", Toast.LENGTH_SHORT)
								.show();
						break;
					}

					// check repeat end mode
					try
					{
						// The count is validated whenever repeat is on, whatever end mode is
						// selected, and must be at least 1.
						repeatEndAfter = Integer.valueOf(etRepeatEndAfter.getText().toString());
						if (repeatEndAfter <= 0)
						{
							Toast.makeText(this, " repeat end after times must be at least 1", Toast.LENGTH_SHORT)
									.show();
							break;
						}
					}
					catch (Exception e)
					{
						Toast.makeText(this, "Wrong number format of repeat end after times", Toast.LENGTH_SHORT)
								.show();
						break;
					}

					// A failed parse of the end date gives 0 here with no message.
					repeatEndOn = getTimeInMilli(etRepeatEndOn.getText().toString());
				}

				// An empty original config means a new event, so it will not compare equal to the
				// config built below.
				String origConfig = "";
				if (curEvent != null)
				{
					origConfig = curEvent.getConfig();
				}
				else
				{
					// A new event is built from the subclass's event type.
					curEvent = new AudioEvent(getEventType());
				}
				curEvent.setName(title);
				curEvent.setStartTimeInMilli(from);
				// Converts milliseconds to seconds: 08:00 to 09:30 is 5,400,000 ms, stored as
				// 5400.
				curEvent.setDurationInSeconds((int) ((to - from) / 1000));

				// create repeat config if applied
				curEvent.setRepeatType(repeatType);
				// Repeat fields are only written when repeat is on; code 9 alone marks a
				// non-repeating event.
				if (repeatType != 9)
				{
					curEvent.setRepeatEvery(repeatEvery);
					curEvent.setRepeatOn(repeatOn);
					curEvent.setRepeatBy(repeatByMonth ? 0 : 1);
					curEvent.setRepeatStart(start);
					curEvent.setRepeatEndType(repeatEndType);
					// Type 1 stores the count, for example "10"; types 0 and 2 store the end-on
					// date in milliseconds.
					curEvent.setRepeatEndParam(repeatEndType == 1 ? "" + repeatEndAfter
							: "" + repeatEndOn);
				}

				// process input
				processEventBeforeUpdateDB();
				curEvent.constructConfig();

				// check if changed
				if (curEvent.getConfig().equalsIgnoreCase(origConfig) && curEvent.isEnabled() == cbEnabled.isChecked())
				{
					// Saving is skipped when both the built config and the enabled flag match what
					// was loaded.
					Toast.makeText(this, "No change made", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// check event conflict
					CinixApplication app = CinixApplication.getInstance();
					// The event queue checks the built event against existing events; a non-null
					// result is the clashing event.
					AudioEvent conflict = app.getAudioContainer().getEventQueue()
							.checkConflict(curEvent, curEvent);
					if (conflict == null)
					{
						// An id of -1 selects insertion as a new row; any other id updates the
						// stored event.
						if (curEvent.getId() == -1)
						{
							app.getDataSource().insertAudioEvent(getEventType(), curEvent.getConfig(),
									cbEnabled.isChecked());
							Toast.makeText(this, "Event saved", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// The enabled flag goes on the event before the update so it is stored
							// with it.
							curEvent.setEnabled(cbEnabled.isChecked());
							app.getDataSource().updateAudioEvent(curEvent);

							Toast.makeText(this, "Event updated", Toast.LENGTH_SHORT).show();
						}

						// reload the event queue
						app.getAudioContainer().getEventQueue().update();

						finish();
					}
					else
					{
						Toast.makeText(this, "Conflict with event '" + conflict.getName() + "'", Toast.LENGTH_SHORT)
								.show();
						// The original config is restored on conflict, which for a new event is an
						// empty string.
						curEvent.setConfig(origConfig);
						break;
					}
				}

				// The save action reports itself handled once no check has broken out of the
				// switch.
				return true;
			default:
				break;
		}

		// Other menu items, and save attempts that failed a check, go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	// implemented by subclasses
	
	/**
	 * @return the type of the event.
	 */
	protected abstract int getEventType();
	
	/**
	 * Set up subclass views.
	 */
	protected abstract void initGUI();

	/**
	 * Called on save after the name, times and repeat fields are set and before constructConfig,
	 * so changes made here become part of the stored config.
	 */
	protected abstract void processEventBeforeUpdateDB();
	
	/**
	 * The activity started for date picks; it receives "pick_date" and a "date" in milliseconds
	 * and must return the picked date as a "date" string extra.
	 */
	protected abstract Class<?> getCalendarActivityClass();
}
