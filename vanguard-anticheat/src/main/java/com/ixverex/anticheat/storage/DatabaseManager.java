/*
 * Opens one SQLite connection to a database file under the plugin folder, creates the moderation
 * and anticheat tables on it, and hands that connection and the table names to other code. connect
 * must run before initializeTables, which uses the connection field directly, and disconnect
 * closes it. Every table is created with CREATE TABLE IF NOT EXISTS, so initializeTables can run
 * on each start without touching existing rows, but it also leaves an existing table's columns as
 * they were. The getters expose the shared connection and table names so other code can query the
 * same schema.
 */
package com.ixverex.anticheat.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DatabaseManager {

    /**
     * Single connection shared by every caller through getConnection; it is null until connect
     * succeeds, so initializeTables or any caller using it before then hits a
     * NullPointerException.
     */
    private Connection connection;

    /**
     * Table names are concatenated straight into the SQL text because JDBC parameters can bind
     * only values, not identifiers.
     */
    private final String BANS_TABLE = "vanguard_bans";
    private final String MUTES_TABLE = "vanguard_mutes";
    private final String ALERTS_TABLE = "vanguard_alerts";
    private final String WARNINGS_TABLE = "vanguard_warnings";
    private final String IP_HISTORY_TABLE = "vanguard_ip_history";
    private final String CHAT_SETTINGS_TABLE = "vanguard_chat_settings";
    private final String LOCKDOWN_TABLE = "vanguard_lockdown";
    private final String FREEZE_TABLE = "vanguard_freeze";
    private final String VERBOSE_SETTINGS_TABLE = "vanguard_verbose_settings";
    private final String JUDGEMENT_DAY_TABLE = "vanguard_judgement_day";
    private final String VIOLATION_LOGS_TABLE = "vanguard_violation_logs";

    /**
     * Must run after connect. Creates the eleven tables in turn on the one connection; a
     * SQLException from any statement ends the method, so tables before it exist and tables after
     * it are not created.
     */
    public void initializeTables() throws SQLException {
        // player and banner are VARCHAR(36), the length of a hyphenated UUID string, and ip is
        // VARCHAR(45), room for the longest IPv6 text form; SQLite does not enforce these lengths.
        // INTEGER PRIMARY KEY makes id an alias of the rowid, so it is filled in when an insert
        // omits it. expires has neither NOT NULL nor a default, so an insert without it stores
        // NULL, and server_scope falls back to '*'.
        PreparedStatement ps = connection.prepareStatement(
            "CREATE TABLE IF NOT EXISTS " + BANS_TABLE + " (" +
                "id INTEGER PRIMARY KEY," +
                "player VARCHAR(36) NOT NULL," +
                "reason TEXT," +
                "banner VARCHAR(36) NOT NULL," +
                "expires DATETIME," +
                "ip VARCHAR(45)," +
                "silent BOOLEAN DEFAULT FALSE," +
                "server_scope VARCHAR(50) DEFAULT '*'," +
                "created_at DATETIME DEFAULT CURRENT_TIMESTAMP)"
        );
        ps.executeUpdate();

        // Mirrors the bans table column for column, with muter in place of banner.
        ps = connection.prepareStatement(
            "CREATE TABLE IF NOT EXISTS " + MUTES_TABLE + " (" +
                "id INTEGER PRIMARY KEY," +
                "player VARCHAR(36) NOT NULL," +
                "reason TEXT," +
                "muter VARCHAR(36) NOT NULL," +
                "expires DATETIME," +
                "ip VARCHAR(45)," +
                "silent BOOLEAN DEFAULT FALSE," +
                "server_scope VARCHAR(50) DEFAULT '*'," +
                "created_at DATETIME DEFAULT CURRENT_TIMESTAMP)"
        );
        ps.executeUpdate();

        ps = connection.prepareStatement(
            "CREATE TABLE IF NOT EXISTS " + ALERTS_TABLE + " (" +
                "id INTEGER PRIMARY KEY," +
                "player VARCHAR(36) NOT NULL," +
                "alert_type VARCHAR(50) NOT NULL," +
                "description TEXT," +
                "created_at DATETIME DEFAULT CURRENT_TIMESTAMP)"
        );
        ps.executeUpdate();

        ps = connection.prepareStatement(
            "CREATE TABLE IF NOT EXISTS " + WARNINGS_TABLE + " (" +
                "id INTEGER PRIMARY KEY," +
                "player VARCHAR(36) NOT NULL," +
                "reason TEXT," +
                "warner VARCHAR(36) NOT NULL," +
                "created_at DATETIME DEFAULT CURRENT_TIMESTAMP)"
        );
        ps.executeUpdate();

        // No UNIQUE constraint here, so several rows can exist for one player or one player and ip
        // pair; both timestamps take the insert time, and last_seen changes only if other code
        // updates it.
        ps = connection.prepareStatement(
            "CREATE TABLE IF NOT EXISTS " + IP_HISTORY_TABLE + " (" +
                "id INTEGER PRIMARY KEY," +
                "player VARCHAR(36) NOT NULL," +
                "ip VARCHAR(45) NOT NULL," +
                "first_seen DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "last_seen DATETIME DEFAULT CURRENT_TIMESTAMP)"
        );
        ps.executeUpdate();

        // UNIQUE on player keeps one row per player here (per server scope for /mutechat, which
        // keeps the scope in it), and in the freeze, verbose and judgement-day tables; a second
        // plain INSERT for the same player fails.
        ps = connection.prepareStatement(
            "CREATE TABLE IF NOT EXISTS " + CHAT_SETTINGS_TABLE + " (" +
                "id INTEGER PRIMARY KEY," +
                "player VARCHAR(36) NOT NULL UNIQUE," +
                "chat_muted BOOLEAN DEFAULT FALSE," +
                "chat_visible BOOLEAN DEFAULT TRUE," +
                "updated_at DATETIME DEFAULT CURRENT_TIMESTAMP)"
        );
        ps.executeUpdate();

        // This table has no player column and no unique key, so it can hold any number of rows;
        // each defaults to enabled FALSE and server_scope '*'.
        ps = connection.prepareStatement(
            "CREATE TABLE IF NOT EXISTS " + LOCKDOWN_TABLE + " (" +
                "id INTEGER PRIMARY KEY," +
                "enabled BOOLEAN DEFAULT FALSE," +
                "reason TEXT," +
                "activator VARCHAR(36)," +
                "server_scope VARCHAR(50) DEFAULT '*'," +
                "activated_at DATETIME DEFAULT CURRENT_TIMESTAMP)"
        );
        ps.executeUpdate();

        // SQLite has no boolean storage class, so FALSE and TRUE are stored as the integers 0 and
        // 1.
        ps = connection.prepareStatement(
            "CREATE TABLE IF NOT EXISTS " + FREEZE_TABLE + " (" +
                "id INTEGER PRIMARY KEY," +
                "player VARCHAR(36) NOT NULL UNIQUE," +
                "frozen BOOLEAN DEFAULT FALSE," +
                "frozen_by VARCHAR(36)," +
                "frozen_at DATETIME DEFAULT CURRENT_TIMESTAMP)"
        );
        ps.executeUpdate();

        ps = connection.prepareStatement(
            "CREATE TABLE IF NOT EXISTS " + VERBOSE_SETTINGS_TABLE + " (" +
                "id INTEGER PRIMARY KEY," +
                "player VARCHAR(36) NOT NULL UNIQUE," +
                "verbose BOOLEAN DEFAULT FALSE," +
                "updated_at DATETIME DEFAULT CURRENT_TIMESTAMP)"
        );
        ps.executeUpdate();

        ps = connection.prepareStatement(
            "CREATE TABLE IF NOT EXISTS " + JUDGEMENT_DAY_TABLE + " (" +
                "id INTEGER PRIMARY KEY," +
                "player VARCHAR(36) NOT NULL UNIQUE," +
                "added_by VARCHAR(36)," +
                "added_at DATETIME DEFAULT CURRENT_TIMESTAMP)"
        );
        ps.executeUpdate();

        // Rows inserted without a level or server get violation_level 1 and server 'main'.
        ps = connection.prepareStatement(
            "CREATE TABLE IF NOT EXISTS " + VIOLATION_LOGS_TABLE + " (" +
                "id INTEGER PRIMARY KEY," +
                "player VARCHAR(36) NOT NULL," +
                "check_name VARCHAR(50) NOT NULL," +
                "violation_level INTEGER DEFAULT 1," +
                "description TEXT," +
                "server VARCHAR(50) DEFAULT 'main'," +
                "created_at DATETIME DEFAULT CURRENT_TIMESTAMP)"
        );
        ps.executeUpdate();
    }

    public void connect() throws SQLException {
        try {
            // Loading the driver class by name registers it with DriverManager before the
            // jdbc:sqlite URL is resolved.
            Class.forName("org.sqlite.JDBC");
            String databasePath = "plugins/VanguardAnticheat/database.db";
            new File("plugins/VanguardAnticheat").mkdirs();
            // SQLite creates the database file on first connect but not its parent folder, so the
            // folder must exist first; mkdirs simply returns false when it already does. The path
            // is relative to the server's working directory. Dates are stored as text, so they
            // compare with datetime('now') and CURRENT_TIMESTAMP.
            connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath + "?date_class=TEXT");
        } catch (ClassNotFoundException e) {
            // Wrapping leaves SQLException as the method's only checked exception and keeps the
            // missing class as its cause.
            throw new SQLException("SQLite JDBC driver not found", e);
        }
    }

    /**
     * The null check lets this run when connect never succeeded; a failure to close is only
     * printed, so the caller sees no exception.
     */
    public void disconnect() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the same connection on every call, or null before connect, so callers share it
     * rather than opening their own.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Getters exist for eight of the table names; the bans, mutes and alerts names are private and
     * used only inside this class.
     */
    public String getWarningsTable() {
        return WARNINGS_TABLE;
    }

    public String getIPHistoryTable() {
        return IP_HISTORY_TABLE;
    }

    public String getChatSettingsTable() {
        return CHAT_SETTINGS_TABLE;
    }

    public String getLockdownTable() {
        return LOCKDOWN_TABLE;
    }

    public String getFreezeTable() {
        return FREEZE_TABLE;
    }

    public String getVerboseSettingsTable() {
        return VERBOSE_SETTINGS_TABLE;
    }

    public String getJudgementDayTable() {
        return JUDGEMENT_DAY_TABLE;
    }

    public String getViolationLogsTable() {
        return VIOLATION_LOGS_TABLE;
    }
}
