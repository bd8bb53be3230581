/*
 * Scans installed apps and APK files through a fixed pipeline driven by execute(). It clears the
 * static window cache if stale, then runs a zip-structure check and computes SHA-1s, which it
 * records as file requests in the database. Installed apps then go to the AR20 scanner. The Strada
 * cloud scan receives items AR20 did not settle: files that are not installed apps, unknown
 * hashes, or every item when AR20 returned nothing. Last, each item's result is recorded and
 * reported. Items live in m_items, keyed by MD5 with ":n" suffixes for duplicates. A non-null
 * m_metadata on a ScanItem marks it as flagged: the stages only ever set it, and handleOneItem
 * reads it. When AR20 throws or the cloud scan reports failure, the affected package names are
 * queued in ScanLaterAppList.
 */
package com.obdator.engine.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obdator.engine.common.CloudComm;
import com.obdator.engine.common.CloudObjects;
import com.obdator.engine.common.EngineLicenseManager;
import com.obdator.engine.common.Logging;
import com.obdator.engine.database.DatabaseHelper;
import com.obdator.engine.database.filereq.FileReq;
import com.obdator.engine.info.AppinfoData;
import com.obdator.engine.info.DeviceInfoJsonObject;
import com.obdator.engine.info.ScanAppsData;
import com.obdator.engine.utilslib.HashUtils;
import com.obdator.engine.utilslib.HwHelper;
import com.obdator.generated.ar20.models.AR20Determination;
import com.obdator.generated.ar20.models.AR20MobileDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class executes a scan on one or more apps.
 */
class ScanExecutor {
	
	/**
	 * Freshness period for m_windowCache entries, in milliseconds: 30 * 60 * 1000 = 1,800,000.
	 */
	private final static long WINDOW_SIZE = 30 * 60 * 1000;		// 30 minutes
	/**
	 * Maps an MD5 key to the time, in epoch milliseconds, at which a cloud scan last left it
	 * clean. It is static, so all executors in the process share it, and every access synchronizes
	 * on the map itself.
	 */
	private final static HashMap<String, Long> m_windowCache =
			new HashMap<String, Long>();

	/**
	 * True only for the single-item constructor; it makes execute() return the first item's result
	 * instead of null.
	 */
	private final boolean m_singleItemScan;
	/**
	 * Passed as a string to the cloud lookup call; batch scans always use ASYNC_SCAN.
	 */
	private final ScannerCore.ScanTypeEnum m_scanType;
	/**
	 * Keyed by MD5; addItem gives later items with the same MD5 keys like "abc:0", "abc:1".
	 */
	private final HashMap<String, ScanItem> m_items = new HashMap<String, ScanItem>();
	private AdapiHelper m_adapiHelper = new AdapiHelper();
	/**
	 * Items bound for the cloud scan. getFilePaths adds files that are not installed apps.
	 * parseAR20Determinations adds items AR20 reports as unknown, or all items when AR20 gave no
	 * answers.
	 */
	HashMap<String,ScanItem> m_stradaItems = new HashMap<String, ScanItem>();
	/**
	 * Set by runStradaScan: true only when executeCloudScan returned true, false otherwise.
	 */
	protected boolean m_stradaScanResult;
	private static final String SCAN_AR20 = "AR20";
	private static final String SCAN_STRADA = "Strada";
	private static final String DEVICE_INFO_REQUEST_FROM_SERVER_HEADER = "REQUEST_DEVICE_INFO";
	private static final String MARKER = ":";


	/**
	 * JSON keys written by the two perf-stats builders.
	 */
	private static final String TIMESTAMP = "TimeStamp";
	private static final String DEVICE_ID = "DeviceID";
	private static final String DETERMINATION = "Determination";
	private static final String HASH = "Hash";
	private static final String PACKAGE_NAME = "PackageName";
	private static final String PACKAGE_VERSION = "PackageVersion";
	private static final String SPY_ID = "SpyId";
	private static final String SCAN_TYPE = "ScanType";
	
