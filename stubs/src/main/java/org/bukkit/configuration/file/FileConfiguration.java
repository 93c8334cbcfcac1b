// Stand-in for Bukkit's FileConfiguration: a YAML file read with snakeyaml, dotted paths.
package org.bukkit.configuration.file;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private Object root;

    public FileConfiguration(String file) {
        try (Reader r = new FileReader(file)) {
            root = new Yaml().load(r);
        } catch (IOException e) {
            root = null;
        }
    }

    private Object get(String path) {
        Object o = root;
        for (String key : path.split("\\.")) o = o instanceof Map<?, ?> m ? m.get(key) : null;
        return o;
    }

    /**
     * Without a default this stub gives null, while Bukkit falls back to the configuration's
     * defaults section.
     */
    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object o = get(path);
        return o == null ? def : o.toString();
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
}
