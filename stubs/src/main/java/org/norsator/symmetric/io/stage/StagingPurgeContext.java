// Stand-in for the host engine's staging: values shared by the staging extensions during one clean.
package org.norsator.symmetric.io.stage;

import java.util.HashMap;
import java.util.Map;

public class StagingPurgeContext {

    private final Map<String, Object> context = new HashMap<>();

    public Object getContextValue(String key) {
        return context.get(key);
    }

    public void putContextValue(String key, Object value) {
        context.put(key, value);
    }
}
