// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.plugin;

import java.util.Map;

/** The parsed plugin.yml. */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    /**
     * Nothing is checked: a missing name, main or version reads as the text null, where Bukkit
     * rejects such a plugin.yml.
     */
    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("permissions", Map.of());
    }
}
