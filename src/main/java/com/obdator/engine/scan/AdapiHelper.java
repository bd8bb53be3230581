/*
 * Connects the device to a remote analysis service through the AdAPI and AdAuth singletons.
 * setupAdapi fills AdAuth with device and app identity and initializes AdAPI; the other calls
 * depend on that. determine hashes local files and asks for verdicts in batches. getReqsToProcess
 * sends SHA-1 values in batches and maps each returned request back to its file, and processReq
 * answers a request with a base64 payload: either a JSON summary of an archive or a byte range of
 * one archive entry. Every network call follows the same pattern: refresh the token if it is
 * empty, and retry once after an HTTP 401.
 */
package com.obdator.engine.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.obdator.engine.adapi.AdAPI;
import com.obdator.engine.adapi.ApkMetaData;
import com.obdator.engine.adapi.FileMetaData;
import com.obdator.engine.adapi.IPMHandler;
import com.obdator.engine.adapi.IPMMessage;
import com.obdator.engine.adapi.adauth.AdAuth;
import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.database.filereq.FileReq;
import com.obdator.engine.httplib.WrSdkHttpClientCallback;
import com.obdator.engine.httplib.WrSdkHttpClientConfig;
import com.obdator.engine.httplib.WrSdkHttpClientException;
import com.obdator.engine.logger.AdApiLogger;
import com.obdator.engine.logger.ILogger;
import com.obdator.engine.logger.StandardLogger;
import com.obdator.engine.utilslib.HashUtils;
import com.obdator.engine.utilslib.HwHelper;
import com.obdator.engine.utilslib.Utils;
import com.obdator.generated.ar20.models.AR20Determination;
import com.obdator.generated.ar20.models.AR20HashSet;
import com.obdator.generated.ar20.models.AR20IPMResponse;
import com.obdator.generated.ar20.models.AR20MobileDefinition;
import com.obdator.generated.ar20.models.AR20Req;
import com.obdator.generated.ar20.models.AR20ReqData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * mContext is null until setupAdapi runs, so the in-product messaging methods at the end of the
 * class need setupAdapi to have been called first.
 */
public class AdapiHelper {

	/**
	 * Formats the current day only, with no time of day, so two calls on the same day give equal
	 * strings; getInProductMessaging relies on this to limit its requests to one per day.
	 */
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy");

	/**
	 * Pairs a server request with the local path of the file whose SHA-1 it named. sha1 keeps the
	 * casing sent by the server, while the path lookup used the lowercased value. As a non-static
	 * inner class, each instance holds a reference to the helper that created it.
	 */
	public class	ReqInfo {
		public AR20Req		req;
		public String		filePath;
		public String		sha1;
	}

	/**
	 * Starts as an AdApiLogger wrapping a StandardLogger and can be replaced through withLogger.
	 */
	private ILogger	mLogger;

	// For storing/retrieving IPM preferences such as the dismissed version
	private Context mContext;
	private PackageManager mPackageManager;

	static final String ERR_FILE_PATH_NULL = "file path is specified is null or empty";
	static final String ERR_APK_FILE_DOES_NOT_EXIST_FORMAT = "apk file %s does not exist";
	static final String ERR_NULL_PARAMETER_FORMAT = "The %s argument provided was null";
	private static final String ERR_SHA_FILE_PATH_NOT_FOUND_FORMAT = "unable to find the filepath for sha %s";
	private static final String ERR_UNABLE_TO_FIND_FILE_FORMAT = "unable to find file %s in apk %s";
	private static final String EXCEPTION_PARSING_APK_FORMAT = "exception occurred attempting to retrieve and parse the apk %s";
	/**
	 * Expects a string, an int code, and two strings in that order; the code argument must be an
	 * integer for %d to format.
	 */
	private static final String API_EXCEPTION_FORMAT = "CallingMethod: %s \nCode: %d \nBody: %s \nMessage: %s";
	public static final String JSON_MARSHALLING_EXCEPTION_FORMAT = "The object %s could not be marshaled";


	static final String LOG_D_TAG = "AdapiHelper";
	private static final String APKMETADATA = "apkmetadata";
	/**
	 * A batch is sent when the number of distinct entries reaches a multiple of this value, or
	 * when the last input has been processed.
	 */
	private static final int BATCH_SIZE = 100;
	/**
	 * The retry loops run from 0 through this value inclusive, so each call makes at most two
	 * attempts: the first, and one more after a token refresh.
	 */
	private static final int MAX_UNAUTHORIZED_RETRIES = 1;

	public AdapiHelper() {
		// The AdApiLogger is given a StandardLogger under the same tag, so messages go out through
		// the standard logger.
		mLogger = new AdApiLogger(LOG_D_TAG);
		mLogger.setLogger(new StandardLogger(), LOG_D_TAG);
	}

	/**
	 * Replaces the logger used by this helper.
	 *
	 * @param logger
	 * 				An implementation of the ILogger interface.
	 * @return AdapiHelper
	 * 				Returns a handle to the AdapiHelper to allow for chaining
	 */
	AdapiHelper withLogger(ILogger logger) {
		// Package-private and returns this, so a caller can build and configure the helper in one
		// expression.
		this.mLogger = logger;
		return this;
	}

