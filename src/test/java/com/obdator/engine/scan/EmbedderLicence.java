package com.obdator.engine.scan;

import android.content.Context;

import com.obdator.engine.common.LmBaseConsumer;
import com.obdator.engine.common.LmExceptions;

/**
 * An embedding app's licence manager, made the way this app's LicenseManager is: a consumer one,
 * which stores every init option when it is made. It points the engine at a licence server,
 * checks a keycode there, and forgets both.
 */
final class EmbedderLicence extends LmBaseConsumer {

    EmbedderLicence(Context context) {
        super(context);
    }

    void pointAt(String licenseServer) {
        setLicenseServer(licenseServer);
    }

    void check(String keycode) throws LmExceptions.WRLicenseManagerException {
        checkLicense(keycode, null, null);
    }

    void forget() {
        resetAndSaveLicenseInfo();
        setLicenseServer(null);
    }
}
