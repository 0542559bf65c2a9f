/*
 * Kinds of punishment; a record's kind decides which queries see it.
 */
package com.ixverex.anticheat.punishment;

public enum PunishmentType {
    BAN,
    IP_BAN,
    MUTE,
    WARN
}