	/***
	 * The setupAdapi function is used to initialize the AdApi.
	 * 
	 * @param context
     *            The context of this request
     * @param keycode
     *            Supplies the keycode to be assigned to the AdAuth instance
	 */
	public void setupAdapi(Context context, String keycode) {
		// Calling getClass on the context means a null context throws here, before any state has
		// been changed.
		mLogger.d( "setupAdapi context: " +  context.getClass().getName() );
		// The application context is kept for the preference calls made later by the in-product
		// messaging methods.
		mContext = context.getApplicationContext();
        mPackageManager = context.getPackageManager();

		String uniqueDeviceId = HwHelper.getUniqueDeviceId(context);
		// The hyphen-free form is used for the three machine ids, while the raw form becomes the
		// client host; for example, "ab-cd" becomes "abcd".
		String deviceID = uniqueDeviceId.replace("-", "");
		String appID = context.getPackageName();

		URL adHashURL = null;
		URL adSubmitURL = null;
		URL mobileDefServiceURL = null;
		URL reqsURL = null;
		URL deviceURL = null;
		AdAPI.ServiceLocations services = null;
		try {
			adHashURL = new URL("https://hashes.api.example/v1");
			adSubmitURL = new URL("https://uploads.api.example/v1");
			deviceURL = new URL("https://devices.api.example/v1");
			mobileDefServiceURL = new URL("https://definitions.api.example/v1");
			reqsURL = new URL("https://requests.api.example/v1");
			// If any URL is malformed, the catch below leaves services null, and that null is
			// still passed to initInstance.
			services = AdAPI.newServiceLocations(adHashURL, adSubmitURL, mobileDefServiceURL, reqsURL, deviceURL);
		} catch (MalformedURLException e) {
			mLogger.e("Malformed URL created for AdAPI Service Locations", e);
		}

		mLogger.d("SetupAdapi: ADHashout URL = https://hashes.api.example/v1\nAdSubmit URL = https://uploads.api.example/v1\n"
						+ "Reqs URL = https://requests.api.example/v1\nMobileDefService URL =  https://definitions.api.example/v1\n"
						+ "Device URL = https://devices.api.example/v1");

		// All AdAuth identity fields are set before refreshAuthToken at the end of this method, so
		// the first token is requested with the full identity.
		AdAuth.getInstance().setKeyCode(keycode);
		AdAuth.getInstance().setMid1(deviceID);
		AdAuth.getInstance().setMid2(deviceID);
		AdAuth.getInstance().setMid3(deviceID);
		AdAuth.getInstance().setClientHost(uniqueDeviceId);
		AdAuth.getInstance().setClientVersion(appID);
		AdAuth.getInstance().setOs(android.os.Build.VERSION.RELEASE);
		AdAuth.getInstance().setSv("01000003");

		mLogger.d( "MID1: " + AdAuth.getInstance().getMid1() + "\n" +
				"MID2: " + AdAuth.getInstance().getMid2() + "\n" +
				"MID3: " + AdAuth.getInstance().getMid3() + "\n" +
				"Client Host: " + AdAuth.getInstance().getClientHost() + "\n" +
				"Client Version: " + AdAuth.getInstance().getClientVersion() + "\n" +
				"OS: " + AdAuth.getInstance().getOs() + "\n" +
				"SV: " + AdAuth.getInstance().getSv() );

		// Uses a default client config; every later AdAPI.getInstance() call depends on this
		// initialization.
		AdAPI.initInstance(services, new WrSdkHttpClientConfig());

        // The token is fetched eagerly here. Each later call still refreshes it when it is empty,
        // in case this refresh left no token.
        AdAuth.getInstance().refreshAuthToken();
	}

	/**
	 * Hashes the given files and requests their determinations from the AdAPI
	 * in batches of up to 100 distinct hash sets.
	 * 
	 * @param filePaths
	 *            paths of the files to determine
	 * @return a List of AR20Determinations returned from the .determine() call to the AdAPI
	 */
	public ArrayList<AR20Determination> determine(final List<String> filePaths) throws Exception {

		// Returns null, not an empty list, for null or empty input, so callers must handle both
		// null and an empty result.
		if ((filePaths == null) || (filePaths.isEmpty())) {
			mLogger.i(String.format(ERR_NULL_PARAMETER_FORMAT, "List<String> filePaths"));
			return null;
		}

		mLogger.d("Determination call started...");
		ArrayList<AR20Determination> determinations = new ArrayList<>();
		ArrayList<AR20HashSet> hashSets = new ArrayList<>();
		AdAuth adAuth = AdAuth.getInstance();
		if ((adAuth.getToken() == null) || (adAuth.getToken().length() == 0)) {
			adAuth.refreshAuthToken();
		}
		int batch = 1;
		AR20HashSet hashSet;
		for (int i = 0; i < filePaths.size(); i++) {
			// A file whose hashing fails is skipped. Its index still counts toward the
			// last-element check below, so the final batch is still sent.
			hashSet = getAR20HashSet(filePaths.get(i));
			if (hashSet != null) {
				// Duplicates are removed by comparing all three hashes, so identical files at
				// different paths are sent only once per batch.
				if (!containsAR20HashSet(hashSets, hashSet)) {
					hashSets.add(hashSet);
				}
			}
			
			// Example with 250 distinct files: batches are sent when the list reaches 100, again
			// at 100 after the clear, and finally with 50 at the last index. An empty list is
			// never sent.
			if ( !hashSets.isEmpty() && (((hashSets.size() % BATCH_SIZE) == 0) || (i == (filePaths.size() - 1))) ) {
				mLogger.d("Determine batch " + batch);

				// A 401 refreshes the token and retries. Any other HTTP error logs and gives up on
				// this batch. An unknown host is rethrown to the caller, which abandons all
				// remaining batches. Any other exception logs and moves on to the next batch.
				for ( int unauthAttempts = 0; unauthAttempts <= MAX_UNAUTHORIZED_RETRIES; unauthAttempts++ ) {

					try {
						determinations.addAll(AdAPI.getInstance().determine(adAuth,
								new ArrayList<>(hashSets)));
						break;
					} catch (WrSdkHttpClientException e) {
						if (e.getCode() == 401) {
							adAuth.refreshAuthToken();
						} else {
							mLogger.d(String.format(Locale.getDefault(),
									API_EXCEPTION_FORMAT,
									"public void determine (final List<String> filePaths)",
									e.getCode(), e.getResponseBody(), e.getMessage()));
							if (e.getCause() instanceof UnknownHostException) {
								mLogger.d("Caught UnknownHost Exception");
								throw new UnknownHostException(e.getMessage());
							}
							break;
						}
					} catch (Exception e) {
						mLogger.e("Error getting determinations. Error="
								+ e.getLocalizedMessage(), e);
						break;
					}
				}
				// Cleared whether or not the batch succeeded, so a failed batch is dropped and the
				// result holds only the verdicts from successful batches.
				hashSets.clear();
				batch++;
			}
		}
		return determinations;
	}

