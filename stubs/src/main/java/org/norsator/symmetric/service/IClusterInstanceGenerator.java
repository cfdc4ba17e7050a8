// Stand-in for the host engine's generator of the id of this installation.
package org.norsator.symmetric.service;

import org.norsator.extension.IExtensionPoint;

public interface IClusterInstanceGenerator extends IExtensionPoint {

    String generateInstanceId();

    boolean isValid(String instanceId);
}
