// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration: string keys in insertion order, dotted paths, nested sections, and
 * the root's defaults answering for missing values.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** The root section; only a Configuration may call this. */
    protected MemorySection() {
        // Bukkit throws an IllegalStateException for a root that is not a Configuration, while
        // this cast fails with a ClassCastException.
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    private String rootPath(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(rootPath(path));
    }

    private ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        Object section = fullPath.isEmpty() ? defaults : defaults.get(fullPath);
        return section instanceof ConfigurationSection ? (ConfigurationSection) section : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        addKeys(keys, this, "", deep);
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                keys.addAll(defaults.getKeys(deep));
            }
        }
        return keys;
    }

    private static void addKeys(Set<String> keys, MemorySection section, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                addKeys(keys, (MemorySection) entry.getValue(), prefix + entry.getKey() + ".", true);
            }
        }
    }

    /** The values as nested maps (sections become maps), with the defaults when copyDefaults is on. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.put(entry.getKey(), plain(entry.getValue()));
        }
        if (root.options().copyDefaults() && getDefaultSection() instanceof MemorySection) {
            for (Map.Entry<String, Object> entry : ((MemorySection) getDefaultSection()).map.entrySet()) {
                if (!out.containsKey(entry.getKey())) {
                    out.put(entry.getKey(), plain(entry.getValue()));
                }
            }
        }
        return out;
    }

    private static Object plain(Object value) {
        return value instanceof MemorySection ? ((MemorySection) value).toMap() : value;
    }

    @Override
    public boolean isSet(String path) {
        return (root.options().copyDefaults() ? get(path) : get(path, null)) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        int start = 0;
        int dot;
        // Paths here always split on '.', while Bukkit splits on the configurable
        // options().pathSeparator().
        while ((dot = path.indexOf('.', start)) != -1) {
            Object child = section.map.get(path.substring(start, dot));
            if (!(child instanceof MemorySection)) {
                return def;
            }
            section = (MemorySection) child;
            start = dot + 1;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String key = path.substring(start, dot);
            Object child = section.map.get(key);
            if (!(child instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                child = section.createSection(key);
            }
            section = (MemorySection) child;
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map) {
            section.createSection(key, (Map<?, ?>) value);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String key = path.substring(start, dot);
            Object child = section.map.get(key);
            section = child instanceof MemorySection ? (MemorySection) child : (MemorySection) section.createSection(key);
            start = dot + 1;
        }
        String key = path.substring(start);
        MemorySection created = new MemorySection(section, key);
        section.map.put(key, created);
        return created;
    }

    /** A new section at path holding the map's entries; keys become strings, maps become sections. */
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            section.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        return section;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object element : (List<?>) value) {
                // Any non-null element is kept through toString here, while Bukkit keeps only
                // strings and primitive wrappers, so nested maps or lists are dropped there.
                if (element != null) {
                    list.add(element.toString());
                }
            }
        }
        return list;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (root.getDefaults() == null) {
            root.setDefaults(new MemoryConfiguration());
        }
        root.getDefaults().set(rootPath(path), value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
