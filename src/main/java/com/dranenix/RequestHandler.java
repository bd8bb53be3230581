/*
 * Queues failed requests of certain kinds in a per-user local file and replays them one at a time
 * from a shared timer. Subclasses supply Success and may override Failure; the base Failure calls
 * MakeRequestRetry, which, for queueable URLs, adds an entry through InsertRetryFile. Every 5
 * seconds RetryTimerProc takes the oldest entry, appends rid and localts to its URL and sends it;
 * MarkRetryRequestDone then either removes the entry and resets the interval, or backs off and
 * counts the failure. The file, its cache, the g_retry state and the interval are static and
 * shared by all instances, and file edits run under lock.
 */
package com.dranenix;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class RequestHandler {

    /**
     * Status codes returned by GetErrorCode: zero means no error, and each failure kind has its
     * own negative value.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR_GENERIC = -1;
    public static final int ERROR_NETWORK = -2;
    public static final int ERROR_INVALIDRESPONSE = -3;
    public static final int ERROR_NOTLOGGEDIN = -4;
    public static final int ERROR_CERT = -5;
    public static final int ERROR_INTERNETPERMISSION = -6;

    private int m_error_code = SUCCESS;
    private String m_error_message;

    // set these before calling makerequest()
    public String m_url;
    /**
     * Stored verbatim as the params line of a retry entry and parsed back by RetryTimerProc as
     * &-separated key=value pairs with URL decoding, so it is expected in that encoded form.
     */
    public String m_postdata;
    public Hashtable m_postdata_raw;

    /**
     * Only the first instance built while retries are enabled starts the static timer; later
     * instances find retry_timer set and start nothing. The first timer run comes 5 seconds after
     * creation.
     */
    public RequestHandler() {
        if (retry_enabled && retry_timer == null) {
            LPCommon.instance.log("starting retry timer");
            retry_timer = new Timer();
            // check the retry queue every 5 seconds
            retry_timer.schedule(new TimerTask() {
                public void run() {
                    RetryTimerProc();
                }
            }, 5000, 5000);
        }
    }

    abstract public void Success(String responsedata);

    public int GetErrorCode() {
        return m_error_code;
    }

    public String GetErrorMessage() {
        return m_error_message;
    }

    /**
     * Sets ERROR_GENERIC only when no code was stored, so the overloads below keep their specific
     * code. The request is queued for retry before the status display is hidden and the localized
     * requestfailed alert is shown.
     */
    public void Failure() {
        if (m_error_code == SUCCESS) {
            m_error_code = ERROR_GENERIC;
        }

        MakeRequestRetry();

        try { Thread.sleep(100); } catch (InterruptedException ex) {}

        LPCommon.instance.hidestatus();
        LPCommon.instance.alert(LPCommon.instance.gs("requestfailed"));
    }

    /**
     * Because this calls Failure() virtually after storing the code, a subclass that overrides
     * Failure() gets its own version here.
     */
    public void Failure(int error_code) {
        m_error_code = error_code;
        Failure();
    }

    public void Failure(int error_code, String error_message) {
        m_error_code = error_code;
        m_error_message = error_message;
        Failure();
    }

    /**
     * Shared by all instances; retry_in_progress keeps RetryTimerProc to one outstanding replay
     * until MarkRetryRequestDone clears it.
     */
    static boolean retry_enabled = true;
    static Timer retry_timer;
    static boolean retry_in_progress;

    /**
     * State of the single in-flight replay: m_status is "" when idle, or "started", "done" or
     * "failed"; m_sentms and m_donems are millisecond times of sending and finishing;
     * m_retryintervalms is the gap required after m_donems; m_initretryintervalms is what a reset
     * restores; m_exit stops all replays.
     */
    static class g_retry {
        static long m_initretryintervalms;
        static long m_retryintervalms;
        static long m_sentms;
        static long m_donems;
        static long m_responsewaitms = 10000;
        static String m_rid = "";
        static String m_status = "";
        static boolean m_exit;
        static boolean m_error;
    }

    /**
     * Second-resolution time of the last timer run that passed the throttle in RetryTimerProc; 0
     * until the first such run.
     */
    static long	gRetryTS = 0;
    public static long get_time()
    {
        // Truncates to whole seconds, e.g. 12999 ms gives 12.
        return GetTimestampMs() / 1000;
    }

    public static long GetTimestampMs()
    {
        Date d = new Date();
        return d.getTime();
    }

    public static long GetRetryTS()
    {
        return gRetryTS;
    }

    public static void SetRetryTS()
    {
        gRetryTS = get_time();
    }

    /**
     * Checks run in this order: exit flag, login, a non-empty username and username hash, a
     * 5-second throttle, a pending replay's timeout, then the back-off interval. Only after all of
     * them pass does it read the file and replay the first, oldest entry.
     */
    public static void RetryTimerProc()
    {
        if (g_retry.m_exit)
        {
            LPCommon.instance.log("skipping retry because m_exit is true");
            return;
        }

        if (!LPCommon.instance.loggedin)
            return;

        boolean skipretry = false;

        synchronized (lock)
        {
            if (LPCommon.instance.username == null || LPCommon.instance.username.equals(""))
            {
                LPCommon.instance.log("skipping retry because username is null or blank");
                return;
            }

            if (LPCommon.instance.SHA256(LPCommon.instance.username).equals(""))
            {
                LPCommon.instance.log("skipping retry because usernamehash is blank");
                return;
            }

            long ts = get_time();
            long prevts = GetRetryTS();
            // Proceeds only when more than 5 whole seconds have passed: with prevts 100, ts 105 is
            // skipped and ts 106 proceeds and stores 106. Doing this under lock keeps two
            // concurrent runs from both passing.
            if (prevts == 0 || ts > prevts + 5)
            {
                SetRetryTS();
            }
            else
            {
                skipretry = true;
            }
        }

        if (skipretry) {
            return;
        }

        // if we timed out waiting for a response, cancel it and increase the retry
        // interval, so that we don't try to retry this request right away
        if (g_retry.m_status.equals("started"))
        {
            // With the 10000 ms wait, a replay sent 12000 ms ago counts as timed out; one sent
            // 8000 ms ago makes this run return.
            long time = GetTimestampMs() - g_retry.m_sentms;
            if (time > g_retry.m_responsewaitms)
            {
                // A timeout doubles the interval with the 10-minute cap, because fail is false,
                // and does not count toward the per-rid limit. Setting m_donems makes the back-off
                // check below measure from now.
                ChangeRetryInterval(true, false, "");

                g_retry.m_donems = GetTimestampMs();
                g_retry.m_rid = "";
                g_retry.m_sentms = 0;
                g_retry.m_status = "";
            }
            else
            {
                LPCommon.instance.log("skipping retry because "+Long.toString(time)+" <= "+Long.toString(g_retry.m_responsewaitms));
                return;
            }
        }

        // wait until we've got a minimum amount of time that's gone by since
        // we attempted to retry the previous request
        if (g_retry.m_donems != 0)
        {
            // Example: with an interval of 4000 ms, a replay finished 3000 ms ago makes this run
            // return; one finished 5000 ms ago lets it proceed.
            long diff = GetTimestampMs() - g_retry.m_donems;
            if (diff < g_retry.m_retryintervalms)
            {
                LPCommon.instance.log("skipping retry because "+Long.toString(diff)+" < "+Long.toString(g_retry.m_retryintervalms));
                return;
            }
        }

        // The idle state is cleared before the early returns below, so an empty file or a replay
        // already in progress still leaves these fields reset.
        g_retry.m_rid = "";
        g_retry.m_sentms = 0;
        g_retry.m_status = "";
        g_retry.m_donems = 0;

        // Cached read; forced reads and every write refresh the cache, so entries added by
        // InsertRetryFile are seen here.
        Vector vec = ReadRetryFile();

        if (vec.size() == 0)
            return;

        if (retry_in_progress)
        {
            LPCommon.instance.log("skipping retry because a retry is already in progress");
            return;
        }

        // don't let retries happen in parallel
        retry_in_progress = true;

        // read data for the first request and retry it
        Hashtable hash = (Hashtable)vec.elementAt(0);
        // url, rid and ts are non-empty, because ReadRetryFile stops at any entry lacking one of
        // them.
        String url = (String)hash.get("url");
        String rid = (String)hash.get("rid");
        String ts = (String)hash.get("ts");

        // e.g. x.php becomes x.php?rid=R&localts=T and x.php?a=1 becomes
        // x.php?a=1&rid=R&localts=T. The rid parameter makes IsRetry true, so IsQueueable rejects
        // the replay URL and it is not queued again as a new entry.
        String new_url = url;
        if (new_url.indexOf("?") == -1)
            new_url += "?";
        else
            new_url += "&";
        new_url += "rid=";
        new_url += LPCommon.instance.urlencode(rid);
        new_url += "&localts=";
        new_url += LPCommon.instance.urlencode(ts);

        // Marks the replay as sent, so later timer runs wait up to m_responsewaitms for its
        // answer.
        g_retry.m_rid = rid;
        g_retry.m_sentms = GetTimestampMs();
        g_retry.m_status = "started";

        GenericRetryHandler correcthandler = new GenericRetryHandler();

        // reconstruct a hashtable from the post parameters
        String paramstr = (String)hash.get("params");
        // Empty pieces are skipped and a piece without '=' maps to "", so "a=1&&b" gives a to "1"
        // and b to "".
        Hashtable params = new Hashtable();
        String kvpairs[] = LPCommon.instance.split(paramstr, "&");
        for (int i = 0; i < kvpairs.length; i++) {
            if (kvpairs[i].length() > 0) {
                String kv[] = LPCommon.instance.split(kvpairs[i], "=");
                params.put(LPCommon.instance.urldecode(kv[0]),
                                    LPCommon.instance.urldecode(kv.length > 1 ? kv[1] : ""));
            }
        }
        
        LPCommon.instance.log("making retry request "+rid+" to "+new_url);
        // The file keeps only url, rid, ts and params, so the response goes to a new
        // GenericRetryHandler and not to the handler of the first attempt.
        LPCommon.instance.makerequest(new_url, params, correcthandler);
    }

    /**
     * Returns true whenever retries are enabled and the URL is queueable, since the request is
     * then handed to InsertRetryFile.
     */
    public boolean MakeRequestRetry() {
        // if this is a retriable error, queue the request for a retry
        if (retry_enabled && IsQueueable(m_url)) {
            Hashtable hash = new Hashtable();
            // The rid is the millisecond time, an underscore and a random number, e.g. ts 5000
            // with random 42 gives 5000_42; ts is also stored on its own for ordering.
            String ts = Long.toString(GetTimestampMs());
            String rid = ts;
            rid += "_";
            rid += Integer.toString(Math.abs(LPCommon.instance.get_random(1, 10000)));
            hash.put("rid", rid);
            hash.put("ts", ts);
            hash.put("url", m_url);
            // Null post data is stored as "" so that WriteRetryFile does not write the text null
            // as the params line.
            hash.put("params", ((m_postdata != null)? m_postdata : ""));
            LPCommon.instance.log("inserting retry request "+hash.get("rid")+" to "+m_url+" into retry file");
            InsertRetryFile(hash);
            return true;
        }
        return false;
    }

    /**
     * On success the entry is removed and the interval reset; if the rid is not in the file,
     * m_exit is set, so every later timer run is skipped, and the function returns before clearing
     * retry_in_progress. On failure the interval doubles with a 24-hour cap, and the failure
     * counts toward the rid's limit of 16.
     */
    public static void MarkRetryRequestDone(String rid, boolean success) {
        LPCommon.instance.log("marking retry request done, success="+(success ? "true" : "false"));        
        
        if (success) {
            if (!RemoveFromRetryFile(rid)) {
                g_retry.m_exit = true;
                return;
            }

            g_retry.m_status = "done";
            g_retry.m_donems = GetTimestampMs();
            ChangeRetryInterval(false, true, "");
        } else {
            g_retry.m_status = "failed";
            g_retry.m_donems = GetTimestampMs();
            ChangeRetryInterval(true, true, rid);
        }

        retry_in_progress = false;
    }

    public static boolean IsRetry(String url) {
        // True only when rid= follows ? or & after the first character, which is the form
        // RetryTimerProc gives replay URLs.
        return ((url != null) && ((url.indexOf("?rid=") > 0) || (url.indexOf("&rid=") > 0)));
    }

    /**
     * Example: x.php?a=1&rid=5000_42&localts=5000 gives 5000_42; a rid at the end runs to the end
     * of the string, and a URL with no rid gives "". The &rid= form is checked first, and the 5
     * skipped characters are the ?rid= or &rid= prefix.
     */
    public static String GetRetryRID(String url) {
        int idx = url.indexOf("&rid=");
        if (idx == -1) {
            idx = url.indexOf("?rid=");
        }
        if (idx == -1) {
            return "";
        }
        idx += 5;
        int idx2 = url.indexOf("&", idx);
        if (idx2 == -1) {
            idx2 = url.length();
        }
        return url.substring(idx, idx2);
    }
    
    public static boolean IsQueueable(String url) {
        if ((url == null) || IsRetry(url) || (url.indexOf("file://") > -1))
            return false;
        
        // any URL containing these strings is queueable
        Vector<String> queueable_urls = new Vector<String>();
        queueable_urls.addElement("add_never.php");
        queueable_urls.addElement("change_pw.php");
        queueable_urls.addElement("deliver_and_add.php");
        queueable_urls.addElement("formfill.php");
        queueable_urls.addElement("gm_deliver.php");
        queueable_urls.addElement("save_gen_pw.php");
        queueable_urls.addElement("set_autologin.php");
        queueable_urls.addElement("set_never_autofill.php");
        queueable_urls.addElement("show.php");
        queueable_urls.addElement("fields.php");
        queueable_urls.addElement("addapp.php");

        for (int i = 0; i < queueable_urls.size(); i++) {
            String check = queueable_urls.elementAt(i);
            if (url.indexOf(check) >= 0)
                return true;
        }
        
        return false;
    }

    /**
     * Keeps the file ordered by ascending "ts", inserting before the first later entry. A
     * duplicate rid leaves the file unchanged and returns false. Requests fail on their own
     * threads: the file is read, changed and written under lock, here and in RemoveFromRetryFile,
     * so no change is lost.
     */
    static boolean InsertRetryFile(Hashtable hash) {
        synchronized (lock) {
            // A forced read makes the list reflect the file and not a stale cache before it is
            // changed.
            Vector vec = ReadRetryFile(true);

            String rid = (String)hash.get("rid");
            long ts = Long.parseLong((String)hash.get("ts"));

            long insertpos = -1;
        
            for (int i = 0; i < vec.size(); i++) {
                Hashtable curobj = (Hashtable)vec.elementAt(i);
                if (((String)curobj.get("rid")).equals(rid))
                    return false;

                // The strict comparison places a new entry after existing ones with an equal ts;
                // e.g. file ts 100, 300 and a new 200 give insertpos 1 and order 100, 200, 300.
                // The loop keeps going past insertpos so the duplicate check covers every entry.
                if ((insertpos == -1) && (ts < Long.parseLong((String)curobj.get("ts"))))
                    insertpos = i;
            }

            if (insertpos == -1) {
                vec.addElement(hash);
            }
            else {
                Vector tmpvec = new Vector();
                for (int i = 0; i < vec.size(); i++) {
                    if (i == insertpos)
                        tmpvec.addElement(hash);
                    tmpvec.addElement(vec.elementAt(i));
                }
                vec = tmpvec;
            }

            if (!WriteRetryFile(vec)) {
                LPCommon.instance.log("failed to write to retry file");
                return false;
            }

            return true;
        }
    }

    /**
     * Writes each entry as four lines (url, rid, ts, params) between a 14-character start marker
     * and a 14-character end marker, the layout ReadRetryFile checks. An empty list writes just
     * the two markers, which ReadRetryFile treats as empty.
     */
    static boolean WriteRetryFile(Vector vec) {
        String filename = GetRetryFilename();
        if (filename.equals(""))
            return false;

        String contents = "";
        for (int i = 0; i < vec.size(); i++) {
            Hashtable obj = (Hashtable) vec.elementAt(i);
            contents += (String)obj.get("url")+"\n";
            contents += (String)obj.get("rid")+"\n";
            contents += (String)obj.get("ts")+"\n";
            contents += (String)obj.get("params")+"\n";
        }
        contents = "LastPassRetry<" + contents + ">LastPassRetry";

        // The cache is invalidated before the write and refilled by a forced read after it, so the
        // next cached read sees what was written.
        g_retrycachevalid = false;
        LPCommon.instance.writelocalfile(filename, contents);
        ReadRetryFile(true);

        return true;
    }

    /**
     * Failure counts per rid, held only in this static table and never written to the retry file.
     */
    static Hashtable mNumRetries = new Hashtable();
    
    /**
     * Each increase doubles the interval, starting at 2000 ms when it is 0, and caps it at 10
     * minutes, or 24 hours when fail is true: 2000, 4000 ... 480000, then 960000 is cut to 600000.
     * A fail increase also counts the rid, and its 16th failure drops it from the counts and the
     * file. Otherwise the interval returns to m_initretryintervalms.
     */
    static void ChangeRetryInterval(boolean increase, boolean fail, String rid) {
        int k_maxretries = 16;
        
        if (increase) {
            long f_maxinterval = (fail ? (24 * 60 * 60 * 1000) : (10 * 60 * 1000));
            long interval = g_retry.m_retryintervalms * 2;
            if (interval == 0)
                interval = 2 * 1000;
            else if (interval > f_maxinterval)
                interval = f_maxinterval;
            g_retry.m_retryintervalms = interval;
            if (fail) {
                if (!mNumRetries.containsKey(rid))
                    mNumRetries.put(rid, new Integer(0));
                mNumRetries.put(rid, new Integer((Integer)mNumRetries.get(rid) + 1));
                if ((Integer)mNumRetries.get(rid) == k_maxretries) {
                    mNumRetries.remove(rid);
                    RemoveFromRetryFile(rid);
                }
            }
        } else {
            long tmp = g_retry.m_retryintervalms;
            long tmp2 = g_retry.m_initretryintervalms;
            g_retry.m_retryintervalms = g_retry.m_initretryintervalms;
        }
    }

    public static void ResetRetryInterval() {
        // Does the same as a success: restores the initial interval without touching the counts or
        // the file.
        ChangeRetryInterval(false, true, "");
    }

    static String GetRetryFilename() {
        // One file per user, named after the username with _retry appended.
        return LPCommon.instance.username +"_"+ "retry";
    }

    public static Vector ReadRetryFile() {
        // Cached form used by the timer; code that changes the file uses the forced form.
        return ReadRetryFile(false);
    }
    
    /**
     * g_retrycache holds the last parsed list and g_retrycachevalid says whether it matches the
     * file; lock guards the file read-modify-write sequences and the throttle in RetryTimerProc.
     */
    static Vector g_retrycache = new Vector();
    static boolean g_retrycachevalid = false;
    static Object lock = new Object();
    
    /**
     * Re-parses when forced or when the cache is invalid, and otherwise returns the cached list. A
     * missing, empty or marker-only file yields an empty list and a valid cache; a file without
     * correct markers yields a fresh empty list and leaves the cache unchanged.
     */
    static Vector ReadRetryFile(boolean force)
    {
        Vector retry_vec = new Vector();

        if (!g_retrycachevalid || force) {
            String filename = GetRetryFilename();
            if (filename.equals(""))
                return retry_vec;
            String filedata = LPCommon.instance.readlocalfile(filename);

            if (filedata == null || filedata.equals("") || filedata.equals("LastPassRetry<>LastPassRetry")) {
                g_retrycache = retry_vec;
                g_retrycachevalid = true;
                return retry_vec;
            }
            int end = filedata.indexOf(">LastPassRetry");
            // Accepts only content longer than the two 14-character markers, beginning with the
            // start marker and ending with the end marker.
            if (
                filedata.length() > 14+14
                && filedata.indexOf("LastPassRetry<") == 0
                && end == filedata.length() - 14
                )
                ;
            else {
                return retry_vec;
            }
            // construct new filedata that's only the data:
            filedata = filedata.substring(14, filedata.length() - 14);
                
            String[] lines = LPCommon.instance.split(filedata, "\n");
            // Parsing stops at the first entry with an empty url, rid or ts. Params may be empty,
            // since WriteRetryFile stores a request without post data with params "".
            for (int i = 0; i < lines.length-3; i += 4)
            {
                // The loop steps four lines at a time; stopping before lines.length-3 keeps i+3 in
                // range, so an incomplete trailing entry is ignored.
                String url = lines[i];
                if (url.equals(""))
                    break;
                
                String rid = lines[i+1];
                if (rid.equals(""))
                    break;
                
                String ts = lines[i+2];
                if (ts.equals(""))
                    break;
                
                String params = lines[i+3];

                Hashtable obj = new Hashtable();
                obj.put("url", url);
                obj.put("rid", rid);
                obj.put("ts", ts);
                obj.put("params", params);

                retry_vec.addElement(obj);
            }
            
            g_retrycachevalid = true;
            g_retrycache = retry_vec;
        }

        // retry_vec is only non-empty after a re-parse, so cached returns log nothing.
        if (retry_vec.size() > 0)
        {
            LPCommon.instance.log("read "+retry_vec.size()+" entries from retry file");
        }
        
        return g_retrycache;
    }

    /**
     * Returns true at once when the file is empty. It returns false when the rid is absent or the
     * write fails. Otherwise it removes the first match, returns true, and calls refreshsites when
     * that empties the file.
     */
    static boolean RemoveFromRetryFile(String rid) {
        synchronized (lock) {
            LPCommon.instance.log("removing "+rid+" from retry file");
            Vector vec = ReadRetryFile(true);
            if (vec.size() == 0)
                return true;

            boolean found = false;
            for (int i = 0; i < vec.size(); i++) {
                Hashtable obj = (Hashtable)vec.elementAt(i);
                String cur_rid = (String)obj.get("rid");
                if (cur_rid.equals(rid)) {
                    vec.removeElementAt(i);
                    found = true;
                    break;
                }
            }
        
            if (!found)
                return false;

            if (!WriteRetryFile(vec))
                return false;
        
            if (vec.size() == 0)
                LPCommon.instance.refreshsites();
        
            return true;
        }
    }
}
