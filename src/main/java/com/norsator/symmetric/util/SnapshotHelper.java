/*
 * Supplies license details as runtime properties: it reads the console license key parameter
 * through the injected engine, decodes it, and reports the holder, the validity period and the
 * node, table and row limits as display strings.
 */
package com.norsator.symmetric.util;

import com.norsator.license.LicenseKeyClient;
import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.license.LicenseKey;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.util.ISnapshotHelper;

public class SnapshotHelper implements ISnapshotHelper, IBuiltInExtensionPoint, ISymmetricEngineAware {

    /**
     * Set through setSymmetricEngine; it must be set before getRuntimeProperties is called.
     */
    protected ISymmetricEngine engine;

    public Map<String, String> getRuntimeProperties() {
        Map<String, String> map = new HashMap<>();
        String keyStr = engine.getParameterService().getString(ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY);
        LicenseKey key = LicenseKeyClient.decodeLicenseKey(keyStr, LicenseKey.class);
        // The holder text loses its "CN=" and "EMAILADDRESS=" markers and gets the key info
        // appended in parentheses, so "CN=Sample" with info "trial" gives "Sample (trial)".
        map.put("license.holder", key.getHolder().toString().replaceAll("CN=", "").replaceAll("EMAILADDRESS=", "") + " (" + key.getInfo() + ")");        
        if (key.getMaxBuildTime() > 0) {
            map.put("license.dates", "forever");
        } else {
            // The hh and aaa pattern letters give a 12-hour clock with an AM/PM marker.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa");
            map.put("license.dates", df.format(key.getNotBefore()) + " to "+ df.format(key.getNotAfter()));
        }
        String licenseMax = null;
        // A positive max build time, or all three limits negative, reads as "unlimited". Otherwise
        // each limit is shown separately, so nodes 5, tables -1 and rows 100 give "nodes=5,
        // tables=unlimited, rows=100".
        if (key.getMaxBuildTime() > 0 || (key.getMaxNodes() < 0 && key.getMaxTables() < 0 && key.getMaxRows() < 0)) {
            licenseMax = "unlimited";
        } else {
            licenseMax = "nodes=" + getLicenseMax(key.getMaxNodes()) +
                    ", tables=" + getLicenseMax(key.getMaxTables()) +
                    ", rows=" + getLicenseMax(key.getMaxRows());
        }
        map.put("license.max", licenseMax);
        return map;
    }
    
    protected String getLicenseMax(long max) {
        // Only negative values mean unlimited; a limit of 0 is shown as "0".
        return max < 0 ? "unlimited" : max + "";
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

}
