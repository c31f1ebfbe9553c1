package com.ixvotro.database.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A database API built for developers who do not want to mess with
 * the details of database connections. This API provides alternate
 * methods in a single class that can be used to query the database.
 */
public class DatabaseAPI extends JavaPlugin {
    static Plugin plugin;
    static Logger logger;
    static boolean debug;
    protected static Encrypter encrypter;
    /**
     * Keyed by the config section name, which getMySQLConnection(Plugin) matches against
     * Plugin.getName(). Only connections that opened successfully at enable time are stored.
     */
    private static final HashMap<String, MySQLConnection> pluginConnections = new HashMap<>();
        
    /**
     * Loads plugin and databases
     */
    @Override
    public void onEnable () {
        //Set static variables
        plugin = this;
        logger = getLogger();
        // The seed is the OS user name followed by the working directory. Values stored in
        // passwordEncrypted are tied to the account and directory the server ran from when they
        // were written.
        encrypter = new Encrypter(System.getProperty("user.name") + System.getProperty("user.dir"));
        
        //Load general
        saveDefaultConfig();
        FileConfiguration config = getConfig();
        debug = config.getBoolean("debug");
        
        //Load database connections of all plugins
        boolean resave = false;
        // The loop below expects the config to contain a PluginConnections section; each direct
        // child key names one plugin.
        final ConfigurationSection pluginConns = config.getConfigurationSection("PluginConnections");
        ConfigurationSection section;
        for (String key : pluginConns.getKeys(false)) {
            // Scalar entries under PluginConnections are ignored; only nested sections describe
            // connections.
            if (!pluginConns.isConfigurationSection(key)) {
                continue;
            }
            
            //Skip example connection
            if (key.equals("PluginName")) {
                logger.warning("Please replace the sample database details in the config.yml file");
                continue;
            }
            
            section = pluginConns.getConfigurationSection(key);
            // A plaintext password is moved into passwordEncrypted and the plaintext key is
            // blanked. A blank password is the one left by an earlier start, not a new one. The
            // file is written back once after the loop.
            if (section.isSet("password") && !section.getString("password").isEmpty()) {
                section.set("passwordEncrypted", encrypter.encrypt(section.getString("password")));
                section.set("password", "");
                resave = true;
            }
            // All five keys must be present, or the entry is only warned about and not registered.
            if (section.isSet("passwordEncrypted") 
                    && section.isSet("host") 
                    && section.isSet("port") 
                    && section.isSet("database") 
                    && section.isSet("username")) {
                
                String host = section.getString("host");
                int port = section.getInt("port");
                String database = section.getString("database");
                String username = section.getString("username");
                // This stays in encrypted form. MySQLConnection decrypts it each time it opens a
                // connection.
                String password = section.getString("passwordEncrypted");
                
                MySQLConnection connection = new MySQLConnection(host, port, database, username, password);
                // getConnection() connects immediately, so unreachable or wrong details are caught
                // here and the entry is left out of the map.
                if (connection.getConnection() == null) {
                    logger.log(Level.WARNING, "Please enter valid connection details for {0} into the config.yml file", section.getName());
                } else {
                    pluginConnections.put(section.getName(), connection);
                }
            } else {
                logger.log(Level.WARNING, "Please enter database details for {0} into the config.yml file", section.getName());
            }
        }
        
        // Saving happens at most once, however many plaintext passwords were converted.
        if (resave) {
            saveConfig();
        }
    }
    
    /**
     * Closes the database connections when the server disables or reloads the plugin
     */
    @Override
    public void onDisable() {
        for (MySQLConnection connection : pluginConnections.values()) {
            connection.close();
        }
        pluginConnections.clear();
    }
    
    /**
     * Returns the instance of the MySQLConnection of a plugin if one was used
     * 
     * @param plugin which established the connection
     * @return the connection or null if one was not established
     */
    public static MySQLConnection getMySQLConnection(Plugin plugin) {
        return getMySQLConnection(plugin.getName());
    }
    
    /**
     * Returns the instance of the MySQLConnection of a plugin if one was used
     * 
     * @param pluginName of the plugin which established the connection
     * @return the connection or null if one was not established
     */
    public static MySQLConnection getMySQLConnection(String pluginName) {
        // Returns null for any name without a registered connection, including entries that failed
        // at startup.
        return pluginConnections.get(pluginName);
    }

    /**
     * Standalone printout of the generated SQL. QueryBuilder is purely static, so this needs no
     * server or database.
     */
    public static void main(String[] args) {
        String table = "table";

        String columnOne = "column1";
        String columnTwo = "column2";

        String valueOne = "value1";
        String valueTwo = "value2";

        String[] columns = {columnOne, columnTwo};
        String[] values = {valueOne, valueTwo};

        QueryBuilder.Where where = new QueryBuilder.Where(columnOne, valueOne);
        QueryBuilder.Where andWhere = new QueryBuilder.Where(columnOne, valueOne, columnTwo, valueTwo);
        QueryBuilder.Where andWhere2 = new QueryBuilder.Where(columns, values);

        // Repeating a column back to back makes constructClause emit "column1 IN( ?, ? )" instead
        // of two AND terms.
        QueryBuilder.Where orWhere = new QueryBuilder.Where(new String[]{columnOne, columnOne}, values);

        // Produces "column1 IN( ?, ? ) AND column2 IN( ?, ? )", with the four values bound in that
        // order.
        QueryBuilder.Where andOrWhere = new QueryBuilder.Where(new String[]{columnOne, columnOne, columnTwo, columnTwo}, new String[]{valueOne, valueTwo, valueOne, valueTwo});

        print(QueryBuilder.increment(table, columnTwo, andOrWhere));
        print(QueryBuilder.increment(table, columnOne, 2, andWhere));

        print(QueryBuilder.decrement(table, columnTwo, orWhere));
        print(QueryBuilder.decrement(table, columnOne, 2, andWhere2));

        print(QueryBuilder.insert(table, columnOne, valueOne));
        print(QueryBuilder.insert(table, values));
        print(QueryBuilder.replace(table, values));
        print(QueryBuilder.insert(table, columns, values));
        print(QueryBuilder.replace(table, columns, values));

        print(QueryBuilder.update(table, columnTwo, valueTwo, where));

        print(QueryBuilder.delete(table, andWhere));

        print(QueryBuilder.select(table, columnOne, columnTwo));
        print(QueryBuilder.select(table, columnTwo, andOrWhere));
        print(QueryBuilder.select(table, columnTwo, andWhere2, QueryBuilder.Clause.orderBy(columnTwo)));
        print(QueryBuilder.select(table, columnTwo, orWhere, QueryBuilder.Clause.limit(10)));
        print(QueryBuilder.select(table, columnTwo, where, QueryBuilder.Clause.orderBy(columnTwo, true)));
        print(QueryBuilder.select(table, columnOne, where, QueryBuilder.Clause.orderBy(columnOne, false)));
    }

    public static void print(Query query) {
        String printMessage = query.getQueryString();

        if (query.getQueryValues() != null) {
            printMessage += " <- " + Arrays.toString(query.getQueryValues());
        }
        System.out.println(printMessage);
        // The sample values only appear in the SQL text if they were concatenated rather than
        // bound as parameters.
        if (query.getQueryString().contains("value")) {
            System.out.println("WARNING - SQL Injection vulnerability");
        }
        // The number of ? placeholders must equal the number of bound values; a null values array
        // counts as zero.
        if (StringUtils.countMatches(query.getQueryString(), "?") != (query.getQueryValues() == null ? 0 : query.getQueryValues().length)) {
            System.out.println("WARNING - Invalid number of passed values");
        }
    }
}
