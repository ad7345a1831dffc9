/*
 * Wraps one SQLite database with typed reads and writes for five tables: key-value settings,
 * recording info keyed by a unique path, followed pearl ids, audio events, and service processes.
 * The constructor opens the database once, creating the tables on first use, and every method
 * queries it directly and closes its cursor before returning. Cursor rows are read by position
 * into Setting, AudioInfo, AudioEvent and ServiceProcess objects, in the order fixed by the column
 * arrays. Inserting a new service process also adds it to CinixApplication's shared list, which
 * keeps that list and the table in step without a reload.
 */
package com.mivoria.mobile.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseBooleanArray;

import com.mivoria.mobile.audio.backend.AudioEvent;
import com.mivoria.mobile.audio.backend.AudioInfo;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.service.ServiceProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's one database: settings, the info of the recordings, the scheduled events, the
 * followed pearls and the service orders.
 */
public class CinixDataSource {
	/**
	 * The value under this key is the encrypted "pkg#pkg#" list that CinixApplication decrypts
	 * into its app map.
	 */
	public static final String SETTING_KEY_TOOL_RECORD_STOP_RECORDING_WHILE_APPS_RUNNING = "tool_record_stop_recording_while_apps_running";
	public static final String SETTING_KEY_TOOL_RECORD_USER_TOKEN = "tool_record_user_token";
	public static final String SETTING_KEY_P_GET_DISPLAY_LANGUAGE = "p_get_display_language";
	public static final String SETTING_KEY_P_GET_DEFAULT_CITY = "p_get_default_city";
	public static final String SETTING_KEY_P_GET_IS_DEFAULT_CITY_CHECKED = "p_get_is_default_city_checked";
	public static final String SETTING_KEY_P_GET_DEFAULT_COUNTRY = "p_get_default_country";
	public static final String SETTING_KEY_P_GET_IS_DEFAULT_COUNTRY_CHECKED = "p_get_is_default_country_checked";

	/**
	 * This order fixes the cursor indexes 0 to 4 that readAudioInfo reads; change both together.
	 */
	private static final String[] COLUMNS_AUDIO_INFO = { "id", "path", "create_time", "duration", "comment" };
	/**
	 * Same contract for readAudioEvent: id, type, config and enabled at indexes 0 to 3.
	 */
	private static final String[] COLUMNS_AUDIO_EVENT = { "id", "type", "config", "enabled" };
	/**
	 * The indexes 0 to 15 here line up with the setter calls in selectAllServiceProcesses.
	 */
	private static final String[] COLUMNS_SERVICE_PROCESS = { "id", "state", "type", "from_lang", "to_lang",
			"from_path", "deadline", "instruction", "token", "id_job", "quotes", "index_quote", "advance_ratio",
			"tax_rate", "payment_due", "to_path" };

	private SQLiteDatabase db;

