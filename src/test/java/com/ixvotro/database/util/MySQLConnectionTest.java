/*
 * Exercises MySQLConnection against a live test database, with statements built by QueryBuilder
 * and by createPreparedStatement. The class setup enables the plug-in with one QueryPlugin entry
 * and creates the items table once; before each test every row is deleted, so no test sees
 * another's rows. All tests share the one static connection, and the last test closes it and
 * expects the next call to open it again.
 */
package com.ixvotro.database.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MySQLConnectionTest {
    private static MySQLConnection connection;

    /**
     * The (Object) cast fixes which Where constructor is chosen for a String value.
     */
    private static QueryBuilder.Where name(String name) {
        return new QueryBuilder.Where("name", (Object) name);
    }

    @BeforeClass
    public static void enable() throws Exception {
        // If this entry fails to register, connection is null and every test fails here or below
        // with NullPointerException.
        TestServer.enable("PluginConnections:\n" + TestServer.entry("QueryPlugin", TestServer.PASSWORD));
        connection = DatabaseAPI.getMySQLConnection("QueryPlugin");
        connection.update(connection.createPreparedStatement("CREATE TABLE IF NOT EXISTS items (name VARCHAR(32) PRIMARY KEY, amount INT, price DOUBLE, active BOOLEAN)"));
    }

    @Before
    public void emptyTable() throws SQLException {
        // name is the primary key, so without this cleanup a second insert of apple would fail.
        connection.update(connection.createPreparedStatement("DELETE FROM items"));
    }

    @Test
    public void updatesCountAffectedRowsAndGiveMinusOneOnAnError() throws SQLException {
        // update returns the affected row count; an insert with no column list fills the columns
        // in table order.
        assertEquals(1, connection.update(QueryBuilder.insert("items", new Object[]{"apple", 1, 0.5, true})));
        assertEquals(1, connection.getRowCount(QueryBuilder.insert("items", new String[]{"name", "amount"}, new Object[]{"pear", 2})));
        //REPLACE deletes the old row and inserts the new one
        assertEquals(2, connection.update(QueryBuilder.replace("items", new String[]{"name", "amount"}, new Object[]{"apple", 5})));
        // Trace: apple's amount is 5 after REPLACE, 8 after increment by 3 and 7 after the
        // decrement, whose default step is 1; pear is set to 9, so the ordered amounts read back
        // as the strings "7" and "9".
        assertTrue(connection.getSuccess(QueryBuilder.increment("items", "amount", 3, name("apple"))));
        assertEquals(1, connection.update(QueryBuilder.decrement("items", "amount", name("apple"))));
        assertEquals(1, connection.update(QueryBuilder.update("items", "amount", 9, name("pear"))));
        assertEquals(Arrays.asList("7", "9"), connection.getStringList(QueryBuilder.select("items", "amount", null, QueryBuilder.Clause.orderBy("amount"))));
        assertEquals(1, connection.update(connection.createPreparedStatement(QueryBuilder.delete("items", name("pear")))));
        // getSuccess is false here because the delete above already removed pear, so no row is
        // affected.
        assertFalse(connection.getSuccess(QueryBuilder.delete("items", name("pear"))));
        // A failing statement, here on a missing table, gives -1 rather than throwing.
        assertEquals(-1, connection.update(QueryBuilder.insert("missing_table", "name", "x")));
    }

    @Test
    public void readsGiveTheFirstRowOrEveryRow() throws SQLException {
        connection.update(QueryBuilder.insert("items", new Object[]{"apple", 3, 0.25, true}));
        connection.update(QueryBuilder.insert("items", new Object[]{"pear", 4, 0.5, false}));
        QueryBuilder.Where pear = name("pear");
        // Descending order puts pear first, and getString reads only the first row.
        assertEquals("pear", connection.getString(QueryBuilder.select("items", "name", null, QueryBuilder.Clause.orderBy("name", true))));
        assertEquals(4, connection.getInt(QueryBuilder.select("items", "amount", pear)));
        assertEquals(0.5, connection.getDouble(QueryBuilder.select("items", "price", pear)), 0);
        assertFalse(connection.getBoolean(QueryBuilder.select("items", "active", pear)));
        assertEquals(Arrays.asList("apple", "pear"), connection.getStringList(QueryBuilder.select("items", "name", null, QueryBuilder.Clause.orderBy("name"))));
        // Two values for the same column become name IN( ?, ? ), so both rows match.
        ResultSet result = connection.select(QueryBuilder.select("items", "amount", new QueryBuilder.Where(new String[]{"name", "name"}, new Object[]{"apple", "pear"})));
        assertTrue(result.next() && result.next());
        assertFalse(result.next());
        // Closing the result set must also close its statement, so callers of select need only
        // close the result set.
        Statement statement = result.getStatement();
        result.close();
        assertTrue(statement.isClosed());

        Query none = QueryBuilder.select("items", "name", name("plum"));
        assertEquals(Collections.emptyList(), connection.getStringList(none));
        // With no rows getStringList gives an empty list, while the single-value getters throw
        // SQLException; a missing table also throws rather than giving 0.
        assertThrows(SQLException.class, () -> connection.getString(none));
        assertThrows(SQLException.class, () -> connection.getInt(QueryBuilder.select("missing_table", "amount", null)));
    }

    @Test
    public void ownStatementsBindTheirValues() throws SQLException {
        // createPreparedStatement binds the array values to the ? marks in order.
        assertEquals(1, connection.update(connection.createPreparedStatement("INSERT INTO items (name, amount) VALUES (?, ?)", new Object[]{"plum", 6})));
        ResultSet result = connection.select(connection.createPreparedStatement("SELECT amount FROM items WHERE name = ?", new Object[]{"plum"}));
        assertTrue(result.next());
        assertEquals(6, result.getInt(1));
    }

    @Test
    public void asyncQueryUpdatesShortlyAfterItReturns() throws Exception {
        // asyncQuery returns before the insert runs, so the loop polls up to 50 times at 100 ms,
        // about five seconds, before the assertion fails.
        connection.asyncQuery(QueryBuilder.insert("items", "name", "async"));
        Query select = QueryBuilder.select("items", "name", name("async"));
        List<String> names = connection.getStringList(select);
        for (int i = 0; i < 50 && names.isEmpty(); i++) {
            Thread.sleep(100);
            names = connection.getStringList(select);
        }
        assertEquals(Collections.singletonList("async"), names);
    }

    @Test
    public void closedConnectionOpensAgainAndBadDetailsGiveNone() throws SQLException {
        // getConnection returns the same Connection until close, which returns true and closes it;
        // the next update must open a new one.
        Connection first = connection.getConnection();
        assertSame(first, connection.getConnection());
        assertTrue(connection.close());
        assertTrue(first.isClosed());
        assertEquals(1, connection.update(QueryBuilder.insert("items", "name", "reopened")));
        assertNotSame(first, connection.getConnection());
        // The constructor takes the password already encrypted with DatabaseAPI.encrypter; a wrong
        // password makes getConnection return null and update return -1 instead of throwing.
        MySQLConnection refused = new MySQLConnection(TestServer.HOST, TestServer.PORT, TestServer.DATABASE, TestServer.USERNAME, DatabaseAPI.encrypter.encrypt("wrong"));
        assertNull(refused.getConnection());
        assertEquals(-1, refused.update(QueryBuilder.insert("items", "name", "refused")));
    }
}