	/**
	 * Sends a push-notification token to the device service, using the same single retry after a
	 * 401. Failures are logged and never thrown, so the caller cannot tell whether the update
	 * reached the server.
	 */
	public void updateToken(String token) {
		AdAuth adAuth = AdAuth.getInstance();
		if ( ( adAuth.getToken() == null ) || ( adAuth.getToken().length() == 0 ) ){
			adAuth.refreshAuthToken();
		}

		for ( int unauthAttempts = 0; unauthAttempts <= MAX_UNAUTHORIZED_RETRIES; unauthAttempts++ ) {
			try {
				mLogger.d("Sending Push Notification token to AR20 Device service");
				AdAPI.getInstance().updateToken(adAuth, token);
				break;
			} catch (WrSdkHttpClientException e) {
				if ( e.getCode() == 401 ){
					adAuth.refreshAuthToken();
				}else{
					mLogger.e("Exception thrown while attempting to update auth token");
					mLogger.d(String.format(Locale.getDefault(),
							API_EXCEPTION_FORMAT,
							"public void updateToken (final String token)",
							e.getCode(), e.getResponseBody(), e.getMessage()));
					break;
				}
			} catch (Exception e) {
				mLogger.e("Error updating token. Error="
						+ e.getLocalizedMessage(), e);
				break;
			}

		}
	}

	/**
	 * Linear scan using AR20HashSetEquals; with batches capped at 100 entries, each check compares
	 * against at most 99 others.
	 */
	boolean containsAR20HashSet(ArrayList<AR20HashSet> hashSets, AR20HashSet orig) {
		boolean contains = false;
		
		for (AR20HashSet h : hashSets) {
			if (AR20HashSetEquals(h, orig)) {
				contains = true;
				break;
			}
		}
		
		return contains;
	}
	
	/**
	 * Two sets match only when MD5, SHA-1 and SHA-256 are all equal as exact strings. Sets built
	 * by getAR20HashSet always have all three fields set to non-null values.
	 */
	boolean AR20HashSetEquals(AR20HashSet origHashSet, AR20HashSet newHashSet) {
		return ((origHashSet.getSha1().equals(newHashSet.getSha1())) &&
				(origHashSet.getSha256().equals(newHashSet.getSha256())) &&
				(origHashSet.getMd5().equals(newHashSet.getMd5())));
	}

	/**
	 * Returns the list from the last successful call. If every attempt fails, it returns the empty
	 * list created at the start, never null.
	 */
	List<AR20MobileDefinition> getMobileDefinitions(List<Integer> spyIds) {
		List<AR20MobileDefinition> mobileDefinitions = new ArrayList<>();
		AdAuth adAuth = AdAuth.getInstance();
		if ((adAuth.getToken() == null) || (adAuth.getToken().length() == 0)) {
			adAuth.refreshAuthToken();
		}

		for ( int unauthAttempts = 0; unauthAttempts <= MAX_UNAUTHORIZED_RETRIES; unauthAttempts++ ) {
			try {
				mobileDefinitions = AdAPI.getInstance().getMobileDefinitions(adAuth, spyIds);
				break;
			} catch (WrSdkHttpClientException e) {
				if (e.getCode() == 401) {
					adAuth.refreshAuthToken();
				} else {
					mLogger.d(String.format(Locale.getDefault(),
							API_EXCEPTION_FORMAT,
							"public void determine (final List<String> filePaths)",
							e.getCode(), e.getResponseBody(), e.getMessage()));
					break;
				}
			} catch (Exception e) {
				mLogger.e("Error getting determinations. Error="
						+ e.getLocalizedMessage(), e);
				break;
			}

		}

		return mobileDefinitions;
	}
	
