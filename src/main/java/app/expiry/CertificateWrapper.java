package app.expiry;

import java.security.cert.X509Certificate;

/**
 * An X509Certificate that hands every call on to the certificate it wraps.
 */
public class CertificateWrapper extends X509Certificate {

	private final X509Certificate certificate;

	public CertificateWrapper(X509Certificate certificate) {
		this.certificate = certificate;
	}

	@Override
	public void checkValidity() throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException {
		certificate.checkValidity();
	}

	@Override
	public void checkValidity(java.util.Date date) throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException {
		certificate.checkValidity(date);
	}

	@Override
	public int getVersion() {
		return certificate.getVersion();
	}

	@Override
	public java.math.BigInteger getSerialNumber() {
		return certificate.getSerialNumber();
	}

	@Override
	public java.security.Principal getIssuerDN() {
		return certificate.getIssuerDN();
	}

	@Override
	public java.security.Principal getSubjectDN() {
		return certificate.getSubjectDN();
	}

	@Override
	public javax.security.auth.x500.X500Principal getIssuerX500Principal() {
		return certificate.getIssuerX500Principal();
	}

	@Override
	public javax.security.auth.x500.X500Principal getSubjectX500Principal() {
		return certificate.getSubjectX500Principal();
	}

	@Override
	public java.util.Date getNotBefore() {
		return certificate.getNotBefore();
	}

	@Override
	public java.util.Date getNotAfter() {
		return certificate.getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException {
		return certificate.getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		return certificate.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return certificate.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return certificate.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return certificate.getSigAlgParams();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return certificate.getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return certificate.getSubjectUniqueID();
	}

	@Override
	public boolean[] getKeyUsage() {
		return certificate.getKeyUsage();
	}

	@Override
	public java.util.List<String> getExtendedKeyUsage() throws java.security.cert.CertificateParsingException {
		return certificate.getExtendedKeyUsage();
	}

	@Override
	public int getBasicConstraints() {
		return certificate.getBasicConstraints();
	}

	@Override
	public java.util.Collection<java.util.List<?>> getSubjectAlternativeNames() throws java.security.cert.CertificateParsingException {
		return certificate.getSubjectAlternativeNames();
	}

	@Override
	public java.util.Collection<java.util.List<?>> getIssuerAlternativeNames() throws java.security.cert.CertificateParsingException {
		return certificate.getIssuerAlternativeNames();
	}

	@Override
	public byte[] getEncoded() throws java.security.cert.CertificateEncodingException {
		return certificate.getEncoded();
	}

	@Override
	public void verify(java.security.PublicKey key) throws java.security.cert.CertificateException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, java.security.NoSuchProviderException, java.security.SignatureException {
		certificate.verify(key);
	}

	@Override
	public void verify(java.security.PublicKey key, String sigProvider) throws java.security.cert.CertificateException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, java.security.NoSuchProviderException, java.security.SignatureException {
		certificate.verify(key, sigProvider);
	}

	@Override
	public String toString() {
		return certificate.toString();
	}

	@Override
	public java.security.PublicKey getPublicKey() {
		return certificate.getPublicKey();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return certificate.hasUnsupportedCriticalExtension();
	}

	@Override
	public java.util.Set<String> getCriticalExtensionOIDs() {
		return certificate.getCriticalExtensionOIDs();
	}

	@Override
	public java.util.Set<String> getNonCriticalExtensionOIDs() {
		return certificate.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return certificate.getExtensionValue(oid);
	}
}
