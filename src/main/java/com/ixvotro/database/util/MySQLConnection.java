package com.ixvotro.database.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Represents a connection to a MySQL database
 */
public class MySQLConnection {
    private final String url;
    private final String username;
    /**
     * Holds the encrypted password; it is decrypted only inside refresh().
     */
    private final String password;
    /**
     * Opened lazily by refresh(). It is null before the first attempt, after close(), and after a
     * failed attempt.
     */
    private Connection con = null;
    
    public MySQLConnection(String host, int port, String database, String username, String password) {
        url = "jdbc:mysql://" + host + ':' + port + '/' + database;
        this.username = username;
        this.password = password;
    }
    
    /**
     * Returns the connection to the database
     * 
     * @return the connections
     */
    public synchronized Connection getConnection() {
        // Returns null when connecting fails; the cause is logged by refresh().
        refresh();
        return con;
    }
    
    /**
     * Closes the connection to the database
     * 
     * @return true if the connection was closed without error
     */
    public synchronized boolean close() {
        try {
            if (con != null && !con.isClosed()) {
                con.close();
                // Nulling the field makes the next refresh() open a fresh connection.
                con = null;
            }
            return true;
        } catch (SQLException ex) {
            DatabaseAPI.logger.log(Level.SEVERE, "Error while closing database connection", ex);
            return false;
        }
    }
    
    /**
     * Establishes a connection to the database if none exists or the existing one is invalid
     * 
     * @return true if the connection was established successfully
     */
    private synchronized boolean refresh() {
        try {
            // Reuses the existing connection only if it is open and valid. A timeout of 0 means
            // isValid waits without a time limit.
            if (con != null && !con.isClosed() && con.isValid(0)) {
                return true;
            }

            try {
                // An open connection that failed the check above is closed before it is replaced.
                close();
                // Decrypting on every attempt keeps the plaintext password out of this object's
                // fields.
                con = DriverManager.getConnection(url, username, DatabaseAPI.encrypter.decrypt(password));
                return true;
            } catch (SQLException ex) {
                DatabaseAPI.logger.log(Level.SEVERE, "Error connecting to database", ex);
                con = null;
            }
            return false;
        } catch (SQLException ex) {
            DatabaseAPI.logger.log(Level.SEVERE, "Something that should never happen has happened!", ex);
            con = null;
            return false;
        }
    }
    
    /**
     * Asynchronously update the table using a query
     * 
     * @param query is the query to be executed
     */
    public void asyncQuery(final Query query) {
        // Runs on a Bukkit async thread. The affected row count is discarded, and errors are only
        // logged by update(Query).
        new BukkitRunnable() {
            @Override
            public void run() {
                update(query);
            }
        }.runTaskAsynchronously(DatabaseAPI.plugin);
    }

