package com.obdator.engine.httplib.certs

/**
 * Standard Interface for All Clients Connecting to HttpServices
 *
 * /@param: hostname - Hostname -- use short version unless defining shortver and full version
 * /@param: Certificate Pins sha256
 */
open class WrSdkCertificateBase (hostname:String, certificatePins:Array<String>) {
    companion object {
        private const val SHA_256_PIN_PREFIX = "sha256/"
    }

    private var mCertPins = arrayOf<String>()
    private var mHostname = hostname

    init {
        if (certificatePins.isNotEmpty()) {
           // Copies the caller's array, so later edits to it do not change these pins; an empty
           // array leaves mCertPins empty.
           mCertPins = certificatePins.toMutableList().toTypedArray()
        }
    }

    fun getCertPins() : Array<String> = mCertPins
    fun getHostname() : String = mHostname
    fun setHostname(hostname: String) {
        mHostname = hostname
    }

    /**
     * Add certificate pins
     * /@param: certPin - sha256 or sha256/
     * /@return: true if certpin has been added, false if certPin already exists
     */
    fun addCertPin(certPin: String): Boolean {
        val defPin = generateCertPin(certPin)

        if(!mCertPins.contains(defPin)) {
            val certPins :MutableList<String> = mCertPins.toMutableList()
            val success = certPins.add(defPin)
            // Replaces the array instead of mutating it, so an array returned earlier by
            // getCertPins keeps its old contents.
            mCertPins = certPins.toTypedArray()
            return success
        }
        return false
    }

    /**
     * @param: certPin - sha256 or sha256/
     * /@return: false if certificate does not exist, true if cert has been removed.
     */
    fun removeCertPin(certPin: String): Boolean {
        val defPin = generateCertPin(certPin)
        if (mCertPins.contains(defPin)){
            val certPins:MutableList<String> = mCertPins.toMutableList()
            val success = certPins.remove(defPin)
            mCertPins = certPins.toTypedArray()
            return success
        }
        return false
    }

    // Matches when the stored hostname occurs anywhere in the given name
    fun matchesHostname(compareTo: String) : Boolean {
        val srcLength = compareTo.length
        // Only the stored name is lowercased, so "API.Route53..." does not match; a substring hit
        // such as "x-route53.mobile-sdk.example.evil" does match.
        val repLen = compareTo.replace(mHostname.lowercase(), "").length
        return repLen != srcLength
    }

    private fun generateCertPin(certPin: String): String {
        // Prefix check ignores case and position, so "SHA256/abc" or any pin containing "sha256/"
        // is kept as given, while "abc" becomes "sha256/abc".
        if (!certPin.lowercase().contains(SHA_256_PIN_PREFIX))
            return ("$SHA_256_PIN_PREFIX$certPin")
        return certPin
    }
}
