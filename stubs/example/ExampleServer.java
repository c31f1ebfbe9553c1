/*
 * Stand-in for the server's part, not part of the plug-in: it loads the main class named by
 * plugin.yml and enables it as a Bukkit server does, then acts as the calling plug-in and at
 * the end disables it. It is compiled with the build and left out of the plug-in jar.
 */
package example;

import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import com.ixvotro.database.util.DatabaseAPI;
import com.ixvotro.database.util.MySQLConnection;
import com.ixvotro.database.util.QueryBuilder;

/**
 * Enables DatabaseAPI, then stores each further argument as a row for the plug-in named by the
 * first argument and prints the stored rows
 */
public class ExampleServer {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: ExampleServer <plug-in name> [row ...]");
            System.exit(2);
        }
        //Load the main class of plugin.yml as the server does
        Map<String, Object> description = new Yaml().load(ExampleServer.class.getClassLoader().getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();

        //Act as the calling plug-in
        MySQLConnection connection = DatabaseAPI.getMySQLConnection(args[0]);
        if (connection == null) {
            System.err.println("No database connection is registered for " + args[0]);
            System.exit(1);
        }
        connection.update(connection.createPreparedStatement("CREATE TABLE IF NOT EXISTS example_rows (id INT AUTO_INCREMENT PRIMARY KEY, text VARCHAR(255) NOT NULL)"));
        for (int i = 1; i < args.length; i++) {
            connection.update(QueryBuilder.insert("example_rows", "text", args[i]));
        }
        for (String row : connection.getStringList(QueryBuilder.select("example_rows", "text"))) {
            System.out.println(row);
        }
        plugin.onDisable();
    }
}
