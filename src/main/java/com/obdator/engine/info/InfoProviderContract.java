/*
 * Defines the fixed names a content provider and its clients share: the authority, a content URI
 * and MIME types per table, and column projections built at class load from nested column
 * interfaces. Device tables cover telephony, accounts, build and OS facts; app tables cover
 * installed and running apps, scan results and checksums. Each projection is filled by reflection
 * over the public string constants of its interface, so adding a constant to an interface adds a
 * column. URIs join the authority URI with a path suffix, and MIME types append that suffix with
 * slashes turned into dots.
 */
package com.obdator.engine.info;

import android.net.Uri;
import android.provider.BaseColumns;

import com.obdator.engine.secureweb.Log;

import java.lang.reflect.Field;

public final class InfoProviderContract
{
    /**
     * Every content URI here is built from this value, so it has to equal the authority under
     * which the provider is registered.
     */
    public final static String AUTHORITY = "com.obdator.engine.infoprovider";

    /**
     * Marker type that limits createProjection to the column interfaces declared in this class.
     */
    private interface IColumnsBase {}

    private static String[] createProjection(Class<? extends IColumnsBase> columns)
    {
        // getFields returns public fields declared on the interface and inherited from its
        // superinterfaces, in no guaranteed order, so a projection need not follow declaration
        // order.
        Field[] fields = columns.getFields();
        String[] projection = new String[fields.length];
        for (int i = 0; i < fields.length; i++)
        {
            try
            {
                // The fields are static constants, so get(null) reads them without an instance; if
                // a read fails that slot stays null and the error is logged.
                projection[i] = fields[i].get(null).toString();
            }
            catch (Exception e)
            {
                Log.e("Error thrown: ", e);
            }
        }
        return projection;
    }

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private InfoProviderContract() { }

    /**
     * Groups the device tables; each has a holder class with its URI and types plus a matching
     * columns interface.
     */
    public static final class DeviceInfo {

        private DeviceInfo() { }

        public static final class Telephony {

            protected static final String URL_SUFFIX = "device/telephony";

            /**
             * Projection of the TelephonyColumns values, such as enabled and deviceid, together
             * with the platform _id column.
             */
            public static final String[] COLUMNS = InfoProviderContract.createProjection(TelephonyColumns.class);
            /**
             * AUTHORITY_URI is declared at the bottom of the outer class, yet it is ready here
             * because this nested class is initialized separately and reading it first completes
             * the outer class's initialization.
             */
            public static final Uri      CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, URL_SUFFIX);
            /**
             * The suffix device/telephony becomes device.telephony, appended to the directory MIME
             * prefix.
             */
            public static final String   CONTENT_TYPE = CONTENT_TYPE_BASE + URL_SUFFIX.replace('/', '.');

            private Telephony() { }

        }//class Telephony

        /**
         * Constant values, not constant names, become the column names; _ID takes the platform _id
         * name.
         */
        public interface TelephonyColumns extends IColumnsBase
        {
            String _ID          = BaseColumns._ID;
            String ENABLED      = "enabled";
            String DEVICEID     = "deviceid";
            String DEVICESWVERSION  = "deviceswversion";
            String PHONENUMBER  = "phonenumber";
            String COUNTRYCODE  = "countrycode";
            String SIMPRESENT   = "simpresent";
            String SIMSERIALNO  = "simserialno";
            String NWOPERATORNAME = "nwoperatorname";
            String NWTYPE       = "nwtype";
            String PHONETYPE    = "phonetype";
            String CALLSTATE    = "callstate";
            String GSMENABLED   = "gsmenabled";


        }//interface TelephonyColumns

        /**
         * Same pattern as Telephony, for the accounts table at device/accounts.
         */
        public static final class Accounts {

            protected static final String URL_SUFFIX = "device/accounts";

            public static final String[] COLUMNS = InfoProviderContract.createProjection(AccountsColumns.class);
            public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, URL_SUFFIX);
            public static final String CONTENT_TYPE = CONTENT_TYPE_BASE + URL_SUFFIX.replace('/', '.');

