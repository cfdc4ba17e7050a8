/*
 * Encrypts node passwords on save when the node.password.encrypt.enable parameter is on, storing
 * them as "enc:" plus ciphertext, and decrypts such values on render. A failed decryption renders
 * as null. Logging of failures is throttled: a node's first failure logs at once, and repeats log
 * the accumulated node set at most once per 60 seconds. Non-printable results and exceptions are
 * tracked in separate sets, and a successful decrypt removes the node from both.
 */
package com.norsator.symmetric.security;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.security.INodePasswordFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts node passwords on save when enabled and decrypts passwords
 * prefixed with "enc:" on render.
 */
public class NodePasswordFilter implements INodePasswordFilter, IBuiltInExtensionPoint, ISymmetricEngineAware {

	protected final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * One timestamp is shared by both failure kinds, so logging one kind also delays the repeat
	 * log of the other.
	 */
	protected long lastLogTime;
	protected ISecurityService securityService;
	protected boolean shouldEncrypt;
	/**
	 * Any character outside printable ASCII, from space through tilde, marks decrypted text as
	 * unusable.
	 */
	protected Pattern nonPrintable = Pattern.compile("[^\\x20-\\x7E]");
	/**
	 * Holds node ids whose decrypted text contained non-printable characters.
	 */
	protected Set<String> failNodeIds1 = new HashSet<>();
	/**
	 * Holds node ids whose decryption threw an exception.
	 */
	protected Set<String> failNodeIds2 = new HashSet<>();

	@Override
	public String onNodeSecuritySave(String password, String nodeId) {
		// Null passwords, and any password while encryption is disabled, pass through unchanged.
		if (password != null && shouldEncrypt) {
			return "enc:" + securityService.encrypt(password);
		} else {
			return password;
		}
	}

	@Override
	public String onNodeSecurityRender(String password, String nodeId) {
		// Values without the prefix are returned as they are, as plain text.
		if (password != null && password.startsWith("enc:")) {
			try {
				String plainText = securityService.decrypt(password.substring("enc:".length()));
				if (nonPrintable.matcher(plainText).find()) {
					String message = "Failed to decrypt node password for nodes {} because non-printable characters found";
					// Set.add returns true only for a node's first failure, which is logged with
					// its id alone.
					if (failNodeIds1.add(nodeId)) {
						log.error(message, nodeId);
						lastLogTime = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - lastLogTime > 60000L) {
						log.error(message, failNodeIds1);
						lastLogTime = System.currentTimeMillis();
					}
					password = null; // rather null than something weird
				} else {
					password = plainText;
					failNodeIds1.remove(nodeId);
					failNodeIds2.remove(nodeId);
				}
			} catch (Exception e) {
				String message = "Failed to decrypt node password for nodes {}";
				if (failNodeIds2.add(nodeId)) {
					log.error(message + ": " + e.getClass().getName() + (e.getMessage() == null ? "" : ": " + e.getMessage()), nodeId);
					lastLogTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - lastLogTime > 60000L) {
					log.error(message, failNodeIds2);
					lastLogTime = System.currentTimeMillis();
				}
				password = null; // rather null than something weird
			}
		}
		return password;
	}

	@Override
	public void setSymmetricEngine(ISymmetricEngine engine) {
		this.securityService = engine.getSecurityService();
		// The flag is read once at injection, so a later change to the parameter takes effect only
		// when the engine is set again.
		this.shouldEncrypt = engine.getParameterService().is("node.password.encrypt.enable");
	}

}