	/**
	 * Returns null when the app info cache cannot build an entry for the path; the ScanItem
	 * constructor then fills in any missing hashes.
	 */
	static ScanItem createScanItem(Context context, String filepath,
			boolean installedApp, ScannerCore.ScanEventsHandler callback) {
		AppinfoData.Cache.Item item = AppinfoData.Cache.makeCachedItem(context, filepath);
		if (item == null) return null;
		return new ScanItem(filepath, item, installedApp, callback);
	}

	/**
	 * A null item, or one whose MD5 cannot be computed, leaves m_items empty, so execute() returns
	 * null.
	 */
	public ScanExecutor(ScanItem it, ScannerCore.ScanTypeEnum scantype) {
		m_singleItemScan = true;
		m_scanType = scantype;
		addItem(it, m_items);
	}

	/**
	 * Drains the caller's list from its end, leaving it empty; items sharing an MD5 get suffixes
	 * in that reversed order.
	 */
	public ScanExecutor(ArrayList<ScanItem> items) {
		m_singleItemScan = false;
		m_scanType = ScannerCore.ScanTypeEnum.ASYNC_SCAN;
		if (items != null) {
			while (items.size() > 0) {
				ScanItem it = items.remove(items.size() -1);
				addItem(it, m_items);
			}
		}
	}
	
	// do NOT call this method, it is intended for automated tests only
	public void withAdapiHelper(AdapiHelper adapiHelper) {
		this.m_adapiHelper = adapiHelper;
	}

	/**
	 * Execute the scan, handling the results, and return the determination
	 * of a single item scan, or null if clean or scanning multiple items.
	 */
	public DefinitionMetadata execute(Context context) {
		// Purged before any lookup, so cache entries from before the last init-options change
		// cannot cause items to be skipped.
		purgeWindowCacheIfStale(context);
		long start;
		
		// Look for APK packaging errors (check zip header)
		start = System.currentTimeMillis();
		Logging.d("Executing ZIP scan...");
		// The boolean result is not used; items with a duplicate root entry are flagged through
		// their m_metadata.
		executeZipScan();
		Logging.d("ZIP scan done: " + (System.currentTimeMillis() - start) + "ms");

		// SHA-1 values must be set before the file requests are built and before AR20 results are
		// matched by SHA-1.
		populateSha1Property();

		//create a list of fileReqs objects and store them in the database
		List<FileReq> fileReqs = getFileReqs();
		DatabaseHelper databaseHelper = DatabaseHelper.instance(context);
		// getFileReqs returns null when there are no items, and that null is passed on as is.
		databaseHelper.addFileReqs(fileReqs);

		// execute AR20 scanner
		try {
			// Must run before the Strada scan, because it fills m_stradaItems through getFilePaths
			// and parseAR20Determinations.
			runAr20Scan(context);
		} catch (Exception e) {
			Logging.d("AR20 Scan failed: " + e.getMessage(), e);
		}

		// execute Strada cloud scanner
		try {
			runStradaScan(context, m_stradaItems);
		} catch (Exception e) {
			Logging.d("Strada Scan failed: " + e.getMessage(), e);
		}
		
		DefinitionMetadata ret = null;
		
		if (m_singleItemScan) {
			// In a single-item scan the returned metadata is null when the item is clean or on an
			// ignore list.
			ret = handleOneItem(context, getFirstItem());
		} else {
			for (ScanItem it : m_items.values()) {
				handleOneItem(context, it);
			}
		}
		
		// Runs after every item is handled, since handleOneItem sets each cache entry's malware
		// type.
		AppinfoData.Cache.flushCachedItems(context);
				
		return ret;
	}

	private ArrayList<String> getFilePaths(){
		// Returns paths of installed apps for AR20; as a side effect, items that are not installed
		// apps are added to m_stradaItems. A path already collected is not added twice.
		ArrayList<String> filePaths = new ArrayList<String>();
		for (ScanItem ii :m_items.values()) {
			if(!filePaths.contains(ii.getFilePath())){
				if (ii.m_installedApp) {
					Logging.d("Item to determine: " + ii.getFilePath() + " item.cache.sha1: " + ii.m_cacheEntry.getSha1());
					filePaths.add(ii.getFilePath());
				}
				else{
					Logging.d("getFilePaths: addItem to stradaItems: " + ii.getFilePath());
					addItem(ii, m_stradaItems);
				}
			}
		}
		return filePaths;
	}

