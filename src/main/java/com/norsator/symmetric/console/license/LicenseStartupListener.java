/*
 * Engine lifecycle hook that, after the engine starts, blocks a target platform whose class
 * package starts with "com" when the license check fails. It does this by throwing
 * LicenseViolationException. A registration server that has no security record, or that registered
 * less than 10 minutes ago, is let through instead.
 */
package com.norsator.symmetric.console.license;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineLifecycle;
import org.norsator.symmetric.model.NodeSecurity;

public class LicenseStartupListener implements IBuiltInExtensionPoint, ISymmetricEngineLifecycle {

    @Override
    public void started(ISymmetricEngine engine) {
        // Only registered engines are checked. The package-name test decides which target
        // platforms need a license.
        if (engine.isRegistered() && ((Object) engine.getSymmetricDialect().getTargetPlatform()).getClass().getPackage().getName().startsWith("com") &&
                !LicenseService.isValidLicense(engine.getParameterService())) {
            if (engine.getParameterService().isRegistrationServer()) {
                String nodeId = engine.getNodeService().findIdentityNodeId();
                NodeSecurity nodeSecurity = engine.getNodeService().findNodeSecurity(nodeId);
                // 10 * 60 * 1000 is 600,000 ms. A registration under that age, or a missing
                // security record, makes the method return without throwing.
                if (nodeSecurity == null || (System.currentTimeMillis() - nodeSecurity.getRegistrationTime().getTime()) < 10 * 60 * 1000) {
                    return;
                }                
            }
            // The error is thrown from started and names the target platform's simple class name.
            throw new LicenseViolationException(String.format("License key is expired or missing, so %s is unavailable",
                    ((Object) engine.getSymmetricDialect().getTargetPlatform()).getClass().getSimpleName()));
        }
    }

    @Override
    public void stopped(ISymmetricEngine engine) {
    }

}
