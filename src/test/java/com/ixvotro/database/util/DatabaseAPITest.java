/*
 * Runs the plug-in's enable step against config.yml files on disk and checks what it writes back,
 * what it logs and which connections DatabaseAPI.getMySQLConnection then returns. The first test
 * deletes the file so the default config is written; the second writes three entries (valid, wrong
 * password, missing details) and then enables again from the saved file. Both tests share the one
 * config file and the static lookup, so each starts by deleting or replacing the file.
 */
package com.ixvotro.database.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.Test;

public class DatabaseAPITest {

    /**
     * Reads config.yml straight from disk, so the assertions see what was saved rather than the
     * plug-in's in-memory config; a missing PluginConnections section makes this throw
     * NullPointerException.
     */
    private static ConfigurationSection savedEntry(String key) throws IOException {
        return FileConfiguration.load(TestServer.CONFIG).getConfigurationSection("PluginConnections").getConfigurationSection(key);
    }

    @Test
    public void firstStartWritesTheDefaultConfigAndWarnsAboutTheSample() throws IOException {
        Files.deleteIfExists(TestServer.CONFIG.toPath());
        // Passing null leaves the file as it is, here absent.
        List<String> log = TestServer.enable(null);
        assertTrue(log.contains("Please replace the sample database details in the config.yml file"));
        // The sample entry is expected to keep its plain password and get no connection.
        assertEquals("password", savedEntry("PluginName").getString("password"));
        assertNull(DatabaseAPI.getMySQLConnection("PluginName"));
    }

    @Test
    public void entriesAreEncryptedAndRegisteredOrLeftOutAndConnectAgainAfterARestart() throws IOException {
        List<String> log = TestServer.enable("debug: false\nPluginConnections:\n" + TestServer.entry("EnabledPlugin", TestServer.PASSWORD)
                + TestServer.entry("WrongPasswordPlugin", "wrong") + "  MissingDetailPlugin:\n    host: " + TestServer.HOST + "\n");
        ConfigurationSection saved = savedEntry("EnabledPlugin");
        // The plain password is expected to be blanked to "" and its encrypted form stored under
        // passwordEncrypted, which decrypts with the shared encrypter back to the original.
        assertEquals("", saved.getString("password"));
        assertEquals(TestServer.PASSWORD, DatabaseAPI.encrypter.decrypt(saved.getString("passwordEncrypted")));
        MySQLConnection connection = DatabaseAPI.getMySQLConnection("EnabledPlugin");
        assertNotNull(connection);
        // The lambda is a Plugin whose getName returns the key, and lookup by plug-in must give
        // the same instance as lookup by name.
        assertSame(connection, DatabaseAPI.getMySQLConnection(() -> "EnabledPlugin"));
        assertNull(DatabaseAPI.getMySQLConnection("WrongPasswordPlugin"));
        assertTrue(log.contains("Please enter valid connection details for WrongPasswordPlugin into the config.yml file"));
        assertNull(DatabaseAPI.getMySQLConnection("MissingDetailPlugin"));
        assertTrue(log.contains("Please enter database details for MissingDetailPlugin into the config.yml file"));

        //A restart reads the saved file, keeps its password and registers a new connection
        TestServer.enable(null);
        // The restart must reuse the stored ciphertext, since a new encryption would differ:
        // encrypt draws a fresh random IV each time.
        assertEquals(saved.getString("passwordEncrypted"), savedEntry("EnabledPlugin").getString("passwordEncrypted"));
        assertNotNull(DatabaseAPI.getMySQLConnection("EnabledPlugin"));
        assertNotSame(connection, DatabaseAPI.getMySQLConnection("EnabledPlugin"));
    }
}
