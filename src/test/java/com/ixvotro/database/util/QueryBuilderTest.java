/*
 * Checks the SQL text and bound values that QueryBuilder produces, and what DatabaseAPI.main and
 * DatabaseAPI.print write to System.out. Each builder is compared with its exact string, spacing
 * included, so changing where parentheses, commas or spaces go breaks these tests. Every value
 * must appear as a ? mark, with the values array in the same order as the marks.
 */
package com.ixvotro.database.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class QueryBuilderTest {

    /**
     * assertArrayEquals passes for two nulls but not for null against an empty array, so a query
     * without values must return null, as the plain select below expects.
     */
    private static void assertQuery(String sql, Object[] values, Query query) {
        assertEquals(sql, query.getQueryString());
        assertArrayEquals(values, query.getQueryValues());
    }

    @Test
    public void insertAndReplaceBindEveryValue() {
        // A single column and value gives a column list of one; the array forms without column
        // names leave the column list out.
        assertQuery("INSERT INTO t( a ) VALUES( ? );", new Object[]{1}, QueryBuilder.insert("t", "a", 1));
        assertQuery("INSERT INTO t VALUES( ?, ? );", new Object[]{1, "x"}, QueryBuilder.insert("t", new Object[]{1, "x"}));
        assertQuery("REPLACE INTO t VALUES( ?, ? );", new Object[]{1, "x"}, QueryBuilder.replace("t", new Object[]{1, "x"}));
        assertQuery("REPLACE INTO t( a, b ) VALUES( ?, ? );", new Object[]{1, "x"}, QueryBuilder.replace("t", new String[]{"a", "b"}, new Object[]{1, "x"}));
        assertQuery("REPLACE INTO t( a ) VALUES( ? );", new Object[]{2}, QueryBuilder.replace("t", "a", 2));
    }

    @Test
    public void updatesBindTheSetValueBeforeTheWhereValues() {
        assertQuery("UPDATE t SET a = ? WHERE b = ? AND c = ?;", new Object[]{9, "x", "y"},
                QueryBuilder.update("t", "a", 9, new QueryBuilder.Where("b", "x", "c", "y")));
        // increment and decrement write the step into the SQL as a quoted literal, 1 by default,
        // and bind only the Where values.
        assertQuery("UPDATE t SET a = a + '1' WHERE b = ?;", new Object[]{"x"}, QueryBuilder.increment("t", "a", new QueryBuilder.Where("b", "x")));
        // Several values after one column give IN( ?, ? ) with one mark per value.
        assertQuery("UPDATE t SET a = a - '3' WHERE b IN( ?, ? );", new Object[]{1, 2}, QueryBuilder.decrement("t", "a", 3, new QueryBuilder.Where("b", 1, 2)));
        assertQuery("DELETE FROM t WHERE b = ?;", new Object[]{"x"}, QueryBuilder.delete("t", new QueryBuilder.Where("b", "x")));
        // Expected: b takes the single value "x" and c takes 1 and 2 as an IN list, joined by AND
        // in argument order.
        assertQuery("DELETE FROM t WHERE b = ? AND c IN( ?, ? );", new Object[]{"x", 1, 2}, QueryBuilder.delete("t", new QueryBuilder.Where("b", "x", "c", 1, 2)));
        assertQuery("DELETE FROM t WHERE b IN( ?, ? );", new Object[]{"x", "y"}, QueryBuilder.delete("t", new QueryBuilder.Where("b", "x", "y")));
    }

    @Test
    public void selectJoinsRepeatedColumnsIntoInAndAppendsClauses() {
        assertQuery("SELECT a, b FROM t;", null, QueryBuilder.select("t", "a", "b"));
        // Repeated columns are merged only when adjacent: the first two b entries become IN, while
        // the fourth, after c, stays a separate b = ?; the values keep array order 1, 2, 3, 4.
        assertQuery("SELECT a FROM t WHERE b IN( ?, ? ) AND c = ? AND b = ? LIMIT 5;", new Object[]{1, 2, 3, 4},
                QueryBuilder.select("t", "a", new QueryBuilder.Where(new String[]{"b", "b", "c", "b"}, new Object[]{1, 2, 3, 4}), QueryBuilder.Clause.limit(5)));
        assertQuery("SELECT a FROM t WHERE b = ? ORDER BY a DESC;", new Object[]{1},
                QueryBuilder.select("t", "a", new QueryBuilder.Where("b", 1), QueryBuilder.Clause.orderBy("a", true)));
        // orderBy returns a plain string starting with a space and sorts ascending unless told
        // otherwise.
        assertEquals(" ORDER BY a ASC", QueryBuilder.Clause.orderBy("a"));
    }

    @Test
    public void printoutShowsEveryQueryAndWarnsOnlyWhereItApplies() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            DatabaseAPI.main(new String[0]);
            String[] lines = printed.toString().split("\n");
            // main is expected to print 17 lines of sample queries with no warning; line index 10
            // shows a DELETE with its bound values after the arrow.
            assertEquals(17, lines.length);
            assertFalse(printed.toString().contains("WARNING"));
            assertEquals("DELETE FROM table WHERE column1 = ? AND column2 = ?; <- [value1, value2]", lines[10]);

            printed.reset();
            // A literal value written into the SQL and a ? mark with no values each trigger their
            // own warning.
            DatabaseAPI.print(new Query("SELECT a FROM t WHERE b = 'value1' AND c = ?"));
            assertTrue(printed.toString().contains("WARNING - SQL Injection vulnerability"));
            assertTrue(printed.toString().contains("WARNING - Invalid number of passed values"));
        } finally {
            // Restored in finally so a failed assertion doesn't leave later tests printing into
            // the buffer.
            System.setOut(out);
        }
    }
}
