package com.obdator.engine.httplib.certs

/**
 * Http Client Cert Pinning for the Cloud AV Tier
 *
 * The tier's own pin values are not known here. An empty list would pin nothing (any certificate
 * the system trusts would pass), so the tier is held to the same Amazon roots as Ar20Cert: a
 * server that does not chain to them is refused. Other hosts are added with
 * WrSdkCertificateFactory.addCertificate.
 */
open class ClcoudAvCert : WrSdkCertificateBase(
    CLOUD_AV_HOSTNAME,
        arrayOf(
                Ar20Cert.AWS_ROOT_CA_1,
                Ar20Cert.AWS_ROOT_CA_2,
                Ar20Cert.AWS_ROOT_CA_3,
                Ar20Cert.AWS_ROOT_CA_4
        )) {
    companion object {
        /**
         * Lowercase, like AR20_HOSTNAME, so matchesHostname can find it. It matches none of the
         * service hosts the SDK calls by default.
         */
        const val CLOUD_AV_HOSTNAME = "cloudav.mobile-sdk.example"
    }
}
