/*
 * Wraps an X509Certificate and forwards every overridden query, verification and validity check to
 * it. The wrapper therefore reports what the wrapped certificate reports, and the wrapped
 * certificate's exceptions reach the caller unchanged. equals, hashCode and toString also come
 * from the wrapped certificate. getType is not overridden, and X509Certificate's constructor sets
 * it to X.509.
 */
package app.connection;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class X509CertificateWrapper
extends X509Certificate {

    private X509Certificate delegate;

    /**
     * The certificate is not checked here, so a null one fails with NullPointerException on the
     * first forwarded call.
     */
    public X509CertificateWrapper(X509Certificate certificate) {
        this.delegate = certificate;
    }

    /**
     * Throws when the signature does not check out against the key, as the wrapped certificate
     * does.
     */
    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        this.delegate.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        this.delegate.verify(key, sigProvider);
    }

    /**
     * Returns normally only while the current time is within the certificate's notBefore and
     * notAfter range; otherwise the expired or not-yet-valid exception passes through.
     */
    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        this.delegate.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        this.delegate.checkValidity(date);
    }

    /**
     * The wrapped certificate decides equality. Under Certificate's default equals, which compares
     * encoded forms, a wrapper and its raw certificate compare equal.
     */
    @Override
    public boolean equals(Object object) {
        return this.delegate.equals(object);
    }

    /**
     * By X.509 rules this gives -1 for a certificate that is not a CA. For a CA it gives the path
     * length limit, or Integer.MAX_VALUE when there is no limit.
     */
    @Override
    public int getBasicConstraints() {
        return this.delegate.getBasicConstraints();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return this.delegate.getCriticalExtensionOIDs();
    }

    /**
     * The DER encoding of the whole certificate, as produced by the wrapped one.
     */
    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return this.delegate.getEncoded();
    }

    @Override
    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        return this.delegate.getExtendedKeyUsage();
    }

    /**
     * The argument is a dotted OID string. The result is the DER-encoded extension value, or null
     * when that extension is absent.
     */
    @Override
    public byte[] getExtensionValue(String string) {
        return this.delegate.getExtensionValue(string);
    }

    @Override
    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        return this.delegate.getIssuerAlternativeNames();
    }

    @Override
    public Principal getIssuerDN() {
        return this.delegate.getIssuerDN();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return this.delegate.getIssuerUniqueID();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return this.delegate.getIssuerX500Principal();
    }

    @Override
    public boolean[] getKeyUsage() {
        return this.delegate.getKeyUsage();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return this.delegate.getNonCriticalExtensionOIDs();
    }

    /**
     * Paired with getNotBefore, this gives the dates that checkValidity tests.
     */
    @Override
    public Date getNotAfter() {
        return this.delegate.getNotAfter();
    }

    @Override
    public Date getNotBefore() {
        return this.delegate.getNotBefore();
    }

    @Override
    public PublicKey getPublicKey() {
        return this.delegate.getPublicKey();
    }

    @Override
    public BigInteger getSerialNumber() {
        return this.delegate.getSerialNumber();
    }

    @Override
    public String getSigAlgName() {
        return this.delegate.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return this.delegate.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return this.delegate.getSigAlgParams();
    }

    @Override
    public byte[] getSignature() {
        return this.delegate.getSignature();
    }

    @Override
    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        return this.delegate.getSubjectAlternativeNames();
    }

    @Override
    public Principal getSubjectDN() {
        return this.delegate.getSubjectDN();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return this.delegate.getSubjectUniqueID();
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        return this.delegate.getSubjectX500Principal();
    }

    /**
     * The DER-encoded part that the signature covers, which is separate from getSignature's bytes.
     */
    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return this.delegate.getTBSCertificate();
    }

    @Override
    public int getVersion() {
        return this.delegate.getVersion();
    }

    /**
     * True when the certificate marks some extension critical that the wrapped certificate's
     * provider cannot process.
     */
    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return this.delegate.hasUnsupportedCriticalExtension();
    }

    /**
     * Follows the wrapped certificate, which keeps it in step with equals.
     */
    @Override
    public int hashCode() {
        return this.delegate.hashCode();
    }

    /**
     * Text comes from the wrapped certificate, so logs show its details rather than the wrapper's
     * class.
     */
    @Override
    public String toString() {
        return this.delegate.toString();
    }
}
