package com.ixverex.anticheat.punishment;

import java.util.UUID;

/**
 * A new punishment takes its start time at construction, so the duration counts from when it is
 * created; a restored one keeps the start time it was saved with.
 */
public class Punishment {

    private final UUID playerId;
    private final String playerName;
    private final PunishmentType type;
    private final String reason;
    private final long timestamp;
    private final long duration;
    private final String issuer;

    public Punishment(UUID playerId, String playerName, PunishmentType type, 
                     String reason, long duration, String issuer) {
        this(playerId, playerName, type, reason, System.currentTimeMillis(), duration, issuer);
    }

    /**
     * Restores a saved punishment, so its duration still counts from its first start time.
     */
    public Punishment(UUID playerId, String playerName, PunishmentType type,
                     String reason, long timestamp, long duration, String issuer) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.type = type;
        this.reason = reason;
        this.timestamp = timestamp;
        this.duration = duration;
        this.issuer = issuer;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public PunishmentType getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public String getIssuer() {
        return issuer;
    }

    /**
     * A duration of -1 means permanent. Otherwise the punishment is active until timestamp +
     * duration; for example, 3_600_000 ms ends one hour after creation. A duration of 0 is never
     * active.
     */
    public boolean isActive() {
        if (duration == -1) {
            return true;
        }
        return System.currentTimeMillis() < (timestamp + duration);
    }

    public boolean isPermanent() {
        return duration == -1;
    }

    /**
     * Returns -1 for permanent. Otherwise the remaining milliseconds are clamped at 0, so expired
     * records never report negative time.
     */
    public long getTimeRemaining() {
        if (isPermanent()) {
            return -1;
        }

        long remaining = (timestamp + duration) - System.currentTimeMillis();
        return Math.max(0, remaining);
    }
}
