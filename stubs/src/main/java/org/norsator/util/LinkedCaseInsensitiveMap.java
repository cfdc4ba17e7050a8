// Stand-in for the host engine's insertion-ordered map whose String keys ignore case.
package org.norsator.util;

import java.util.LinkedHashMap;
import java.util.Locale;

public class LinkedCaseInsensitiveMap<T> extends LinkedHashMap<String, T> {

    private static final long serialVersionUID = 1L;

    private final java.util.Map<String, String> caseInsensitiveKeys = new java.util.HashMap<>();

    public LinkedCaseInsensitiveMap() {
    }

    private static String lower(Object key) {
        return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : null;
    }

    @Override
    public T put(String key, T value) {
        String old = caseInsensitiveKeys.put(lower(key), key);
        T oldValue = null;
        if (old != null && !old.equals(key)) {
            oldValue = super.remove(old);
        }
        T previous = super.put(key, value);
        return previous != null ? previous : oldValue;
    }

    @Override
    public void putAll(java.util.Map<? extends String, ? extends T> map) {
        for (java.util.Map.Entry<? extends String, ? extends T> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public boolean containsKey(Object key) {
        return key instanceof String && caseInsensitiveKeys.containsKey(lower(key));
    }

    @Override
    public T get(Object key) {
        String real = key instanceof String ? caseInsensitiveKeys.get(lower(key)) : null;
        return real != null ? super.get(real) : null;
    }

    @Override
    public T getOrDefault(Object key, T defaultValue) {
        return containsKey(key) ? get(key) : defaultValue;
    }

    @Override
    public T remove(Object key) {
        String real = key instanceof String ? caseInsensitiveKeys.remove(lower(key)) : null;
        return real != null ? super.remove(real) : null;
    }

    @Override
    public void clear() {
        caseInsensitiveKeys.clear();
        super.clear();
    }
}
