// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player finishes eating or drinking the item in hand; cancelled, it is not consumed. */
public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    public PlayerItemConsumeEvent(Player player) {
        super(player);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
