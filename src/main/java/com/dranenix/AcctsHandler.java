/*
 * Takes the server's account list, or a cached copy of it, and parses it. It decrypts the names
 * and groups of sites, apps and form fills, sorts them, and publishes them into the shared
 * instance under LPLock, then updates or shows the tree. Each Success and Failure overload passes
 * defaults down to the fullest form. A failed parse either logs out on an expired trial or goes to
 * Failure. Failure refetches from the server when the cache was bad, falls back to the cache when
 * the server failed, and otherwise logs out and reports.
 */
package com.dranenix;

import static com.dranenix.LPCommon.instance;

import java.util.Date;

public final class AcctsHandler extends RequestHandler {
  /**
   * When true, the "decrypting sites" status line is not shown before decryption.
   */
  public boolean nostatus = false;
  /**
   * When true, skips both the trial nag after a good parse and the trial-expiry logout after a
   * failed parse.
   */
  public boolean skip_trial_check = false;

  /**
   * Carries the error from a failed cache attempt to the handler that refetches from the server.
   * Failure shows it only when its own call passes no message.
   */
  String failure_message;

  /**
   * refresh true means an already shown tree is updated rather than shown, and a failure does not
   * log out.
   */
  public AcctsHandler(final boolean refresh) {
    this.refresh = refresh;
  }

  public AcctsHandler() {
    this(false);
  }

  @Override
  public void Success(final String response) {
    // Default is a response from the server, not the cache, with a retry allowed.
    Success(response, false, true);
  }

  public void Success(final String response, final boolean fromcache,
      final boolean retry) {
    Success(response, fromcache, retry, false);
  }

  public void Success(final String response, final boolean fromcache,
      final boolean retry, final boolean rewriteLocalAndSetValues) {
    // Responses that arrive after logout are dropped so they cannot repopulate account data.
    if (!instance.loggedin)
      return;

    instance.reset_account_data();

    final LPCommon.parse_mobile_values values = new LPCommon.parse_mobile_values();
    if (instance.parse_mobile(response, values)) {
      if (values.premium_model != null)
        instance.premium_model = values.premium_model;
      instance.accts_version = values.accts_version;
      instance.trialexp = values.trialexp;
      final int daysleft = values.trial_daysleft;
      // The expiry from the response is used only when no non-empty premium timestamp is already
      // held.
      if (instance.premiumts == null || instance.premiumts.length() == 0) {
        instance.log("premiumexp=" + values.premiumexp);
        instance.premiumts = values.premiumexp;
      }
      instance.login_site_prompt = values.login_site_prompt;
      instance.edit_site_prompt = values.edit_site_prompt;
      instance.edit_sn_prompt = values.edit_sn_prompt;
      instance.view_pw_prompt = values.view_pw_prompt;
      instance.view_ff_prompt = values.view_ff_prompt;
      instance.improve = values.improve;
      instance.switch_identity_prompt = values.switch_identity_prompt;
      instance.switch_f_prompt = values.switch_f_prompt;
      instance.multifactor_reprompt = values.multifactor_reprompt;
      instance.company_login_site_prompt = values.company_login_site_prompt;
      instance.company_copyview_site_prompt = values.company_copyview_site_prompt;

      // Pending shares become account entries only when the instance allows showing them in the
      // vault. They then go through the same decrypt loop below.
      if (values.LPPendingShares != null && values.LPPendingShares.size() > 0 && instance.do_show_pending_shares_in_vault()) {
        for (int i = 0; i < values.LPPendingShares.size(); i++) {
          LPPendingShare ps = (LPPendingShare)values.LPPendingShares.get(i);
          LPAccount acct = ps.toLPAccount();
          values.LPAccounts.add(acct);
        }
      }

      if (!nostatus)
        instance.showstatus(instance.gs("decryptingsites"));
      // Counted after the pending shares are appended, so they are decrypted too.
      int acctcount = values.LPAccounts.size();
      for (int i = 0; i < acctcount; i++) {
        final LPAccount a = (LPAccount) values.LPAccounts.elementAt(i);
        // Name and group are decrypted only if not already set, each with the key that sharekey
        // picks for this entry from the share list.
        if (a.name == null)
          a.name = instance.utf8_decode(instance.lpdec(a.encname, true, instance.sharekey(a, values.LPShares )));
        if (a.group == null)
          a.group = instance.utf8_decode(instance.lpdec(a.encgroup, true, instance.sharekey(a, values.LPShares )));
        // The shared folder's name is prefixed: folder "Team" with group "Mail" gives "Team\Mail",
        // and an empty group gives "Team". If no share matches, the group stays "\Mail". Entries
        // flagged pendingshare skip this.
        if ((a.sharedfolderid != null) && (!a.pendingshare))
        {
          if (a.group.length() > 0)
            a.group = "\\" + a.group;
          final LPShare s = instance.getshare(a, values.LPShares );
          if (s != null)
            a.group = s.decsharename + a.group;
        }
        if (a.group.equals(""))
          a.group = instance.gs("none");

        // A failed decryption is only logged; the entry is kept with its empty name.
        if (((a.name == null) || (a.name.length() == 0)) && (a.encname != null) && (a.encname.length() > 0))
            instance.log("failed to decrypt aid=" + a.aid);
      }

      acctcount = values.LPAppAccounts.size();
      for (int i = 0; i < acctcount; i++) {
        final LPAppAccount a = (LPAppAccount) values.LPAppAccounts.elementAt(i);
        // Unlike sites, app names and groups are always decrypted, and there is no pending-share
        // check.
        a.name = instance.utf8_decode(instance.lpdec(a.encname, true, instance.sharekey(a, values.LPShares )));
        a.group = instance.utf8_decode(instance.lpdec(a.encgroup, true, instance.sharekey(a, values.LPShares )));
        if (a.sharedfolderid != null)
        {
          if (a.group.length() > 0)
            a.group = "\\" + a.group;
          final LPShare s = instance.getshare(a, values.LPShares );
          if (s != null)
            a.group = s.decsharename + a.group;
        }
        if (a.group.equals(""))
          a.group = instance.gs("none");
      }

      acctcount = values.LPFormFills.size();
      for (int i = 0; i < acctcount; i++) {
        final LPFormFill a = (LPFormFill) values.LPFormFills.elementAt(i);
        a.profilename = instance.utf8_decode(instance.lpdec(a.encprofilename, true, instance.sharekey(a, values.LPShares )));
      }

      // Sorted before publication, so readers holding LPLock never see unsorted lists.
      values.LPAccounts = instance.sort_accounts(values.LPAccounts, false);
      values.LPAppAccounts = instance.sort_applications(values.LPAppAccounts);
      values.LPFormFills = instance.sort_formfills(values.LPFormFills);

      // All lists are swapped together under LPLock, the same lock AppFieldsHandler and
      // DeleteAppHandler hold while editing LPAppAccounts.
      synchronized (instance.LPLock) {
        instance.LPShares = values.LPShares;
        instance.LPPendingShares = values.LPPendingShares;
        instance.LPShareeAutoPushes = values.LPShareeAutoPushes;
        instance.LPAttaches = values.LPAttaches;
        instance.LPAccounts = values.LPAccounts;
        instance.LPAppAccounts = values.LPAppAccounts;
        instance.LPFormFills = values.LPFormFills;
        instance.LPIdentities = values.LPIdentities;
        instance.currlpi = values.curr_lpi;
        instance.LPEmergencySharees = values.LPEmergencySharees;
        instance.LPEmergencySharers = values.LPEmergencySharers;
      }
      instance.sites_loaded(refresh);

      if (refresh)
        instance.update_tree(false);
      else
        instance.show_tree(false);

      // A daysleft of -1 means there is no trial countdown to nag about.
      if (!skip_trial_check && daysleft != -1)
        instance.trial_nag(daysleft);

      // The local copy is rewritten only for server data or when forced, so loading from the cache
      // does not rewrite the cache.
      if ((!fromcache) || rewriteLocalAndSetValues)
        instance.rewritelocalfile_background();

      instance.process_icons();
      instance.acceptAutoPushes();

      instance.check_attach();
    } else {
      // trialexp is in seconds and is multiplied by 1000 to compare with the clock in
      // milliseconds: "1000" becomes 1,000,000 ms. A non-numeric value makes parseLong throw.
      instance.trialexp = values.trialexp;
      if (!skip_trial_check && instance.trialexp != null
          && (new Date().getTime() > Long.parseLong(instance.trialexp) * 1000)) {
        instance.log("trialexp=" + instance.trialexp + " now="
            + Long.toString(new Date().getTime() / 1000));
        // An expired trial loaded from the cache also deletes that cache, so it is not loaded
        // again.
        if (fromcache)
          instance.deletelocalfile(instance.username);
        instance.hidestatus();
        instance.handle_trial_expired();
        instance.logout(true);
      } else {
        instance.log("parse error = " + values.failure_message);
        // Any other parse failure keeps the same fromcache and retry flags.
        this.Failure(fromcache, retry, values.failure_message);
      }
    }
  }