    /**
     * Update the table using a query
     * 
     * @param query is the query to be executed
     * @return the number of rows that were affected
     */
    public int update(Query query) {
        try (PreparedStatement stat = createPreparedStatement(query)) {
            // Returns -1 whether preparing or executing the statement failed.
            return update(stat);
        } catch (SQLException e) {
            DatabaseAPI.logger.log(Level.SEVERE, e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Query for results
     * 
     * @param query is the query to be executed
     * @return the set of results
     * @throws SQLException
     */
    public ResultSet select(Query query) throws SQLException {
        // Returns null instead of throwing when preparing or executing fails. Callers must check
        // for null.
        try {
            PreparedStatement stat = createPreparedStatement(query);
            // The statement closes once the caller closes the result set, or here if the query
            // failed.
            stat.closeOnCompletion();
            ResultSet result = select(stat);
            if (result == null) {
                stat.close();
            }
            return result;
        } catch (SQLException e) {
            DatabaseAPI.logger.log(Level.SEVERE, e.getMessage(), e);
        }
        
        return null;
    }

    /**
     * Update the table using a prepared statement
     * 
     * @param stat is the statement to be executed
     * @return the number of rows that were affected
     */
    public int update(PreparedStatement stat) {
        try {
            return stat.executeUpdate();
        } catch (SQLException e) {
            DatabaseAPI.logger.log(Level.SEVERE, e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Query for results using a prepared statement
     * 
     * @param stat is the statement to be executed
     * @return the set of results
     */
    public ResultSet select(PreparedStatement stat) {
        try {
            return stat.executeQuery();
        } catch (SQLException e) {
            DatabaseAPI.logger.log(Level.SEVERE, e.getMessage(), e);
        }
        
        return null;
    }

    /**
     * Returns the number of rows affected
     * 
     * @param query is the query to count rows for
     * @return the number of rows found
     */
    public int getRowCount(Query query) {
        // Runs the query as an update, so the count is affected rows, or -1 on error.
        return update(query);
    }

    /**
     * Returns true if some rows were affected
     * 
     * @param query is the query to count rows for
     * @return true if the query updated rows
     */
    public boolean getSuccess(Query query) {
        // Returns false both when no rows changed and when the update failed.
        return getRowCount(query) > 0;
    }

    /**
     * Returns the first String of the ResultSet in the returned query
     * 
     * @param query is the query to return
     * @return the first String in the ResultSet
     * @throws SQLException
     */
    public String getString(Query query) throws SQLException {
        try (ResultSet result = selectResult(query)) {
            // Reads column 1 of the first row. With an empty result there is no current row, and
            // reading it throws SQLException.
            result.next();
            return result.getString(1);
        }
    }
    
    /**
     * Returns a List of Strings of the ResultSet in the returned query
     * 
     * @param query is the query to return
     * @return the List of Strings in the returned query
     * @throws SQLException
     */
    public List<String> getStringList(Query query) throws SQLException {
        try (ResultSet result = selectResult(query)) {
            List<String> list = new ArrayList<>();
            // Collects column 1 of every row; returns an empty list when there are no rows.
            while (result.next()) {
                list.add(result.getString(1));
            }
            return list;
        }
    }
    
    /**
     * Returns the first Int of the ResultSet in the returned query
     * 
     * @param query is the query to return
     * @return the first Int in the ResultSet
     * @throws SQLException
     */
    public int getInt(Query query) throws SQLException {
        try (ResultSet result = selectResult(query)) {
            result.next();
            // JDBC getInt returns 0 for SQL NULL, so NULL and a stored 0 look the same.
            return result.getInt(1);
        }
    }

    /**
     * Returns the first Double of the ResultSet in the returned query
     *
     * @param query is the query to return
     * @return the first Double in the ResultSet
     * @throws SQLException
     */
    public double getDouble(Query query) throws SQLException {
        try (ResultSet result = selectResult(query)) {
            result.next();
            // JDBC getDouble returns 0.0 for SQL NULL.
            return result.getDouble(1);
        }
    }

    /**
     * Returns the first Boolean of the ResultSet in the returned query
     *
     * @param query is the query to return
     * @return the first Boolean in the ResultSet
     * @throws SQLException
     */
    public boolean getBoolean(Query query) throws SQLException {
        try (ResultSet result = selectResult(query)) {
            result.next();
            // JDBC getBoolean returns false for SQL NULL.
            return result.getBoolean(1);
        }
    }

    /**
     * Query for results for the getters above, which throw instead of reading a failed query
     * 
     * @param query is the query to be executed
     * @return the set of results
     * @throws SQLException if the query failed; select(Query) has logged the cause
     */
    private ResultSet selectResult(Query query) throws SQLException {
        ResultSet result = select(query);
        if (result == null) {
            throw new SQLException("The query failed: " + query.getQueryString());
        }
        return result;
    }

    /**
     * Creates a PreparedStatement from the inputed query and values
     * 
     * @param query is the query to create the statement from
     * @return the created PreparedStatement
     * @throws SQLException
     */
    public PreparedStatement createPreparedStatement(Query query) throws SQLException {
        return createPreparedStatement(query.getQueryString(), query.getQueryValues());
    }

    /**
     * Creates a PreparedStatement from the inputed query string and values
     * 
     * @param queryString is the query to create the statement from
     * @return the created PreparedStatement
     * @throws SQLException
     */
    public PreparedStatement createPreparedStatement(String queryString, Object[] values) throws SQLException {
        PreparedStatement stat = createPreparedStatement(queryString);
        
        // A null array means the statement has no parameters.
        if (values != null) {
            //JDBC parameter indexes start at 1
            for (int i = 0; i < values.length; i++) {
                // values[i] binds to the (i+1)-th ? in the text, so the array order must follow
                // placeholder order.
                stat.setObject(i + 1, values[i]);
            }
        }
        
        return stat;
    }

    /**
     * Creates a PreparedStatement from the inputed query string
     * 
     * @param queryString is the query to create the statement from
     * @return the created PreparedStatement
     * @throws SQLException
     */
    public synchronized PreparedStatement createPreparedStatement(String queryString) throws SQLException {
        // Reconnects first if the connection was dropped or never opened; refresh() logs why it
        // could not.
        if (!refresh()) {
            throw new SQLException("No connection to the database");
        }
        return con.prepareStatement(queryString);
    }
}
