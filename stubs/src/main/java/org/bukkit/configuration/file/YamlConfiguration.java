// Stand-in for the Bukkit API (no registry serves it): only the members BoneAntiCheat, bStats and XSeries call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    public YamlConfigurationOptions options() { return options; }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        // Unlike Bukkit, whose line width defaults to 80, long values are kept on one line here.
        dumper.setWidth(4096);
        dumper.setAllowUnicode(true);
        Map<String, Object> values = valuesToSave();
        String body = values.isEmpty() ? "" : new Yaml(new Representer(dumper), dumper).dump(values);
        StringBuilder out = new StringBuilder();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            out.append('\n');
        }
        return out.append(body).toString();
    }

    void loadFromText(String contents) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        root.clear();
        if (data instanceof Map) ((Map<?, ?>) data).forEach((k, v) -> root.put(String.valueOf(k), normalize(v)));
        else if (data != null) throw new IllegalArgumentException("Top level is not a map");
    }

    /** A missing file gives an empty configuration; an unreadable one is reported and gives an empty one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromText(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (NoSuchFileException ignored) {
        } catch (IOException | RuntimeException e) {
            report("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) != -1; ) text.append(buffer, 0, n);
            config.loadFromText(text.toString());
        } catch (IOException | RuntimeException e) {
            report("Cannot load configuration from stream: " + e);
        }
        return config;
    }

    private static void report(String message) {
        // Bukkit logs these at SEVERE through its logger; here the text goes to the console
        // sender, or to standard error while no server is set.
        if (Bukkit.getServer() != null) Bukkit.getConsoleSender().sendMessage("[SEVERE] " + message);
        else System.err.println(message);
    }
}
