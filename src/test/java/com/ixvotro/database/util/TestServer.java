package com.ixvotro.database.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Enables the plug-in as the stand-in server does. The test database's details come from
 * DB_HOST, DB_PORT, DB_NAME, DB_USER and DB_PASSWORD, by default this machine's.
 */
class TestServer {
    static final String HOST = setting("DB_HOST", "localhost");
    static final int PORT = Integer.parseInt(setting("DB_PORT", "3306"));
    static final String DATABASE = setting("DB_NAME", "databaseapi_test");
    static final String USERNAME = setting("DB_USER", "databaseapi");
    static final String PASSWORD = setting("DB_PASSWORD", "databaseapi");
    static final File CONFIG = new File("plugins/DatabaseAPI/config.yml");

    private static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value == null ? fallback : value;
    }

    /**
     * Returns a config.yml entry under PluginConnections with the test database's details
     */
    static String entry(String key, String password) {
        return "  " + key + ":\n    host: " + HOST + "\n    port: " + PORT + "\n    database: " + DATABASE
                + "\n    username: " + USERNAME + "\n    password: " + password + "\n";
    }

    /**
     * Writes config.yml, unless config is null, enables a new DatabaseAPI and returns what it logged
     */
    static List<String> enable(String config) throws IOException {
        if (config != null) {
            CONFIG.getParentFile().mkdirs();
            Files.write(CONFIG.toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
        List<String> log = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(new SimpleFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("DatabaseAPI");
        logger.addHandler(handler);
        try {
            new DatabaseAPI().onEnable();
        } finally {
            logger.removeHandler(handler);
        }
        return log;
    }
}
