// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }

    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    /** The player is not connected yet, so only the event knows the address. */
    public PlayerLoginEvent(Player player, InetAddress address) {
        super(player);
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
