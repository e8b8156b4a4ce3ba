package utils;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A view of a map whose values may be replaced but whose keys may not be added or removed.
 */
public class UnmodifiableKeySetMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> map;

    private UnmodifiableKeySetMap(Map<K, V> map) {
        this.map = map;
    }

    public static <K, V> Map<K, V> unmodifiableKeySetMap(Map<K, V> map) {
        return new UnmodifiableKeySetMap<K, V>(map);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }

    @Override
    public V put(K key, V value) {
        if (!map.containsKey(key)) {
            throw new UnsupportedOperationException("A key can not be added: " + key);
        }
        return map.put(key, value);
    }
}
