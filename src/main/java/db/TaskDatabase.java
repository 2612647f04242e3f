/*
 * Keeps upload and download progress, queued tasks and their ping records in one SQLite database
 * opened through the inner SQLiteOpenHelper. getInstance caches one object per database name. The
 * constructor opens the writable database, which runs onCreate on first use or onUpgrade on a
 * version change. Every public instance method except dropAllTables is synchronized, so threads
 * share the single handle one call at a time. Rows are linked by key columns: upload rows by
 * upath, download rows by dname, and task and ping rows by taskid. Ping state goes from 0 on
 * insert to 1 when marked done, and done pings are then deleted.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import callback.DbCallbacks;

import com.bmob.utils.TaskUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.UploadFileInfo;
import model.FileHeader;
import model.TaskData;
import model.DownloadInfo;
import model.PingAddress;
import model.PingRecord;

import task.TransferTask;

/**
 * 文件数据库库操作
 */
public final class TaskDatabase {

	/**
	 * The one open handle all methods use; set in the constructor, and replaced by onUpgrade
	 * before tables are dropped during a version change.
	 */
	private SQLiteDatabase database;
	/**
	 * One TaskDatabase per database name, so repeat calls share the same open handle; guarded by
	 * the static synchronized getInstance.
	 */
	private static HashMap<String, TaskDatabase> instances = new HashMap<String, TaskDatabase>();

	/**
	 * Only the first call for a name uses the given context; later calls return the cached
	 * instance whatever context they pass.
	 */
	public static synchronized TaskDatabase getInstance(Context context) {
		DbConfig config = new DbConfig();
		config.setContext(context);
		// The name is set to "bmob" here, replacing the DbConfig default, so every call looks up
		// the same cache key.
		if (!"bmob".equals("")) {
			config.setDbName("bmob");
		}
		TaskDatabase instance = instances.get(config.getDbName());
		if (instance == null) {
			instance = new TaskDatabase(config);
			instances.put(config.getDbName(), instance);
		}
		return instance;
	}

	private TaskDatabase(DbConfig dbConfig) {
		if (dbConfig == null) {
			throw new RuntimeException("dbConfig is null");
		}
		if (dbConfig.getContext() == null) {
			throw new RuntimeException("android context is null");
		}
		// getWritableDatabase creates the tables through DbHelper.onCreate on first open, or runs
		// onUpgrade when the stored version differs from DbConfig's version of 1; the application
		// context keeps the helper from holding a short-lived caller context.
		if (database == null) {
			Context context = dbConfig.getContext().getApplicationContext();
			String dbName = dbConfig.getDbName();
			int version = dbConfig.getDbVersion();
			// No upgrade listener is passed, so onUpgrade here always takes the drop-and-recreate
			// path.
			DbHelper sqliteHelper = new DbHelper(context, dbName, version, null);
			this.database = sqliteHelper.getWritableDatabase();
		}

	}
	
	/**
	 * 删除所有表
	 */
	public final void dropAllTables() {
        // sqlite_sequence is skipped because SQLite keeps it for AUTOINCREMENT and does not allow
        // it to be dropped directly.
        Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type ='table' AND name != 'sqlite_sequence'", null);
        if (null != c) {
            while (c.moveToNext()) {
                String tableName = c.getString(0);
                database.execSQL("DROP TABLE " + tableName);
            }
        }
        if (c != null) {
            c.close();
        }
    }

	/**
	 * 插入上传数据
	 * 
	 * @return 新记录的ID, 数据库未打开时为 -1
	 */
	public synchronized int insertUpload(UploadFileInfo fi, int buffSize) {
		// Returns -1 when the database is closed; the new row starts with isuploaded 0 and upoint
		// 0, and url stays NULL until markUploaded.
		int id = -1;
		if (database.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("uname", fi.getFileName());
			values.put("usize", fi.getFileSize());
			values.put("upath", fi.getFilePath());
			values.put("utype", fi.getFileType());
			values.put("ubuffer", buffSize);
			values.put("isuploaded", 0);
			values.put("upoint", 0);
			database.insert("upload", null, values);
			// last_insert_rowid() belongs to this connection, so every result row carries the same
			// id from the latest successful insert and reading the first row is enough.
			Cursor c = database.rawQuery("select last_insert_rowid() from upload", null);
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			if (c == null || c.isClosed()) {
				return id;
			}
			c.close();
		}
		return id;
	}