	/**
	 * Reads the file three times, once per algorithm. If any hash comes back null, the method
	 * returns null, so a partially filled set never reaches a batch.
	 */
	private AR20HashSet getAR20HashSet(String filePath) {
		
		if ((filePath == null) || (filePath.isEmpty())) {
			mLogger.i(String.format(ERR_NULL_PARAMETER_FORMAT, "String filePath"));
			return null;
		}
		AR20HashSet hashSet = new AR20HashSet();
		String md5 = HashUtils.hashFile2MD5(filePath);
		if (md5 == null) {
			return null;
		}
		hashSet.setMd5(md5);
		String sha1 = HashUtils.hashFile2SHA1(filePath);
		if (sha1 == null) {
			return null;
		}
		hashSet.setSha1(sha1);
		String sha2 = HashUtils.hashFile2SHA2(filePath);
		if (sha2 == null) {
			return null;
		}
		hashSet.setSha256(sha2);
		
		return hashSet;
	}

	public List<ReqInfo> getReqsToProcess(List<FileReq> fileReqs) {

		// As in determine, null or empty input returns null rather than an empty list.
		if ( ( fileReqs == null ) || ( fileReqs.isEmpty() ) ){
			mLogger.i(String.format(ERR_NULL_PARAMETER_FORMAT, "List<String> filePaths"));
			return null;
		}

		mLogger.d("Reqs call started...");

		ArrayList<String> currentReqs = new ArrayList<>();
		HashMap<String, String> sha1ToFilePathMap = new HashMap<>();
		List<ReqInfo> reqInfos = new ArrayList<>();
		String sha1 = null;
		String filePath = null;
		AdAuth adAuth = AdAuth.getInstance();
		if ( ( adAuth.getToken() == null ) || ( adAuth.getToken().length() == 0 ) ){
			adAuth.refreshAuthToken();	
		}

		int currentReqBatch = 1;
		
		for (int i = 0; i < fileReqs.size(); i++) {
			filePath = fileReqs.get(i).getFilepath();
			sha1 = fileReqs.get(i).getSha1();
			// Entries without a path or a SHA-1 are dropped. The SHA-1 is lowercased, so values
			// that differ only in case share one key.
			if (Utils.strNullOrEmpty(filePath)) {
				sha1 = null;
			} else if (Utils.strNullOrEmpty(sha1)) {
				mLogger.d(String.format("getReqsToProcess: Unable to calculate sha1 for filepath '%s'", filePath));
				sha1 = null;
			} else {
				sha1 = sha1.toLowerCase();
			}
			
			// The first path seen for a SHA-1 wins; a later file with the same hash, for example
			// "ABC" after "abc", keeps the earlier path.
			if ( ( sha1 != null ) && ! sha1ToFilePathMap.containsKey(sha1) ) {
				sha1ToFilePathMap.put(sha1, filePath);
			}

			// Uses the same flush rule as determine, counting distinct SHA-1 keys, so each batch
			// holds at most 100 values.
			if (!sha1ToFilePathMap.isEmpty() && (((sha1ToFilePathMap.size() % BATCH_SIZE) == 0)
					|| (i == (fileReqs.size() - 1)))) {
				mLogger.d("Reqs batch " + currentReqBatch);

				for ( int unauthAttempts = 0; unauthAttempts <= MAX_UNAUTHORIZED_RETRIES; unauthAttempts++ ) {

					try {

						// Taken from the map's key set, so the order of SHA-1 values within a
						// batch is not defined.
						currentReqs = new ArrayList<>(sha1ToFilePathMap.keySet());

						for ( AR20Req req : AdAPI.getInstance().postReqs(adAuth, currentReqs) ) {

							ReqInfo reqInfo = new ReqInfo();
							reqInfo.req = req;
							// The lowercased lookup makes server casing irrelevant. A SHA-1 that
							// was not in this batch yields a null path, which validateParams in
							// processReq later rejects.
							reqInfo.filePath = sha1ToFilePathMap.get(reqInfo.req.getSha1().toLowerCase());
							reqInfo.sha1 = reqInfo.req.getSha1();

							reqInfos.add(reqInfo);
						}

						// This count is cumulative across all batches, not the size of the current
						// response.
						mLogger.d("Current Reqs Response Count: " + reqInfos.size());

						break;
					} catch (WrSdkHttpClientException e) {
						if ( e.getCode() == 401 ){
							adAuth.refreshAuthToken();
						}else{
							mLogger.d(String.format(Locale.getDefault(),
									API_EXCEPTION_FORMAT,
									"private void getReqsToProcess(List<String> filePaths)",
									e.getCode(), e.getResponseBody(), e.getMessage()));
							break;
						}
					} catch (Exception e) {
						mLogger.e("Error processing reqs. Error="
								+ e.getLocalizedMessage(), e);
						break;
					}
				}
				currentReqs.clear();
				// Cleared after every batch whatever its outcome, so a failed batch is not retried
				// in a later one.
				sha1ToFilePathMap.clear();

				currentReqBatch++;
			}
		}

		return reqInfos;
	}

	/**
	 * Dispatch rule: a request named "apkmetadata", in any case, gets the archive summary. Any
	 * other name is treated as the exact name of an entry inside the archive at filePath.
	 */
	public void processReq(AR20Req req, String filePath, Context context) {
		if (!validateParams(req, filePath)) {
			return;
		}

		if ( req.getReq().equalsIgnoreCase(APKMETADATA) ){
			processApkMetaData(req, filePath, context);
			return;
		}
		
		processFileChunk(req, filePath);
	}

