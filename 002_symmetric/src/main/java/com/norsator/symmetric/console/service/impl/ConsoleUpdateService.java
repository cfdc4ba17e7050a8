/*
 * Extends the engine's update check so the properties it sends also carry license details and
 * console user counts. getProperties starts from the superclass map and, when a license key can be
 * parsed from a parameter, adds the holder, start and end dates, grace days, node count and
 * maximum build. addUsageProperties adds the total user count and the LDAP user count, taken from
 * the console user extension point.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.impl.ConsoleConstants;
import com.norsator.symmetric.console.impl.LicenseKey;
import com.norsator.symmetric.console.impl.LicenseKeyReader;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.IUpdateService;
import org.norsator.symmetric.service.impl.UpdateService;

public class ConsoleUpdateService extends UpdateService implements IUpdateService {

    public ConsoleUpdateService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    protected Map<String, Object> getProperties() {
        Map<String, Object> prop = super.getProperties();
        String keyStr = engine.getParameterService().getString(ConsoleConstants.encodedTextA);
        // A null result means no key is stored or it could not be parsed; the map then keeps only
        // the superclass entries.
        LicenseKey key = LicenseKeyReader.parseLicenseKeyAs(keyStr, LicenseKey.class);

        if (key != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd");

            // Every "CN=" is stripped from the holder's name, so "CN=Example" becomes "Example".
            prop.put("lic_holder", key.getHolder().toString().replaceAll("CN=", ""));
            prop.put("lic_start", df.format(key.getStartDate()));
            prop.put("lic_end", df.format(key.getEndDate()));
            prop.put("lic_tier", key.getGracePeriodDays());
            prop.put("lic_nodes", key.getNodeCount());

            try {
                // The maximum build is a number, read as an eight-digit yyyyMMdd date and
                // rewritten with dashes; if it does not parse, the lic_max_build entry is left
                // out.
                prop.put("lic_max_build", df.format(df2.parse(key.getMaxBuild() + "")));
            } catch (ParseException e) {
            }
        }

        return prop;
    }

    @Override
    protected void addUsageProperties(Map<String, Object> prop) {
        super.addUsageProperties(prop);

        IConsoleUserService consoleUserService = (IConsoleUserService) engine
                .getExtensionService().getExtensionPoint(IConsoleUserService.class);

        List<ConsoleUser> users = consoleUserService.findConsoleUsers();
        int ldapUserCount = 0;
        for (ConsoleUser user : users) {
            // The match is case-sensitive and calls equals on the method, so each user needs a
            // non-null authentication method.
            if (user.getAuthenticationMethod().equals("LDAP")) {
                ldapUserCount++;
            }
        }

        prop.put("users", users.size());
        prop.put("users_ldap", ldapUserCount);
    }

    protected void parseHeaders(HttpURLConnection conn) {
    }

    protected URL getUpdateUrl() throws MalformedURLException {
        return new URL("http://status.vendor.example/api/getlatest.php");
    }

}
