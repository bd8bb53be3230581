package com.obdator.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdator.engine.common.Logging;
import com.obdator.engine.database.filereq.FileReq;
import com.obdator.engine.database.filereq.IFileReqStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's SQLite store, one process-wide instance. It holds the file requests a scan records
 * (file path and SHA-1) so a later request for a file's data can find the file by its hash.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements IFileReqStore {
	/**
	 * Raising this makes onUpgrade drop and recreate the tables, as in DeviceinfoData.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "engine.db";

	/**
	 * A path is stored once per SHA-1: the unique index makes a repeated pair a no-op, and the
	 * not-null columns make a pair with a missing hash one too.
	 */
	private static final String FILEREQ_TABLE_CREATE = "create table if not exists " + DatabaseContract.FileReq.TABLE_NAME + " ("
										+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
										+ DatabaseContract.FileReq.COLUMN_FILEPATH	+ " text not null, "
										+ DatabaseContract.FileReq.COLUMN_SHA1		+ " text not null"
										+ " );";
	private static final String FILEREQ_INDEX_CREATE = "create unique index if not exists "
										+ DatabaseContract.FileReq.INDEX_UNIQUE_FILEPATH_SHA1 + " on "
										+ DatabaseContract.FileReq.TABLE_NAME + " ("
										+ DatabaseContract.FileReq.COLUMN_FILEPATH + ", "
										+ DatabaseContract.FileReq.COLUMN_SHA1 + ");";
	private static final String FILEREQ_TABLE_DROP = "DROP TABLE IF EXISTS " + DatabaseContract.FileReq.TABLE_NAME;

	private static final Object m_sync = new Object();
	private static DatabaseHelper m_singleton;

	private SQLiteDatabase m_db;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		open();
	}

	/**
	 * Lazily creates the shared instance under m_sync; the application context of the first call
	 * opens the database.
	 */
	public static DatabaseHelper instance(Context context) {
		synchronized (m_sync) {
			if (m_singleton == null)
				m_singleton = new DatabaseHelper(context.getApplicationContext());
			return m_singleton;
		}
	}

	/**
	 * Falls back to a readable handle if a writable one cannot be opened.
	 */
	private void open() {
		try {
			m_db = getWritableDatabase();
		}
		catch (SQLiteException ex) {
			m_db = getReadableDatabase();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(FILEREQ_TABLE_CREATE);
		db.execSQL(FILEREQ_INDEX_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(FILEREQ_TABLE_DROP);
		onCreate(db);
	}

	/**
	 * @return true if the pair was stored, false if it was already there or has no path or hash.
	 */
	@Override
	public boolean addFileReq(FileReq fileReq) {
		ContentValues values = new ContentValues();
		values.put(DatabaseContract.FileReq.COLUMN_FILEPATH, fileReq.getFilepath());
		values.put(DatabaseContract.FileReq.COLUMN_SHA1, fileReq.getSha1());
		return m_db.insertWithOnConflict(DatabaseContract.FileReq.TABLE_NAME, null, values,
				SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	/**
	 * Stores the list in one transaction. A null list stores nothing.
	 *
	 * @return how many pairs were new.
	 */
	@Override
	public int addFileReqs(List<FileReq> fileReqs) {
		if (fileReqs == null)
			return 0;
		int added = 0;
		m_db.beginTransaction();
		try {
			for (FileReq fileReq : fileReqs) {
				if (addFileReq(fileReq))
					added++;
			}
			m_db.setTransactionSuccessful();
		}
		finally {
			m_db.endTransaction();
		}
		Logging.d("FileReqs stored: " + added + " of " + fileReqs.size());
		return added;
	}

	@Override
	public void removeFileReq(String filepath) {
		m_db.delete(DatabaseContract.FileReq.TABLE_NAME, DatabaseContract.FileReq.COLUMN_FILEPATH + "=?",
				new String[] { filepath });
	}

	@Override
	public void removeAllFileReqs() {
		m_db.delete(DatabaseContract.FileReq.TABLE_NAME, null, null);
	}

	@Override
	public List<FileReq> getAllFileReqs() {
		List<FileReq> fileReqs = new ArrayList<FileReq>();
		Cursor cursor = m_db.query(DatabaseContract.FileReq.TABLE_NAME,
				new String[] { DatabaseContract.FileReq.COLUMN_FILEPATH, DatabaseContract.FileReq.COLUMN_SHA1 },
				null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				fileReqs.add(new FileReq(cursor.getString(0), cursor.getString(1)));
			}
		}
		finally {
			cursor.close();
		}
		return fileReqs;
	}
}
