// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block block;
    private final Block against;
    private final Player player;
    private boolean cancelled;

    /**
     * Unlike Bukkit's, this event has no item in hand and no can-build flag.
     */
    public BlockPlaceEvent(Block block, Block against, Player player) {
        this.block = block;
        this.against = against;
        this.player = player;
    }

    public Block getBlock() {
        return block;
    }

    public Block getBlockAgainst() {
        return against;
    }

    public Player getPlayer() {
        return player;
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
