// Stand-in for the Minecraft server: only the ProtocolLib members the plug-ins call.
package com.comphenix.protocol.wrappers;

public final class EnumWrappers {
    private EnumWrappers() {
    }

    public enum EntityUseAction {
        ATTACK
    }

    public enum PlayerDigType {
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, RELEASE_USE_ITEM
    }
}
