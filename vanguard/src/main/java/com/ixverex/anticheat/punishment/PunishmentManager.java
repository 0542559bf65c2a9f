/*
 * Keeps bans, IP bans, mutes and warnings in memory and mirrors them to punishments.yml in the
 * plugin's data folder. Player records sit in lists keyed by UUID and IP records in lists keyed by
 * address string. Each add or remove rewrites the whole file through saveData, and the constructor
 * loads the file before anything can query. The ban and mute queries count only records whose
 * isActive is true, so expired ones stay on file as history. The class also turns duration text
 * into milliseconds and back for commands and messages.
 */
package com.ixverex.anticheat.punishment;

import com.ixverex.anticheat.Vanguard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PunishmentManager {

    private final Vanguard plugin;
    /**
     * The lists are CopyOnWriteArrayList, so a stream over one iterates a snapshot even if the
     * list changes meanwhile.
     */
    private final Map<UUID, List<Punishment>> punishments;
    private final Map<String, List<Punishment>> ipPunishments;
    private final File dataFile;
    /**
     * Holds the loaded YAML; saveData replaces its punishments key with the full current set
     * before writing.
     */
    private FileConfiguration dataConfig;

    public PunishmentManager(Vanguard plugin) {
        this.plugin = plugin;
        this.punishments = new ConcurrentHashMap<>();
        this.ipPunishments = new ConcurrentHashMap<>();
        this.dataFile = new File(plugin.getDataFolder(), "punishments.yml");
        loadData();
    }

    public void addPunishment(Punishment punishment) {
        UUID playerId = punishment.getPlayerId();
        // putIfAbsent leaves an existing list in place, so the new record is appended to the
        // player's history.
        punishments.putIfAbsent(playerId, new CopyOnWriteArrayList<>());
        punishments.get(playerId).add(punishment);
        saveData();
    }

    public void addIPPunishment(String ip, Punishment punishment) {
        ipPunishments.putIfAbsent(ip, new CopyOnWriteArrayList<>());
        ipPunishments.get(ip).add(punishment);
        saveData();
    }

    public boolean isBanned(UUID playerId) {
        List<Punishment> playerPunishments = punishments.get(playerId);
        if (playerPunishments == null) return false;

        // Only BAN records count here; IP bans are looked up separately by address.
        return playerPunishments.stream()
            .filter(p -> p.getType() == PunishmentType.BAN)
            .anyMatch(Punishment::isActive);
    }

    public boolean isIPBanned(String ip) {
        List<Punishment> ipBans = ipPunishments.get(ip);
        if (ipBans == null) return false;

        return ipBans.stream()
            .filter(p -> p.getType() == PunishmentType.IP_BAN)
            .anyMatch(Punishment::isActive);
    }

    public boolean isMuted(UUID playerId) {
        List<Punishment> playerPunishments = punishments.get(playerId);
        if (playerPunishments == null) return false;

        return playerPunishments.stream()
            .filter(p -> p.getType() == PunishmentType.MUTE)
            .anyMatch(Punishment::isActive);
    }

    public Punishment getActiveBan(UUID playerId) {
        List<Punishment> playerPunishments = punishments.get(playerId);
        if (playerPunishments == null) return null;

        // When several bans are active, the one added earliest is returned, since findFirst
        // follows list order.
        return playerPunishments.stream()
            .filter(p -> p.getType() == PunishmentType.BAN && p.isActive())
            .findFirst()
            .orElse(null);
    }

    public Punishment getActiveIPBan(String ip) {
        List<Punishment> ipBans = ipPunishments.get(ip);
        if (ipBans == null) return null;

        return ipBans.stream()
            .filter(p -> p.getType() == PunishmentType.IP_BAN && p.isActive())
            .findFirst()
            .orElse(null);
    }

    public Punishment getActiveMute(UUID playerId) {
        List<Punishment> playerPunishments = punishments.get(playerId);
        if (playerPunishments == null) return null;

        return playerPunishments.stream()
            .filter(p -> p.getType() == PunishmentType.MUTE && p.isActive())
            .findFirst()
            .orElse(null);
    }

    /**
     * Warnings are returned whether or not they have expired, in a new list.
     */
    public List<Punishment> getWarnings(UUID playerId) {
        List<Punishment> playerPunishments = punishments.get(playerId);
        if (playerPunishments == null) return new ArrayList<>();

        return playerPunishments.stream()
            .filter(p -> p.getType() == PunishmentType.WARN)
            .collect(Collectors.toList());
    }

    public void removeBan(UUID playerId) {
        List<Punishment> playerPunishments = punishments.get(playerId);
        if (playerPunishments != null) {
            // Only active bans are removed, so expired ones stay in the history. The file is saved
            // only when the player has a list.
            playerPunishments.removeIf(p -> p.getType() == PunishmentType.BAN && p.isActive());
            saveData();
        }
    }

    public void removeIPBan(String ip) {
        List<Punishment> ipBans = ipPunishments.get(ip);
        if (ipBans != null) {
            ipBans.removeIf(p -> p.getType() == PunishmentType.IP_BAN && p.isActive());
            saveData();
        }
    }

    public void removeMute(UUID playerId) {
        List<Punishment> playerPunishments = punishments.get(playerId);
        if (playerPunishments != null) {
            playerPunishments.removeIf(p -> p.getType() == PunishmentType.MUTE && p.isActive());
            saveData();
        }
    }

    public String getPlayerIP(Player player) {
        return player.getAddress().getAddress().getHostAddress();
    }

    /**
     * Matches on the same host-address text that getPlayerIP produces, so the given string must
     * use that form to find anyone.
     */
    public List<Player> getPlayersWithIP(String ip) {
        return Bukkit.getOnlinePlayers().stream()
            .filter(p -> getPlayerIP(p).equals(ip))
            .collect(Collectors.toList());
    }

    /**
     * Reads a number followed by one unit letter, in either case: s, m (minutes), h, d or w. For
     * example, "2h" gives 2 × 3,600,000 = 7,200,000 ms. "permanent", "perm", an unknown unit and
     * text that fails to parse all give -1.
     */
    public long parseDuration(String duration) {
        if (duration.equalsIgnoreCase("permanent") || duration.equalsIgnoreCase("perm")) {
            return -1;
        }

        try {
            char unit = duration.charAt(duration.length() - 1);
            int amount = Integer.parseInt(duration.substring(0, duration.length() - 1));

            switch (Character.toLowerCase(unit)) {
                // The 1000L factor makes the product a long, so large amounts do not wrap at int
                // range.
                case 's': return amount * 1000L;
                case 'm': return amount * 1000L * 60;
                case 'h': return amount * 1000L * 60 * 60;
                case 'd': return amount * 1000L * 60 * 60 * 24;
                case 'w': return amount * 1000L * 60 * 60 * 24 * 7;
                default: return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Shows only the largest whole unit and drops the rest. For example, 90,000 ms is 90 s, which
     * is 1 minute, so it reads "1m", and 10 days reads "1w". -1 is shown as "Permanent".
     */
    public String formatDuration(long millis) {
        if (millis == -1) {
            return "Permanent";
        }

        long seconds = millis / 1000;
        if (seconds < 60) return seconds + "s";

        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m";

        long hours = minutes / 60;
        if (hours < 24) return hours + "h";

        long days = hours / 24;
        if (days < 7) return days + "d";

        long weeks = days / 7;
        return weeks + "w";
    }

    private void loadData() {
        // A missing file and its folders are created empty, so loading yields no records. A
        // failure here is only logged, and loading goes on.
        if (!dataFile.exists()) {
            try {
                dataFile.getParentFile().mkdirs();
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to create punishments.yml: " + e.getMessage());
            }
        }

        dataConfig = YamlConfiguration.loadConfiguration(dataFile);

        // One list holds every record; an IP punishment carries its address in "ip", since an
        // address holds dots and so cannot be a path key.
        for (Map<?, ?> entry : dataConfig.getMapList("punishments")) {
            Object uuid = entry.get("uuid");
            Punishment punishment = new Punishment(uuid == null ? null : UUID.fromString(uuid.toString()),
                (String) entry.get("name"), PunishmentType.valueOf((String) entry.get("type")),
                (String) entry.get("reason"), ((Number) entry.get("timestamp")).longValue(),
                ((Number) entry.get("duration")).longValue(), (String) entry.get("issuer"));
            // The presence of "ip" decides which map a record goes back into, mirroring how
            // toEntry wrote it.
            if (entry.get("ip") != null) {
                ipPunishments.computeIfAbsent((String) entry.get("ip"), k -> new CopyOnWriteArrayList<>()).add(punishment);
            } else {
                punishments.computeIfAbsent(punishment.getPlayerId(), k -> new CopyOnWriteArrayList<>()).add(punishment);
            }
        }
    }

    /**
     * The UUID is left out when absent, and "ip" is added only for IP records, which is the key
     * loadData checks.
     */
    private Map<String, Object> toEntry(Punishment punishment, String ip) {
        Map<String, Object> entry = new LinkedHashMap<>();
        if (punishment.getPlayerId() != null) entry.put("uuid", punishment.getPlayerId().toString());
        entry.put("name", punishment.getPlayerName());
        entry.put("type", punishment.getType().name());
        entry.put("reason", punishment.getReason());
        entry.put("timestamp", punishment.getTimestamp());
        entry.put("duration", punishment.getDuration());
        entry.put("issuer", punishment.getIssuer());
        if (ip != null) entry.put("ip", ip);
        return entry;
    }

    private void saveData() {
        List<Map<String, Object>> entries = new ArrayList<>();
        // Player records are written first, then IP records, and the whole list replaces the
        // previous contents on each save.
        punishments.values().forEach(list -> list.forEach(p -> entries.add(toEntry(p, null))));
        ipPunishments.forEach((ip, list) -> list.forEach(p -> entries.add(toEntry(p, ip))));
        dataConfig.set("punishments", entries);
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save punishments.yml: " + e.getMessage());
        }
    }
}