	public CinixDataSource(Context context) {
		// Version 1, with the schema built only in onCreate. The file and its tables come into
		// being on the first getWritableDatabase call.
		db = new SQLiteOpenHelper(context, "cinix.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE setting (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
				// path is UNIQUE, so inserting the same path a second time adds no row; db.insert
				// then returns -1.
				db.execSQL("CREATE TABLE audio_info (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE NOT NULL, "
						+ "create_time INTEGER NOT NULL, duration INTEGER NOT NULL DEFAULT 0, comment TEXT NOT NULL DEFAULT '')");
				// Only ids are stored; a row's presence is what marks the id as followed.
				db.execSQL("CREATE TABLE followed_pearl (id INTEGER PRIMARY KEY)");
				db.execSQL("CREATE TABLE audio_event (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, "
						+ "config TEXT NOT NULL, enabled INTEGER NOT NULL DEFAULT 1)");
				// The first seven columns come from insertOrUpdateServiceAfterEditing. The
				// defaulted ones are what selectAllServiceProcesses reads back until
				// updateServiceState or updateServiceIdJob writes them; for example, index_quote
				// reads as -1.
				db.execSQL("CREATE TABLE service_process (id INTEGER PRIMARY KEY AUTOINCREMENT, state INTEGER, "
						+ "type INTEGER, from_lang INTEGER, to_lang INTEGER, from_path TEXT, deadline INTEGER, "
						+ "instruction TEXT, token TEXT DEFAULT '', id_job INTEGER DEFAULT 0, quotes TEXT DEFAULT '', "
						+ "index_quote INTEGER DEFAULT -1, advance_ratio INTEGER DEFAULT 0, tax_rate REAL DEFAULT 0, "
						+ "payment_due INTEGER DEFAULT 0, to_path TEXT DEFAULT '')");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	// ********************************************************
	// settings
	// ********************************************************
	public Setting selectSettingByKey(String key) {
		// Returns null when the key has no row; an existing row may still hold "", which callers
		// check separately.
		Cursor c = db.query("setting", new String[] { "value" }, "key = ?", new String[] { key }, null, null, null);
		Setting setting = null;
		if (c.moveToFirst()) {
			setting = new Setting(key, c.getString(0));
		}
		c.close();
		return setting;
	}

	public void insertOrUpdateSetting(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// CONFLICT_REPLACE on the key primary key turns a second write of the same key into an
		// overwrite.
		db.insertWithOnConflict("setting", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// ********************************************************
	// audio info
	// ********************************************************
	private AudioInfo readAudioInfo(Cursor c) {
		// Reads by position, so the cursor must come from a query over COLUMNS_AUDIO_INFO.
		AudioInfo info = new AudioInfo();
		info.setId(c.getInt(0));
		info.setPath(c.getString(1));
		info.setCreateTime(c.getLong(2));
		info.setDuration(c.getInt(3));
		info.setComment(c.getString(4));
		return info;
	}

	/**
	 * Shared by the id and path lookups; only the first matching row is read, and null means no
	 * match.
	 */
	private AudioInfo selectAudioInfo(String where, String arg) {
		Cursor c = db.query("audio_info", COLUMNS_AUDIO_INFO, where, new String[] { arg }, null, null, null);
		AudioInfo info = null;
		if (c.moveToFirst()) {
			info = readAudioInfo(c);
		}
		c.close();
		return info;
	}

	/**
	 * Fills the caller's map keyed by path. Nothing is cleared first, and an existing entry for
	 * the same path is replaced.
	 */
	public void readAllAudioInfos(HashMap<String, AudioInfo> map) {
		Cursor c = db.query("audio_info", COLUMNS_AUDIO_INFO, null, null, null, null, null);
		while (c.moveToNext()) {
			AudioInfo info = readAudioInfo(c);
			map.put(info.getPath(), info);
		}
		c.close();
	}

	/**
	 * Stores a recording with the duration read from its file.
	 * 
	 * @return the new row's id
	 */
	public int insertAudioInfo(String path, long createTime) {
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("create_time", createTime);
		// The duration comes from the WAV header at insert time, and an unreadable file gives 0.
		// For example, 441000 data bytes at 44100 Hz mono give 441000*1000/(44100*1*2) = 5000 ms.
		values.put("duration", AudioUtils.getAudioDuration(new File(path)));
		// The long row id is cast to int; a failed insert, such as a duplicate path, gives -1.
		return (int) db.insert("audio_info", null, values);
	}

	public AudioInfo selectAudioInfoById(int id) {
		return selectAudioInfo("id = ?", "" + id);
	}

	public AudioInfo selectAudioInfoByPath(String path) {
		return selectAudioInfo("path = ?", path);
	}

	/**
	 * Only the comment column changes. The row is found by the info's id, so the info must have
	 * been read from this table.
	 */
	public void updateAudioInfoComment(AudioInfo info, String comment) {
		ContentValues values = new ContentValues();
		values.put("comment", comment);
		db.update("audio_info", values, "id = ?", new String[] { "" + info.getId() });
	}

	/**
	 * Leaves create_time as stored; the three-argument overload below replaces it too.
	 */
	public void updateAudioInfoDuration(int id, int duration) {
		ContentValues values = new ContentValues();
		values.put("duration", duration);
		db.update("audio_info", values, "id = ?", new String[] { "" + id });
	}

	/**
	 * Stores a finished recording's start and full length over a row stored while it was written.
	 */
	public void updateAudioInfoDuration(int id, long createTime, int duration) {
		ContentValues values = new ContentValues();
		values.put("create_time", createTime);
		values.put("duration", duration);
		db.update("audio_info", values, "id = ?", new String[] { "" + id });
	}

	public void deleteAudioInfo(AudioInfo info) {
		// A null info is ignored, so a lookup result that found nothing can be passed straight in.
		if (info != null) {
			db.delete("audio_info", "id = ?", new String[] { "" + info.getId() });
		}
	}

	// ********************************************************
	// followed pearls
	// ********************************************************
	public void readFollowedPearlIDs(SparseBooleanArray map) {
		// Sets true for every stored id in the caller's array; entries already there are kept.
		Cursor c = db.query("followed_pearl", new String[] { "id" }, null, null, null, null, null);
		while (c.moveToNext()) {
			map.put(c.getInt(0), true);
		}
		c.close();
	}

	public void insertFollowedPearlID(int id) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		// CONFLICT_IGNORE makes following an id that is already followed a no-op.
		db.insertWithOnConflict("followed_pearl", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void deleteFollowedPearlID(int id) {
		db.delete("followed_pearl", "id = ?", new String[] { "" + id });
	}

	// ********************************************************
	// audio events
	// ********************************************************
	private AudioEvent readAudioEvent(Cursor c) {
		// The type is passed to the constructor and the other columns are set afterwards; enabled
		// is stored as 0 or 1.
		AudioEvent event = new AudioEvent(c.getInt(1));
		event.setId(c.getInt(0));
		event.setConfig(c.getString(2));
		event.setEnabled(c.getInt(3) != 0);
		return event;
	}

	public long insertAudioEvent(int type, String config) {
		// Events added through this overload start enabled.
		return insertAudioEvent(type, config, true);
	}

	public long insertAudioEvent(int type, String config, boolean enabled) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("config", config);
		values.put("enabled", enabled ? 1 : 0);
		// Returns the new row id, or -1 when the insert fails.
		return db.insert("audio_event", null, values);
	}

	public AudioEvent selectAudioEvent(int id) {
		// Returns null when no row has the id.
		Cursor c = db.query("audio_event", COLUMNS_AUDIO_EVENT, "id = ?", new String[] { "" + id }, null, null, null);
		AudioEvent event = null;
		if (c.moveToFirst()) {
			event = readAudioEvent(c);
		}
		c.close();
		return event;
	}

	public ArrayList<AudioEvent> selectAllAudioEvents() {
		ArrayList<AudioEvent> events = new ArrayList<AudioEvent>();
		Cursor c = db.query("audio_event", COLUMNS_AUDIO_EVENT, null, null, null, null, null);
		while (c.moveToNext()) {
			events.add(readAudioEvent(c));
		}
		c.close();
		return events;
	}

	/**
	 * The type is never rewritten; only config and enabled change, on the row with the event's id.
	 */
	public void updateAudioEvent(AudioEvent event) {
		ContentValues values = new ContentValues();
		values.put("config", event.getConfig());
		values.put("enabled", event.isEnabled() ? 1 : 0);
		db.update("audio_event", values, "id = ?", new String[] { "" + event.getId() });
	}

	// ********************************************************
	// service processes
	// ********************************************************
	public ArrayList<ServiceProcess> selectAllServiceProcesses() {
		ArrayList<ServiceProcess> list = new ArrayList<ServiceProcess>();
		// Ordered by id, so CinixApplication.updateServiceProcesses appends new processes in the
		// order they were inserted.
		Cursor c = db.query("service_process", COLUMNS_SERVICE_PROCESS, null, null, null, null, "id");
		while (c.moveToNext()) {
			ServiceProcess p = new ServiceProcess();
			p.setId(c.getInt(0));
			p.setState(c.getInt(1));
			p.setType(c.getInt(2));
			p.setFromLang(c.getInt(3));
			p.setToLang(c.getInt(4));
			p.setFromPath(c.getString(5));
			p.setDeadline(c.getLong(6));
			p.setInstruction(c.getString(7));
			p.setToken(c.getString(8));
			p.setIdJob(c.getInt(9));
			p.setQuotes(c.getString(10));
			p.setIndexQuoteSelected(c.getInt(11));
			p.setAdvancePaymentRatio(c.getInt(12));
			p.setTaxRate(c.getDouble(13));
			p.setPaymentDue(c.getLong(14));
			p.setToPath(c.getString(15));
			list.add(p);
		}
		c.close();
		return list;
	}

	/**
	 * Stores what the user edits; a new process gets its id here and joins the app's list itself.
	 */
	public void insertOrUpdateServiceAfterEditing(ServiceProcess p) {
		ContentValues values = new ContentValues();
		values.put("state", p.getState());
		values.put("type", p.getType());
		values.put("from_lang", p.getFromLang());
		values.put("to_lang", p.getToLang());
		values.put("from_path", p.getFromPath());
		values.put("deadline", p.getDeadline());
		values.put("instruction", p.getInstruction());
		// A negative id marks a process not yet stored: it is inserted, takes the new row id and
		// is appended to the application's list. Any other id updates that row in place. Either
		// way only these seven columns are written, so quotes, payment, job and delivery fields
		// keep their values.
		if (p.getId() < 0) {
			p.setId((int) db.insert("service_process", null, values));
			// Appended here so that a later updateServiceProcesses finds the id already listed and
			// doesn't add a second object for the same row.
			CinixApplication.getInstance().getServiceProcesses().add(p);
		} else {
			db.update("service_process", values, "id = ?", new String[] { "" + p.getId() });
		}
	}

	/**
	 * Stores the state and what the move into it brought: quotes, the chosen one, the payment terms
	 * and the deliverable.
	 */
	public void updateServiceState(ServiceProcess p) {
		// None of the edited fields are written here, so this method and
		// insertOrUpdateServiceAfterEditing don't overwrite each other's columns whichever runs
		// first.
		ContentValues values = new ContentValues();
		values.put("state", p.getState());
		values.put("quotes", p.getQuotes());
		values.put("index_quote", p.getIndexQuoteSelected());
		values.put("advance_ratio", p.getAdvancePaymentRatio());
		values.put("tax_rate", p.getTaxRate());
		values.put("payment_due", p.getPaymentDue());
		values.put("to_path", p.getToPath());
		db.update("service_process", values, "id = ?", new String[] { "" + p.getId() });
	}

	/**
	 * The job id and token are written together and touch no other column.
	 */
	public void updateServiceIdJob(ServiceProcess p) {
		ContentValues values = new ContentValues();
		values.put("id_job", p.getIdJob());
		values.put("token", p.getToken());
		db.update("service_process", values, "id = ?", new String[] { "" + p.getId() });
	}
}
