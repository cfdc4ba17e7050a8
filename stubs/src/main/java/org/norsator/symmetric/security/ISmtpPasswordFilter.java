// Stand-in for the host engine's extension point that transforms the mail server password as it is saved and read.
package org.norsator.symmetric.security;

import org.norsator.extension.IExtensionPoint;

public interface ISmtpPasswordFilter extends IExtensionPoint {

    String onSmtpPasswordSave(String password);

    String onSmtpPasswordRender(String password);
}
