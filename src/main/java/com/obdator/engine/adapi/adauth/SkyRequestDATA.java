/*
 * Request fields sent nested under IDATA; NEED starts with a fixed space-separated list of names
 * sent on every request.
 */
package com.obdator.engine.adapi.adauth;

import com.google.gson.annotations.SerializedName;

class SkyRequestDATA{

    @SerializedName("OS")
    protected String OS;

    @SerializedName("CLIENTVERSION")
    String CLIENTVERSION;

    @SerializedName("NEED")
    String NEED = "TOKEN TOKENEXPIRE ALLOWEDLICMODS LICENSETYPE EXPIRYDATE SEATCOUNT AGENTBITS EULA";

    @SerializedName("KEYCODE")
    String KEYCODE;
}
