package com.obdator.engine.httplib.certs

import com.obdator.engine.httplib.WrSdkHttpClientException
import java.io.IOException

/**
 * Acts a centralized point for retrieving http-server pinned certificates
 */
object WrSdkCertificateFactory {
    private val certificateList : MutableList<WrSdkCertificateBase> =
            mutableListOf(Ar20Cert(), ClcoudAvCert())
    /**
     *  Method Acts as a central point for retrieving PinCertificates
     *  @params: hostname full or shortversion
     *  @exec: error on requesting unknown hostname
     *  @return: returns PinCertificate by hostname
     */
    @Throws(WrSdkHttpClientException::class, IOException::class)
    fun getCertificatePinsByHostname(hostname: String)
            : WrSdkCertificateBase? {
        // First match wins, so entries added later never override Ar20Cert or ClcoudAvCert for a
        // hostname both match.
        certificateList.forEach {
            if(it.matchesHostname(hostname))
                return it
        }
        // Never returns null despite the nullable type; an unmatched hostname always throws with
        // code 7.
        throw WrSdkHttpClientException(WrSdkHttpClientException.EXCEPTION_CODE_NO_MATCHING_PINNED_CERTIFICATE, WrSdkHttpClientException.EXCEPTION_MESSAGE_NO_MATCHING_PINNED_CERTIFICATE)
    }

    /**
     * Adds a new PinCertificate
     * @params: certificate holding hostname and pins
     */
    fun addCertificate(certificateBase: WrSdkCertificateBase) {
        // No duplicate check; repeated adds grow the list, and the first matching entry still
        // wins.
        certificateList.add(certificateBase)
    }
}
