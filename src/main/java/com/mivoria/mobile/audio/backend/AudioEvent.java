/*
 * Holds one scheduled recording. The id, type and enabled flag are plain fields; every other
 * setting is kept both as a field and flattened into the config string. constructConfig writes the
 * fields into config, and setConfig parses a config back into the fields. After changing fields
 * through setters, constructConfig has to run before getConfig reflects them, because getConfig
 * returns whatever was last built or set.
 */
package com.mivoria.mobile.audio.backend;

/**
 * A scheduled recording. All but the id, type and enabled state is stored in the config string:
 * '#'-separated key=value pairs, so a name may not hold '#'.
 */
public class AudioEvent {
	/**
	 * Stays -1 until setId assigns one.
	 */
	private int id = -1;
	private int type;
	private boolean enabled = true;
	private String config = "";

	private String name = "";
	private String format = "";
	private long startTimeInMilli;
	private int durationInSeconds;
	/**
	 * Stays -1 until setIdTask assigns a value or a config sets it.
	 */
	private int idTask = -1;
	/**
	 * 0 every N days, 1 Monday to Friday, 2 Monday/Wednesday/Friday, 3 Tuesday/Thursday, 4 every N
	 * weeks on repeatOn, 5 every N months, 6 every N years, 9 none.
	 */
	private int repeatType = 9;
	/**
	 * AudioEventQueue takes counters modulo this value, so it must stay positive. With 1, every
	 * matching day, week, month or year qualifies.
	 */
	private int repeatEvery = 1;
	/** weekday indices as "i," with 0 = Sunday */
	private String repeatOn = "";
	/** 0 by day of month, 1 by weekday of the month */
	private int repeatBy;
	/**
	 * AudioEventQueue uses only the day of this instant; repeats are counted from that day, while
	 * the time of day comes from startTimeInMilli.
	 */
	private long repeatStart;
	/** 0 never, 1 after repeatEndParam times, 2 on the date repeatEndParam (ms) */
	private int repeatEndType;
	/**
	 * AudioEventQueue parses this as an int for repeatEndType 1 and as a long for repeatEndType 2,
	 * so in those cases it must hold a number.
	 */
	private String repeatEndParam = "";

	public AudioEvent(int type) {
		this.type = type;
	}

	/**
	 * Keys are written in a fixed order. With name "talk" and format "wav", the result starts
	 * "name=talk#format=wav#start=". A value holding '#' would split into an extra pair, while '='
	 * inside a value survives because parsing splits at the first '='.
	 */
	public void constructConfig() {
		config = "name=" + name + "#format=" + format + "#start=" + startTimeInMilli + "#duration="
				+ durationInSeconds + "#task=" + idTask + "#repeat_type=" + repeatType + "#repeat_every="
				+ repeatEvery + "#repeat_on=" + repeatOn + "#repeat_by=" + repeatBy + "#repeat_start="
				+ repeatStart + "#repeat_end_type=" + repeatEndType + "#repeat_end_param=" + repeatEndParam;
	}

	public String getConfig() {
		return config;
	}

	/**
	 * Sets the config and reads the fields it holds.
	 */
	public void setConfig(String config) {
		this.config = config;
		// Pieces without '=' are skipped and unknown keys are ignored. A key missing from the
		// config leaves its field at its current value instead of resetting it, and an empty
		// config changes no field.
		for (String pair : config.split("#")) {
			int index = pair.indexOf("=");
			if (index < 0) {
				continue;
			}
			String key = pair.substring(0, index);
			// Only the first '=' separates key and value, so "name=a=b" sets the name to "a=b".
			String value = pair.substring(index + 1);
			if (key.equals("name")) {
				name = value;
			} else if (key.equals("format")) {
				format = value;
			} else if (key.equals("start")) {
				// The numeric keys throw NumberFormatException on an empty or non-numeric value.
				// Fields parsed before that pair are already set by then.
				startTimeInMilli = Long.parseLong(value);
			} else if (key.equals("duration")) {
				durationInSeconds = Integer.parseInt(value);
			} else if (key.equals("task")) {
				idTask = Integer.parseInt(value);
			} else if (key.equals("repeat_type")) {
				repeatType = Integer.parseInt(value);
			} else if (key.equals("repeat_every")) {
				repeatEvery = Integer.parseInt(value);
			} else if (key.equals("repeat_on")) {
				repeatOn = value;
			} else if (key.equals("repeat_by")) {
				repeatBy = Integer.parseInt(value);
			} else if (key.equals("repeat_start")) {
				repeatStart = Long.parseLong(value);
			} else if (key.equals("repeat_end_type")) {
				repeatEndType = Integer.parseInt(value);
			} else if (key.equals("repeat_end_param")) {
				repeatEndParam = value;
			}
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public long getStartTimeInMilli() {
		return startTimeInMilli;
	}

	public void setStartTimeInMilli(long startTimeInMilli) {
		this.startTimeInMilli = startTimeInMilli;
	}

	public int getDurationInSeconds() {
		return durationInSeconds;
	}

	public void setDurationInSeconds(int durationInSeconds) {
		this.durationInSeconds = durationInSeconds;
	}

	public int getIdTask() {
		return idTask;
	}

	public void setIdTask(int idTask) {
		this.idTask = idTask;
	}

	public int getRepeatType() {
		return repeatType;
	}

	public void setRepeatType(int repeatType) {
		this.repeatType = repeatType;
	}

	public int getRepeatEvery() {
		return repeatEvery;
	}

	public void setRepeatEvery(int repeatEvery) {
		this.repeatEvery = repeatEvery;
	}

	public String getRepeatOn() {
		return repeatOn;
	}

	public void setRepeatOn(String repeatOn) {
		this.repeatOn = repeatOn;
	}

	public int getRepeatBy() {
		return repeatBy;
	}

	public void setRepeatBy(int repeatBy) {
		this.repeatBy = repeatBy;
	}

	public long getRepeatStart() {
		return repeatStart;
	}

	public void setRepeatStart(long repeatStart) {
		this.repeatStart = repeatStart;
	}

	public int getRepeatEndType() {
		return repeatEndType;
	}

	public void setRepeatEndType(int repeatEndType) {
		this.repeatEndType = repeatEndType;
	}

	public String getRepeatEndParam() {
		return repeatEndParam;
	}

	public void setRepeatEndParam(String repeatEndParam) {
		this.repeatEndParam = repeatEndParam;
	}
}
