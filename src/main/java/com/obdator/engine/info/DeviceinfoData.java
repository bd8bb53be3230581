/*
 * Builds fresh snapshots of device facts in a private SQLite database and returns them to callers
 * as cursors. Each nested table class's query first calls its update, which deletes all rows and
 * inserts newly gathered values for the requested columns only. It then queries the table and
 * forces the cursor to fill before returning it. All four classes share one lazily created
 * instance whose DbHelper opens provider.db. Any version change drops and recreates every table.
 * inProjection decides which values are gathered, and a null projection gathers all of them.
 */
package com.obdator.engine.info;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.util.Patterns;

import com.obdator.engine.secureweb.Log;
import com.obdator.engine.utilslib.ConnectivityInfo;
import com.obdator.engine.utilslib.HwProcHelper;

import java.util.regex.Pattern;

/**
 * Owns the one database handle used by the four nested table classes. Objects are made only
 * through instance(), since the constructor is private.
 */
final class DeviceinfoData {
	/**
	 * Raising this makes DbHelper.onUpgrade drop and recreate all four tables. Rows are rebuilt on
	 * every query, so only the schema carries across versions.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "provider.db";
	
	/**
	 * Table: devicebuild
	 */
	static final class DeviceBuild implements IDeviceBuild {
		private static final String TABLE_NAME = "devicebuild";
		/**
		 * All columns are text. A column left out of the projection stays null in the inserted
		 * row.
		 */
		private static final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + " ("
											+ _ID					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
											+ COLUMN_BOARD			+ " text, "			// "s"
											+ COLUMN_BOOTLOADER		+ " text, "			// "s"
											+ COLUMN_BRAND			+ " text, "			// "s"
											+ COLUMN_DEVICE			+ " text, "			// "s"
											+ COLUMN_DISPLAY		+ " text, "			// "s"
											+ COLUMN_HARDWARE		+ " text, "			// "s"
											+ COLUMN_ID				+ " text, "			// "s"
											+ COLUMN_MANUFACTURER	+ " text, "			// "s"
											+ COLUMN_MODEL			+ " text, "			// "s"
											+ COLUMN_PRODUCT		+ " text"			// "s"
											+ " );";
		private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
		
		private static void create(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE);
		}
		
		private static void drop(SQLiteDatabase db) {
			db.execSQL(TABLE_DROP);
		}
		
		/**
		 * Deletes first so the table holds at most the one row inserted here. The cursor returned
		 * by query then reflects only this call's values. With a null projection all ten Build
		 * fields are stored.
		 */
		private static void update(SQLiteDatabase db, String[] projection) {
			db.delete(TABLE_NAME, null, null);
			ContentValues args = new ContentValues();
			if (inProjection(projection, COLUMN_BOARD))			args.put(COLUMN_BOARD, Build.BOARD);
			if (inProjection(projection, COLUMN_BOOTLOADER))	args.put(COLUMN_BOOTLOADER, Build.BOOTLOADER);
			if (inProjection(projection, COLUMN_BRAND))			args.put(COLUMN_BRAND, Build.BRAND);
			if (inProjection(projection, COLUMN_DEVICE))		args.put(COLUMN_DEVICE, Build.DEVICE);
			if (inProjection(projection, COLUMN_DISPLAY))		args.put(COLUMN_DISPLAY, Build.DISPLAY);
			if (inProjection(projection, COLUMN_HARDWARE))		args.put(COLUMN_HARDWARE, Build.HARDWARE);
			if (inProjection(projection, COLUMN_ID))			args.put(COLUMN_ID, Build.ID);
			if (inProjection(projection, COLUMN_MANUFACTURER))	args.put(COLUMN_MANUFACTURER, Build.MANUFACTURER);
			if (inProjection(projection, COLUMN_MODEL))			args.put(COLUMN_MODEL, Build.MODEL);
			if (inProjection(projection, COLUMN_PRODUCT))		args.put(COLUMN_PRODUCT, Build.PRODUCT);
			db.insert(TABLE_NAME, null, args);
		}
		
