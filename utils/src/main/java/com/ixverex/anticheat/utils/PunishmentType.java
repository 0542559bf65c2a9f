/*
 * Defines the four punishment kinds: ban, mute, kick and warn.
 */
package com.ixverex.anticheat.utils;

public enum PunishmentType {

    BAN,
    MUTE,
    KICK,
    WARN

}