	/**
	 * 是否存在上传记录
	 */
	public synchronized boolean hasUpload(String filePath) {
		boolean result = false;
		// True if at least one upload row has exactly this path; the cursor is closed in finally
		// even if moveToFirst throws.
		Cursor c = database.query("upload", null, "upath = ? ", new String[] { filePath }, null, null, null);
		try {
			result = c.moveToFirst();
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}

	public synchronized boolean isUploaded(String filePath) {
		boolean isUploaded = false;
		Cursor c = database.query("upload", null, "upath = ? ", new String[] { filePath }, null, null, null);
		// isuploaded is a TEXT column holding the 0 or 1 written by insertUpload and markUploaded;
		// getInt reads it back as a number, so only a marked row gives true and a missing row
		// gives false.
		if (c.moveToFirst()) {
			int state = c.getInt(c.getColumnIndex("isuploaded"));
			isUploaded = state == 1;
		}
		if (c != null) {
			c.close();
		}
		return isUploaded;
	}

	public synchronized String getUploadFileName(String filePath) {
		String fileName = null;
		// The row must match both the path and the file's current length, so a file that grew or
		// shrank since its row was written gives null; for a missing file File.length returns 0,
		// which matches only a row stored with size 0.
		File file = new File(filePath);
		long size = file.length();
		Cursor c = database.query("upload", null, "upath = ? AND usize = ? ", new String[] { filePath, String.valueOf(size) },
				null, null, null);
		if (c.moveToFirst()) {
			fileName = c.getString(c.getColumnIndex("uname"));
		}
		if (c != null) {
			c.close();
		}
		return fileName;
	}

	public synchronized String getUploadUrl(String filePath) {
		String url = null;
		Cursor c = database.query("upload", null, "upath = ? ", new String[] { filePath }, null, null, null);
		// Null when no row exists, and also when the row exists but markUploaded has not yet
		// written its url.
		if (c.moveToFirst()) {
			url = c.getString(c.getColumnIndex("url"));
		}
		if (c != null) {
			c.close();
		}
		return url;
	}

	public synchronized long getUploadSize(String filePath) {
		long size = 0;
		Cursor c = database.query("upload", null, "upath = ? ", new String[] { filePath }, null, null, null);
		// 0 when the path has no upload row, which cannot be told apart from a stored size of 0.
		if (c.moveToFirst()) {
			size = c.getLong(c.getColumnIndex("usize"));
		}
		if (c != null) {
			c.close();
		}
		return size;
	}

	public synchronized void markUploaded(String filePath, String fileUrl) {
		ContentValues values = new ContentValues();
		values.put("isuploaded", 1);
		values.put("url", fileUrl);
		// Updates every row with this path, so duplicate rows for one path are all marked.
		database.update("upload", values, "upath = ? ", new String[] { filePath });
	}

	/**
	 * The file name comes from DownloadInfo and the size, type and buffer from FileHeader; dpath
	 * stays NULL until setDownloadPath. Returns -1 when the database is closed.
	 */
	public synchronized int insertDownload(DownloadInfo fi, FileHeader setting) {
		int id = -1;
		if (database.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("dname", fi.getFileName());
			values.put("dsize", setting.getFileSize());
			values.put("dtype", setting.getFileType());
			values.put("dbuffer", setting.getBufferSize());
			values.put("isdownloaded", 0);
			values.put("dpoint", 0);
			database.insert("download", null, values);
			Cursor c = database.rawQuery("select last_insert_rowid() from download", null);
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			if (c == null || c.isClosed()) {
				return id;
			}
			c.close();
		}
		return id;
	}

	public synchronized void setDownloadPoint(String fileName, int point) {
		ContentValues values = new ContentValues();
		values.put("dpoint", point);
		// Applies to every download row with this name; nothing changes if none exists.
		database.update("download", values, "dname = ? ", new String[] { fileName });
	}

	public synchronized void setDownloadPath(String fileName, String path) {
		ContentValues values = new ContentValues();
		values.put("dpath", path);
		database.update("download", values, "dname = ? ", new String[] { fileName });
	}

	public synchronized boolean hasDownload(String fileName) {
		boolean result = false;
		Cursor c = database.query("download", null, "dname = ? ", new String[] { fileName }, null, null, null);
		try {
			result = c.moveToFirst();
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}

	public synchronized int getDownloadState(String fileName) {
		// 0 both for a missing row and for an unfinished one; only markDownloaded makes it 1.
		int downloadState = 0;
		Cursor c = database.query("download", null, "dname = ? ", new String[] { fileName }, null, null, null);
		if (c.moveToFirst()) {
			downloadState = c.getInt(c.getColumnIndex("isdownloaded"));
		}
		if (c != null) {
			c.close();
		}
		return downloadState;
	}

	public synchronized int getDownloadBuffer(String fileName) {
		int buffer = 0;
		Cursor c = database.query("download", null, "dname = ? ", new String[] { fileName }, null, null, null);
		if (c.moveToFirst()) {
			// dbuffer is a TEXT column; getInt turns the stored buffer size back into a number,
			// and a missing row gives 0.
			buffer = c.getInt(c.getColumnIndex("dbuffer"));
		}
		if (c != null) {
			c.close();
		}
		return buffer;
	}

	public synchronized String getDownloadPath(String fileName) {
		// An empty string when no row matches.
		String path = "";
		Cursor c = database.query("download", null, "dname = ? ", new String[] { fileName }, null, null, null);
		if (c.moveToFirst()) {
			path = c.getString(c.getColumnIndex("dpath"));
		}
		if (c != null) {
			c.close();
		}
		return path;
	}

	public synchronized int getDownloadPoint(String fileName) {
		int point = 0;
		Cursor c = database.query("download", null, "dname = ? ", new String[] { fileName }, null, null, null);
		// A finished row reports offset 0 instead of its stored dpoint: with dpoint 4096 and
		// isdownloaded 0 the result is 4096, but after markDownloaded it is 0.
		if (c.moveToFirst()) {
			int state = c.getInt(c.getColumnIndex("isdownloaded"));
			if (state != 1) {
				point = c.getInt(c.getColumnIndex("dpoint"));
			}
		}
		if (c != null) {
			c.close();
		}
		return point;
	}

	public synchronized void markDownloaded(String fileName) {
		ContentValues values = new ContentValues();
		values.put("isdownloaded", 1);
		database.update("download", values, "dname = ? ", new String[] { fileName });
	}

	public synchronized void clearDownloads() {
		// Removes every download row but keeps the table itself.
		database.delete("download", null, null);
	}

	/**
	 * Creates the four tables and handles version changes; it is an inner class because an upgrade
	 * writes the outer database field.
	 */
	final class DbHelper extends SQLiteOpenHelper {
		private DbCallbacks.UpgradeListener listener;

		public DbHelper(Context context, String name, int version, DbCallbacks.UpgradeListener listener) {
			super(context, name, null, version);
			this.listener = listener;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// IF NOT EXISTS lets onUpgrade call onCreate again after dropping tables, and makes a
			// rerun harmless when a table already exists.
			db.execSQL("CREATE TABLE IF NOT EXISTS upload (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "uname TEXT, " + "usize INTEGER, " + "upoint INTEGER, " + "utype INTEGER, "
					+ "ubuffer TEXT, " + "isuploaded TEXT, " + "url TEXT, " + "uextra1 TEXT, "
					+ "upath TEXT); ");
			db.execSQL("CREATE TABLE IF NOT EXISTS download (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "dname TEXT, " + "dsize INTEGER, " + "dpoint INTEGER, " + "dtype INTEGER, "
					+ "dbuffer TEXT, " + "isdownloaded INTEGER, " + "dextra TEXT, " + "dextra1 TEXT, "
					+ "dpath TEXT); ");
			db.execSQL("CREATE TABLE IF NOT EXISTS ping (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"taskid TEXT, " +
					"ip TEXT, " +
					"port INTEGER, " +
					"nettype INTEGER, " +
					"pversion INTEGER, " +
					"ptype TEXT, " +
					"pos TEXT, " +
					"est INTEGER, " +
					"eet TEXT, " +
					"rs TEXT, " +
					"er TEXT, " +
					"rt TEXT, " +
					"state TEXT, " +
					"eds TEXT)");
			// task has no primary key or unique constraint on taskid, so the update and delete
			// methods keyed on taskid affect every row sharing that id.
			db.execSQL("CREATE TABLE IF NOT EXISTS task (" +
					"taskid TEXT, " +
					"edata TEXT, " +
					"ef INTEGER, " +
					"eftype INTEGER, " +
					"state INTEGER, " +
					"count INTEGER, " +
					"reporttime TEXT); ");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// with a listener set nothing is done here; otherwise all tables of the database being
			// upgraded are dropped and made anew
			if (listener != null) {
				return;
			}
			// dropAllTables works on the outer field, which is still unset while
			// getWritableDatabase has not returned, so the field is first pointed at the handle
			// being upgraded.
			database = db;
			dropAllTables();
			onCreate(db);
		}

	}

	/**
	 * Stores the task's id, state and data; count comes from TaskUtils.getCount applied to the
	 * size and type, and a null type is stored as an empty string. Returns -1 when the database is
	 * closed.
	 */
	public synchronized int insertTask(TransferTask task) {
		int id = -1;
		if (database.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("taskid", task.getTaskId());
			values.put("state", task.getState());
			values.put("edata", task.getData().getEdata());
			values.put("reporttime", task.getData().getReportTime());

			String fileType = task.getData().getEftype();
			long fileSize = task.getData().getEf();
			values.put("ef", fileSize);
			values.put("count", TaskUtils.getCount(fileSize, fileType));
			if (fileType == null || fileType.equals("")) {
				values.put("eftype", "");
			} else {
				values.put("eftype", fileType);
			}
			database.insert("task", null, values);
			Cursor c = database.rawQuery("select last_insert_rowid() from task", null);
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			if (c == null || c.isClosed()) {
				return id;
			}
			c.close();
		}
		return id;
	}

	/**
	 * Builds one TransferTask per task row, in the order SQLite returns them, and hands each the
	 * caller's context; an empty list comes back when the database is null or closed.
	 */
	public synchronized List<TransferTask> getTasks(Context context, boolean extractPing, int maxPingCount) {
		List<TransferTask> tasks = new ArrayList<TransferTask>();
		if (database == null || !database.isOpen()) {
			return tasks;
		}
		String GET_TASKS_SQL = "SELECT * from task";
		Cursor cPings = database.rawQuery(GET_TASKS_SQL, null);
		while (cPings.moveToNext()) {
			String edata = cPings.getString(cPings.getColumnIndex("edata"));
			String eftype = cPings.getString(cPings.getColumnIndex("eftype"));
			long ef = cPings.getLong(cPings.getColumnIndex("ef"));
			long reportTime = cPings.getLong(cPings.getColumnIndex("reporttime"));

			TaskData data = new TaskData(edata, ef, eftype, reportTime);
			// taskid and reporttime are TEXT columns read with getLong, which relies on SQLite
			// turning the stored digits back into a number.
			long taskId = cPings.getLong(cPings.getColumnIndex("taskid"));
			int count = cPings.getInt(cPings.getColumnIndex("count"));
			int state = cPings.getInt(cPings.getColumnIndex("state"));
			TransferTask task = new TransferTask(context, taskId, state, count, data);
			tasks.add(task);
		}
		if (cPings != null && !cPings.isClosed()) {
			cPings.close();
		}
		return tasks;
	}

	public synchronized void setTaskState(long taskId, int state) {
		ContentValues values = new ContentValues();
		values.put("state", state);
		// The id is passed as its decimal string, matching how the long written by insertTask is
		// held in the TEXT taskid column.
		database.update("task", values, "taskid = ? ", new String[] { String.valueOf(taskId) });
	}

	public synchronized void setTaskCount(long taskId, int count) {
		ContentValues values = new ContentValues();
		values.put("count", count);
		database.update("task", values, "taskid = ? ", new String[] { String.valueOf(taskId) });
	}

	public synchronized void deleteTask(long taskId) {
		// Removes only task rows; ping rows with this taskid are left untouched.
		database.delete("task", "taskid = ? ", new String[]{String.valueOf(taskId)});
	}

	/**
	 * Address columns are filled only when the record has an address and otherwise stay NULL;
	 * state 0 marks the ping as not yet done.
	 */
	public synchronized int insertPing(long taskId, PingRecord ping) {
		int id = -1;
		if (database.isOpen()) {
			ContentValues values = new ContentValues();
			PingAddress addr = ping.getAddress();
			if (addr != null) {
				values.put("ip", addr.getIp());
				values.put("port", addr.getPort());
				values.put("nettype", addr.getNetType());
				values.put("pversion", addr.getPversion());
				values.put("ptype", addr.getPtype());
				values.put("pos", addr.getPosition());
			}
			values.put("est", ping.getEst());
			values.put("eet", ping.getEet());
			values.put("rs", ping.getRs());
			values.put("er", ping.getEr());
			values.put("rt", ping.getRt());
			values.put("eds", ping.getEds());
			values.put("taskid", taskId);
			values.put("state", 0);
			database.insert("ping", null, values);
			Cursor c = database.rawQuery("select last_insert_rowid() from ping", null);
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			if (c == null || c.isClosed()) {
				return id;
			}
			c.close();
		}
		return id;
	}

	public synchronized List<PingRecord> getPings(long taskId) {
		List<PingRecord> pings = new ArrayList<PingRecord>();
		if (database == null) {
			return pings;
		}
		// taskId is a long, so it is concatenated as a plain number; SQLite applies the TEXT
		// column's affinity to it before comparing.
		String GET_PINGS_SQL = "SELECT * from ping WHERE taskid = " + taskId;
		Cursor cPings = database.rawQuery(GET_PINGS_SQL, null);
		while (cPings.moveToNext()) {
			String ip = cPings.getString(cPings.getColumnIndex("ip"));
			// Columns left NULL by insertPing for a record without an address come back as null or
			// 0 here.
			short port = cPings.getShort(cPings.getColumnIndex("port"));
			String nettype = cPings.getString(cPings.getColumnIndex("nettype"));
			String pversion = cPings.getString(cPings.getColumnIndex("pversion"));
			String pingtype = cPings.getString(cPings.getColumnIndex("ptype"));
			String expapos = cPings.getString(cPings.getColumnIndex("pos"));
			String est = cPings.getString(cPings.getColumnIndex("est"));
			String ip_time = cPings.getString(cPings.getColumnIndex("eet"));
			int rs = cPings.getInt(cPings.getColumnIndex("rs"));
			String er = cPings.getString(cPings.getColumnIndex("er"));
			int rt = cPings.getInt(cPings.getColumnIndex("rt"));
			long eds = cPings.getLong(cPings.getColumnIndex("eds"));
			PingAddress addr = new PingAddress(ip, port, nettype, pingtype, pversion, expapos);
			PingRecord ping = new PingRecord(addr, est, ip_time, er, rs, rt, eds);
			pings.add(ping);
		}
		if (cPings != null && !cPings.isClosed()) {
			cPings.close();
		}
		return pings;
	}

	public synchronized void markPingsDone(long taskId, List<PingRecord> pings) {
        // One transaction commits all updates together; if any update throws, endTransaction runs
        // without setTransactionSuccessful and the whole batch is rolled back.
        database.beginTransaction();
        try {
            for(int i = 0;i<pings.size();i++){
                // markPingDone takes this object's lock again, which Java allows because the
                // calling thread already holds it.
                markPingDone(taskId, pings.get(i));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

	private synchronized void markPingDone(long taskId, PingRecord ping) {
		ContentValues values = new ContentValues();
		values.put("state", 1);
		// Rows match on task id and est, so every ping of the task sharing that est value is
		// marked; est is passed as the string getEst returns.
		database.updateWithOnConflict("ping", values, "taskid = ? AND est = ? ", new String[] { String.valueOf(taskId),
				ping.getEst() }, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void deleteFinishedPings(long taskId) {
		// Only pings marked done with state 1 are deleted; state is a TEXT column, so the 1
		// written by markPingDone is compared with the string "1".
		database.delete("ping", "taskid = ? AND state = ? ", new String[] { String.valueOf(taskId),
				String.valueOf(1) });
	}
}
