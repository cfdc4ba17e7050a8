/*
 * Turns a certificate and its alias into display fields: a readable name, subject, issuer,
 * validity dates and a key type label. Only X.509 certificates are read; for any other kind every
 * field but the alias stays null. The name is drawn from the subject's distinguished name through
 * parseRdn.
 */
package com.norsator.symmetric.console.model;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class CertInfo {

	private String alias;
	private String name;
	private String subject;
	private String issuer;
	private Date effective;
	private Date expiration;
	private String keyType;

	public CertInfo(Certificate cert, String alias) {
		this.alias = alias;
		if (cert instanceof X509Certificate) {
			X509Certificate x509 = (X509Certificate) cert;
			// Subject
			this.subject = x509.getSubjectX500Principal().getName();
			// Name/CN
			this.name = parseRdn(x509, "CN");
			// Falls back from CN to OU, then O, and finally to the full subject string. For
			// example, a subject "OU=Ops,O=Example" with no CN gives the name "Ops".
			if (this.name == null) {
				this.name = parseRdn(x509, "OU");
				if (this.name == null) {
					this.name = parseRdn(x509, "O");
					if (this.name == null) {
						this.name = this.subject;
					}
				}
			}
			// Issuer
			this.issuer = x509.getIssuerX500Principal().getName();
			// Effective and expiration dates
			this.effective = x509.getNotBefore();
			this.expiration = x509.getNotAfter();
			// Key type and size
			PublicKey pubKey = ((X509Certificate) cert).getPublicKey();
			if (pubKey instanceof RSAPublicKey) {
				RSAPublicKey rsaPk = (RSAPublicKey) pubKey;
				// The size is the RSA modulus length in bits, so a 2048-bit modulus gives "RSA
				// 2048-bit"; for DSA it is the bit length of the prime P. EC keys get no size, and
				// any other key type leaves keyType null.
				this.keyType = "RSA " + rsaPk.getModulus().bitLength() + "-bit";
			} else if (pubKey instanceof DSAPublicKey) {
				DSAPublicKey dsaPk = (DSAPublicKey) pubKey;
				this.keyType = "DSA " + dsaPk.getParams().getP().bitLength() + "-bit";
			} else if (pubKey instanceof ECPublicKey) {
				this.keyType = "Elliptic Curve";
			}
		}
	}

	private String parseRdn(X509Certificate x509, String type) {

		String rdnValue = null;
		try {
			// Parses the subject in RFC 2253 form; a name that fails to parse makes this return
			// null.
			LdapName dn = new LdapName(x509.getSubjectX500Principal().getName());
			for (Rdn rdn : dn.getRdns()) {
				// Types match case-insensitively. When a type occurs more than once, the last
				// match in getRdns order is kept.
				if (rdn.getType().equalsIgnoreCase(type)) {
					rdnValue = rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException e) {
		}
		return rdnValue;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public Date getEffective() {
		return effective;
	}

	public void setEffective(Date effective) {
		this.effective = effective;
	}

	public Date getExpiration() {
		return expiration;
	}

	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
}