	/**
	 * Returns without uploading anything when the file cannot be opened or the entry cannot be
	 * read, so the server gets no reply for that request.
	 */
	private void processFileChunk(AR20Req req, String filePath) {
		mLogger.i("Processing File Chunk for: " + req.getSha1());

		String fileChunk = null;
		byte[] fileChunkBytes = null;

		AR20ReqData reqData = createReqDataFromReq(req);
		if (reqData == null) {
			mLogger.d( String.format(ERR_NULL_PARAMETER_FORMAT, "AR20ReqData reqData"));
			return;
		}

		// This stream is opened only to check that the file can be read and is closed straight
		// away; parseFileChunk opens its own stream.
		InputStream apkCheck = this.openApkFile(filePath, req.getSha1());
		if (apkCheck != null) {
			try {
				apkCheck.close();
			} catch (IOException closeIe) {
			}
			fileChunkBytes = parseFileChunk(req, filePath);
			if (fileChunkBytes != null) {

				// NO_WRAP keeps the payload on one line. Every 3 raw bytes become 4 characters, so
				// a 300-byte chunk becomes 400 characters.
				fileChunk = Base64.encodeToString(fileChunkBytes, Base64.NO_WRAP);
				// Dropping the raw array leaves only the encoded copy reachable during the upload.
				fileChunkBytes = null;

				reqData.setFiledata(fileChunk);

				AdAuth adAuth = AdAuth.getInstance();
				if ((adAuth.getToken() == null)
						|| (adAuth.getToken().length() == 0)) {
					adAuth.refreshAuthToken();
				}

				for ( int unauthAttempts = 0; unauthAttempts <= MAX_UNAUTHORIZED_RETRIES;
					  unauthAttempts++ ) {

					try {
						mLogger.d("Uploading FILECHUNK for sha1: " + reqData.getSha1() + " req_id: " + reqData.getReqId());
						AdAPI.getInstance().uploadReqData(adAuth, reqData);
						break;
					} catch (WrSdkHttpClientException e) {
						if (e.getCode() == 401) {
							adAuth.refreshAuthToken();
						} else {
							mLogger.d(String.format(Locale.getDefault(),
									API_EXCEPTION_FORMAT,
									"public void processFileChunk(AR20Req req)",
									e.getCode(),
									e.getResponseBody(), e.getMessage()));
							break;
						}
					} catch (Exception e) {
						mLogger.e("Error processing file chunk. Error="
								+ e.getLocalizedMessage(), e);
						break;
					}
				}
			}
		}

	}

	/**
	 * Reads archive entries in order until one matches, so the time taken grows with the number of
	 * entries before the match.
	 */
	private byte[] parseFileChunk(AR20Req req, String filePath) {

		InputStream inStream = openApkFile(filePath, req.getSha1());
		if ( inStream == null ) {
			mLogger.d(String.format(ERR_NULL_PARAMETER_FORMAT, "InputStream inStream"));
			return null;
		}

		byte[] buffer = new byte[1024];
		ByteArrayOutputStream chunkOs = new ByteArrayOutputStream();
		ZipInputStream zipIs = new ZipInputStream(inStream);
		ZipEntry  reqZipEntry = null;
		int byteCount;
		boolean fileFound = false;
		
		try {
			while((reqZipEntry = zipIs.getNextEntry()) != null) {
				// Exact, case-sensitive match on the entry name; only the first matching entry is
				// read.
				if ( reqZipEntry.getName().equals(req.getReq()) ){
					fileFound = true;
					// The whole entry is buffered in memory before any range is applied, so memory
					// use equals the entry size; this is why OutOfMemoryError is caught below.
					while ((byteCount = zipIs.read(buffer)) >= 0) {
						chunkOs.write(buffer, 0, byteCount);
					}
					break;
				}
				
			}

			if ( ! fileFound ) {
				mLogger.d(String.format(ERR_UNABLE_TO_FIND_FILE_FORMAT, req.getReq(), filePath));
				return null;
			}

			// start defaults to 0 and end defaults to the entry length, with end exclusive.
			// Example: for a 100-byte entry with start 10 and no end, bytes 10 to 99 are returned,
			// 90 in all.
			if ((req.getStart() != null || req.getEnd() != null)) {
				int fileRangeStart = 0;
				if (req.getStart() != null) {
					fileRangeStart = req.getStart();
				}

				int fileRangeEnd = chunkOs.size();
				if (req.getEnd() != null) {
					fileRangeEnd = req.getEnd();
				}

				// A start past the length, or a start greater than end, makes copyOfRange throw,
				// and the generic catch turns that into null. An end past the length pads the
				// result with zero bytes.
				return Arrays.copyOfRange(chunkOs.toByteArray(), fileRangeStart, fileRangeEnd);
			}

			return chunkOs.toByteArray();
		} catch (IOException e) {
			mLogger.d(String.format(EXCEPTION_PARSING_APK_FORMAT, filePath));
			return null;
		} catch (OutOfMemoryError e) {
            // Catch the OutOfMemoryError so that an oversized entry does not crash the engine.
            mLogger.e("OutOfMemory parsing file chunk. Stopping ReqService");
            return null;
		} catch (Exception e) {
			mLogger.e("Error parsing file chunk. Error="
					+ e.getLocalizedMessage(), e);
			return null;
		} finally {
			try {
				// Closing the zip stream also closes the file stream it wraps.
				zipIs.close();
			} catch (Exception zipIe) {
			}

			try {
				chunkOs.close();
			} catch (Exception chunkIe) {
			}
		}
	}