		// This is the only public interface for working with this table.
		public static synchronized Cursor query(Context ctx, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The first call to instance() creates the singleton and opens the database. That may
			// run DbHelper.onCreate or onUpgrade.
			SQLiteDatabase db = instance(ctx).m_db;
			update(db, projection);
			// The selection and sortOrder are applied to the single fresh row. A selection that
			// does not match it yields an empty cursor.
			Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			// Fill the cursor now, while no other query can replace the row.
			cursor.getCount();
			return cursor;
		}
	}		// DeviceBuild
	
	/**
	 * Table: deviceos
	 */
	static final class DeviceOs implements IDeviceOs {
		private static final String TABLE_NAME = "deviceos";
		/**
		 * The text columns stay null when not requested. The integer columns from
		 * installedpkgcount on are declared not null default 0, so an unrequested count or flag
		 * reads back as 0, not null.
		 */
		private static final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + " ("
											+ _ID					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
											+ COLUMN_DEVICEID		+ " text, "			// "s"
											+ COLUMN_DEVICENAME		+ " text, "			// "s"
											+ COLUMN_LOCALE			+ " text, "			// "s"
											+ COLUMN_APILEVEL		+ " text, "			// "s"
											+ COLUMN_ANDROIDVERSION	+ " text, "			// "s"
											+ COLUMN_OSVERSION		+ " text, "			// "s"
											+ COLUMN_SDCARDSTATE	+ " text, "			// "s"
											+ COLUMN_SERIALNO		+ " text, "			// "s"
											+ COLUMN_VERSIONSTR		+ " text, "			// "s"
											+ COLUMN_MACADDR		+ " text, "			// "s"
											+ COLUMN_INETADDR		+ " text, "			// "s"
											+ COLUMN_WIFISSID		+ " text, "			// "s"
											+ COLUMN_WIFIBSSID		+ " text, "			// "s"
											+ COLUMN_WIFISECURITY	+ " text, "			// "s"
											+ COLUMN_CONNSTATUS		+ " text, "			// "s"
											+ COLUMN_GEOLOCATION	+ " text, "			// "s"
											+ COLUMN_CPUINFO	    + " text, "			// "s"
											+ COLUMN_INSTALLEDPKGCOUNT + "  integer not null default 0, "

											+ COLUMN_RUNNINGPKGCOUNT + "  integer not null default 0, "
											+ COLUMN_MEMAVAILKB    + "  integer not null default 0, "
											+ COLUMN_MEMTOTALKB    + "  integer not null default 0, "
											+ COLUMN_DATADIRAVAIL  + "  integer not null default 0, "
											
											+ COLUMN_DATADIRTOTAL  + "  integer not null default 0, "
											+ COLUMN_EXTSTORAGEAVAIL + "  integer not null default 0, "
											+ COLUMN_EXTSTORAGETOTAL + "  integer not null default 0, "
											+ COLUMN_WIFICONNECTED   + "  integer not null default 0, "
											+ COLUMN_WIFIRSSI      + "  integer not null default 0, "
											
											+ COLUMN_HWKBDPRESENT  + "  integer not null default 0, "
											+ COLUMN_TBALLPRESENT  + "  integer not null default 0, "
											+ COLUMN_EMULATOR      + "  integer not null default 0, "
											+ COLUMN_DEBUGGABLE    + "  integer not null default 0, "
											+ COLUMN_ROOTED        + "  integer not null default 0"
											+ " );";
		private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
									
		private static void create(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE);
		}
		
		private static void drop(SQLiteDatabase db) {
			db.execSQL(TABLE_DROP);
		}
		
		/**
		 * Each requested column costs one helper call, so a narrow projection skips lookups the
		 * caller does not need. HwHelper.Instance() is fetched once and reused for every column.
		 */
		private static void update(Context ctx, String[] projection) {
			SQLiteDatabase db = instance(ctx).m_db;
			
			db.delete(TABLE_NAME, null, null);
			HwHelper hw = HwHelper.Instance();
			ContentValues args = new ContentValues();
			if (inProjection(projection, COLUMN_DEVICEID)) 		args.put(COLUMN_DEVICEID, hw._getUniqueDeviceId(ctx));
			if (inProjection(projection, COLUMN_DEVICENAME)) 	args.put(COLUMN_DEVICENAME, hw.getDeviceName());
			// Locale.toString joins language and country with an underscore, giving values such as
			// en_US.
			if (inProjection(projection, COLUMN_LOCALE)) 	    args.put(COLUMN_LOCALE, ctx.getResources().getConfiguration().locale.toString());
			if (inProjection(projection, COLUMN_APILEVEL))		args.put(COLUMN_APILEVEL, hw.getAndroidApiLevel());
			if (inProjection(projection, COLUMN_ANDROIDVERSION)) args.put(COLUMN_ANDROIDVERSION, hw.getAndroidReleaseVersionStr());
			if (inProjection(projection, COLUMN_OSVERSION)) 	args.put(COLUMN_OSVERSION, hw.getKernelOsVersion());
			// Stores the platform's state string for external storage, for example mounted, rather
			// than a flag.
			if (inProjection(projection, COLUMN_SDCARDSTATE)) 	args.put(COLUMN_SDCARDSTATE, Environment.getExternalStorageState());
			if (inProjection(projection, COLUMN_SERIALNO)) 		args.put(COLUMN_SERIALNO, hw._getDeviceSerialNumber());
			if (inProjection(projection, COLUMN_VERSIONSTR)) 	args.put(COLUMN_VERSIONSTR, hw.getAndroidVersionStr());
			if (inProjection(projection, COLUMN_MACADDR)) 		args.put(COLUMN_MACADDR, hw.getMacAddress(ctx));
			if (inProjection(projection, COLUMN_INETADDR)) 		args.put(COLUMN_INETADDR, hw.getDeviceInetAddresses());
			if (inProjection(projection, COLUMN_WIFISSID)) 		args.put(COLUMN_WIFISSID, hw.getWiFiSSID(ctx));
			if (inProjection(projection, COLUMN_WIFIBSSID)) 	args.put(COLUMN_WIFIBSSID, hw.getWiFiBSSID(ctx));
			if (inProjection(projection, COLUMN_WIFISECURITY))	args.put(COLUMN_WIFISECURITY, hw.getWiFiSecurity(ctx));
			if (inProjection(projection, COLUMN_CONNSTATUS))	args.put(COLUMN_CONNSTATUS, ConnectivityInfo.getInstance().getCurrentConnectivityStatus(ctx));
			if (inProjection(projection, COLUMN_GEOLOCATION))	args.put(COLUMN_GEOLOCATION, hw.getCurrentLocation(ctx));
			if (inProjection(projection, COLUMN_CPUINFO))		args.put(COLUMN_CPUINFO, HwProcHelper.dumpCpuInfo());
			if (inProjection(projection, COLUMN_INSTALLEDPKGCOUNT)) 	args.put(COLUMN_INSTALLEDPKGCOUNT, hw.countInstalledPackages(ctx));
			if (inProjection(projection, COLUMN_RUNNINGPKGCOUNT)) 		args.put(COLUMN_RUNNINGPKGCOUNT, hw.countRunningPackages(ctx));
			// Both memory values come from one stats call, so both are stored when either is
			// requested. For example, a projection of only memavailkb still writes memtotalkb, but
			// the query returns only the requested column.
			if (inProjection(projection, COLUMN_MEMAVAILKB) || inProjection(projection, COLUMN_MEMTOTALKB)) {
				HwHelper.ProcMemoryStats stats = hw.getProcMemoryStats();
				args.put(COLUMN_MEMAVAILKB, stats.getMemAvailKb());
				args.put(COLUMN_MEMTOTALKB, stats.getMemTotalKb());
			}
			if (inProjection(projection, COLUMN_DATADIRAVAIL)) 		args.put(COLUMN_DATADIRAVAIL, hw.getDataDirectoryAvailableBytes());
			if (inProjection(projection, COLUMN_DATADIRTOTAL)) 		args.put(COLUMN_DATADIRTOTAL, hw.getDataDirectoryTotalBytes());
			if (inProjection(projection, COLUMN_EXTSTORAGEAVAIL))	args.put(COLUMN_EXTSTORAGEAVAIL, hw.getExternalStorageAvailableBytes());
			if (inProjection(projection, COLUMN_EXTSTORAGETOTAL))	args.put(COLUMN_EXTSTORAGETOTAL, hw.getExternalStorageTotalBytes());
			// Booleans here and below are stored as 1 or 0 in integer columns. Readers should use
			// getInt and test for nonzero.
			if (inProjection(projection, COLUMN_WIFICONNECTED)) 	args.put(COLUMN_WIFICONNECTED, hw.isWiFiConnected(ctx) ? 1 : 0);
			if (inProjection(projection, COLUMN_WIFIRSSI)) 			args.put(COLUMN_WIFIRSSI, hw.getWiFiRSSI(ctx));
			if (inProjection(projection, COLUMN_HWKBDPRESENT)) 		args.put(COLUMN_HWKBDPRESENT, hw.isHardwareKbdPresent(ctx) ? 1 : 0);
			if (inProjection(projection, COLUMN_TBALLPRESENT)) 		args.put(COLUMN_TBALLPRESENT, hw.isTrackballPresent(ctx) ? 1 : 0);
			if (inProjection(projection, COLUMN_EMULATOR)) 			args.put(COLUMN_EMULATOR, hw._isEmulator() ? 1 : 0);
			if (inProjection(projection, COLUMN_DEBUGGABLE)) 		args.put(COLUMN_DEBUGGABLE, hw._isDebuggable(ctx) ? 1 : 0);
			if (inProjection(projection, COLUMN_ROOTED))     		args.put(COLUMN_ROOTED, hw._isDeviceRooted() ? 1 : 0);
			// A single row holds every gathered value. Columns not put fall back to the schema
			// defaults.
			db.insert(TABLE_NAME, null, args);
		}   	// update()
		
		// This is the only public interface for working with this table.
		public static synchronized Cursor query(Context ctx, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The refresh must come before the read, because the read returns whatever update has
			// just inserted.
			update(ctx, projection);
			Cursor cursor = instance(ctx).m_db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			// Fill the cursor now, while no other query can replace the row.
			cursor.getCount();
			return cursor;
		}
	}		// DeviceOs
	
	/**
	 * Table: deviceaccts
	 */
	static final class DeviceAccounts implements IDeviceAccounts {
		private static final String TABLE_NAME = "deviceaccts";
		/**
		 * There is one row per account. The email column is filled only for names in address form.
		 */
		private static final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + " ("
											+ _ID				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
											+ COLUMN_NAME		+ " text, "			// "s"
											+ COLUMN_EMAIL		+ " text, "			// "s"
											+ COLUMN_TYPE		+ " text"			// "s"
											+ " );";
		private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
		
		private static void create(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE);
		}
		
		/**
		 * Inserts one row per account returned by AccountManager. With no accounts the table is
		 * left empty and the cursor has no rows. The same ContentValues is cleared at the top of
		 * each pass, so a value put for one account never leaks into the next.
		 */
		private static void update(Context ctx, String[] projection) {
			SQLiteDatabase db = instance(ctx).m_db;
			
			db.delete(TABLE_NAME, null, null);
			ContentValues args = new ContentValues();
			// This is the platform's built-in email address pattern. It is matched against the
			// whole account name.
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			for (Account acct : AccountManager.get(ctx).getAccounts()) {
				args.clear();
				
				if (inProjection(projection, COLUMN_NAME)) 	args.put(COLUMN_NAME, acct.name);
				if (inProjection(projection, COLUMN_TYPE))  args.put(COLUMN_TYPE, acct.type);
				// Checks the whole name, so email is set only when the account name itself is an
				// address. Any other name leaves email null. The email column can be requested
				// without name.
				if (inProjection(projection, COLUMN_EMAIL) && emailPattern.matcher(acct.name).matches()) args.put(COLUMN_EMAIL, acct.name);
				// Each insert gets a new _id from AUTOINCREMENT. _id values therefore keep rising
				// across queries even though old rows are deleted.
				db.insert(TABLE_NAME, null, args);
			}
		}
		
		private static void drop(SQLiteDatabase db) {
			db.execSQL(TABLE_DROP);
		}
		
		// This is the only public interface for working with this table.
		public static synchronized Cursor query(Context ctx, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The refresh reads the account list at call time, so accounts added or removed since
			// the last query are reflected.
			update(ctx, projection);
			Cursor cursor = instance(ctx).m_db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			// Fill the cursor now, while no other query can replace the rows.
			cursor.getCount();
			return cursor;
		}
	}		// DeviceAccounts
	
	/**
	 * Table: devicetelephony
	 */
	static final class DeviceTelephony implements IDeviceTelephony {
		private static final String TABLE_NAME = "devicetelephony";
		/**
		 * enabled, simpresent and gsmenabled are integer flags defaulting to 0. All other columns
		 * are text and default to null.
		 */
		private static final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + " ("
											+ _ID				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
											+ COLUMN_ENABLED	+ "  integer not null default 0, "			// i4
											+ COLUMN_SIMPRESENT	+ "  integer not null default 0, "			// i4
											+ COLUMN_PHONENUMBER + " text, "			// "s"
											+ COLUMN_COUNTRYCODE + " text, "			// "s"
											+ COLUMN_GSMENABLED	+ "  integer not null default 0, "			// i4
											+ COLUMN_PHONETYPE  + " text, "			// "s"
											+ COLUMN_SIMSERIALNO + " text, "			// "s"
											+ COLUMN_CALLSTATE	+ " text, "			// "s"
											+ COLUMN_DEVICEID	+ " text, "			// "s" 
											+ COLUMN_DEVICESWVERSION + " text, "			// "s"
											+ COLUMN_NWOPERATORNAME + " text, "			//"s"
											+ COLUMN_NWTYPE  + " text"
											+ " );";
		private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
		
		private static void create(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE);
		}
		
		private static void drop(SQLiteDatabase db) {
			db.execSQL(TABLE_DROP);
		}
		
		/**
		 * Like the other updates, this replaces the table with one row. Each requested column
		 * makes one call on the shared HwTelephonyHelper instance.
		 */
		private static void update(Context ctx, String[] projection) {
			SQLiteDatabase db = instance(ctx).m_db;
			
			db.delete(TABLE_NAME, null, null);
			HwTelephonyHelper telephony = HwTelephonyHelper.Instance();
			ContentValues args = new ContentValues();
			// Flags are stored as 1 or 0, matching the integer columns in TABLE_CREATE.
			if (inProjection(projection, COLUMN_ENABLED)) 	args.put(COLUMN_ENABLED, telephony.isDeviceTelephonyEnabled(ctx) ? 1 : 0);
			if (inProjection(projection, COLUMN_SIMPRESENT)) args.put(COLUMN_SIMPRESENT, telephony.isSimCardPresent(ctx) ? 1 : 0);
			if (inProjection(projection, COLUMN_PHONENUMBER)) 	args.put(COLUMN_PHONENUMBER, telephony.getDevicePhoneNumber(ctx));
			if (inProjection(projection, COLUMN_COUNTRYCODE)) 	args.put(COLUMN_COUNTRYCODE, telephony.getIsoCountryCode(ctx));
			if (inProjection(projection, COLUMN_GSMENABLED)) 	args.put(COLUMN_GSMENABLED, telephony.isGSMCapabilityEnabled(ctx) ? 1 : 0);
			if (inProjection(projection, COLUMN_PHONETYPE)) 	args.put(COLUMN_PHONETYPE, telephony.getPhoneType(ctx));
			if (inProjection(projection, COLUMN_SIMSERIALNO)) 	args.put(COLUMN_SIMSERIALNO, telephony.getSimSerialNumber(ctx));
			if (inProjection(projection, COLUMN_CALLSTATE)) 	args.put(COLUMN_CALLSTATE, telephony.getCurrentCallState(ctx));
			if (inProjection(projection, COLUMN_DEVICEID)) 		args.put(COLUMN_DEVICEID, telephony.getDeviceId(ctx));
			if (inProjection(projection, COLUMN_DEVICESWVERSION)) args.put(COLUMN_DEVICESWVERSION, telephony.getDeviceSoftwareVersion(ctx));

			if (inProjection(projection, COLUMN_NWOPERATORNAME)) args.put(COLUMN_NWOPERATORNAME, telephony.getNetworkOperatorName(ctx));
			if (inProjection(projection, COLUMN_NWTYPE)) args.put(COLUMN_NWTYPE, telephony.getNetworkType(ctx));
			
			// The row is inserted even when only some columns were put. Unrequested flags read 0
			// and unrequested text reads null.
			db.insert(TABLE_NAME, null, args);
		}
		
		// This is the only public interface for working with this table.
		public static synchronized Cursor query(Context ctx, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The lock on DeviceTelephony keeps this refresh and read together against other
			// callers of this method.
			update(ctx, projection);
			Cursor cursor = instance(ctx).m_db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			// Fill the cursor now, while no other query can replace the rows.
			cursor.getCount();
			return cursor;
		}
	}		// DeviceTelephony
	
	// Table column interfaces for the tables in this DB.
	interface IDeviceBuild {
		/**
		 * _id is never put by any update. SQLite assigns it on insert.
		 */
		String _ID				= "_id";
		String COLUMN_BOARD		= "board";			// "s"		Build.BOARD
		String COLUMN_BOOTLOADER = "bootloader";	// "s"		Build.BOOTLOADER
		String COLUMN_BRAND		= "brand";			// "s"		Build.BRAND
		String COLUMN_DEVICE	= "device";			// "s"		Build.DEVICE
		String COLUMN_DISPLAY	= "display";		// "s"		Build.DISPLAY
		String COLUMN_HARDWARE	= "hardware";		// "s"		Build.HARDWARE
		String COLUMN_ID		= "id";				// "s"		Build.ID
		String COLUMN_MANUFACTURER = "manufacturer";	// "s"	Build.MANUFACTURER
		String COLUMN_MODEL		= "model";			// "s"		Build.MODEL
		String COLUMN_PRODUCT	= "product";		// "s"		Build.PRODUCT
	}
	
	/**
	 * installedpkgcount through rooted are integer columns in the schema. The others are text.
	 */
	interface IDeviceOs {
		String _ID					= "_id";
		String COLUMN_DEVICEID		= "deviceid";		// "s"		HwHelper
		String COLUMN_DEVICENAME	= "devicename";		// "s"		HwHelper
		String COLUMN_LOCALE		= "locale";			// "s"		getResources().getConfiguration().locale.toString()
		String COLUMN_APILEVEL		= "apilevel";		// "s"		HwHelper
		String COLUMN_ANDROIDVERSION = "androidversion"; // "s"		HwHelper
		String COLUMN_OSVERSION		= "osversion";		// "s"		HwHelper
		String COLUMN_SDCARDSTATE	= "sdcardstate";	// "s"		Environment.getExternalStorageState()
		String COLUMN_SERIALNO		= "serialno";		// "s"		HwHelper
		String COLUMN_VERSIONSTR	= "versionstr";		// "s"		HwHelper
		String COLUMN_MACADDR		= "macaddr";		// "s"		HwHelper
		String COLUMN_INETADDR		= "inetaddr";		// "s"		HwHelper
		String COLUMN_WIFISSID		= "wifissid";		// "s"		HwHelper
		String COLUMN_WIFIBSSID		= "wifibssid";		// "s"		HwHelper
		String COLUMN_WIFISECURITY	= "wifisecurity";	// "s"		HwHelper
		String COLUMN_CONNSTATUS	= "connstatus";		// "s"		ConnectivityInfo
		String COLUMN_GEOLOCATION	= "geolocation";	// "s"		HwHelper
		String COLUMN_CPUINFO		= "cpuinfo";	    // "s"		HwProcHelper
		String COLUMN_INSTALLEDPKGCOUNT = "installedpkgcount";
		String COLUMN_RUNNINGPKGCOUNT   = "runningpkgcount";
		String COLUMN_MEMAVAILKB        = "memavailkb";
		String COLUMN_MEMTOTALKB        = "memtotalkb";
		String COLUMN_DATADIRAVAIL      = "datadiravail";
		String COLUMN_DATADIRTOTAL      = "datadirtotal";
		String COLUMN_EXTSTORAGEAVAIL   = "extstorageavail";
		String COLUMN_EXTSTORAGETOTAL   = "extstoragetotal";
		String COLUMN_WIFICONNECTED     = "wificonnected";
		String COLUMN_WIFIRSSI          = "wifirssi";
		String COLUMN_HWKBDPRESENT      = "hwkbdpresent";
		String COLUMN_TBALLPRESENT      = "tballpresent";
		String COLUMN_EMULATOR          = "emulator";
		String COLUMN_DEBUGGABLE        = "debuggable";
		String COLUMN_ROOTED            = "rooted";
	}
		
	/**
	 * email is filled only for account names that match the email pattern. name and type come
	 * straight from the Account.
	 */
	interface IDeviceAccounts {
		String _ID					= "_id";
		String COLUMN_NAME			= "name";		// "s"
		String COLUMN_EMAIL			= "email";		// "s"
		String COLUMN_TYPE			= "type";		// "s"
	}
	
	/**
	 * deviceid here names a column in devicetelephony. It is separate from the deviceid column of
	 * deviceos, though the string is the same.
	 */
	interface IDeviceTelephony {
		String _ID					= "_id";
		String COLUMN_ENABLED		= "enabled";		// i4
		String COLUMN_SIMPRESENT	= "simpresent";		// i4
		String COLUMN_PHONENUMBER	= "phonenumber";	// "s"
		String COLUMN_COUNTRYCODE	= "countrycode";	// "s"
		String COLUMN_GSMENABLED	= "gsmenabled";		// i4
		String COLUMN_PHONETYPE	    = "phonetype";		// "s"
		String COLUMN_SIMSERIALNO	= "simserialno";	// "s"
		String COLUMN_CALLSTATE		= "callstate";		// "s"
		String COLUMN_DEVICEID		= "deviceid";		// "s"
		String COLUMN_DEVICESWVERSION = "deviceswversion";	// "s"
		String COLUMN_NWOPERATORNAME = "nwoperatorname";
		String COLUMN_NWTYPE         = "nwtype";
	}
	
	
	/**
	 * DbHelper
	 * @see android.database.sqlite.SQLiteOpenHelper
	 */
	private static class DbHelper extends SQLiteOpenHelper {
		/**
		 * The name, cursor factory and version are passed straight to SQLiteOpenHelper.
		 * DeviceinfoData passes provider.db, a null factory and DATABASE_VERSION.
		 */
		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			DeviceAccounts.create(db);
			DeviceBuild.create(db);
			DeviceOs.create(db);
			DeviceTelephony.create(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			DeviceAccounts.drop(db);
			DeviceBuild.drop(db);
			DeviceOs.drop(db);
			DeviceTelephony.drop(db);
			onCreate(db);
		}
	}
	
	// Instance fields and methods
	private final DbHelper m_dbHelper;
	/**
	 * Not final because open() assigns it and finalize() clears it. All table classes read it
	 * through instance(ctx).m_db.
	 */
	private SQLiteDatabase m_db;
	
	/**
	 * Opens the database at once, so m_db is set before instance() hands the object out.
	 */
	private DeviceinfoData(Context ctx) {
		m_dbHelper = new DbHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		open();
	}
	
	/**
	 * This is the lock guarding lazy creation of m_singleton. It is separate from the per-class
	 * locks taken by the query methods.
	 */
	private static final Object m_sync = new Object();
	private static DeviceinfoData m_singleton;
	/**
	 * Creates the instance under m_sync, so concurrent first callers get the same object. Only the
	 * first caller's Context is given to DbHelper, and later Context arguments do not change which
	 * database is used.
	 */
	private static DeviceinfoData instance(Context ctx) {
		synchronized (m_sync) {
			if (m_singleton == null)
				m_singleton = new DeviceinfoData(ctx);
			return m_singleton;
		}
	}
	
	@Override
	protected void finalize() {
		try {
			m_db.close();
			m_db = null;
			m_singleton = null;
			super.finalize();
		}
		catch (Throwable ignore) {
			Log.e("Error in m_db.close()");
		}
    }
	
	/**
	 * Asks for a writable handle first. On SQLiteException it falls back to getReadableDatabase.
	 */
	private void open() {
		try {
			m_db = m_dbHelper.getWritableDatabase();
		}
		catch (SQLiteException ex) {
			m_db = m_dbHelper.getReadableDatabase();
		}
	}
	
	/**
	 * A null projection means every column, matching what SQLiteDatabase.query does with a null
	 * column list. For example, with projection {"model","brand"}, brand returns true and board
	 * returns false. Calling equals on column means a null entry in the projection never matches
	 * and never throws.
	 */
	private static boolean inProjection(String[] projection, String column) {
		if (projection == null)
			return true;
		for (String proj : projection) {
			if (column.equals(proj))
				return true;
		}
		return false;
	}
}			// DeviceinfoData
