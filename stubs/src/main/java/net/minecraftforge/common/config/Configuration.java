// Stand-in for Forge 1.12.2's Configuration, see README: Forge's cfg format, categories of
// B:/I: entries, each with its comment above it.
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration {
    private final File file;
    private final Map<String, String> loaded = new HashMap<String, String>();
    private final Map<String, Map<String, String[]>> categories = new LinkedHashMap<String, Map<String, String[]>>();
    private boolean changed;

    public Configuration(File file) { this.file = file; }

    public void load() {
        if (!file.exists()) return;
        try {
            String category = null;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                // Reads only flat categories of one-line entries; Forge also reads nested
                // categories, quoted names and lists.
                if (line.endsWith("{")) category = line.substring(0, line.length() - 1).trim();
                else if (line.equals("}")) category = null;
                else if (category != null && line.length() > 2 && line.charAt(1) == ':' && line.contains("="))
                    loaded.put(category + "." + line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        String value = get(category, "B:" + name, String.valueOf(defaultValue), comment);
        return "true".equalsIgnoreCase(value) || (!"false".equalsIgnoreCase(value) && defaultValue);
    }

    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue, String comment) {
        String value = get(category, "I:" + name, String.valueOf(defaultValue), comment + " [range: " + minValue + " ~ " + maxValue + ", default: " + defaultValue + "]");
        try {
            return Math.max(minValue, Math.min(maxValue, Integer.parseInt(value.trim())));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private String get(String category, String key, String defaultValue, String comment) {
        String value = loaded.get(category + "." + key);
        if (value == null) { value = defaultValue; changed = true; }
        categories.computeIfAbsent(category, c -> new LinkedHashMap<String, String[]>()).put(key, new String[] {value, comment});
        return value;
    }

    public boolean hasChanged() { return changed; }

    /**
     * Writes only entries requested since load, so loaded entries not asked for again are lost,
     * whereas Forge keeps every property it read.
     */
    public void save() {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
            out.println("# Configuration file");
            for (Map.Entry<String, Map<String, String[]>> category : categories.entrySet()) {
                out.println();
                out.println(category.getKey() + " {");
                for (Map.Entry<String, String[]> entry : category.getValue().entrySet()) {
                    out.println("    # " + entry.getValue()[1]);
                    out.println("    " + entry.getKey() + "=" + entry.getValue()[0]);
                    out.println();
                }
                out.println("}");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        changed = false;
    }
}