	List<FileReq> getFileReqs(){
		// Returns null rather than an empty list when nothing is queued.
		if (m_items == null || m_items.size() == 0){
			return null;
		}

		//create list of fileReqs objects from the file paths and sha1 values
		List<FileReq> fileReqs = new ArrayList<FileReq>();
		// One request per item, so duplicate MD5 entries each produce their own FileReq.
		for (ScanItem item: m_items.values()){
			FileReq fileReq = new FileReq(item.getFilePath(),item.m_cacheEntry.getSha1());
			fileReqs.add(fileReq);
		}
		return fileReqs;
	}

	private List<String> getPackageNamesFromFilePaths(ArrayList<String> filePaths){
		// A path shared by several items yields one package name per item.
		List<String> packageNames = new ArrayList<String>();
		//convert file path arrayList to package name arrayList
		for (String ii : filePaths){
			//match
			for (ScanItem jj : m_items.values()) {
				if (jj.getFilePath().equals(ii)) {
					packageNames.add(jj.getPackageName());
				}
			}
		}
		return packageNames;
	}

	/**
	 * Run AR20 scan
	 */
	protected void runAr20Scan(Context context) {
		ArrayList<String> filePaths = getFilePaths();
		Ar20Scanner ar20Scanner = new Ar20Scanner(m_adapiHelper);
		ArrayList<AR20Determination> determinations = null;
		//try the scan
		try{
            determinations = ar20Scanner.Scan(filePaths);
        } catch (Exception e) {
			// Any failure of the AR20 call queues every installed app's package for a later scan.
			Logging.d(String.format("Exception caught during AR20 scan: %s", e.getMessage()));
			List<String> packageNames = getPackageNamesFromFilePaths(filePaths);
			for (String name : packageNames) {
				ScanLaterAppList.pushAppToList(context, name);
			}
			// A null result makes parseAR20Determinations copy all of m_items into m_stradaItems.
			determinations = null; //scan failed, scan will be sent to strada
        }

		//process results
		parseAR20Determinations(context, determinations);
	}
	
	/**
	 * Run Strada scan
	 */
	protected void runStradaScan(Context context, HashMap<String, ScanItem> stradamap) {
	    // Inside the example package, the window cache is bypassed and every clean item is looked
	    // up.
	    final boolean isExample = "com.obdator.engine.example".equals(context.getPackageName());

		HashSet<String> stradalist = new HashSet<String>();
		HashMap<String, String> stradamapmd5 = new HashMap<String, String>();

		for (Map.Entry<String, ScanItem> entry : stradamap.entrySet()) {
			ScanItem item = entry.getValue();
			// Progress is reported for every cloud candidate, including ones skipped below.
			runProgressCallback(item);
			
			// Items already flagged by the zip check or by AR20 are not sent to the cloud.
			if (! item.isClean()) {
				continue;
			}
			
			String key = entry.getKey();
			// Strips the ":n" suffix, so duplicates collapse into one set entry, and the map keeps
			// the package name of the last one seen.
			key = extractOriginalMd5(key);	// yes, potential dedupe conflict
			if (!isExample && checkWindowCache(key)) {
				continue;
			}
			
			stradalist.add(key);
			stradamapmd5.put(key, item.getPackageName());
		}
		
		try {
			// Also returns true for an empty set, so having nothing to send counts as success.
			boolean success = executeCloudScan(context, stradalist);
            if (success) {
                m_stradaScanResult = true;
                return;
            }

            Logging.d("Cloud scan failed.");

            // Add package names to Scan Later if cloud scan failed
            for (String md5 : stradalist) {
                String packageName = stradamapmd5.get(md5);

                // Only MD5s with a recorded package name can be queued.
                if (packageName != null) {
                    Logging.d(String.format("Adding package %s to the ScanLater list", packageName));
					ScanLaterAppList.pushAppToList(context, packageName);
                }
            }
		} catch (Exception e) {
			// An exception queues nothing and falls through to the false result.
			Logging.d("runStradaScan", e);
		}
		
		m_stradaScanResult = false;
	}

