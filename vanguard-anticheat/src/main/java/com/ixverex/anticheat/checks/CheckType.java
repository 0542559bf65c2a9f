package com.ixverex.anticheat.checks;

/**
 * The group a check belongs to, as listed by /vanguard checks.
 */
public enum CheckType {
    COMBAT,
    MOVEMENT,
    PLAYER
}
