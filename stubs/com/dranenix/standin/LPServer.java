package com.dranenix.standin;

import com.dranenix.Base64;
import com.dranenix.LPAccount;
import com.dranenix.LPAppAccount;
import com.dranenix.LPAttach;
import com.dranenix.LPCommon;
import com.dranenix.LPCustomField;
import com.dranenix.LPField;
import com.dranenix.LPFormFill;
import com.dranenix.LPURL;
import com.dranenix.lpandroid.LP;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Stands in for the web service of the bundled password-manager library (com.dranenix): account
 * creation, sign-in and its session check, the vault's accounts data, the poll, the changes to
 * sites, app accounts and form-fill profiles, site icons, attachments and the bookmarklets. It
 * runs on a free loopback port; the library reaches it through its "server" preference, set to
 * url(), and LP.fix_urlprefix2.
 *
 * It keeps its accounts, their vault items and versions in memory and answers from them, in the
 * replies the library's request handlers read. Like the real service it only holds what the app
 * encrypted (it never sees a password or a key: sign-in compares the hash the app derives), and it
 * grants nothing an account does not carry: no premium, no trial. The accounts data is written by
 * the library's own writer, LPCommon.make_accounts_data.
 *
 * Requests are form posts (GET for the accounts data, icons and attachments); the session is the
 * PHPSESSID cookie, and a post that carries a token must carry the session's. The endpoints, under
 * url(): create_account.php, login.php, login_check.php, logout.php, poll_server.php,
 * getaccts.php, show.php (sites; delete=1 deletes), save_gen_pw.php, fields.php (a site's aid or
 * an app's appaid), addapp.php (delete=1 deletes), formfill.php (delete=1 deletes), geticon.php,
 * getattach.php?getattach=ID, bookmarklets.php. Item values come Base64 as the library's
 * requests send them; the fields of a site or an app (data) are serialize_str items: their count,
 * then formname, name, type and value of each; those of a profile their count, then cfid, text and
 * value of each.
 */
public final class LPServer {

    /** An account: what its owner stored and what the service keeps for it. */
    public static final class Account {
        public final String username;
        /** What login compares: SHA-256 of the hex key and the password, as the app sent it. */
        public String hash;
        public int iterations;
        /** The hash is of a key made the older way (PBKDF2-HMAC-SHA1): a login may fall back. */
        public boolean oldpbkdf2;
        /** The code the account's second factor expects, or null when it has none. */
        public String otp;
        /** End of a trial, seconds since 1970, or null: no trial. */
        public String trialexp;
        /** The company of an enterprise account, or null. */
        public String cid;
        /** Base64 of 32 random characters the app stored encrypted for its bookmarklets, or null. */
        public String bmlrand;
        public int version;
        public int attachversion;
        public final Vector sites = new Vector();
        public final Vector apps = new Vector();
        public final Vector formfills = new Vector();
        public final Vector attaches = new Vector();
        final Map<String, String> attachdata = new HashMap<String, String>();
        final String uid;
        final String pwdeckey = random(32);
        final String bmlhash = random(16);
        int nextid;

        Account(String username, String uid) {
            this.username = username;
            this.uid = uid;
        }

        String nextid() {
            return Integer.toString(++nextid);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /** The library's own encodings (hex, serialize_str lengths, attribute escapes). */
    private static final LP LIB = new LP();

    private final Map<String, Account> m_accounts = new HashMap<String, Account>();
    /** Session id to username and token. */
    private final Map<String, String[]> m_sessions = new HashMap<String, String[]>();
    /** Icons of sites by host: the PNG bytes as chars. */
    private final Map<String, String> m_icons = new HashMap<String, String>();
    private int m_iconsversion = 1;
    private final int m_port;
    private HttpServer m_server;

    private LPServer(int port) throws IOException {
        bind(port);
        m_port = m_server.getAddress().getPort();
    }

    /** Starts a stand-in on a free loopback port. */
    public static LPServer start() throws IOException {
        return new LPServer(0);
    }

    private void bind(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    /** The value for the library's "server" preference: http://host:port/. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + m_port + "/";
    }

    /** The service goes away; its accounts and sessions stay for restart(). */
    public void stop() {
        m_server.stop(0);
    }

    /** Back on the same port, with what it kept. */
    public void restart() throws IOException {
        bind(m_port);
    }

    public synchronized Account account(String username) {
        return m_accounts.get(username.toLowerCase());
    }

    /** An account as creation stores it; null when the username is taken. */
    public synchronized Account addAccount(String username, String hash, int iterations) {
        if (account(username) != null)
            return null;
        Account a = new Account(username, Integer.toString(1000 + m_accounts.size()));
        a.hash = hash;
        a.iterations = iterations;
        m_accounts.put(username.toLowerCase(), a);
        return a;
    }

    /** A site saved from another device: it gets an aid and the vault a new version. */
    public synchronized String put(String username, LPAccount site) {
        Account a = account(username);
        site.aid = a.nextid();
        a.sites.addElement(site);
        a.version++;
        return site.aid;
    }

    public synchronized void addIcon(String host, byte[] png) {
        m_icons.put(host, new String(png, StandardCharsets.ISO_8859_1));
        m_iconsversion++;
    }

    /** The account's sessions end, as they do when they expire. */
    public synchronized void endSessions(String username) {
        m_sessions.values().removeIf(s -> s[0].equalsIgnoreCase(username));
    }

    /** Whether the account has a session that has not ended. */
    public synchronized boolean signedIn(String username) {
        return m_sessions.values().stream().anyMatch(s -> s[0].equalsIgnoreCase(username));
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return LIB.bin2hex(new String(b, StandardCharsets.ISO_8859_1));
    }

    /* ---------------------------------------------------------------- HTTP */

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), form);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        parse(body.toString(StandardCharsets.US_ASCII), form);
        String sid = null;
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null)
            for (String c : cookie.split(";\\s*"))
                if (c.startsWith("PHPSESSID="))
                    sid = c.substring(10);
        String reply;
        synchronized (this) {
            reply = answer(ex.getRequestURI().getPath().substring(1), form, sid);
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void parse(String s, Map<String, String> form) {
        if (s == null || s.length() == 0)
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static String b64(Map<String, String> f, String name) {
        String v = f.get(name);
        String d = v == null ? null : Base64.decode(v);
        return d == null ? "" : d;
    }

    static boolean flag(Map<String, String> f, String name) {
        return "1".equals(f.get(name));
    }

    /** serialize_str items one after another. */
    static Vector<String> items(String s) {
        Vector<String> v = new Vector<String>();
        int pos = 0;
        while (pos + 4 <= s.length()) {
            int n = LIB.unserialize_num(s.substring(pos, pos + 4));
            v.addElement(s.substring(pos + 4, pos + 4 + n));
            pos += 4 + n;
        }
        return v;
    }

    static Vector fields(String data) {
        Vector<String> v = items(data);
        Vector fields = new Vector();
        for (int i = 1; i + 3 < v.size(); i += 4) {
            LPField f = new LPField();
            f.formname = v.get(i);
            f.name = v.get(i + 1);
            f.type = v.get(i + 2);
            f.value = v.get(i + 3);
            fields.addElement(f);
        }
        return fields;
    }

    static Object find(Vector items, String id) {
        for (Object o : items)
            if (id.equals(o instanceof LPAccount ? ((LPAccount) o).aid : o instanceof LPAppAccount ? ((LPAppAccount) o).appaid : ((LPFormFill) o).ffid))
                return o;
        return null;
    }

    private String answer(String path, Map<String, String> f, String sid) {
        if (path.equals("create_account.php"))
            return create(f);
        if (path.equals("login.php"))
            return login(f);
        String[] session = sid == null ? null : m_sessions.get(sid);
        if (session != null && f.containsKey("token") && !f.get("token").equals(session[1]))
            session = null;
        Account a = session == null ? null : account(session[0]);
        if (path.equals("getaccts.php"))
            return accounts(a);
        if (a == null)
            return "<error notloggedin=\"1\"/>";
        switch (path) {
        case "login_check.php":
            return ok(a, sid, session[1]);
        case "logout.php":
            m_sessions.remove(sid);
            return "<ok/>";
        case "poll_server.php":
            return "<ok accts_version=\"" + a.version + "\" attachversion=\"" + a.attachversion + "\"/>";
        case "show.php":
            return flag(f, "delete") ? deletesite(a, f) : savesite(a, f);
        case "save_gen_pw.php":
            LPAccount s = new LPAccount();
            s.hexurl = f.get("url");
            s.encname = b64(f, "name");
            s.password = b64(f, "password");
            s.genpw = true;
            s.last_touch = Long.toString(System.currentTimeMillis() / 1000);
            s.aid = a.nextid();
            a.sites.addElement(s);
            a.version++;
            return "<ok aid=\"" + s.aid + "\"/>";
        case "fields.php":
            Object item = f.containsKey("appaid") ? find(a.apps, f.get("appaid")) : find(a.sites, String.valueOf(f.get("aid")));
            if (item == null)
                return "<error/>";
            if (item instanceof LPAccount)
                setfields((LPAccount) item, fields(b64(f, "data")));
            else
                ((LPAppAccount) item).fields = fields(b64(f, "data"));
            a.version++;
            return "<result/>";
        case "addapp.php":
            return saveapp(a, f);
        case "formfill.php":
            return saveprofile(a, f);
        case "geticon.php":
            return icons(a);
        case "getattach.php":
            String data = a.attachdata.get(String.valueOf(f.get("getattach")));
            return data == null ? null : f.get("getattach") + ":" + Base64.encode(data);
        case "bookmarklets.php":
            return a.bmlrand == null ? "<error/>" : "<ok hash=\"" + a.bmlhash + "\" rand_std_encrypted=\"" + a.bmlrand + "\"/>";
        default:
            return null;
        }
    }

    /* ---------------------------------------------------------------- account and session */

    private String create(Map<String, String> f) {
        String user = f.get("username");
        if (user == null || !user.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return "<error msg=\"emailfailed\"/>";
        String hash = f.get("hash");
        int iterations = LPCommon.parse_int(f.get("iterations"), -1);
        if (hash == null || hash.length() != 64 || iterations < 1)
            return "<error msg=\"invalidhash\"/>";
        Account a = addAccount(user, hash, iterations);
        return a == null ? "<error msg=\"usernametaken\"/>" : "<ok uid=\"" + a.uid + "\"/>";
    }

    private String login(Map<String, String> f) {
        Account a = f.get("username") == null ? null : account(f.get("username"));
        if (a == null)
            return "<error cause=\"unknownemail\" message=\"Unknown email address.\"/>";
        if (LPCommon.parse_int(f.get("iterations"), -1) != a.iterations)
            return "<error iterations=\"" + a.iterations + "\"/>";
        if (!a.hash.equals(f.get("hash")))
            return "<error cause=\"unknownpassword\" message=\"Invalid password.\"" + (a.oldpbkdf2 ? " pbkdf2fallback=\"1\"" : "") + "/>";
        if (a.trialexp != null && Long.parseLong(a.trialexp) < System.currentTimeMillis() / 1000)
            return "<error cause=\"trialexpired\"/>";
        if (a.otp != null && f.get("otp") == null)
            return "<error cause=\"googleauthrequired\"/>";
        if (a.otp != null && !a.otp.equals(f.get("otp")))
            return "<error cause=\"googleauthfailed\" message=\"Invalid code.\"/>";
        String sid = random(16), token = random(16);
        m_sessions.put(sid, new String[] { a.username, token });
        return ok(a, sid, token);
    }

    /** What a login and a session check answer: the session and the account as it stands. */
    private String ok(Account a, String sid, String token) {
        return "<ok uid=\"" + a.uid + "\" lpusername=\"" + LIB.escape(a.username) + "\" sessionid=\"" + sid + "\" token=\"" + token
            + "\" pwdeckey=\"" + a.pwdeckey + "\" accts_version=\"" + a.version + "\" attachversion=\"" + a.attachversion
            + "\" iconsversion=\"" + m_iconsversion + "\""
            + (a.cid != null ? " cid=\"" + LIB.escape(a.cid) + "\"" : "") + "/>";
    }

    /** The vault in the library's accounts-data format; without a session, its FAIL chunk. */
    private String accounts(Account a) {
        LP writer = new LP();
        if (a == null)
            return writer.make_accounts_data() + "FAIL" + writer.serialize_str("Not logged in.");
        writer.accts_version = a.version;
        writer.trialexp = a.trialexp;
        writer.LPAccounts = a.sites;
        writer.LPAppAccounts = a.apps;
        writer.LPFormFills = a.formfills;
        writer.LPAttaches = a.attaches;
        return writer.make_accounts_data();
    }

    private String icons(Account a) {
        Set<String> hosts = new LinkedHashSet<String>();
        for (Object o : a.sites)
            hosts.add(new LPURL(LIB.hex2bin(((LPAccount) o).hexurl)).host);
        StringBuilder sb = new StringBuilder("iconsversion=" + m_iconsversion + "\n");
        String sep = "";
        for (String host : hosts)
            if (m_icons.containsKey(host)) {
                sb.append(sep).append(host).append(':').append(Base64.encode(m_icons.get(host)));
                sep = ":";
            }
        return sb.toString();
    }

    /* ---------------------------------------------------------------- vault changes */

    private String deletesite(Account a, Map<String, String> f) {
        LPAccount s = (LPAccount) find(a.sites, String.valueOf(f.get("aid")));
        if (s == null)
            return "<error/>";
        a.sites.removeElement(s);
        for (Iterator it = a.attaches.iterator(); it.hasNext();) {
            LPAttach t = (LPAttach) it.next();
            if (t.parent.equals(s.aid)) {
                it.remove();
                a.attachdata.remove(t.id);
                a.attachversion++;
            }
        }
        a.version++;
        return "<result action=\"delete\"/>";
    }

    /** aid 0 adds a site; attach_ID (Base64 data) and attachmime_ID add its attachments. */
    private String savesite(Account a, Map<String, String> f) {
        String aid = String.valueOf(f.get("aid"));
        boolean add = aid.equals("0");
        LPAccount s = add ? new LPAccount() : (LPAccount) find(a.sites, aid);
        if (s == null)
            return "<error/>";
        if (add) {
            s.aid = a.nextid();
            a.sites.addElement(s);
        }
        s.hexurl = f.get("url");
        s.encname = b64(f, "name");
        s.encgroup = b64(f, "group");
        s.username = b64(f, "username");
        s.password = b64(f, "password");
        s.extra = b64(f, "extra");
        s.fav = flag(f, "fav");
        s.pwprotect = flag(f, "pwprotect");
        s.save_all = flag(f, "save_all");
        s.last_touch = Long.toString(System.currentTimeMillis() / 1000);
        if (f.containsKey("data"))
            s.fields = fields(b64(f, "data"));
        for (String k : f.keySet())
            if (k.startsWith("attach_")) {
                LPAttach t = new LPAttach();
                t.id = (add ? s.aid + "-" : "") + k.substring(7);
                t.parent = s.aid;
                t.mimetype = f.get("attachmime_" + k.substring(7));
                a.attaches.addElement(t);
                a.attachdata.put(t.id, b64(f, k));
                a.attachversion++;
            }
        a.version++;
        return "<result msg=\"" + (add ? "accountadded" : "accountupdated") + "\" aid=\"" + s.aid + "\"/>";
    }

    /**
     * New field values of a site; a field that held its username or password carries the change
     * to it, as the app's FieldsHandler does.
     */
    static void setfields(LPAccount s, Vector fields) {
        for (int i = 0; i < fields.size() && i < s.fields.size(); i++) {
            String old = ((LPField) s.fields.get(i)).value, now = ((LPField) fields.get(i)).value;
            if (old.length() > 0 && !old.equals(now)) {
                if (old.equals(s.username))
                    s.username = now;
                if (old.equals(s.password))
                    s.password = now;
            }
        }
        s.fields = fields;
    }

    private String saveapp(Account a, Map<String, String> f) {
        String appaid = String.valueOf(f.get("appaid"));
        boolean add = appaid.equals("0");
        LPAppAccount p = add ? new LPAppAccount() : (LPAppAccount) find(a.apps, appaid);
        if (p == null)
            return "<error/>";
        a.version++;
        if (flag(f, "delete")) {
            a.apps.removeElement(p);
            return "<result action=\"delete\"/>";
        }
        if (add) {
            p.appaid = a.nextid();
            a.apps.addElement(p);
        }
        p.appname = f.get("appname");
        p.encname = b64(f, "name");
        p.encgroup = b64(f, "group");
        p.fields = fields(b64(f, "data"));
        return "<result msg=\"" + (add ? "accountadded" : "accountupdated") + "\" aid=\"" + p.appaid + "\"/>";
    }

    /** A profile's fields with cfid 0 are new: they get ids, listed in cfids in their order. */
    private String saveprofile(Account a, Map<String, String> f) {
        String ffid = String.valueOf(f.get("ffid"));
        boolean add = ffid.equals("0");
        LPFormFill p = add ? new LPFormFill() : (LPFormFill) find(a.formfills, ffid);
        if (p == null)
            return "<error/>";
        a.version++;
        if (flag(f, "delete")) {
            a.formfills.removeElement(p);
            return "<result msg=\"ffdeleted\"/>";
        }
        if (add) {
            p.ffid = a.nextid();
            a.formfills.addElement(p);
        }
        p.encprofilename = b64(f, "profilename");
        p.custom_fields = new Vector();
        StringBuilder cfids = new StringBuilder();
        Vector<String> v = items(b64(f, "data"));
        for (int i = 1; i + 2 < v.size(); i += 3) {
            LPCustomField cf = new LPCustomField();
            cf.cfid = v.get(i).equals("0") ? a.nextid() : v.get(i);
            cf.text = v.get(i + 1);
            cf.value = v.get(i + 2);
            if (v.get(i).equals("0"))
                cfids.append(cfids.length() > 0 ? "," : "").append(cf.cfid);
            p.custom_fields.addElement(cf);
        }
        return "<result msg=\"" + (add ? "ffadded" : "ffupdated") + "\" ffid=\"" + p.ffid + "\" cfids=\"" + cfids + "\"/>";
    }
}
