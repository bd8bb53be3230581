/*
 * Ties one hostname to four SHA-256 pins via the base constructor; the factory returns this
 * instance when a requested name contains that hostname.
 */
package com.obdator.engine.httplib.certs

/**
 * Http Client Cert Pinning for AR20 Tier
 */
open class Ar20Cert : WrSdkCertificateBase(
    AR20_HOSTNAME,
        arrayOf(
                AWS_ROOT_CA_1,
                AWS_ROOT_CA_2,
                AWS_ROOT_CA_3,
                AWS_ROOT_CA_4
        )) {
    companion object {
        /**
         * Matched as a substring, so subdomains of this name also select these pins.
         */
        const val AR20_HOSTNAME = "route53.mobile-sdk.example"

        /**
         * Already prefixed with sha256/, so removeCertPin matches it unchanged.
         */
        const val AWS_ROOT_CA_1         = "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="
        const val AWS_ROOT_CA_2         = "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE="
        const val AWS_ROOT_CA_3         = "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k="
        const val AWS_ROOT_CA_4         = "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U="
    }
}
