package callback;

import android.database.sqlite.SQLiteDatabase;

/**
 * Callbacks of db.TaskDatabase.
 */
public final class DbCallbacks {

	/** Takes over a schema upgrade that would otherwise drop every table. */
	public interface UpgradeListener {
		/**
		 * Gets the open database and both versions. Keeping the tables is up to the listener.
		 */
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}
}
