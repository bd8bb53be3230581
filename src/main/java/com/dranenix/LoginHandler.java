/*
 * Handles the XML reply to a login request: a SAX handler reacts to an ok or error element and
 * updates the shared LPCommon.instance, and Success() then calls Failure() when parsing fails or
 * `success` was never set, unless the login is local. An error element may switch to another
 * server, retry with the older key derivation or a new iteration count, or reprompt for a second
 * factor. An ok element stores account flags, keys, the session and server prefixes, then reuses
 * cached account data or requests it through the accounts handler. Failure(String) falls back to
 * an offline login from the local file when no message is given and that file exists.
 */
package com.dranenix;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class LoginHandler extends RequestHandler { 
	private String username;
	private String password;
	/**
	 * Stays 0 when the check constructor is used; it is only passed back into LPCommon login() on
	 * retries.
	 */
	private int datalocationchoice = 0;

	/**
	 * Set by both the ok and error branches so that the check after parsing does not also call
	 * Failure(); any early return before it is set leads to Failure().
	 */
	boolean success = false;
	public boolean force_logout_on_error = false;

	/**
	 * When true, Failure(String) returns at once and the ok branch must read and verify the key
	 * file before going on.
	 */
	boolean check;
	private Hashtable multifactor_postdata;
	
	/**
	 * Used for a check of an existing login: username and password stay null, so the server-switch
	 * and pbkdf2 retries pass nulls to login().
	 */
	public LoginHandler(boolean check, Hashtable multifactor_postdata)
	{
		super();
		this.check = check;
		this.multifactor_postdata = multifactor_postdata;
	}
	
	public LoginHandler(String username, String password, int datalocationchoice, Hashtable multifactor_postdata)
	{
		// Delegates with check set to false, so Failure(String) runs its retry, offline and alert
		// logic for these logins.
		this(false, multifactor_postdata);
		this.username = username;
		this.password = password;
		this.datalocationchoice = datalocationchoice;
	}


	@Override
	public void Success(String response) {
		DefaultHandler handler = new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
			{	
				// Every element start reaches this method; elements named neither ok nor error
				// fall through to the bare return below.
				if (!localName.equalsIgnoreCase("ok") && !qName.equalsIgnoreCase("ok"))
				{
					// <error cause="..." message="..." />
					if (localName.equalsIgnoreCase("error") || qName.equalsIgnoreCase("error"))
					{
						// Set before any branch runs, so only the explicit Failure(...) calls
						// further down report an error for this element.
						success = true;	// stop Success() from calling Failure()
						String server = attributes.getValue("server");
						if (server != null && server.length() > 0)
						{
							// Only these two domains, or a host under either, are taken as a new
							// server; any other value is logged and the error is handled as usual.
							if (server.equals("dranenix.com") || server.endsWith(".dranenix.com") || server.equals("lastpass.eu") || server.endsWith(".lastpass.eu"))
							{
								LPCommon.instance.log("switch to " + server);
								// The override is set first; if it already equals the current
								// prefix it is cleared again and the error is ignored, otherwise
								// the new prefix is saved and login() restarts with the stored
								// credentials.
								LPCommon.instance.URLPrefix2Override = String.format("https://%1$s/", server);
								if (!LPCommon.instance.URLPrefix2.equals(LPCommon.instance.URLPrefix2Override))
								{
									LPCommon.instance.URLPrefix2 = LPCommon.instance.URLPrefix2Override;
									LPCommon.instance.setpref("server", server);
									LPCommon.instance.login(username, password, datalocationchoice);
								}
								else
								{
									LPCommon.instance.URLPrefix2Override = null;
								}
								return;
							}
							else
							{
								LPCommon.instance.log("invalid server: " + server);
							}
						}
						String cause = attributes.getValue("cause");
						if (cause != null)
						{
							LPCommon.instance.log("login failed: " + cause);
							
							// Any cause starting with googleauth reports a failed status first,
							// even when a reprompt follows.
							if (cause.indexOf("googleauth") == 0 )
							{
								LPCommon.instance.login_status(false, cause);
							}
							
							if (cause.equals("googleauthfailed"))
							{
								// The fail count turns a failure back into a reprompt; with the
								// count at 3 it becomes 4 and the user is asked again, while at 4
								// it becomes 5 and the cause stays googleauthfailed and falls
								// through to handle_other_login_error().
								LPCommon.instance.googleauth_fail_count++;
								if (LPCommon.instance.googleauth_fail_count < 5)
									cause = "googleauthrequired";
							}
							
							if (cause.equals("googleauthrequired"))
							{
								if (LPCommon.instance.multifactor_reprompt("googleauth", multifactor_postdata, check, attributes))
									return;
							}
							
							if (cause.equals("outofbandrequired"))
							{
								if (LPCommon.instance.multifactor_reprompt("outofband", multifactor_postdata, check, attributes))
									return;
							}
							
							boolean securityquestion_override_message = false;
							if (cause.equals("securityquestionfailed"))
							{
								LPCommon.instance.securityquestion_fail_count++;
								if (LPCommon.instance.securityquestion_fail_count < 5)
								{
									cause = "securityquestionrequired";
									// Remembers that this reprompt replaced a failure, so the
									// server's message is shown only after the prompt is accepted.
									securityquestion_override_message = true;
								}
							}
							
							if (cause.equals("securityquestionrequired"))
							{
								// A redirect URL takes priority over the reprompt; the session id
								// below is stored only when no redirect is given.
								final String redirecturl = attributes.getValue("redirecturl")!=null?attributes.getValue("redirecturl"):null;
								if (redirecturl != null)
								{
									LPCommon.instance.hidestatus();
									LPCommon.instance.launchurl(attributes.getValue("redirecturl"));
									return;
								}
								LPCommon.instance.wxsessid = attributes.getValue("sessionid")!=null?attributes.getValue("sessionid"):"";
								LPCommon.instance.setpref("wxsessid", LPCommon.instance.wxsessid);
								if (LPCommon.instance.multifactor_reprompt("securityquestion", multifactor_postdata, check, attributes))
								{
									if (securityquestion_override_message) {
										LPCommon.instance.alert(attributes.getValue("message"));
									}
									return;
								}
							}
							
							if (cause.equals("yubikeyrestricted"))
							{
								if (LPCommon.instance.multifactor_reprompt("yubikey", multifactor_postdata, check, attributes))
									return;
							}
							
							if (cause.equals("gridresponserequired"))
							{
								if (LPCommon.instance.multifactor_reprompt("grid", multifactor_postdata, check, attributes))
									return;
							}

							if (cause.equals("trialexpired"))
							{
								String trialModel = attributes.getValue("model");
								if (trialModel != null) {
									try {
										// A non-numeric model clears premium_model here, unlike
										// the ok branch which falls back to 1.
										LPCommon.instance.premium_model = Integer.parseInt(trialModel);
									} catch (Exception ignore) {
										LPCommon.instance.premium_model = null;
									}
								}
								if (LPCommon.instance.handle_trial_expired()) {
									return;
								}
							}
							
							// Each cause that no reprompt above consumed ends here; a true result
							// ends handling without any message.
							if (LPCommon.instance.handle_other_login_error(cause, attributes, multifactor_postdata))
								return;
						}

						if (attributes.getValue("pbkdf2fallback") != null && !LPCommon.instance.g_oldpbkdf2)
						{
							LPCommon.instance.g_oldpbkdf2 = true;
							LPCommon.instance.login(username, password, datalocationchoice);
							return;
						}

						LPCommon.instance.g_oldpbkdf2 = false;

						String message = attributes.getValue("message");
						final String iterations = attributes.getValue("iterations");
						if (iterations != null && iterations.length() > 0)
						{
							// The runnable saves the new iteration count and restarts login; it
							// runs directly unless a local login would lower the count, in which
							// case the user confirms it or is logged out.
							final int new_iterations = Integer.parseInt(iterations);
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									LPCommon.instance.set_key_iterations(new_iterations);
									LPCommon.instance.login(username, password, datalocationchoice);
								}
							};
							if (LPCommon.instance.local_login && new_iterations < LPCommon.instance.get_key_iterations())
							{
								LPCommon.instance.hidestatus();
								LPCommon.instance.confirm(LPCommon.instance.gs("decreasediterations"), runnable, new Runnable() {

									@Override
									public void run() {
										LPCommon.instance.force_logout();
									}
								});
							}
							else
							{
								runnable.run();
							}
							
						}
						else if (message != null && message.length() > 0)
						{
							// Logout precedes Failure(), and the message is passed non-empty, so
							// Failure() never tries the offline file here.
							LPCommon.instance.force_logout();

							Failure(LPCommon.instance.utf8_decode(message));
						}
						else
						{
							LPCommon.instance.force_logout();

							Failure(LPCommon.instance.gs("loginfailed"));
						}
					}

					return;	// <ok>
				}


				// <ok ... />
				String jbm = attributes.getValue("disallowjailbrokenmobile");
				// On a rooted device with disallowjailbrokenmobile=1 the login is undone;
				// `success` stays false, so Failure() also runs after parsing unless the login is
				// local.
				if (jbm != null && jbm.equals("1") && LPCommon.instance.is_rooted())
				{
					LPCommon.instance.log("login failed");
					LPCommon.instance.logout(true);
					return;
				}

				LPCommon.instance.log("login succeeded");

				String model = attributes.getValue("model");
				if (model != null) {
					try {
						LPCommon.instance.premium_model = Integer.parseInt(model);
					} catch (Exception e) {
						LPCommon.instance.premium_model = 1;
					}
				}

				/** read private key **/
				String pwdeckey = attributes.getValue("pwdeckey");
				// In check mode the key file must decode with pwdeckey before any settings are
				// applied; a failed read reports an empty failure and logs out.
				if (check)
				{
					if (!LPCommon.instance.read_key_file(pwdeckey, attributes.getValue("lpusername")))
					{
						LPCommon.instance.log("unable to read key file");
						Failure("");
						LPCommon.instance.logout(true);
						return;
					}

					String googleauthenabled = attributes.getValue("googleauthenabled");
					// When the server says OTP is enabled but did not confirm it, the user is
					// reprompted and the rest of the ok handling is skipped.
					if (googleauthenabled != null && googleauthenabled.equals("1"))
					{
						String otpok = attributes.getValue("googleauthotpok");
						if (otpok == null || otpok.length() == 0)
						{
							if (LPCommon.instance.multifactor_reprompt("googleauth", multifactor_postdata, check))
								return;
						}
					}

					// The encrypted private key is loaded from the local file named after the
					// lpusername attribute, to be checked against its hash below.
					LPCommon.instance.privatekeyenc = LPCommon.instance.readlocalfile(attributes.getValue("lpusername") + "_privatekeyenc");
				}

				/** save settings **/
				String str = attributes.getValue("disallowmasterpasswordsavemobile");
				if (str != null && str.equals("1"))
				{
					LPCommon.instance.setpref("loginpw", "");
					LPCommon.instance.setpref("rememberpassword", "0");
				}

				str = attributes.getValue("logoffbackground");
				// A value of -1 leaves the current background logoff preferences untouched.
				if (str != null && !str.equals("-1"))
				{
					LPCommon.instance.setpref("logoffbackgroundmins", str);
					LPCommon.instance.setpref("logoffbackgroundpolicy", "1");
				}

				str = attributes.getValue("requirepin");
				if (str == null)
					str = "0";
				LPCommon.instance.setpref("requirepin", str);

				LPCommon.instance.cid = attributes.getValue("cid");
				if (LPCommon.instance.cid == null)
					LPCommon.instance.cid = "0";
				
				// A missing cid is stored as "0", so only a non-empty, non-zero cid marks an
				// enterprise account.
				if (LPCommon.instance.cid != null && LPCommon.instance.cid.length() > 0 && !LPCommon.instance.cid.equals("0"))
				{
					LPCommon.instance.isenterpriseaccount = true;
					LPCommon.instance.setpref("checkloginonactivate", "1");
					LPCommon.instance.setpref("checkloginonactivateoverride", "1");
				}
				else
				{
					LPCommon.instance.isenterpriseaccount = false;
					LPCommon.instance.setpref("checkloginonactivateoverride", "0");
				}
				
				str = attributes.getValue("companyadmin");
				LPCommon.instance.isenterpriseadmin = (str != null && str.length() > 0 && str.equals("1"));
				
				str = attributes.getValue("loglogins");
				String enablelogging = attributes.getValue("enablelogging");
				// An enablelogging value of "0" forces server logging off; otherwise loglogins is
				// stored as given, null included.
				str = (enablelogging != null && enablelogging.equals("0")) ? "0" : str;		// enterprise logging settings
				LPCommon.instance.setpref("enableserverlogging", str);

				str = attributes.getValue("privatekeyenchash");
				// A cached encrypted key whose SHA-256 differs from the server's hash is dropped
				// and its file deleted; a key sent in privatekeyenc then replaces it.
				if (str != null && LPCommon.instance.privatekeyenc != null && LPCommon.instance.privatekeyenc.length() > 0)
				{
					if (!str.equals(LPCommon.instance.SHA256(LPCommon.instance.privatekeyenc)))
					{
						LPCommon.instance.privatekeyenc = null;
						LPCommon.instance.deletelocalfile(LPCommon.instance.username + "_privatekeyenc");
					}
				}

				str = attributes.getValue("privatekeyenc");
				if (str != null && str.length() > 0)
				{
					LPCommon.instance.privatekeyenc = str;
					LPCommon.instance.writelocalfile(LPCommon.instance.username + "_privatekeyenc", LPCommon.instance.privatekeyenc);
				}

				str = attributes.getValue("emailverified");
				LPCommon.instance.emailverified = (str != null && str.equals("1"));

				str = attributes.getValue("noshare");
				LPCommon.instance.noshare = (str != null && str.equals("1"));

				str = attributes.getValue("noshareexceptfolders");
				LPCommon.instance.noshareexceptfolders = (str != null && str.equals("1"));

				str = attributes.getValue("onlymobile");
				LPCommon.instance.onlymobile = (str != null && str.equals("1"));

				str = attributes.getValue("pwresetreqd");
				LPCommon.instance.pwresetreqd = (str != null && str.equals("1"));

				str = attributes.getValue("referrer_uuid");
				if (str != null && str.length() > 0) {
					LPCommon.instance.setpref("referrer_uuid", str, true);
				}

				// Marked here, before the remaining settings, so the later early returns for
				// current local data still count as success.
				success = true;	

				/** ask upgrade **/
				str = attributes.getValue("upgrade");
				if (str != null && str.equals("1"))
				{
					LPCommon.instance.askupgrade();
				}

				/** read Uid, wxsessid, Token, and isadmin **/
				LPCommon.instance.uid = attributes.getValue("uid")!=null?attributes.getValue("uid"):"";
				LPCommon.instance.setpref("uid", LPCommon.instance.uid);

				LPCommon.instance.wxsessid = attributes.getValue("sessionid")!=null?attributes.getValue("sessionid"):"";
				LPCommon.instance.setpref("wxsessid", LPCommon.instance.wxsessid);

				// The key file is written with pwdeckey for both normal and check logins, after
				// the session id is stored.
				LPCommon.instance.write_key_file(pwdeckey);

				LPCommon.instance.isadmin = attributes.getValue("isadmin") != null && attributes.getValue("isadmin").equals("1");

				LPCommon.instance.disableoffline = attributes.getValue("disableoffline") != null && attributes.getValue("disableoffline").equals("1");
				// With offline access disabled, the cached account file for the user is deleted.
				if (LPCommon.instance.disableoffline)
					LPCommon.instance.deletelocalfile(LPCommon.instance.username);

				LPCommon.instance.setToken(attributes.getValue("token"));

				// multifactor settings
				str = attributes.getValue("multifactorscore");
				try {
					// A missing or non-numeric score makes parseInt throw NumberFormatException
					// and the score becomes 0.
					LPCommon.instance.multifactor_score = Integer.parseInt(str);
				} catch (Exception e) {
					LPCommon.instance.multifactor_score = 0;
				}

				LPCommon.instance.sendchallengescore = attributes.getValue("sendchallengescore") != null && attributes.getValue("sendchallengescore").equals("1");

				str = attributes.getValue("lastchallengets");
				if (str != null && str.length() > 0) {
					LPCommon.instance.lastchallengets = str;
				}

				// subscription info
				boolean premiumts_changed = false;
				str = attributes.getValue("premiumts");
				if (str != null && str.length() > 0) {
					LPCommon.instance.log("premiumts=" + str);
					LPCommon.instance.premiumts = str;
					// Passed on to the accounts handling so cached data is rewritten even when its
					// version is current.
					premiumts_changed = true;
				}
				str = attributes.getValue("redemptionerror");
				if (str != null && str.length() > 0) {
					LPCommon.instance.redemption_error = str;
					str = attributes != null ? attributes.getValue("redemptionstatus") : null;
					if (str != null && str.length() > 0) {
						LPCommon.instance.redemption_status = str;
					}
				}
				str = attributes.getValue("hasactivesubscription");
				LPCommon.instance.hasactivesubscription = (str != null && str.equals("1"));
				str = attributes.getValue("subscription_sku");
				if (str != null && str.length() > 0) {
					LPCommon.instance.setpref("subscription_sku", str);
				}
				str = attributes.getValue("switch_f_prompt");
				LPCommon.instance.switch_f_prompt = (str != null && str.equals("1"));

				/** update internal state **/
				LPCommon.instance.loggedin = true;
				boolean wasLocalLogin = LPCommon.instance.local_login;
				// Read before clearing so the account-data step below can tell a local login apart
				// from a server one.
				LPCommon.instance.local_login = false;
				LPCommon.instance.login_state_changed();
				
				// Resets the retry interval of RequestHandler after a successful login.
				ResetRetryInterval();

				LPCommon.instance.curriid = LPCommon.instance.LPISLOC ? "" : LPCommon.instance.getpref("curriid", true);
				LPCommon.instance.currlpi = null;

				// Missing or invalid version attributes become 0 through parse_int; newv is
				// compared with the cached account version below.
				int newv = LPCommon.parse_int(attributes.getValue("accts_version"), 0);
				LPCommon.instance.iconsversion = LPCommon.parse_int(attributes.getValue("iconsversion"), 0);
				LPCommon.instance.attachversion = LPCommon.parse_int(attributes.getValue("attachversion"), 0);
				LPCommon.instance.bigicons_version = LPCommon.parse_int(attributes.getValue("bigicon"), 0);

				str = attributes.getValue("bigiconenabled");
				if (str != null) {
					LPCommon.instance.set_bigicons_enabled(str.equals("1"));
					LPCommon.instance.setpref("bigiconenabled", str);
				}

				str = attributes.getValue("logloginsvr");
				if (str != null)
					LPCommon.instance.URLLogLoginPrefix = (str.startsWith("https") ? "" : "https://") + str + (str.endsWith("/") ? "" : "/");

				str = attributes.getValue("pollserver");
				if (str != null)
					LPCommon.instance.URLPollServerPrefix = (str.startsWith("https") ? "" : "https://") + str + (str.endsWith("/") ? "" : "/");

				str = attributes.getValue("trustexpired");
				if (str != null && str.equals("1"))
					LPCommon.instance.clear_imei(username);

				str = attributes.getValue("trustuuid");
				if (str != null)
					LPCommon.instance.set_imei(LPCommon.instance.username, str);

				LPCommon.instance.trialduration = attributes.getValue("trialduration");

				// login banner/notice
				String note_title = attributes.getValue("note_title");
				String note_text = attributes.getValue("note_text");
				String note_url = attributes.getValue("note_url");
				if (note_text != null && note_text.length() > 0) {
					LPCommon.instance.add_login_message(note_title, note_text, note_url);
				}

				LPCommon.instance.login_status(true, "success");
				// The same handler is either returned early or passed to makerequest at the end.
				AcctsHandler ahsuccess = LPCommon.instance.get_accts_handler();
				if (wasLocalLogin) {
					ahsuccess.nostatus = true;	// no status display after a local login
					// After a local login, equal versions mean the loaded data is current, so no
					// download happens; only a changed premiumts triggers a background rewrite.
					if (LPCommon.instance.accts_version == newv) {
						if (premiumts_changed) {
							LPCommon.instance.rewritelocalfile_background();
						}
						return;	// local data current
					}
				}
				else {
					LPCommon.instance.showstatus(LPCommon.instance.gs("retrievingsites"));
					{
						String localdata = null;
						if (!LPCommon.instance.adminoverride()) {
							localdata = LPCommon.instance.readlocalfile(LPCommon.instance.username);
						}
						try {
							// The cached file holds its own version: characters 4 to 8 encode the
							// digit count n via unserialize_num, and characters 8 to 8+n hold the
							// decimal version; a short or garbled file throws and the data is
							// downloaded.
							if (localdata != null &&
									Integer.parseInt(localdata.substring(8, 8 + LPCommon.instance.unserialize_num(localdata.substring(4, 8)))) == newv) {
								// local data current => jump to success handler
								LPCommon.instance.get_accts_handler().Success(localdata, true, true, premiumts_changed);
								return;
							}
						}
						catch (StringIndexOutOfBoundsException | NumberFormatException e) {
							// ignore invalid cached data, will download below
						}
					}
				}

				/** send to AcctsHandler **/
				LPCommon.instance.makerequest(LPCommon.instance.getacctsurl(), null, ahsuccess);
			}
		};

		// Both a parse failure and an unhandled reply report failure, but a local login is left as
		// is.
		if (!LPCommon.instance.parsexml(response, handler) || !success)
			if (!LPCommon.instance.local_login)
				Failure();
	}

	@Override
	public void Failure() {
		// An empty message lets Failure(String) try the offline file before showing the generic
		// error.
		Failure("");
	}

	public void Failure(String message)
	{
		if (check)
			return;

		// The retry is scheduled before any offline fallback or alert below.
		MakeRequestRetry();

		if (message.equals("") && LPCommon.instance.localfileexists(LPCommon.instance.username))
		{
			// read local file for offline access
			new Thread(new Runnable() {
				@Override
				public void run() {
					String localdata = LPCommon.instance.readlocalfile(LPCommon.instance.username);
					if (localdata != null)
					{
						LPCommon.instance.wxsessid = "";
						LPCommon.instance.isadmin = false;
						LPCommon.instance.loggedin = true;
						LPCommon.instance.login_state_changed();

						LPCommon.instance.curriid = LPCommon.instance.LPISLOC ? "" : LPCommon.instance.getpref("curriid", true);
						LPCommon.instance.currlpi = null;
						LPCommon.instance.setToken(null);

						LPCommon.instance.login_status(true, "success");
						LPCommon.instance.showstatus(LPCommon.instance.gs("retrievingsites"));
						LPCommon.instance.get_accts_handler().Success(localdata, true, true);
					}
					else
					{
						LPCommon.instance.hidestatus();
						LPCommon.instance.alert(LPCommon.instance.gs("loginfailed"));
						LPCommon.instance.login_status(false, LPCommon.instance.gs("loginfailed"));
					}
				}
			}).start();
		}
		else
		{
			// Angle brackets are replaced by braces in the log text; an empty message shows and
			// reports the requestfailed string.
			LPCommon.instance.log("login failed, msg=" + (message != null ? message.replace('<', '{').replace('>', '}') : ""));
			LPCommon.instance.hidestatus();
			if (!LPCommon.instance.IS_MCAFEE)
				LPCommon.instance.alert(!message.equals("") ? message : LPCommon.instance.gs("requestfailed"));
			LPCommon.instance.login_status(false, message.equals("") ? LPCommon.instance.gs("requestfailed") : message);
		}
	}
}
