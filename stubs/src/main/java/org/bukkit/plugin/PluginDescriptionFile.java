// Stand-in for the Bukkit API (no registry serves it): only the members BoneAntiCheat, bStats and XSeries call.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    /** Reads plugin.yml; name and main are required. */
    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (!(loaded instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map");
        Map<?, ?> map = (Map<?, ?>) loaded;
        // Bukkit throws InvalidDescriptionException here and also requires version and a name of
        // only letters, digits, spaces, '_', '.' or '-'; this stub checks only name and main,
        // throws IllegalArgumentException and lets version default to "".
        if (map.get("name") == null || map.get("main") == null) throw new IllegalArgumentException("plugin.yml needs name and main");
        name = map.get("name").toString();
        main = map.get("main").toString();
        version = map.get("version") == null ? "" : map.get("version").toString();
        depend = new ArrayList<>();
        if (map.get("depend") instanceof List) ((List<?>) map.get("depend")).forEach(d -> depend.add(String.valueOf(d)));
        commands = sections(map.get("commands"));
        permissions = sections(map.get("permissions"));
    }

    private static Map<String, Map<String, Object>> sections(Object raw) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (raw instanceof Map) {
            ((Map<?, ?>) raw).forEach((key, value) -> {
                Map<String, Object> section = new LinkedHashMap<>();
                if (value instanceof Map) ((Map<?, ?>) value).forEach((k, v) -> section.put(String.valueOf(k), v));
                result.put(String.valueOf(key), section);
            });
        }
        return result;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public List<String> getDepend() { return Collections.unmodifiableList(depend); }
    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** Stand-in only (Bukkit returns Permission objects): each declared permission's raw plugin.yml section. */
    public Map<String, Map<String, Object>> getPermissionSections() { return permissions; }
}
