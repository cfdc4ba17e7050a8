/*
 * Applies the same "enc:" scheme to the SMTP password. Whether a save is encrypted is decided by
 * whether the console parameter metadata for smtp.password marks it as an encrypted type. Logging
 * reuses the inherited logger and lastLogTime.
 */
package com.norsator.symmetric.security;

import com.norsator.symmetric.console.common.ConsoleConstants;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.DefaultParameterParser;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.security.ISmtpPasswordFilter;

public class SmtpPasswordFilter extends NodePasswordFilter
  implements ISmtpPasswordFilter, IBuiltInExtensionPoint, ISymmetricEngineAware {

  /**
   * Declared here and filled by this class's setSymmetricEngine, which does not call the parent's
   * setter.
   */
  protected ISecurityService securityService;

  public void setSymmetricEngine(ISymmetricEngine engine) {
    this.securityService = engine.getSecurityService();
  }

  @Override
  public String onSmtpPasswordSave(String password) {
    if (password != null) {
      DefaultParameterParser.ParameterMetaData passwordMetaData =
          ConsoleConstants.getParameterMetaData().get("smtp.password");
      // The encryption choice comes from the parameter metadata, not from a runtime parameter
      // value.
      if (passwordMetaData.isEncryptedType()) {
        password = "enc:" + securityService.encrypt(password);
      }
    }

    return password;
  }

  @Override
  public String onSmtpPasswordRender(String password) {
    if (password != null && password.startsWith("enc:")) {
      try {
        password = securityService.decrypt(password.substring("enc:".length()));
      } catch (Exception e) {
        // Failures are throttled by time alone. lastLogTime starts at 0, so the first failure
        // always logs, and later ones log at most once per 60 seconds.
        if (System.currentTimeMillis() - lastLogTime > 60000L) {
          log.error("Failed to decrypt node password: {}", e.getMessage());
          lastLogTime = System.currentTimeMillis();
        }
        password = null; // rather null than something weird
      }
    }
    return password;
  }
}