            private Accounts() { }

        }//class Accounts

        public interface AccountsColumns extends IColumnsBase
        {
            String _ID        = BaseColumns._ID;
            String NAME       = "name";
            String EMAIL      = "email";
            String TYPE       = "type";

        }//interface AccountsColumns

        /**
         * This Build is the nested table holder; android.os.Build is not imported in this file, so
         * the name refers to it.
         */
        public static final class Build {

            protected static final String URL_SUFFIX = "device/build";

            public static final String[] COLUMNS = InfoProviderContract.createProjection(BuildColumns.class);
            public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, URL_SUFFIX);
            public static final String CONTENT_TYPE = CONTENT_TYPE_BASE + URL_SUFFIX.replace('/', '.');

            private Build() { }

        }//class Build

        public interface BuildColumns extends IColumnsBase
        {
            String _ID          = BaseColumns._ID;
            String BOARD        = "board";
            String BOOTLOADER   = "bootloader";
            String BRAND        = "brand";
            String DEVICE       = "device";
            String DISPLAY      = "display";
            String ID           = "id";
            String HARDWARE     = "hardware";
            String MANUFACTURER = "manufacturer";
            String MODEL        = "model";
            String PRODUCT      = "product";

        }//interface BuildColumns

        /**
         * Same pattern, for the OS table at device/os, whose columns are listed in OsColumns.
         */
        public static final class Os {

            protected static final String URL_SUFFIX = "device/os";

            public static final String[] COLUMNS = InfoProviderContract.createProjection(OsColumns.class);
            public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, URL_SUFFIX);
            public static final String CONTENT_TYPE = CONTENT_TYPE_BASE + URL_SUFFIX.replace('/', '.');

            private Os() { }

        }//class Os

        public interface OsColumns extends IColumnsBase
        {
            String _ID              = BaseColumns._ID;
            String ANDROIDVERSION   = "androidversion";
            String APILEVEL         = "apilevel";
            String VERSIONSTR       = "versionstr";
            String OSVERSION        = "osversion";
            String LOCALE           = "locale";
            String DEVICEID         = "deviceid";
            String SERIALNO         = "serialno";
            String DEVICENAME       = "devicename";
            String ROOTED           = "rooted";
            String EMULATOR         = "emulator";
            String DEBUGGABLE       = "debuggable";
            String GEOLOCATION      = "geolocation";
            String WIFIBSSID        = "wifibssid";
            String WIFIRSSI         = "wifirssi";
            String SDCARDSTATE      = "sdcardstate";
            String EXTSTORAGETOTAL  = "extstoragetotal";
            String EXTSTORAGEAVAIL  = "extstorageavail";
            String DATADIRTOTAL     = "datadirtotal";
            String DATADIRAVAIL     = "datadiravail";
            String MACADDR          = "macaddr";
            String INETADDR         = "inetaddr";
            String CPUINFO          = "cpuinfo";
            String MEMTOTALKB       = "memtotalkb";
            String MEMAVAILKB       = "memavailkb";
            String WIFICONNECTED    = "wificonnected";
            String HWKBDPRESENT     = "hwkbdpresent";
            String TBALLPRESENT     = "tballpresent";
            String WIFISECURITY     = "wifisecurity";
            String WIFISSID         = "wifissid";

            String CONNSTATUS       = "connstatus";
            String INSTALLEDPKGCOUNT = "installedpkgcount";
            String RUNNINGPKGCOUNT = "runningpkgcount";

        }//interface OsColumns
    }// class DeviceInfo

    /**
     * App tables share column sets instead of each owning one: RunningApps and InstalledApps carry
     * only URIs and types, and callers pick one of the projection arrays below.
     */
    public static final class AppInfo {

        private AppInfo() { }

        /**
         * Columns contains every column name used by the narrower sets, plus issystemapp, which
         * appears only here.
         */
        public static final String[] COLUMNS = InfoProviderContract.createProjection(Columns.class);
        public static final String[] COLUMNS_DATA_4INSTALLEDAPPS = InfoProviderContract.createProjection(FastDataColumns4Installed.class);
        /**
         * FastDataColumns4Running extends FastDataColumns4Installed, so this projection holds the
         * installed-app columns plus the process ones, with _id once because it is declared once.
         */
        public static final String[] COLUMNS_DATA_4RUNNINGAPPS = InfoProviderContract.createProjection(FastDataColumns4Running.class);
        public static final String[] COLUMNS_SCANDATA = InfoProviderContract.createProjection(ScandataColumns.class);
        public static final String[] COLUMNS_CHECKSUMS = InfoProviderContract.createProjection(ChecksumsColumns.class);

        public static final class RunningApps {

            protected static final String URL_SUFFIX =  "appinfo/runningapps";

            public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, URL_SUFFIX);
            public static final String CONTENT_TYPE = CONTENT_TYPE_BASE + URL_SUFFIX.replace('/', '.');
            /**
             * The item type, with the cursor.item prefix, describes a single row, while
             * CONTENT_TYPE with the cursor.dir prefix describes a set of rows.
             */
            public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_BASE + URL_SUFFIX.replace('/', '.');

            private RunningApps() { }

        }//class RunningApps

        public static final class InstalledApps {

            protected static final String URL_SUFFIX =  "appinfo/installedapps";

            public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, URL_SUFFIX);
            public static final String CONTENT_TYPE = CONTENT_TYPE_BASE + URL_SUFFIX.replace('/', '.');
            public static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_BASE + URL_SUFFIX.replace('/', '.');

            private InstalledApps() { }

        }//class InstalledApps



        /**
         * Protected, so these sets are used within this package, and their columns reach outside
         * callers through the public arrays above.
         */
        protected interface FastDataColumns4Installed extends IColumnsBase
        {
            String _ID           = BaseColumns._ID;

            String FILEPATH      = "filepath";
            String PACKAGENAME   = "packagename";
            String VERSIONNAME   = "versionname";
            String VERSIONCODE   = "versioncode";
            String SIZEINBYTES   = "sizeinbytes";
            String FIRSTSEEN     = "firstseen";
            String APPNAME       = "appname";
            String LASTUPDATED   = "lastupdated";
            String ORIGIN        = "origin";

        }//interface FastDataColumns4Installed

        protected interface FastDataColumns4Running extends FastDataColumns4Installed
        {
            /**
             * Values differ from constant names here: PID maps to processid, UID to userid and
             * PKGLIST to packagelist, the same values Columns uses.
             */
            String PID          = "processid";
            String PKGLIST      = "packagelist";
            String UID          = "userid";
            String NETDUMP      = "netdump";
            String PROCDUMP     = "procdump";
            String PROCNAME     = "processname";

        }//interface FastDataColumns4Running

        /**
         * Scan results keyed by package name, with reputation and malware type.
         */
        protected interface ScandataColumns extends IColumnsBase
        {
            String _ID           = BaseColumns._ID;

            String PACKAGENAME   = "packagename";
            
            String REPUTATION   = "reputation";
            String MALWARETYPE   = "malwaretype";
            
        }//interface ScandataColumns

        /**
         * Checksum and certificate data keyed by package name.
         */
        protected interface ChecksumsColumns extends IColumnsBase
        {
            String _ID           = BaseColumns._ID;

            String PACKAGENAME   = "packagename";
            
            String CERTS   = "certs";
            String SHA256   = "sha256";
            String MANIFEST   = "manifest";
            String MD5   = "md5";
            
        }

        public interface Columns extends IColumnsBase
        {
            String _ID           = BaseColumns._ID;

            String CERTS         = "certs";
            String FILEPATH      = "filepath";
            String MANIFEST      = "manifest";
            String MD5           = "md5";
            String NETDUMP       = "netdump";
            String PACKAGENAME   = "packagename";
            String PID           = "processid";
            String PKGLIST       = "packagelist";
            String PROCDUMP      = "procdump";
            String PROCNAME      = "processname";
            String REPUTATION    = "reputation";
            String SHA256        = "sha256";
            String SIZEINBYTES   = "sizeinbytes";
            String UID           = "userid";
            String VERSIONCODE   = "versioncode";
            String VERSIONNAME   = "versionname";
            String ISSYSTEMAPP   = "issystemapp";
            String ORIGIN        = "origin";
            String FIRSTSEEN     = "firstseen";
            String APPNAME       = "appname";
            String LASTUPDATED   = "lastupdated";
            String MALWARETYPE	 = "malwaretype";


        }//interface Columns

    }//class AppInfo

    /**
     * Directory MIME prefix; each table's suffix, with slashes turned into dots, is appended to
     * form its CONTENT_TYPE.
     */
    private final static String CONTENT_TYPE_BASE = "vnd.android.cursor.dir/vnd.com.webroot.engine.infoprovider.";
    /**
     * Single-row MIME prefix, used for CONTENT_ITEM_TYPE in the app tables.
     */
    private static final String CONTENT_ITEM_TYPE_BASE = "vnd.android.cursor.item/vnd.com.webroot.engine.infoprovider.";
    private final static Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

}//class InfoProviderContract