	/**
	 * Returns an open FileInputStream that the caller must close, or null when the path is empty
	 * or the file cannot be opened.
	 */
	private InputStream openApkFile(String filePath, String sha1) {
		if ( ( sha1 == null ) || ( sha1.isEmpty() ) ) {
			// The placeholder only fills the log message when no SHA-1 is known.
			sha1 = "???";
		}

		if ((filePath == null) || (filePath.isEmpty())) {
			mLogger.d(String.format(ERR_SHA_FILE_PATH_NOT_FOUND_FORMAT, sha1));
			return null;
		}

		File apk = new File(filePath);
		FileInputStream fis;
		try {
			fis = new FileInputStream(apk);
		} catch (FileNotFoundException e) {
			mLogger.d(String.format(ERR_APK_FILE_DOES_NOT_EXIST_FORMAT, filePath));
			return null;
		}

		return fis;
	}

	/**
	 * Checks only what processReq needs before dispatching: a request, its name, and a non-empty
	 * path. It does not check that the file exists.
	 */
	private boolean validateParams(AR20Req req, String filePath) {

		if ( req == null ) {
			mLogger.d(String.format(ERR_NULL_PARAMETER_FORMAT, "AR20Req req"));
			return false;
		}

		if ( req.getReq() == null ) {
			mLogger.d(String.format(ERR_NULL_PARAMETER_FORMAT, "AR20Req req.req"));
			return false;
		}

		if ( (filePath == null) || (filePath.isEmpty()) ) {
			mLogger.d(ERR_FILE_PATH_NULL);
			return false;
		}

		return true;
	}

	/***
	 * Creates an AR20ReqData carrying the identifying fields of the given request.
	 * 
	 * @param req
	 *            contains the REQ information returned from the .postReq()
	 *            method of the AdApi.
	 * @return AR20ReqData instance of the request data that is propagated
	 *         with the information from the request, or null if req is null
	 */
	private AR20ReqData createReqDataFromReq(AR20Req req) {
		if (req == null) {
			mLogger.d(String.format(ERR_NULL_PARAMETER_FORMAT, "AR20Req req"));
			return null;
		}

		AR20ReqData reqData = new AR20ReqData();
		reqData.setReq(req.getReq());
		reqData.setReqId(req.getReqId());
		reqData.setSha1(req.getSha1());
		// Keeps the part number 0 when the request leaves it unset, so the upload always carries a
		// part value.
		reqData.setPart((req.getPart() != null) ? req.getPart() : 0); // If part not specified, default to 0

		return reqData;
	}

	/**
	 * parseApkMetaData never returns null and returns partial data on failure, so something is
	 * always uploaded, even if it holds only certificates or nothing at all.
	 */
	private void processApkMetaData(AR20Req req, String filePath,
			Context context) {

		ApkMetaData apkMetaData = parseApkMetaData(filePath, context);
		sendApkMetaData(req, apkMetaData);
	}

	ApkMetaData parseApkMetaData(String filePath, Context context) {
	
		ZipInputStream zipIs = null;
		ZipEntry  apkFileEntry = null;
		String contentType = null;
		int byteCount;
		byte[] buffer = new byte[1024];
		ApkMetaData apkMetaData = new ApkMetaData();

        //
        // Attempt to retrieve and parse the file's Signing Certificates.
        // A failure here must not prevent the rest of the metadata from being collected.
        //
        try {
            // Certificates are read first and any exception is only logged, so a broken signature
            // block does not stop the file listing.
            apkMetaData.signingCertificates = AdapiHelper.this.parseCertificateInformation(filePath,
                    context);
        } catch(Exception e){
            mLogger.e("Exception during attempt to extract certificate information", e);
        }
		try {
            File fileObj = new File(filePath);
            // The size is recorded only for an existing file. A missing file then makes the stream
            // constructor throw FileNotFoundException, which the IOException catch turns into a
            // return of the partial metadata.
            if(fileObj != null && fileObj.exists()){
                apkMetaData.size = fileObj.length();
            }
            FileInputStream fileInputStream = new FileInputStream(fileObj);

			zipIs = new ZipInputStream(fileInputStream);
			while((apkFileEntry = zipIs.getNextEntry()) != null) {
				// Directory entries are skipped, so only file entries appear in the listing.
				if (apkFileEntry.isDirectory() ) {
					continue;
				}

				long zipEntrySize = 0;
                // The size is measured by reading the entry to its end, because an entry read from
                // a stream may not declare its size ahead of time.
                while ((byteCount = zipIs.read(buffer)) >= 0) {
                    zipEntrySize = zipEntrySize + byteCount;
                }

				FileMetaData fileMetaData = new FileMetaData();
				fileMetaData.filename = apkFileEntry.getName();
				fileMetaData.size = zipEntrySize;
				
				// Guessed from the name's extension alone, so an unknown extension leaves the type
				// null.
				contentType = URLConnection.guessContentTypeFromName(apkFileEntry.getName());
				fileMetaData.type = contentType;

				apkMetaData.files.add(fileMetaData);
				
			}

		} catch (IOException e) {
			mLogger.d(String.format(EXCEPTION_PARSING_APK_FORMAT, filePath));
			return apkMetaData;
		}  catch (OutOfMemoryError e) {
            // Catch the OutOfMemoryError so that an oversized apk does not crash the engine.
            mLogger.e("OutOfMemoryError parsing APKMetaData.");
            return apkMetaData;
		} catch (Exception e) {
            mLogger.e("Error parsing APKMetaData. Error=" + e.getLocalizedMessage(), e);
            return apkMetaData;
		} finally {
			try {
				zipIs.close();
				zipIs = null;
			} catch (Exception zipIe) {
			}
		}
		
		return apkMetaData;
	}


