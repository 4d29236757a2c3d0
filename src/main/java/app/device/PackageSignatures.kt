/*
 * Confirms that a fixed package is installed and signed with an expected key. It Base64-encodes
 * the public key of each of the package's signing certificates and compares it with a fixed
 * string. Each public verify method checks one package and throws RuntimeException if the package
 * is missing or no certificate matches. It returns the package name only after the check passes,
 * so a returned name means the check succeeded.
 */
package app.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.io.ByteArrayInputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory

object PackageSignatures {
    /**
     * Parses the bytes as an X.509 certificate and returns its public key's encoded form; a
     * malformed certificate throws CertificateException.
     */
    private fun getPublicKeyBytes(certificate: ByteArray): ByteArray {
        return CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(certificate))
            .publicKey
            .encoded
    }

    fun verifyPocIdApp(context: Context): String {
        verifyPackageSignature(
            context,
            "com.example.pocid",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAi3r1yevMhOsyHGpBsMqFBRjdLx4Ci63Hk0TpyI3bYWtejsLFXFfhT/NjznYcnNCeRy1pok17kUNuZOK9Pf9PmMLZH6ulW44FM68nkE0kHxUemiN0jHchJ54/B8ea440HWJzQ5XaMzCOJAYIJcR+yQGq3VDK/lNuylDRFunDJxoxCWZfYFdpmkFJ8JZSdi6Lx9tqXbFaUOVwwK/SbVjKKe3KmrVf8O0rcSHvFuKo+AnjivWzU+zT4y7OW5s8Bj6AAXFYEPxmliEBd/JVJLHsPFX+I2fO8lWpjE2swBkD/pmwYesJzjayLZsnVMvf2v3gp52ulPyrIMlmBq6lApR1rxQIDAQAB"
        )
        return "com.example.pocid"
    }

    @SuppressLint("PackageManagerGetSignatures")
    private fun verifyPackageSignature(
        context: Context,
        appPackage: String,
        expectedSignature: String,
    ) {
        try {
            // A null signatures array is treated as empty, which ends in the bad-signature
            // exception.
            for (signature in context
                .getApplicationContext()
                .getPackageManager()
                .getPackageInfo(appPackage, PackageManager.GET_SIGNATURES)
                .signatures.orEmpty()) {
                try {
                    // The first certificate whose encoded key matches returns at once; entries
                    // that fail to parse are skipped rather than aborting the loop.
                    if (expectedSignature ==
                            Base64.encodeToString(getPublicKeyBytes(signature.toByteArray()), 19)) {
                        return
                    }
                } catch (e: CertificateException) {
                }
            }
            throw RuntimeException("$appPackage bad signature")
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException("$appPackage app not found")
        } catch (e: Throwable) {
            throw RuntimeException("$appPackage ${e.message}", e)
        }
    }

    fun verifyClientApp(context: Context): String {
        verifyPackageSignature(
            context,
            "net.loudtalks",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAizDAt+Ki6tROCMCZdsIZLF5nx/zb4ZZ+s4cFsNZEW3kf/doszLtOsMSLPEv0LixIspLPljQribY9yldwKtdNy/skO813P3EepOxkGeDXj+X6Cl3RENEljiPqaeqx9yoyyTjRfoafbdBRxUrveMlLA3D9OU6ACqRFa6AUlW5kY2IXzI3ZNCp89FYgZzyJJJM2yIs9tXoDnF/5pu6FWENZjQ2DhD57AXUPxmBKoDC30tcKaOWxqbZ/S08hLFqsiNtL6MSn6BxwRvKTDNBdoRnmcYadT2/7cJ5s8TYKaKdptu+/xOYRHYN6FMFXCHec3UpfeJcBiEyyEaAoxjyLsSkZ7QIDAQAB"
        )
        return "net.loudtalks"
    }

    fun verifyPttSdkApp(context: Context): String {
        verifyPackageSignature(
            context,
            "com.pttsdk",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAizDAt+Ki6tROCMCZdsIZLF5nx/zb4ZZ+s4cFsNZEW3kf/doszLtOsMSLPEv0LixIspLPljQribY9yldwKtdNy/skO813P3EepOxkGeDXj+X6Cl3RENEljiPqaeqx9yoyyTjRfoafbdBRxUrveMlLA3D9OU6ACqRFa6AUlW5kY2IXzI3ZNCp89FYgZzyJJJM2yIs9tXoDnF/5pu6FWENZjQ2DhD57AXUPxmBKoDC30tcKaOWxqbZ/S08hLFqsiNtL6MSn6BxwRvKTDNBdoRnmcYadT2/7cJ5s8TYKaKdptu+/xOYRHYN6FMFXCHec3UpfeJcBiEyyEaAoxjyLsSkZ7QIDAQAB"
        )
        return "com.pttsdk"
    }
}
