package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

/**
 * Handles /unmute: ends every active mute stored under the given name by setting its expiry to
 * now. The rows are kept, so /history still shows them. The player does not need to be online.
 */
public class UnmuteCommand extends UnbanCommand {
    
    public UnmuteCommand(VanguardAnticheat plugin) {
        super(plugin, "vanguard_mutes", "unmute", "muted");
    }
}