    /**
     * Receives the archive path from parseApkMetaData, not an installed package name. Null
     * arguments throw before any work is done. The result is an empty list when the archive cannot
     * be parsed.
     */
    ArrayList<String> parseCertificateInformation(String packageName, Context context) throws NullPointerException {

	    //
        // Validate the parameters being passed in.
        //
        Objects.requireNonNull(packageName, "parseCertificateInformation: packageName cannot be null");
        Objects.requireNonNull(context, "parseCertificateInformation: context cannot be null");

        ArrayList<String> certList = new ArrayList<>();


        // Store PackageInfo Signing Certificates
        PackageInfo packageInfo = null;

        //
        // Read the signing information from the archive at the given path.
        //
        try{
            // getPackageArchiveInfo reads the signing data from an archive file on disk; it
            // returns null when the file cannot be parsed.
            packageInfo = context.getPackageManager().getPackageArchiveInfo(packageName, PackageManager.GET_SIGNATURES);

            if(packageInfo == null){
                return certList;
            }

            Signature[] signing = packageInfo.signatures;

            // A null signatures array lands in the NullPointerException catch below, which returns
            // the certificates gathered so far.
            for(Signature sig : signing){
            	// get bytes from sig
            	byte[] bytes = sig.toByteArray();

            	// Create ByteArrayInputStream to house the bytes
            	ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

            	// create CertificateFactory to generate certificate with
            	CertificateFactory cf;
            	X509Certificate cert;

            	try{
            		// A failure on one signature is logged and skipped, so the other signatures
            		// still go into the list.
            		cf = CertificateFactory.getInstance("X509");
            		cert = (X509Certificate) cf.generateCertificate(bais);
                // Flag 0 is Base64.DEFAULT, which wraps lines and ends with a newline, so the
                // footer starts on its own line.
                String encodedCert = Base64.encodeToString(cert.getEncoded(),0);
                // add -----BEGIN CERTIFICATE----- and -----END CERTIFICATE----- header/footer to conform to PEM base64 format
                String certPEMFormat = "-----BEGIN CERTIFICATE-----\n" + encodedCert + "-----END CERTIFICATE-----";
                certList.add(certPEMFormat);
            	} catch (CertificateException | NullPointerException e){
                mLogger.e("Exception attempting to encode certificate to Base64", e);
            	}


            }
        } catch(NullPointerException e){
            //
            // Log the failure and return the certificates gathered so far.
            //
            mLogger.e("Exception while trying to gather packageInfo", e);
        }

		return certList;
	}

    /**
     * Builds the same identifying fields as createReqDataFromReq and adds the encoded metadata,
     * then uploads it with the usual single retry after a 401.
     */
    private void sendApkMetaData(AR20Req req, ApkMetaData apkMetadata) {
        if ( apkMetadata == null ) {
            mLogger.d(String.format(ERR_NULL_PARAMETER_FORMAT, "ApkMetadata apkMetadata"));
            return;
        }

        AR20ReqData reqData;
        String b64 = convertApkMetadata2Base64(apkMetadata);

        apkMetadata = null;

        reqData = new AR20ReqData();

        reqData.setReqId(req.getReqId());
        reqData.setReq(req.getReq());
        reqData.setSha1(req.getSha1());
        reqData.setPart((req.getPart() != null) ? req.getPart() : 0); // If part not specified, default to 0
        // Carries the full metadata in one payload, unlike file chunks, which are limited by the
        // start and end values.
        reqData.setFiledata(b64);

        AdAuth adAuth = AdAuth.getInstance();
        if ((adAuth.getToken() == null)
                || (adAuth.getToken().length() == 0)) {
            adAuth.refreshAuthToken();
        }

        for ( int unauthAttempts = 0; unauthAttempts <= MAX_UNAUTHORIZED_RETRIES;
              unauthAttempts++ ) {

            try {
                mLogger.d("Uploading APKMETADATA for sha1: " + reqData.getSha1());
                AdAPI.getInstance().uploadReqData(adAuth, reqData);
                break;
            } catch (WrSdkHttpClientException e) {
                if (e.getCode() == 401) {
                    adAuth.refreshAuthToken();
                } else {
                    mLogger.d(String.format(Locale.getDefault(),
                            API_EXCEPTION_FORMAT,
                            "private void sendApkMetaData(AR20Req req, ApkMetadata apkMetadata)",
                            e.getCode(), e.getResponseBody(), e.getMessage()));
                    break;
                }
            } catch (Exception e) {
                mLogger.e("Error sending apk metadata. Error=" + e.getLocalizedMessage(), e);
                break;
            }
        }

    }

	/**
	 * Serializes the metadata to JSON with Gson, then base64-encodes the string's bytes in the
	 * platform default charset (UTF-8 on Android) without line breaks. For example, a JSON text of
	 * "{}" gives "e30=".
	 */
	String convertApkMetadata2Base64(ApkMetaData apkMetadata) {
		String strMetadata = null;
		Gson gson = null;
		byte[] bytesMetadata = null;

		if ( apkMetadata == null ){
			mLogger.d(String.format(ERR_NULL_PARAMETER_FORMAT, "ApkMetadata apkMetadata"));
			return null;
		}

		gson = new Gson();
		strMetadata = gson.toJson(apkMetadata);
		bytesMetadata = strMetadata.getBytes();
		
		return Base64.encodeToString(bytesMetadata, Base64.NO_WRAP);
	}