  @Override
  public void Failure() {
    this.Failure(false, true);
  }

  public void Failure(final boolean fromcache, final boolean retry) {
    this.Failure(fromcache, retry, null);
  }

  public void Failure(final boolean wasfromcache, final boolean retry,
      final String message) {
    // Called first, on every failure path.
    MakeRequestRetry();
    if (wasfromcache && retry) {
      // the cached copy is unusable: drop it and fetch from the server again
      if (instance.deletelocalfile(instance.username))
        instance.log("deleted local cache");
      else
        instance.log("could not delete local cache");
      // The message is stored on the fresh handler. If the server fetch then fails with no message
      // of its own, the cache's error is the one shown.
      AcctsHandler ah = instance.get_accts_handler();
      ah.failure_message = message;
      instance.makerequest(instance.getacctsurl(), null, ah);
    } else {
      // A server failure on first load falls back to the cache with retry false. Trace:
      // Failure(false,true), then Success(cache,true,false); if that parse fails,
      // Failure(true,false) lands here but skips the cache and goes on to logout and report.
      if (!wasfromcache && !refresh) {
        final String s = instance.readlocalfile(instance.username);
        if (s != null) {
          instance.get_accts_handler().Success(s, true, false);
          return;
        }
      }
      String msgtodisplay = message;
      if (message == null && failure_message != null)
        msgtodisplay = failure_message;
      instance.hidestatus();
      // Both are read before logout runs, and the captured values are what the code after it uses.
      final String username = instance.username;
      boolean loggedout = instance.pwresetreqd;
      if (!refresh) {
        instance.logout(true);
      }
      // Reporting order: the password reset page first, then any message, then a generic notice
      // only for a server failure while still logged in, which after the logout above means a
      // refresh.
      if (loggedout) {
        instance.launchurl(instance.URLPrefix2 + "passwordreset.php?u="
            + instance.urlencode(username));
      } else if (msgtodisplay != null)
        instance.alert(msgtodisplay);
      else if ((!wasfromcache) && (instance.loggedin))
        instance.notify(instance.gs("siteretrievalfailed"));
      if (refresh)
        instance.refresh_failed();
    }
  }

  /**
   * Set only by the constructor.
   */
  boolean refresh;
}
