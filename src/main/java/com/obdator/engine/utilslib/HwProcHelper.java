/*
 * Reads Linux /proc files and returns their figures as JSON text: CPU jiffy counters from
 * /proc/stat, state, times, resident memory and thread count of one process, memory totals from
 * /proc/meminfo, and socket tables from /proc/net/tcp, tcp6, udp and udp6 grouped by uid. Each
 * line format is parsed by a StaticPattern built once at class load, a regex of numbered capture
 * groups looked up by field name; CreateMatcher must succeed on a line before its getters are
 * read, since they read the last match. dumpCpuInfo keeps the previous sample in static fields, so
 * the usage percentage appears only from the second call on. IO and JSON errors are logged, and
 * the JSON filled so far is returned.
 */
package com.obdator.engine.utilslib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HwProcHelper {
    /**
     * The field-name constants below are compile-time constants, so they already hold their values
     * while this parser is built during static initialisation.
     */
    private static final StaticPattern CPU_JIFFIES_PARSER = BuildPatternForCpuJiffies();
    private static final String CPU_JIFFIES_FLD_IDLE = "idle";
    private static final String CPU_JIFFIES_FLD_IOWAIT = "iowait";
    private static final String CPU_JIFFIES_FLD_IRQ = "irq";
    private static final String CPU_JIFFIES_FLD_NICE = "nice";
    private static final String CPU_JIFFIES_FLD_SOFTIRQ = "softirq";
    private static final String CPU_JIFFIES_FLD_SYSTEM = "system";
    private static final String CPU_JIFFIES_FLD_USER = "user";
    /**
     * Positional parser over the leading fields of /proc/<pid>/stat, up to rss.
     */
    private static final StaticPattern PROC_STATUS_PARSER = BuildPatternForProcessStats();
    private static final String PROC_STATUS_FLD_RAWRSS = "rss";
    private static final String PROC_STATUS_FLD_STATE = "state";
    private static final String PROC_STATUS_FLD_STIME = "stime";
    private static final String PROC_STATUS_FLD_UTIME = "utime";
    /**
     * Parser for one socket row of the /proc/net tables, shared by all four protocols.
     */
    private static final StaticPattern NET_TCP_PARSER = BuildPatternForNetTcp();
    private static final String NET_TCP_FLD_LADDR = "laddr";
    private static final String NET_TCP_FLD_LPORT = "lport";
    private static final String NET_TCP_FLD_RADDR = "raddr";
    private static final String NET_TCP_FLD_RPORT = "rport";
    private static final String NET_TCP_FLD_STATUS = "status";
    private static final String NET_TCP_FLD_UID = "uid";
    /**
     * Thirty-two hex digits, one full 128-bit address; used both to left-pad shorter addresses and
     * to detect an all-zero address.
     */
    private static final String ZEROS_32 = "00000000000000000000000000000000";
    /**
     * Twenty-four zero digits: an address whose first 12 bytes are zero is printed as "::"
     * followed by a dotted IPv4 tail.
     */
    private static final String ZEROS_24 = "000000000000000000000000";
    /**
     * A padded address beginning with this text is printed as "::1".
     */
    private static final String LOOPBACK = "00000000000000000000000001000000";
    /**
     * Compared with the first 24 digits of a padded address; on a match the result is "FFFF:" plus
     * the dotted form of the last 8 digits.
     */
    private static final String V4MAPPED = "0000000000000000FFFF0000";

    /**
     * Counters from the last parsed /proc/stat line, kept between dumpCpuInfo calls so the next
     * call can work on the difference.
     */
    private static long priorUser = 0L;
    private static long priorNice = 0L;
    private static long priorSystem = 0L;
    private static long priorIdle = 0L;
    private static long priorIowait = 0L;
    private static long priorIrq = 0L;
    private static long priorSoftIrq = 0L;
    /**
     * Stays false until the first successful parse, so the first call cannot report a usage
     * figure.
     */
    private static boolean priorDataReady = false;

    /**
     * Only static members; no instances are made.
     */
    private HwProcHelper() {
    }

    /**
     * Runs top once and writes each output line to the error log; an IOException is dropped, the
     * reader is closed and the process destroyed in finally.
     */
    static void dumpTop() {
        Process process = null;
        BufferedReader reader = null;
        try {
            // If the command cannot be started, exec throws, process stays null and the finally
            // block skips destroy.
            process = Runtime.getRuntime().exec("top -n 1 -d 1");
            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String txtRow = null;
            while ((txtRow = reader.readLine()) != null) {
                android.util.Log.e("HwProcHelper", txtRow + "\n");
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {

                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Returns the seven aggregate CPU counters from /proc/stat as JSON, plus cpuUsagePercent when
     * an earlier sample exists and time has passed; returns "{}" when the file cannot be read or
     * its first line does not match.
     */
    public static String dumpCpuInfo() {

        JSONObject node = new JSONObject();

        try {
            File cpuStatFile = new File("/proc/stat");
            // Returning here leaves the prior-sample fields untouched, so the next good read still
            // compares against the last good one.
            if (!cpuStatFile.canRead() || !cpuStatFile.exists()) {
                return node.toString();
            }
                FileReader fileReader = new FileReader(cpuStatFile);
                BufferedReader reader = new BufferedReader(fileReader, 512);
                String statLine = null;

                // Only the first line is needed; it holds the totals over all cores.
                statLine = reader.readLine();
                reader.close();

                if (statLine == null) {
                    return node.toString();
                }

                // The line must contain "cpu", whitespace and seven integers; find() accepts extra
                // fields after softirq.
                if (!CPU_JIFFIES_PARSER.CreateMatcher(statLine)) {
                    return node.toString();
                }

                // Every field here is registered in the parser, so the 0L default is never used
                // and each value comes from the match.
                long user = CPU_JIFFIES_PARSER.getLong(CPU_JIFFIES_FLD_USER, 0L);
                long nice = CPU_JIFFIES_PARSER.getLong(CPU_JIFFIES_FLD_NICE, 0L);
                long system = CPU_JIFFIES_PARSER.getLong(CPU_JIFFIES_FLD_SYSTEM,
                        0L);
                long idle = CPU_JIFFIES_PARSER.getLong(CPU_JIFFIES_FLD_IDLE, 0L);
                long iowait = CPU_JIFFIES_PARSER.getLong(CPU_JIFFIES_FLD_IOWAIT,
                        0L);
                long irq = CPU_JIFFIES_PARSER.getLong(CPU_JIFFIES_FLD_IRQ, 0L);
                long softirq = CPU_JIFFIES_PARSER.getLong(CPU_JIFFIES_FLD_SOFTIRQ,
                        0L);

                node.put(CPU_JIFFIES_FLD_USER, user);
                node.put(CPU_JIFFIES_FLD_NICE, nice);
                node.put(CPU_JIFFIES_FLD_SYSTEM, system);
                node.put(CPU_JIFFIES_FLD_IDLE, idle);
                node.put(CPU_JIFFIES_FLD_IOWAIT, iowait);
                node.put(CPU_JIFFIES_FLD_IRQ, irq);
                node.put(CPU_JIFFIES_FLD_SOFTIRQ, softirq);

                // Example: a previous total of 1000 with idle 800 and a current total of 1200 with
                // idle 950 gives 150 / 200, so percentIdle 75 and usage 25.
                if (priorDataReady) {

                    // total jiffies of the previous sample
                    long jiffies = priorUser + priorNice + priorSystem + priorIdle
                            + priorIowait + priorIrq + priorSoftIrq;

                    // total jiffies of the current sample
                    long cpuJiff0_2_4_5x = user + nice + system + idle + iowait
                            + irq + softirq;

                    // idle share of the jiffies elapsed since the previous sample
                    long numerator = idle - priorIdle;

                    // Zero when no jiffies passed between two calls; the percentage is then left
                    // out instead of dividing by zero.
                    long denominator = cpuJiff0_2_4_5x - jiffies;

                    if (denominator != 0) {
                        // Integer division truncates, so an idle share of 74.6 becomes 74 and the
                        // usage reported is 26.
                        long percentIdle = numerator * 100 / denominator;
                        long cpuUsagePercent = (long) (100 - percentIdle);

                        node.put("cpuUsagePercent", cpuUsagePercent);
                    }
                }

                // Stored after every parsed line, whether or not a percentage was computed, so
                // each call measures against the one before it.
                priorDataReady = true;
                priorUser = user;
                priorNice = nice;
                priorSystem = system;
                priorIdle = idle;
                priorIowait = iowait;
                priorIrq = irq;
                priorSoftIrq = softirq;

        } catch (IOException e) {
            android.util.Log.e("IOException: ", e.getMessage(), e);
        } catch (JSONException e) {
            android.util.Log.e("In dumpCpuInfo()", "JSONException: ", e);
        }
        return node.toString();
    }


    /**
     * Returns memResidentKb, state name, utime, stime and threadCount for one process as JSON, or
     * "{}" when its stat file is missing, unreadable, empty or does not match.
     */
    public static String dumpProcessInfo(int pid) {

        JSONObject node = new JSONObject();
        File processInfoFile = new File("/proc/" + pid + "/stat");
        if (!processInfoFile.canRead() || !processInfoFile.exists()) {
            return node.toString();
        }

        try {
                FileReader fileReader = new FileReader(processInfoFile);
                BufferedReader reader = new BufferedReader(fileReader, 512);
                String procLine = null;

                procLine = reader.readLine();
                reader.close();

                if (procLine == null) {
                    return node.toString();
                }

                if (!PROC_STATUS_PARSER.CreateMatcher(procLine)) {
                    return node.toString();
                }

                // The "X" default is never used because "state" is a registered field.
                String state = PROC_STATUS_PARSER.getString(
                        PROC_STATUS_FLD_STATE, "X");
                long utime = PROC_STATUS_PARSER.getLong(PROC_STATUS_FLD_UTIME,
                        -1);
                long stime = PROC_STATUS_PARSER.getLong(PROC_STATUS_FLD_STIME,
                        -1);
                long rss = PROC_STATUS_PARSER
                        .getLong(PROC_STATUS_FLD_RAWRSS, -1); // rss in pages
                // Counts each page as 4 KB: 2500 pages give 10000.
                long memResident = rss * 4;

                // Read from the task directory, separate from the stat file; it is 0 if that
                // directory cannot be listed.
                int nThreads = getThreadCount(pid);

            node.put("memResidentKb", memResident);
            node.put("state", processState(state));
            node.put("utime", utime);
            node.put("stime", stime);
            node.put("threadCount", nThreads);

        } catch (IOException e) {
            android.util.Log.e("IOException: ", e.getMessage(), e);
        } catch (JSONException e) {
            android.util.Log.e("In dumpProcessInfo",
                    "JSONException: ", e);
        }
        return node.toString();
    }

    /**
     * Each entry name under /proc/<pid>/task is a thread id; listFiles returns null when the
     * directory cannot be listed, which yields an empty array.
     */
    private static JSONArray dumpThreadIds(int pid) {

        JSONArray threadIds = new JSONArray();

        File thrdids = new File("/proc/" + pid + "/task");
        File[] threads = thrdids.listFiles();
        String st = null;
        if (threads != null) {
            for (File thread : threads) {
                st = thread.getName();
                threadIds.put(st);
            }
        }
        return threadIds;
    }

    /**
     * Builds the whole id array only to take its length.
     */
    private static int getThreadCount(int pid) {
        JSONArray threadIds = dumpThreadIds(pid);
        return threadIds.length();
    }

    /**
     * Scans every line of /proc/meminfo and sets totalKb, freeKb, cachedKb and buffersKb only for
     * labels that appear; values stay in the kB units the file prints.
     */
    public static String dumpMemInfo() {

        JSONObject node = new JSONObject();

        File memInfoFile = new File("/proc/meminfo");
        if (!memInfoFile.canRead() || !memInfoFile.exists()) {return node.toString();}

        try {
                FileReader fileReader = new FileReader(memInfoFile);
                BufferedReader reader = new BufferedReader(fileReader, 512);
                String memInfo = null;

                while((memInfo = reader.readLine()) !=null){

                    // startsWith matches only lines beginning with the label, so "SwapCached:"
                    // does not set cachedKb.
                    if(memInfo.startsWith("MemTotal: ")){
                        node.put("totalKb",parse(memInfo));
                    }
                    else if(memInfo.startsWith("MemFree: ")){
                        node.put("freeKb",parse(memInfo));
                    }
                    else if(memInfo.startsWith("Cached: ")){
                        node.put("cachedKb",parse(memInfo));
                    }
                    else if(memInfo.startsWith("Buffers: ")){
                        node.put("buffersKb",parse(memInfo));
                    }
                }
                reader.close();

        } catch (IOException e) {
            android.util.Log.e("IOException: ", e.getMessage(), e);
        } catch (JSONException e) {
            android.util.Log.e("In dumpMemInfo()",
                    "JSONException: ", e);
        }
        return node.toString();
    }

    /**
     * Keeps just the decimal digits of the line and parses them: "MemTotal:  3841236 kB" gives
     * 3841236. A line with no digits, or a value above Integer.MAX_VALUE, gives 0.
     */
    @SuppressWarnings("squid:S1166")
    private static int parse(String memSize) {
		
		try {
			StringBuilder memSizeValue = new StringBuilder();
			
			for (int x = 0; x < memSize.length(); x++) {
				char c = memSize.charAt(x);
				if ("0123456789".indexOf(c) >= 0) {
					memSizeValue.append(c);
				}
			}
			
			return Integer.parseInt(memSizeValue.toString());
		} catch (Exception e) {
			// just so NumberFormatException is not propagated:
			return 0;
		}
	}

    /**
     * Maps the one-letter stat state, in either case, to a word; any other letter gives "Unknown".
     */
    private static String processState(String charState) {
        String state = "";
        if (charState.equalsIgnoreCase("R")) {
            state = "Running";
        } else if (charState.equalsIgnoreCase("S")) {
            state = "Sleeping";
        } else if (charState.equalsIgnoreCase("D")) {
            state = "Disk wait";
        } else if (charState.equalsIgnoreCase("Z")) {
            state = "Zombie";
        } else if (charState.equalsIgnoreCase("T")) {
            state = "Stopped";
        } else if (charState.equalsIgnoreCase("W")) {
            state = "Paging";
        } else {
            state = "Unknown";
        }
        return state;
    }

    /**
     * Groups every row of the system-wide socket tables into one JSON array per uid; an entry
     * whose uid cannot be read is logged and skipped.
     */
    public static synchronized HashMap<Integer, JSONArray> dumpNetworkInfo() {
        HashMap<Integer, JSONArray> uidArrayMap = new HashMap<Integer, JSONArray>();
        // A negative pid selects /proc/net rather than a per-process net directory.
        JSONArray allConnections = dumpNetworkInfo(-1);

        for (int i = 0; i < allConnections.length(); i++) {
            try {
                JSONObject conn = allConnections.getJSONObject(i);
                int nuid = conn.getInt("uid");
                // The first row for a uid creates its array; later rows append to the same array.
                JSONArray uidArr = uidArrayMap.get(nuid);
                if (uidArr == null) {
                    uidArr = new JSONArray();
                }
                uidArr.put(conn);
                uidArrayMap.put(nuid, uidArr);
            } catch (JSONException e) {
                android.util.Log.e("In dumpNetworkInfo()",
                        "JSONException: ", e);
            }
        }
        return uidArrayMap;
    }

    /**
     * Fills one array in the order TCP, TCP6, UDP, UDP6; the lock also covers NET_TCP_PARSER,
     * whose matcher state is shared.
     */
    private static synchronized JSONArray dumpNetworkInfo(int pid) {
        JSONArray conns = new JSONArray();
        dumpTcpUdpInfo(conns, pid, protocolType.TCP);
        dumpTcpUdpInfo(conns, pid, protocolType.TCP6);
        dumpTcpUdpInfo(conns, pid, protocolType.UDP);
        dumpTcpUdpInfo(conns, pid, protocolType.UDP6);
        return conns;
    }

    /**
     * Appends one JSON object per matching row of the chosen table; the header row has no
     * "digits:" slot field, so it does not match and is skipped.
     */
    private static void dumpTcpUdpInfo(JSONArray array,
                                       int pid, protocolType proto) {

        String pname = null;
        String ppname = null;
        File procFile = null;
        boolean is_ipv6_flag = false;

        // is_ipv6_flag is set only for the tcp6 and udp6 tables.
        switch (proto) {
            case TCP:
                pname = "tcp";
                ppname = "TCP";
                break;
            case TCP6:
                pname = "tcp6";
                ppname = "TCP6";
                is_ipv6_flag = true;
                break;
            case UDP:
                pname = "udp";
                ppname = "UDP";
                break;
            case UDP6:
                pname = "udp6";
                ppname = "UDP6";
                is_ipv6_flag = true;
                break;
            default:
                return;
        }

        // Negative pid reads the system-wide table, otherwise that process's own view under
        // /proc/<pid>/net.
        if (pid < 0) {
            procFile = new File("/proc/net/" + pname);
        } else {
            procFile = new File("/proc/" + pid + "/net/" + pname);
        }

        if (!procFile.canRead() || !procFile.exists()) {
            return;
        }

        try {
                FileReader fileReader = new FileReader(procFile);
                BufferedReader reader = new BufferedReader(fileReader, 512);

                String netTcpLine = null;

                netTcpLine = reader.readLine();

                while (netTcpLine != null) {
                    // Uses the shared parser; this method is only called from the synchronized
                    // dumpNetworkInfo(int).
                    if (NET_TCP_PARSER.CreateMatcher(netTcpLine)) {

                        String laddr = NET_TCP_PARSER.getString(
                                NET_TCP_FLD_LADDR, "");
                        // Ports are printed in hex: "0440" gives 1088.
                        int lport = NET_TCP_PARSER.getIntHex(NET_TCP_FLD_LPORT,
                                -1);
                        String raddr = NET_TCP_PARSER.getString(
                                NET_TCP_FLD_RADDR, "");
                        int rport = NET_TCP_PARSER.getIntHex(NET_TCP_FLD_RPORT,
                                -1);
                        // The state is hex too: "0A" gives 10, which netStatusToStr names LISTEN.
                        int state = NET_TCP_PARSER.getIntHex(NET_TCP_FLD_STATUS,
                                -1);
                        // Unlike the other fields, uid is printed in decimal.
                        int uid = NET_TCP_PARSER.getInt(NET_TCP_FLD_UID, -1);

                        JSONObject connect = createNode(ppname, laddr,
                                lport, raddr, rport, state, uid,
                                is_ipv6_flag);
                        array.put(connect);
                    }

                    netTcpLine = reader.readLine();
                }
                reader.close();
        } catch (IOException e) {
            android.util.Log.e("IOException: ", e.getMessage(), e);
        }
    }

    /**
     * Turns two hex digits into decimal text, "7F" into "127"; text that is not hex is returned
     * unchanged.
     */
    private static String octetToStr(String octet) {

        String ret = octet;

        try {
            int value = Integer.valueOf(octet, 16);
            ret = "" + value;
        } catch (NumberFormatException e) {
            ret = octet;
        }

        return ret;
    }

    private static String addrToStrIPv4(String hex) {

        String paddedHex = hex + "00000000";

        String oct1 = paddedHex.substring(6, 8);
        String oct2 = paddedHex.substring(4, 6);
        String oct3 = paddedHex.substring(2, 4);
        String oct4 = paddedHex.substring(0, 2);

        oct1 = octetToStr(oct1);
        oct2 = octetToStr(oct2);
        oct3 = octetToStr(oct3);
        oct4 = octetToStr(oct4);

        return oct1 + "." + oct2 + "." + oct3 + "." + oct4;
    }

    /**
     * With is_v6_to_v4 set, always returns the dotted form of the last 8 digits; otherwise returns
     * "" for an all-zero address, special forms for the loopback, zero-prefixed and mapped cases,
     * or eight hex groups.
     */
    private static String addrToStrIPv6(String hex, boolean is_v6_to_v4) {

        String paddedHex = (ZEROS_32 + hex).substring(hex.length());

        String v4result = "";

        if (is_v6_to_v4) {
            v4result = paddedHex.substring(24, 32);
            return addrToStrIPv4(v4result);
        }

        if (paddedHex.startsWith(ZEROS_32)) {
            return "";
        }

        if (paddedHex.startsWith(LOOPBACK)) {
            return "::1";
        }

        if (paddedHex.startsWith(ZEROS_24)) {
            v4result = paddedHex.substring(24, 32);
            return "::" + addrToStrIPv4(v4result);
        }

        String v6result = paddedHex.substring(0, 24);

        // Case-insensitive, since the row parser accepts hex digits in either case.
        if (v6result.compareToIgnoreCase(V4MAPPED) == 0) {
            v4result = paddedHex.substring(24, 32);
            return "FFFF:" + addrToStrIPv4(v4result);
        }

        String ipv6ret = "";
        StringBuilder builder = new StringBuilder("");
        // A zero group adds ":" until the text ends in "::", after which further zero groups add
        // nothing; a nonzero group adds its digits, preceded by ":" unless the text is empty or
        // ends in "::". Groups abcd, 0000, 0000, 1234 give "abcd", "abcd:", "abcd::",
        // "abcd::1234".
        for (int i = 0; i < 8; i++) {
            // groups and their bytes are swapped within each 32-bit word
            int idx = 0;
            // Group i is read from word-swapped positions: i 0, 1, 2, 3 read offsets 4, 0, 12, 8.
            if (i % 2 == 0) {
                idx = (i + 1) * 4;
            } else {
                idx = (i - 1) * 4;
            }

            String grp = paddedHex.substring(idx, idx + 4);
            boolean isZeroGroup = grp.equals("0000");

            String piece = ":";
            if (isZeroGroup) {
                if (ipv6ret.length() >= 2 && ipv6ret.endsWith("::")) {
                    piece = "";
                }
            } else {
                if (ipv6ret.length() == 0 || ipv6ret.endsWith("::")) {
                    // Swaps the two bytes of the group, so "B80D" is written "0DB8".
                    piece = grp.substring(2, 4) + grp.substring(0, 2);
                } else {
                    piece = ":" + grp.substring(2, 4) + grp.substring(0, 2);
                }
            }
            builder.append(piece);
            ipv6ret = builder.toString();
        }
        return ipv6ret;
    }

    /**
     * Selects which of the four /proc/net tables to read.
     */
    private enum protocolType {
        TCP,
        TCP6,
        UDP,
        UDP6,
    }

    /**
     * Converts each address twice, as dotted IPv4 from its last 8 digits and as IPv6 text, so a
     * reader can choose by ipv6flag; for IPv6 rows localip and remoteip still hold the dotted form
     * of the last 32 bits.
     */
    private static JSONObject createNode(String _protocol, String _localip,
                                         int _localport, String _remoteip, int _remoteport, int _status,
                                         int _uid, boolean _flag) {

        JSONObject myNode = new JSONObject();
        try {
        myNode.put("ipv6flag", _flag);
        myNode.put("protocol", _protocol);
        myNode.put("localport", _localport);
        myNode.put("remoteport", _remoteport);
        myNode.put("localip", addrToStrIPv6(_localip, true));
        myNode.put("localipv6", addrToStrIPv6(_localip, false));
        myNode.put("remoteip", addrToStrIPv6(_remoteip, true));
        myNode.put("remoteipv6", addrToStrIPv6(_remoteip, false));
        myNode.put("status", netStatusToStr(_status));
        myNode.put("uid", _uid);
        } catch (JSONException e) {
            android.util.Log.e("In createNode()", "JSONException: ", e);
        }

        return myNode;
    }

    /*
     * /proc/net/tcp protocol fields: sl local_address rem_address st tx_queue rx_queue tr tm->when retrnsmt uid
     * timeout inode
     *
     * in /proc/net/tcp: state field values 01 = TCP_ESTABLISHED 02 = TCP_SYN_SENT 03 = TCP_SYN_RECV 04 = TCP_FIN_WAIT1 05 =
     * TCP_FIN_WAIT2 06 = TCP_TIME_WAIT 07 = TCP_CLOSE 08 = TCP_CLOSE_WAIT 09 = TCP_LAST_ACK 0A = TCP_LISTEN 0B =
     * TCP_CLOSING
     *
     * 0:0100007F:0440 00000000:0000 0A 00000000:00000000 00:00000000 00000000 0102 0 880811024 1 eedcbce0 17 -1 default
     * eedcbd28 0 0 -1 -1 -1 0 0 0 1500 256 174 -1 -1 3 6
     */

    private static final String netStatusToStr(int status) {

        // UDP rows go through the same TCP state numbers; any number outside 1 to 11 gives
        // "UNKNOWN".
        String ret_status = null;

        switch (status) {
            case 1:
                ret_status = "ESTABLISHED";
                break;
            case 2:
                ret_status = "SYN_SENT";
                break;
            case 3:
                ret_status = "SYN_RECV";
                break;
            case 4:
                ret_status = "FIN_WAIT1";
                break;
            case 5:
                ret_status = "FIN_WAIT2";
                break;
            case 6:
                ret_status = "TIME_WAIT";
                break;
            case 7:
                ret_status = "CLOSE";
                break;
            case 8:
                ret_status = "CLOSE_WAIT";
                break;
            case 9:
                ret_status = "LAST_ACK";
                break;
            case 10:
                ret_status = "LISTEN";
                break;
            case 11:
                ret_status = "CLOSING";
                break;
            default:
                ret_status = "UNKNOWN";
                break;
        }

        return ret_status;
    }

    /**
     * Builds capture groups 1 to 8: slot number, local address and port, remote address and port,
     * state, a skipped stretch, then uid.
     */
    private static StaticPattern BuildPatternForNetTcp() {
        StaticPattern pattern = new StaticPattern();
        pattern.add("ignore_order", "\\s+", "\\d+:");
        pattern.add(NET_TCP_FLD_LADDR, "\\s+", "[a-fA-F0-9]+");
        pattern.add(NET_TCP_FLD_LPORT, ":", "[a-fA-F0-9]+");
        pattern.add(NET_TCP_FLD_RADDR, "\\s+", "[a-fA-F0-9]+");
        pattern.add(NET_TCP_FLD_RPORT, ":", "[a-fA-F0-9]+");
        pattern.add(NET_TCP_FLD_STATUS, "\\s+", "[a-fA-F0-9]+");
        // Consumes tx_queue:rx_queue, tr:tm->when and retrnsmt so the next integer group is the
        // uid.
        pattern.add("ignore_other", "\\s+", "[\\w:]+\\s+[\\w:]+\\s+\\w+");
        pattern.add(NET_TCP_FLD_UID);
        return pattern.Compile();
    }

    /**
     * The "cpu\s+" prefix already supplies the whitespace before the first number.
     */
    private static StaticPattern BuildPatternForCpuJiffies() {
        StaticPattern pattern = new StaticPattern("cpu\\s+");
        pattern.add(CPU_JIFFIES_FLD_USER);
        pattern.add(CPU_JIFFIES_FLD_NICE);
        pattern.add(CPU_JIFFIES_FLD_SYSTEM);
        pattern.add(CPU_JIFFIES_FLD_IDLE);
        pattern.add(CPU_JIFFIES_FLD_IOWAIT);
        pattern.add(CPU_JIFFIES_FLD_IRQ);
        pattern.add(CPU_JIFFIES_FLD_SOFTIRQ);
        return pattern.Compile();
    }

    /**
     * Fields must be added in file order, since each add becomes the next capture group; only
     * state, utime, stime and rss are read.
     */
    private static StaticPattern BuildPatternForProcessStats() {
        StaticPattern pattern = new StaticPattern();
        pattern.add("pid");
        // The command name must contain no whitespace to match this group.
        pattern.add("comm", "\\S+");
        // Compiled case-insensitively, so a lowercase letter also matches here.
        pattern.add("state", "[A-Z]");
        pattern.add("ppid");
        pattern.add("pgrp");
        pattern.add("session");
        pattern.add("tty_nr");
        pattern.add("tpgid");
        pattern.add("flags");
        pattern.add("minflt");
        pattern.add("cminflt");
        pattern.add("majflt");
        pattern.add("cmajflt");
        pattern.add(PROC_STATUS_FLD_UTIME);
        pattern.add(PROC_STATUS_FLD_STIME);
        pattern.add("cutime");
        pattern.add("cstime");
        pattern.add("priority");
        pattern.add("nice");
        pattern.add("zero");
        pattern.add("itrealvalue");
        pattern.add("starttime");
        pattern.add("vsize");
        pattern.add(PROC_STATUS_FLD_RAWRSS);

        return pattern.Compile();
    }

    /**
     * Builds one regex by appending a separator and a capture group per add, recording each field
     * name against its group number; it also holds the matcher of the last CreateMatcher call,
     * which every getter reads.
     */
    private static class StaticPattern {
        private StringBuffer m_stringBuffer = null;
        private Pattern m_pattern = null;
        private Matcher m_matcher = null;
        private int m_fieldNumber = 0;
        private HashMap<String, Integer> fieldMap = null;

        public StaticPattern(String skipPattern) {
            m_stringBuffer = new StringBuffer();
            fieldMap = new HashMap<String, Integer>();
            m_stringBuffer.append(skipPattern);
        }

        public StaticPattern() {
            this("");
        }

        public void add(String groupName) {
            // Default field is an optionally negative integer; the first field gets no leading
            // whitespace, later ones need at least one space.
            add(groupName, (m_fieldNumber > 0) ? "\\s+" : "", "-?\\d+");
        }

        public void add(String groupName, String groupPattern) {
            add(groupName, (m_fieldNumber > 0) ? "\\s+" : "", groupPattern);
        }

        /**
         * groupPattern must not add capturing groups of its own, or the stored numbers stop lining
         * up; a repeated name keeps the later number.
         */
        public void add(String groupName, String skipPattern,
                        String groupPattern) {
            m_fieldNumber++;
            m_stringBuffer.append(skipPattern);
            m_stringBuffer.append("(").append(groupPattern).append(")");
            fieldMap.put(groupName, m_fieldNumber);
        }

        /**
         * Compiles only once, so fields added after the first Compile are not part of the pattern.
         */
        public StaticPattern Compile() {
            if (m_pattern == null) {
                m_pattern = Pattern.compile(m_stringBuffer.toString(),
                        Pattern.CASE_INSENSITIVE);
            }
            return this;
        }

        /**
         * find() searches anywhere in the line; after a false return the getters would fail, since
         * group() requires a successful match.
         */
        public boolean CreateMatcher(String line) {
            Compile();
            m_matcher = m_pattern.matcher(line);
            return m_matcher.find();
        }

        /**
         * defVal is returned only for a name never added; a known name always parses the captured
         * text.
         */
        public long getLong(String key, long defVal) {
            Integer idx = fieldMap.get(key);
            if (idx != null) {
                return Long.parseLong(m_matcher.group(idx.intValue()));
            }
            return defVal;
        }

        public int getInt(String key, int defVal) {
            Integer idx = fieldMap.get(key);
            if (idx != null) {
                return Integer.parseInt(m_matcher.group(idx.intValue()));
            }
            return defVal;
        }

        /**
         * Same as getInt, but parses the captured text as base 16.
         */
        public int getIntHex(String key, int defVal) {
            Integer idx = fieldMap.get(key);
            if (idx != null) {
                return Integer.parseInt(m_matcher.group(idx.intValue()), 16);
            }
            return defVal;
        }

        public String getString(String key, String defVal) {
            Integer idx = fieldMap.get(key);
            if (idx != null) {
                return m_matcher.group(idx.intValue());
            }
            return defVal;
        }
    }

}
