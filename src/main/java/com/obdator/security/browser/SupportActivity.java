/*
 * Support screen whose five buttons work on LicenseManager's stored license state. Two buttons act
 * at once: one resets license info and one generates a new device id. The other three open edit
 * dialogs for the license server host, the unique device id and a keycode. Each dialog is
 * prefilled with the current value, and OK passes the edited text to LicenseManager and confirms
 * with a toast, except the keycode dialog, whose OK starts a license check on a background thread.
 * Cancel in every dialog only closes it.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obdator.engine.common.LmExceptions;

public class SupportActivity extends Activity {

    /** Called when the activity is first created. */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support);

        findViewById(R.id.supportResetLicenseInfo).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // License info is reset at once, with no confirmation step, and a long
                        // toast reports it.
                        LicenseManager.resetLicenseInfo(SupportActivity.this);
                        Toast.makeText(
                                SupportActivity.this,
                                R.string.support_license_info_reset,
                                Toast.LENGTH_LONG).show();
                    }
                });

        findViewById(R.id.supportSetLicenseServerHost).setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        showLicenseServerDialog();
                    }
                });

        findViewById(R.id.supportResetDeviceID).setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Replaces the device id with a newly generated one; the set-device-id
                        // dialog shows the new value the next time it opens.
                        LicenseManager
                                .generateNewUniqueDeviceID(SupportActivity.this);
                        Toast.makeText(
                                SupportActivity.this,
                                R.string.support_device_id_reset,
                                Toast.LENGTH_LONG).show();
                    }
                });

        findViewById(R.id.supportSetDeviceID).setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        showUniqueDeviceIDDialog();
                    }
                });

        findViewById(R.id.supportForceLicenseCheck).setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        showKeycodeDialog();
                    }
                });
    }

    /**
     * Prefilled with the current server, so pressing OK with no edits passes the same value back.
     */
    private void showLicenseServerDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        // The width is in pixels.
        input.setWidth(300);
        input.setHint(getString(R.string.support_license_server_hint));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(LicenseManager.getLicenseServer(this));

        alert.setView(input);
        alert.setTitle(getString(R.string.support_license_server_title));

        alert.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        // The text is passed on exactly as typed; nothing here trims or checks it.
                        LicenseManager.setLicenseServer(SupportActivity.this,
                                input.getText().toString());

                        Toast.makeText(
                                SupportActivity.this,
                                getString(R.string.support_license_server_toast),
                                Toast.LENGTH_LONG).show();
                    }
                });

        // A null listener means Cancel just closes the dialog.
        alert.setNeutralButton(getString(R.string.cancel), null);
        alert.show();
    }

    /**
     * Takes a keycode and runs a license check with it.
     */
    private void showKeycodeDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setWidth(300);
        input.setHint(getString(R.string.support_keycode_hint));
        // The cap-characters flag makes the soft keyboard default to upper case; lower-case input
        // is still accepted.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setText(LicenseManager.getKeycode(this));

        alert.setView(input);
        alert.setTitle(getString(R.string.support_keycode_title));

        alert.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        // The check runs on a new thread so the click handler returns at once; the
                        // field's text is read inside that thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LicenseManager.checkLicense(
                                            SupportActivity.this, input
                                                    .getText().toString());
                                } catch (LmExceptions.WRLicenseManagerException e) {
                                    // A license-manager failure is only printed to the stack
                                    // trace; the user sees nothing after the checking toast.
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        // This toast shows as soon as the thread starts, before the check has
                        // finished.
                        Toast.makeText(SupportActivity.this,
                                getString(R.string.checking), Toast.LENGTH_LONG)
                                .show();
                    }
                });

        alert.setNeutralButton(getString(R.string.cancel), null);
        alert.show();
    }

    /**
     * Lets the device id be overwritten by hand, prefilled with the current one.
     */
    private void showUniqueDeviceIDDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setWidth(300);
        input.setHint(getString(R.string.support_device_id_hint));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(LicenseManager.getUniqueDeviceId(this));

        builder.setView(input);
        builder.setTitle(getString(R.string.support_device_id_title));

        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text replaces the device id without any format check here.
                        LicenseManager
                                .setUniqueDeviceID(SupportActivity.this, input
                                        .getText().toString());

                        Toast.makeText(
                                SupportActivity.this,
                                getString(R.string.support_device_id_toast),
                                Toast.LENGTH_LONG).show();
                    }
                });

        // The empty listener acts like the null ones above: the dialog just closes.
        builder.setNeutralButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancelled
                    }
                });

        builder.show();
    }
}
