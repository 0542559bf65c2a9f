package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

/**
 * Handles /ipban: permanently bans a raw IP address, stored in both player and ip so that /checkban
 * and /unban find it by the address, and kicks every online player on it. Unless -s was given,
 * holders of vanguard.ipban are told.
 */
public class IPBanCommand extends BanIPCommand {
    
    public IPBanCommand(VanguardAnticheat plugin) {
        super(plugin, "vanguard.ipban", "&cUsage: /ipban [-s] <ip> [reason] [server:*]", "IP banned by administrator");
    }
}