	private ScanItem getFirstItem() {
		try {
			// On an empty map next() throws NoSuchElementException, which is turned into null.
			Iterator<ScanItem> it = m_items.values().iterator();
			return it.next();
		} catch (RuntimeException e) {
			return null;
		}
	}	

	/**
	 * Handle the results for one item: log the result, record found
	 * malware that is not ignored and notify the callback.
	 */
	private static DefinitionMetadata handleOneItem(Context context, ScanItem item) {
		// Installed apps are checked only against the app ignore list; other files are suppressed
		// if either their package or their path is ignored. Ignored items still get a malware type
		// but are not added to the found lists, and null is returned for them.
		DefinitionMetadata metadata = null;

		if (item != null) {
			String filepath = item.getFilePath();
			boolean clean = item.isClean();
			String packageName = item.getPackageName();
			int malwareType = 0;
			
			if (clean) {
				metadata = null;
			} else {
				boolean ignoreApp = MalwareIgnoreList.indexOfApp(context, item.getPackageName()) >= 0;
				boolean ignoreFile = false;
				
				if (item.m_installedApp) {
					if (ignoreApp) {
						metadata = null;
					} else {
						metadata = item.m_metadata;
						MalwareFoundAppList.addPackage(context,
								new MalwareFoundItemApp(context,
								item.getPackageName(), item.m_metadata));
					}
					Logging.i("Malware app found: " + item.getPackageName()
							+ "/" + filepath
							+ (metadata != null ? "" : " -- IGNORED"));
				} else {
					ignoreFile = MalwareIgnoreList.indexOfFile(context, filepath) >= 0;
					if (ignoreApp || ignoreFile) {
						metadata = null;
					} else {
						metadata = item.m_metadata;
						MalwareFoundFileList.addFile(context,
								new MalwareFoundItemFile(context,
								filepath, item.getPackageName(), item.m_metadata));
					}
					Logging.i("Malware file found: " + filepath
							+ (metadata != null ? "" : " -- IGNORED"));
				}
				// The category value is stored even for ignored items; clean items keep 0.
				malwareType = item.m_metadata.getCategory().getCategory();
			}
			item.m_cacheEntry.setMalwareType(malwareType);
			
			// An empty package name is logged as null.
			ScanLog.addEntry(filepath, packageName.equals("") ? null : packageName, metadata);
			runDoneCallback(item);
		}
		
		return metadata;
	}
	
	private static void runProgressCallback(ScanItem item) {
		// Exceptions from the handler are swallowed, so a failing callback cannot stop the scan.
		try {
			if (item != null && item.m_callback != null) {
				item.m_callback.scanProgress(item.m_installedApp, item.getPackageName(), item.getFilePath());
			}
		} catch (Exception e) {
			// ignore
		}
	}
	
