/*
 * Shows the license agreement dialog and records the user's answer. createDialog loads the license
 * text for the current locale from the app assets and wires up accept, refuse and cancel.
 * Accepting stores a persistent preference flag. Refusing or cancelling finishes the activity and
 * stamps a static timestamp. getEulaState combines the two: a refusal less than a second old
 * reports Refused, and otherwise the stored flag decides between Accepted and Unknown.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

class DialogEula
{
    /**
     * Wall-clock time in milliseconds of the last refusal. It stays 0 until the first refusal,
     * which alreadyRefused treats as long past.
     */
    static long refused = 0; // static so multiple instances see the value.

    /**
     * Result of getEulaState. Unknown means there is no stored acceptance and no refusal within
     * the last second.
     */
    public static enum EulaState
    {
        Unknown,
        Accepted,
        Refused,
    }


    private static final String ASSET_EULA = "EULA";

    /**
     * Defaults to false when the flag has never been written, as on a first run.
     */
    static boolean eulaAgreedTo(Context activity)
    {
        return AppPreferencesSecureWeb.getBooleanPreference(activity, "PREF_EULA_ACCEPTED", false);
    }

    /**
     * The refusal check comes first, so a refusal in the last second reports Refused even if
     * acceptance was stored earlier.
     */
    public static EulaState getEulaState(Activity activity)
    {
        if (alreadyRefused())
            return EulaState.Refused;
        else if (eulaAgreedTo(activity))
            return EulaState.Accepted;
        else
            return EulaState.Unknown;
    }

    public static Dialog createDialog(final Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.eula_title);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                accept(activity);
            }
        });
        builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                refuse(activity);
            }
        });
        // Cancelling, for example with the back key, takes the same path as the refuse button, so
        // leaving the dialog without accepting ends the activity.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                refuse(activity);
            }
        });

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_eula, null);
        TextView eulaText = (TextView) layout.findViewById(R.id.eulaText);
        eulaText.setText(readEula(activity));

        builder.setView(layout);
        return builder.create();
    }

    /**
     * The flag is stored before keycode discovery starts, so eulaAgreedTo returns true from this
     * point on.
     */
    private static void accept(Context activity)
    {
        AppPreferencesSecureWeb.setBooleanPreference(activity, "PREF_EULA_ACCEPTED", true);
        ActivitySecureWebMain.discoverKeycodeByDeviceId(activity);
    }

    /**
     * Cancels and finishes the calling activity, then stamps the refusal time so getEulaState
     * reports Refused for the next second.
     */
    private static void refuse(Activity activity)
    {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
        refused = new Date().getTime();
    }

    static boolean alreadyRefused()
    {
        // true if the EULA was refused within the last second
        return refused > new Date().getTime() - 1000L;
    }

    private static CharSequence readEula(Activity activity)
    {
        BufferedReader in = null;
        try
        {
            String assetName = ASSET_EULA;
            // Picks a localized asset from the default locale's text. For example, "ja_JP" starts
            // with "ja" and selects EULA-JA_JP, and "zh_CN" matches exactly and selects
            // EULA-ZH_CN. "zh_HK" or an unlisted language keeps the plain EULA asset.
            String lang = Locale.getDefault().toString();
            if (lang.toLowerCase().startsWith("ja"))
            {
                assetName = ASSET_EULA + "-JA_JP";
            }
            else if (lang.toLowerCase().startsWith("es"))
            {
                assetName = ASSET_EULA + "-ES";
            }
            else if (lang.toLowerCase().startsWith("pt"))
            {
                assetName = ASSET_EULA + "-PT";
            }
            else if (lang.toLowerCase().startsWith("fr"))
            {
                assetName = ASSET_EULA + "-FR";
            }
            else if (lang.toLowerCase().startsWith("de"))
            {
                assetName = ASSET_EULA + "-DE";
            }
            else if (lang.toLowerCase().startsWith("it"))
            {
                assetName = ASSET_EULA + "-IT";
            }
            else if (lang.toLowerCase().startsWith("ko"))
            {
                assetName = ASSET_EULA + "-KO";
            }
            else if (lang.toLowerCase().startsWith("nl"))
            {
                assetName = ASSET_EULA + "-NL";
            }
            else if (lang.toLowerCase().startsWith("ru"))
            {
                assetName = ASSET_EULA + "-RU";
            }
            else if (lang.toLowerCase().startsWith("tr"))
            {
                assetName = ASSET_EULA + "-TR";
            }
            else if (lang.equalsIgnoreCase("zh_cn"))
            {
                assetName = ASSET_EULA + "-ZH_CN";
            }
            else if (lang.equalsIgnoreCase("zh_tw"))
            {
                assetName = ASSET_EULA + "-ZH_TW";
            }

            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(assetName)), 8192);
            String line;
            StringBuilder buffer = new StringBuilder();
            // readLine strips line endings, so each line gets '\n' added back to keep the text's
            // line breaks. The builder itself is returned as the CharSequence.
            while ((line = in.readLine()) != null)
            {
                buffer.append(line).append('\n');
            }
            return buffer;
        }
        catch (IOException e)
        {
            // A missing asset or a read error gives empty text, so the dialog still opens with a
            // blank body.
            return "";
        }
        finally
        {
            closeStream(in);
        }
    }

    /**
     * Close failures are swallowed so they cannot replace the value returned from readEula's try
     * block.
     */
    private static void closeStream(Closeable stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                // Ignore
            }
        }
    }


}