	/***
	 * IPM (In Product Messaging) related helpers
	 */

	// Preference keys for the date of the last IPM request and the IPM version the user dismissed
	private final static String IPM_LAST_MESSAGE_REQUEST = "IPM_LAST_MESSAGE_REQUEST";
	/**
	 * Only one dismissed version is stored, so dismissing a newer message overwrites the record of
	 * the older one.
	 */
	private final static String IPM_MESSAGE_VERSION_DISMISS = "IPM_MESSAGE_VERSION_DISMISS";

	public void dismissInProductMessaging(IPMMessage ipmMessage){
		// Passing a null message throws before anything is stored.
		AppPreferencesEngine.setIntPreference(mContext,IPM_MESSAGE_VERSION_DISMISS,ipmMessage.getVersion());
	}

	public boolean hasDismissedInProductMessagingVersion(int version){

		// The default is 0, so a message whose version is 0 counts as dismissed even if the user
		// never dismissed it.
		int temp = AppPreferencesEngine.getIntPreference(mContext,IPM_MESSAGE_VERSION_DISMISS,0);

		if(temp==version){
			return true;
		}

		return false;
	}

	/**
	 * Stored in a field that the asynchronous callback reads. A second call before the first reply
	 * arrives replaces it, so the first reply goes to the newer listener.
	 */
	private IPMHandler.IPMHandlerListener ipmCallbackListener;

	public void getInProductMessaging(String gpsLatitude, String gpsLongitude, final IPMHandler.IPMHandlerListener ipmHandlerListener) throws Exception{

		// Requests are performed at most once per day; the date of the last request is stored in the preferences

		if(ipmHandlerListener==null){
			// Checked first, because every outcome below is reported only through this listener.
			throw new Exception("In Product Messaging Callback Listener is null");
		}

		this.ipmCallbackListener=ipmHandlerListener;

		String date = SIMPLE_DATE_FORMAT.format(new Date());

		String lastRequestDate = AppPreferencesEngine.getStringPreference(mContext,IPM_LAST_MESSAGE_REQUEST);

		// A request already made today reports "up to date" at once, with no network call.
		if(lastRequestDate!= null && date.equalsIgnoreCase(lastRequestDate)){
			ipmCallbackListener.onInProductMessageUpToDate();
			return;
		}

		AdAuth adAuth = AdAuth.getInstance();
		if ( ( adAuth.getToken() == null ) || ( adAuth.getToken().length() == 0 ) ){
			adAuth.refreshAuthToken();
		}

		// The bound is 1, so there is a single attempt. After a 401, the token is refreshed, the
		// date is still stored, and no further request is made that day.
		for ( int unauthAttempts = 0; unauthAttempts < 1; unauthAttempts++ ) {

			try {

				AdAPI.getInstance().getInProductMessaging(mContext,adAuth, gpsLatitude, gpsLongitude, new WrSdkHttpClientCallback<AR20IPMResponse>() {

					@Override
					public void onFailure(WrSdkHttpClientException e, int responseCode, Map<String, List<String>> headers) {
						ipmCallbackListener.onInProductMessageError();
					}

					@Override
					public void onSuccess(AR20IPMResponse result, int responseCode, Map<String, List<String>> headers) {

						// A 204 status means there is no content, which is reported as "up to
						// date".
						if(responseCode==204){
							ipmCallbackListener.onInProductMessageUpToDate();
						}
						else{

							// A message whose version was dismissed is treated as "up to date", so
							// it is not shown again.
							if(AdapiHelper.this.hasDismissedInProductMessagingVersion(result.getVersion())){
								ipmCallbackListener.onInProductMessageUpToDate();
								return;
							}
							else{
								IPMMessage ipmMessage = new IPMMessage();
								ipmMessage.setTitle(result.getTitle());
								ipmMessage.setCancelable(result.isIsCancelable());
								ipmMessage.setMessage(result.getMessage());
								ipmMessage.setOptions(result.getOptions());
								ipmMessage.setVersion(result.getVersion());
								ipmCallbackListener.onInProductMessageAvailable(ipmMessage);
							}
						}
					}

					// Progress events are ignored; the listener hears only the final outcome.
					@Override
					public void onUploadProgress(long bytesWritten, long totalSize, boolean done) {

					}

					@Override
					public void onDownloadProgress(long bytesRead, long contentSize, boolean done) {

					}
				});

			} catch (WrSdkHttpClientException e) {
				if ( e.getCode() == 401 ){
					adAuth.refreshAuthToken();
				}else{
					mLogger.d(String.format(Locale.getDefault(),
							API_EXCEPTION_FORMAT,
							"public void generateInProductNotification (String data)",
							e.getCode(), e.getResponseBody(), e.getMessage()));
					// Returning here skips storing the date, so the next call on the same day
					// tries again.
					return;
				}
			} catch (Exception e) {
				mLogger.e("Error adding Performance stats. Error="
						+ e.getLocalizedMessage(), e);
				return;
			}

			// Stored once the request has been issued, before the callback reports its result, so
			// a failed request that reaches onFailure still counts as today's request.
			AppPreferencesEngine.setStringPreference(mContext,IPM_LAST_MESSAGE_REQUEST, date);
		}



	}
	
}
