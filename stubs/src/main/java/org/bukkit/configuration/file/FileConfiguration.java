// Stand-in for the Bukkit API (no registry serves it): only the members BoneAntiCheat, bStats and XSeries call.
// Values live in nested maps and are reached by dotted paths ("a.b.c"); defaults are a second such tree.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FileConfiguration {
    protected final Map<String, Object> root = new LinkedHashMap<>();
    protected Map<String, Object> defaults;
    boolean copyDefaults;
    String header = "";

    public Object get(String path) {
        Object value = find(root, path);
        // An empty path looks up the key "" and so usually gives null, unlike Bukkit, which
        // answers the section itself. A nested section comes back here as a plain Map, not as a
        // ConfigurationSection.
        return value != null || defaults == null ? value : find(defaults, path);
    }

    public void set(String path, Object value) { put(root, path, value); }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new LinkedHashMap<>();
        put(defaults, path, value);
    }

    public boolean contains(String path) { return get(path) != null; }

    public boolean isSet(String path) {
        return find(root, path) != null || (copyDefaults && defaults != null && find(defaults, path) != null);
    }

    /** Paths of this configuration (not of its defaults); deep also lists the nested paths. */
    public Set<String> getKeys(boolean deep) {
        // Unlike Bukkit, which also adds the keys of the defaults when copyDefaults is on, only
        // the stored values are listed here.
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(root, "", deep, keys);
        return keys;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object val = get(path);
        // Only text, numbers, booleans and characters are converted, so a list or map gives def
        // here, unlike Bukkit, which gives the toString of any non-null value.
        return val instanceof String || val instanceof Number || val instanceof Boolean || val instanceof Character ? val.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) {
        Object val = get(path);
        return val instanceof Number ? ((Number) val).intValue() : def;
    }

    public long getLong(String path) { return getLong(path, 0L); }

    public long getLong(String path, long def) {
        Object val = get(path);
        return val instanceof Number ? ((Number) val).longValue() : def;
    }

    public double getDouble(String path) { return getDouble(path, 0.0); }

    public double getDouble(String path, double def) {
        Object val = get(path);
        return val instanceof Number ? ((Number) val).doubleValue() : def;
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) {
        Object val = get(path);
        return val instanceof Boolean ? (Boolean) val : def;
    }

    /** Always a new mutable list; entries that are not text, numbers or booleans are skipped. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        Object val = get(path);
        if (val instanceof List) {
            for (Object o : (List<?>) val) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) result.add(o.toString());
            }
        }
        return result;
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** What save writes: the values, over the defaults when copyDefaults is on. */
    protected Map<String, Object> valuesToSave() {
        if (!copyDefaults || defaults == null) return root;
        Map<String, Object> merged = deepCopy(defaults);
        merge(merged, root);
        return merged;
    }

    @SuppressWarnings("unchecked")
    private static Object find(Map<String, Object> map, String path) {
        Object current = map;
        for (String part : path.split("\\.", -1)) {
            if (!(current instanceof Map)) return null;
            current = ((Map<String, Object>) current).get(part);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> map, String path, Object value) {
        String[] parts = path.split("\\.", -1);
        Map<String, Object> current = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        if (value == null) current.remove(parts[parts.length - 1]);
        else current.put(parts[parts.length - 1], value instanceof Map ? normalize(value) : value);
    }

    /** Copies loaded YAML data with every map key turned into text. */
    static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> copy.put(String.valueOf(k), normalize(v)));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object o : (List<?>) value) copy.add(normalize(o));
            return copy;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepCopy(Map<String, Object> map) { return (Map<String, Object>) normalize(map); }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> source) {
        source.forEach((k, v) -> {
            if (v instanceof Map && target.get(k) instanceof Map) merge((Map<String, Object>) target.get(k), (Map<String, Object>) v);
            else target.put(k, normalize(v));
        });
    }

    @SuppressWarnings("unchecked")
    private static void collectKeys(Map<String, Object> map, String prefix, boolean deep, Set<String> keys) {
        map.forEach((k, v) -> {
            keys.add(prefix + k);
            if (deep && v instanceof Map) collectKeys((Map<String, Object>) v, prefix + k + ".", true, keys);
        });
    }
}