	private static void runDoneCallback(ScanItem item) {
		try {
			if (item != null && item.m_callback != null) {
				item.m_callback.scanDone(item.m_installedApp, item.getPackageName(), item.getFilePath(), item.m_metadata);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	// checks whether apk files are packaged properly and returns
	// true if any problematic ones are found
	private boolean executeZipScan() {
		
		// Checks only entries not yet marked zip-OK. A pass sets the mark so later scans skip the
		// file, while a match leaves it unmarked so the file is checked again next time.
		boolean found = false;
		
		for (Map.Entry<String, ScanItem> entry : m_items.entrySet()) {
			ScanItem item = entry.getValue();
			if (!item.m_cacheEntry.getZipOk()) {
				String filepath = item.getFilePath();
				if (filepath != null && filepath.length() > 0){
					DefinitionMetadata metadata = zipMatch(filepath);
					if (metadata == null) {
						// don't have to check again
						item.m_cacheEntry.setZipOk();
					} else {
						found = true;
						item.m_metadata = metadata;
                        locallog("Zip match!!!");
					}
				}
			}
		}
		
		return found;
	}
	
	/**
	 * Returns a fixed Trojan definition when ZipScanner reports a duplicate root entry, otherwise
	 * null.
	 */
	private DefinitionMetadata zipMatch(String filepath) {
		if ( filepath != null) {
			ZipScanner zipScanner = new ZipScanner( filepath );
			if(zipScanner.dupDetected()) {
				Logging.e("Detected duplicate root entry");
				return new DefinitionMetadata("Multiple.Dex.Entries", DefinitionCategoryEnum.Trojan, 9991);
			}
			else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Execute scan call, update items with results.
	 * Does not handle any of the results -- this must be called by
	 * the caller.
	 * Returns true if successful.
	 * @throws Exception
	 */
	private boolean executeCloudScan(Context context, HashSet<String> md5list) throws Exception {

		// With an empty set no network call is made and the method returns true.
		if (md5list.size() > 0) {
			// look up
			CloudObjects.LookupResponse lookupResponse = CloudComm.lookupApps(context,
					md5list.toArray(new String[md5list.size()]), true, m_scanType.toString());
			// A null reply from the lookup counts as failure; nothing is stamped in the window
			// cache.
			if (lookupResponse == null) {
				return false;
			}
			updateItems(lookupResponse);
			
			String[] unknownMd5s = lookupResponse.unknownMd5s;
			if ((unknownMd5s != null) && (unknownMd5s.length > 0)) {
				// scan the unknown apps in batches of 20
				int totalSize = unknownMd5s.length;
				int start = 0;
				// Sends unknown MD5s in batches of 20; with 45 unknowns, start takes 0, 20, 40 and
				// size is 20, 20, 5.
				while (start < totalSize) {
					int size = start + 20 > totalSize
							? totalSize - start
							: 20;
		
					List<CloudObjects.ScannableApp> scanList = new ArrayList<CloudObjects.ScannableApp>();
					
					for (int ii=0; ii<size; ++ii) {
						String md5 = unknownMd5s[start+ii];
						// The bare MD5 finds every duplicate item, so each copy is sent as its own
						// ScannableApp.
						List<ScanItem> lii = findScanItemsByProperty(md5);
								
						for (ScanItem si : lii) {
							CloudObjects.ScannableApp app = queryItem(context, si);
							scanList.add(app);
						}
					}
		
					CloudObjects.LookupResponse scanResponse = CloudComm.scanApps(context, scanList.toArray(new CloudObjects.ScannableApp[scanList.size()]), true);
					// A failed batch ends the scan with false; updates from earlier batches stay
					// on the items.
					if (scanResponse == null) {
						return false;
					}
					updateItems(scanResponse);
					
					start = start + 20;
				}
			}
			
			// Every item of m_items still without metadata, including ones not sent to the cloud,
			// is stamped with the current time under its m_items key.
			for (Map.Entry<String, ScanItem> entry : m_items.entrySet()) {
				ScanItem item = entry.getValue();
				String key = entry.getKey();
				if (item.isClean()) {
					addToWindowCache(key);
				}
			}
			
			// Only reached when every lookup and batch succeeded.
			processAdditionalStradaHeaders(context);
		}
		
		return true;
	}

	/**
	 * Gives the items of each md5 the reply lists with a malware type (0 is known clean) their
	 * definition, as parseAR20Determinations does for AR20's answers.
	 */
	private void updateItems(CloudObjects.LookupResponse response) {
		// The items of an MD5 are found by bare key, so duplicates are flagged together; an MD5
		// not in m_items changes nothing.
		if (response.appDetails == null) return;
		for (CloudObjects.AppDetails details : response.appDetails) {
			if (details.malwareType == 0) continue;
			for (ScanItem si : findScanItemsByProperty(details.md5)) {
				si.m_metadata = new DefinitionMetadata(details.malwareName,
						DefinitionCategoryEnum.fromValue(details.malwareType), 9999, details.customType, details.md5);
			}
		}
	}

	private void processAdditionalStradaHeaders(final Context context) {
		// Only REQUEST_DEVICE_INFO is acted on, and header values are ignored. The upload runs on
		// its own thread, so the scan does not wait for it.
		Map<String, String> additionalHeaders = CloudComm.getAdditionalStradaHeaders(context);
		if (additionalHeaders != null) {
			for (String headerName : additionalHeaders.keySet()) {
				switch (headerName) {

					case DEVICE_INFO_REQUEST_FROM_SERVER_HEADER: {

						// We are being asked by the server to provide additional device information
						Thread t = new Thread(new Runnable() {

							@Override
							public void run() {
								// Send device info
								DeviceInfoJsonObject deviceInfo = new DeviceInfoJsonObject(context);
								CloudComm.sendDeviceInfo(context, deviceInfo.toString());
							}
						});
						t.start();

						break;
					}

					default: {
						// Unknown header request; do nothing
						break;
					}
				}
			}
		}
	}

	private CloudObjects.ScannableApp queryItem(Context context, ScanItem item) {
		String filepath = item.getFilePath();
		
		ScanAppsData appData =
				AppinfoData.Cache.queryItem(context, item.m_cacheEntry, filepath);
		
		CloudObjects.ScannableApp app = new CloudObjects.ScannableApp();

		app.applicationName = appData.applicationName;
		app.base64certs = appData.base64certs;
		app.certChecksums = appData.certChecksums;
		app.filePath = filepath;
		// File.length() gives 0 when the file is absent, so fileSize is then "0".
		app.fileSize = "" + (new File(filepath).length());
		app.installerPackage = appData.installerPackage;
		app.manifest = appData.manifest;
		app.md5 = item.m_cacheEntry.getMd5();
		app.packageName = item.getPackageName();
		app.sha256 = appData.sha256;

		return app;
	}

	// Add item to the specified hash map, use a unique key (if necessary).
	private void addItem(ScanItem item, HashMap<String, ScanItem> map) {
		// Example: three items with MD5 "abc" are stored as "abc", "abc:0" and "abc:1". Null items
		// and items whose MD5 cannot be computed are dropped.
		if (item != null) {
			String key = item.extractMd5();
			if (key == null || key.length() <= 0) {
				Logging.e("Failed to calculate hash for: " + item.getFilePath());
			} else {
				int acc = 0;
				String item_key = key;
				while (map.containsKey(item_key)) {
					item_key = key + MARKER + acc;
					acc++;
				}
				map.put(item_key, item);
			}
		}
	}

	// Remove the suffix attached to the key in the item collection, which was introduced with duplicate entries.
	private String extractOriginalMd5(String key) {
		// "abc:1" becomes "abc"; keys without the marker, and null, are returned unchanged.
		if (key != null && key.contains(MARKER)) {
			return key.substring(0, key.indexOf(MARKER));
		}
		return key;
	}
	
	// Find all ScanItems matching a given key/hash. If there are duplicates they
	// should be consecutive, so we only have to start at the un-suffixed value
	// and keep going until we don't find the next item.
	private List<ScanItem> findScanItemsByProperty(String property) {
		// Returns an empty list when the bare key is absent, even if suffixed keys exist.
		List<ScanItem> items = new ArrayList<ScanItem>();
		ScanItem si = m_items.get(property);
		if (si != null) {
			items.add(si);
			int acc = 0;
			String nextKey = property + MARKER + acc;
			while (m_items.containsKey(nextKey)) {
				items.add(m_items.get(nextKey));
				acc++;
				nextKey = property + MARKER + acc;
			}
		}
		return items;
	}
	

	private AR20MobileDefinition getMobileDefinitionBySpyId(int spyid, List<AR20MobileDefinition> definitions) {
		// Linear search; returns null when no definition carries that id.
		for (AR20MobileDefinition def : definitions) {
			if (def.getId() == spyid) {
				return def;
			}
		}
		return null;
	}

	private void populateSha1Property() {
		String sha1;
		// Hashes every file on each run and overwrites any cached SHA-1.
		for (ScanItem si : m_items.values()) {
			if (si != null) {
				sha1 = HashUtils.hashFile2SHA1(si.getFilePath());
				si.m_cacheEntry.setSha1(sha1);
			}
		}
	}

	/**
	 * B and P determinations record a spy id under their SHA-1, and U sends matching items to the
	 * cloud. Any other determination leaves the item clean. If a SHA-1 appears twice, the last spy
	 * id wins.
	 */
	void parseAR20Determinations(Context context, ArrayList<AR20Determination> determinations){

		if (determinations == null || determinations.size() == 0){
			m_stradaItems.putAll(m_items);
			return;
		}
		
		Map<String, Integer> calculatedSpyIdsBysha1 = new HashMap<String, Integer>();
		
		// parse result to get Spy IDs that need looking up
		for (AR20Determination appDetail: determinations){
			if (appDetail.getDetermination().equals(AR20Determination.DeterminationEnum.B) ||
					appDetail.getDetermination().equals(AR20Determination.DeterminationEnum.P)){
				Logging.d("AR20 Determination: " + appDetail.getDetermination() + " sha1: " + appDetail.getSha1() );
				calculatedSpyIdsBysha1.put(appDetail.getSha1(), appDetail.getSpyid());
			}
			if (appDetail.getDetermination().equals(AR20Determination.DeterminationEnum.U)) {
				String sha1 = appDetail.getSha1();
				if (sha1 != null) {
					List<ScanItem> items = findScanItemsBySha1(sha1);
					for (ScanItem si : items) {
						Logging.d("Unknown Ar20Determination: addItem to StradaItems: " + si.m_filepath + "Sha1: " + sha1);
						addItem(si, m_stradaItems);
					}
				}
			}				
		}
		
		// May hold the same spy id more than once when several hashes share it.
		List<Integer> spyIdList = new ArrayList<Integer>(calculatedSpyIdsBysha1.values());
		
		if(spyIdList.isEmpty()){
			return;
		}
		// look up the definitions (infection names and category ids) for the Spy Ids

		List<AR20MobileDefinition> definitions = m_adapiHelper.getMobileDefinitions(spyIdList);

		for (String sha1 : calculatedSpyIdsBysha1.keySet()) {

			if(sha1 == null){
				continue;
			}
			String infectionName = "";
			// When no definition matches, the item is still flagged, with an empty name and
			// Unclassified.
			DefinitionCategoryEnum category = DefinitionCategoryEnum.Unclassified;
			
			Integer spyId = calculatedSpyIdsBysha1.get(sha1);
			
			AR20MobileDefinition def = getMobileDefinitionBySpyId(spyId, definitions);
			if (def != null) {
				infectionName = def.getName();
				category = DefinitionCategoryEnum.fromValue(def.getCategoryId());
			}
			
			List<ScanItem> items = findScanItemsBySha1(sha1);
			for (ScanItem si : items) {
				si.m_metadata = new DefinitionMetadata(infectionName, category, 9999, "", sha1);
			}
		}
	}

	private List<ScanItem> findScanItemsBySha1(String sha1) {
		List<ScanItem> items = new ArrayList<ScanItem>();
		for ( ScanItem it :m_items.values()) {
			// Compares case-insensitively, so upper- and lower-case hex hashes match.
			if (it.m_cacheEntry.getSha1().equalsIgnoreCase(sha1)) {
				items.add(it);
			}
		}		
		return items;
	}
	
	private static void addToWindowCache(String sig) {
		synchronized (m_windowCache) {
			m_windowCache.put(sig, (new Date()).getTime());
		}
	}
	
	/**
	 * True only while now < stored + 1,800,000: stored at T, a check at T+29 min hits and one at
	 * T+30 min misses. Expired entries are not removed here.
	 */
	private static boolean checkWindowCache(String sig) {
		synchronized (m_windowCache) {
			Long time = m_windowCache.get(sig);
			if (time != null) {
				if ((new Date()).getTime() < (time + WINDOW_SIZE)) {
					locallog("Signature is in the rolling window cache: " + sig);
					return true;
				}
			}
			return false;
		}
	}
	
	private static void purgeWindowCacheIfStale(Context context) {
		synchronized (m_windowCache) {
			// t1 is the start of the current window, and t2 is when the init options were last
			// set.
			long t1 = (new Date()).getTime() - WINDOW_SIZE;
			long t2 = EngineLicenseManager.getInitOptionsSetTime(context);
			
	 		// Purging happens only when options were set within the last 30 minutes; then every
	 		// entry stamped before t2 is removed. Example: options set 10 minutes ago drops older
	 		// entries, while options set 40 minutes ago drops nothing.
	 		if (t2 > t1) { // do nothing if preserving cache
				Iterator<Map.Entry<String,Long>> iterator =
						m_windowCache.entrySet().iterator();
				while (iterator.hasNext()) {
					Long value = iterator.next().getValue();
					if (value != null && t2 <= value) continue;
					iterator.remove();
				}
			}
		}
	}
	
	JSONObject processStradaPerfStats (Context context, ScanItem item) {
		
		// Returns an empty object for null arguments or a package that is not installed; on a JSON
		// error it returns whatever keys were already added.
		JSONObject results = new JSONObject();
		
		if(context == null || item == null){
			return results;
		}
		
		String packageName = item.getPackageName();
		PackageManager packageManager = context.getPackageManager();

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo
					(packageName, 0);
			results.put(TIMESTAMP, System.currentTimeMillis());
			results.put(DEVICE_ID, HwHelper.getUniqueDeviceId(context));
            // Requires a flagged item, since it reads m_metadata's category.
            results.put(DETERMINATION, item.m_metadata.getCategory());
			results.put(HASH, item.extractMd5());
			results.put(PACKAGE_NAME, packageName);
			results.put(PACKAGE_VERSION, packageInfo.versionName);
			results.put(SPY_ID, "");
			results.put(SCAN_TYPE, SCAN_STRADA);
		}
		catch (JSONException e) {
			e.getMessage();
		}
		catch (PackageManager.NameNotFoundException ne){
			// this app is not installed
			return results;
		}
		
		return results;
	}
	
	JSONObject processAr20PerfStats (Context context, AR20Determination determination) {
		
		JSONObject results = new JSONObject();
		
		if(context == null || determination == null){
			return results;
		}
		
		// Uses the first item whose SHA-1 matches, so at least one such item must exist.
		List<ScanItem> scanItems = findScanItemsBySha1(determination.getSha1());
		ScanItem scanItem = scanItems.get(0);
		String packageName = scanItem.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo
					(packageName, 0);
			results.put(TIMESTAMP, System.currentTimeMillis());
			results.put(DEVICE_ID, HwHelper.getUniqueDeviceId(context));
			results.put(DETERMINATION, determination.getDetermination());
			results.put(HASH, determination.getSha1());
			results.put(PACKAGE_NAME, packageName);
			results.put(PACKAGE_VERSION, packageInfo.versionName);
			results.put(SPY_ID, determination.getSpyid());
			results.put(SCAN_TYPE, SCAN_AR20);
		}
		catch (JSONException e) {
			e.getMessage();
		}
		catch (PackageManager.NameNotFoundException ne){
			// this app is not installed
			return results;
		}
		
		return results;
	}
	
	private static void locallog(String msg) {
	}
	
	/**
	 *  ScanItem represents a single app or file that needs to be scanned.
	 *  After initialization the only update to item is metadata.
	 */
	static final class ScanItem {
		private final String m_filepath;
		private final AppinfoData.Cache.Item m_cacheEntry;
		private final boolean m_installedApp;
		private final ScannerCore.ScanEventsHandler m_callback;
		/**
		 * Stays null while the item is clean; set by the zip check, by AR20 parsing or by the
		 * cloud replies.
		 */
		private DefinitionMetadata m_metadata = null;

		private ScanItem(String filepath, AppinfoData.Cache.Item cacheEntry,
				boolean installedApp, ScannerCore.ScanEventsHandler callback) {
			m_filepath = filepath;
			m_cacheEntry = cacheEntry;
			m_installedApp = installedApp;
			m_callback = callback;
			// Fills in missing hashes up front, so extractMd5 and the SHA-1 lookups find values on
			// the entry.
			cacheEntry.calcHashesIfMissing(filepath);
		}

		private String getFilePath() {
			return m_filepath;
		}
		
		private String getPackageName() {
			return m_cacheEntry.getPackageName();
		}
		
		private boolean isClean() {
			return m_metadata == null;
		}
		
		// extract the md5 hash value (actually calculate if necessary)
		private String extractMd5() {
			// Computes the MD5 only when the cache entry lacks one; addItem treats null or empty
			// as failure.
			return m_cacheEntry.calcMd5IfMissing(m_filepath);
		}
	}
}
