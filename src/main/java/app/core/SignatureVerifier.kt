/*
 * Confirms that an installed package is signed with a certificate whose public key matches one
 * embedded key, and throws a RuntimeException otherwise. Each of the two public entry points fixes
 * a package name and hands it to the private check. That check walks the package's signatures,
 * parses each one as an X.509 certificate, and compares the Base64 of its encoded public key with
 * the stored constant. Callers treat a normal return as success.
 */
package app.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.io.ByteArrayInputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory

fun verifyMainApp( context: Context ) = verifySignature( context, "net.loudtalks" )
fun verifyPttSdk( context: Context ) = verifySignature( context, "com.pttsdk" )

// Returns when one of the package's signing certificates carries the expected public key, throws otherwise
@SuppressLint( "PackageManagerGetSignatures" )
private fun verifySignature( context: Context, packageName: String )
{
    try
    {
        val packageInfo = context.applicationContext.packageManager.getPackageInfo( packageName, PackageManager.GET_SIGNATURES )

        // One matching signature is enough, and a certificate that fails to parse is skipped
        // rather than ending the loop.
        for ( signature in packageInfo.signatures )
            try
            {
                val buffer = toPublicKeyBytes( signature.toByteArray() )
                if ( STATIC_PACKAGE_PUBLIC_KEY_ENCODED == Base64.encodeToString( buffer, BASE64_OPTIONS ) )
                    return
            }
            catch ( _: CertificateException ) {}

        throw RuntimeException( "$packageName bad signature" )
    }
    catch ( _: PackageManager.NameNotFoundException )
    {
        // A package that is not installed gets its own message instead of the generic wrapping
        // below.
        throw RuntimeException( "$packageName app not found" )
    }
    catch ( x: Throwable )
    {
        // Any other failure is rewrapped with the package name prefixed and the original exception
        // kept as the cause.
        throw RuntimeException( "$packageName ${x.message}", x )
    }
}

private fun toPublicKeyBytes( buffer: ByteArray ): ByteArray
{
    val certFactory = CertificateFactory.getInstance( "X.509" )
    val inStream = ByteArrayInputStream( buffer )
    val cert = certFactory.generateCertificate( inStream )
    return cert.publicKey.encoded
}

/**
 * These flags must give the same form as the stored constant, with no padding and no line breaks,
 * or a matching key would compare unequal.
 */
private const val BASE64_OPTIONS = Base64.NO_PADDING or Base64.NO_WRAP or Base64.NO_CLOSE
private const val STATIC_PACKAGE_PUBLIC_KEY_ENCODED = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAizDAt+Ki6tROCMCZdsIZLF5nx/zb4ZZ+s4cFsNZEW3kf/doszLtOsMSLPEv0LixIspLPljQribY9yldwKtdNy/skO813P3EepOxkGeDXj+X6Cl3RENEljiPqaeqx9yoyyTjRfoafbdBRxUrveMlLA3D9OU6ACqRFa6AUlW5kY2IXzI3ZNCp89FYgZzyJJJM2yIs9tXoDnF/5pu6FWENZjQ2DhD57AXUPxmBKoDC30tcKaOWxqbZ/S08hLFqsiNtL6MSn6BxwRvKTDNBdoRnmcYadT2/7cJ5s8TYKaKdptu+/xOYRHYN6FMFXCHec3UpfeJcBiEyyEaAoxjyLsSkZ7QIDAQAB"
