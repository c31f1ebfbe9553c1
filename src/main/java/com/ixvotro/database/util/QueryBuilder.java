package com.ixvotro.database.util;

import java.util.Arrays;

/**
 * Utility class to assist in creating queries
 *
 */
public class QueryBuilder {

    // UPDATE ///////////

    /**
     * Increments the value of the column
     *
     * @param table
     * @param column
     * @param where
     * @return
     */
    public static Query increment(String table, String column, Where where) {
        return increment(table, column, 1, where);
    }

    /**
     * Increments the value of the column by the given value
     *
     * @param table
     * @param column
     * @param value
     * @param where
     * @return
     */
    public static Query increment(String table, String column, int value, Where where) {
        // Example: amount 2 on column c gives "UPDATE t SET c = c + '2' WHERE ...". The amount is
        // written into the SQL text, so only the Where values are bound.
        return updateEscaped(table, column, column + " + '" + value + "'", where);
    }

    /**
     * Decrements the value of the column
     *
     * @param table
     * @param column
     * @param where
     * @return
     */
    public static Query decrement(String table, String column, Where where) {
        return decrement(table, column, 1, where);
    }

    /**
     * Decrements the value of the column by the given value
     *
     * @param table
     * @param column
     * @param value
     * @param where
     * @return
     */
    public static Query decrement(String table, String column, int value, Where where) {
        // Same form as increment, e.g. "c - '2'"; only the Where values are bound.
        return updateEscaped(table, column, column + " - '" + value + "'", where);
    }

    // INSERT/REPLACE ///////////

    /**
     * Inserts a new row into the table using the VALUES() form without
     * naming the columns.
     * <p />
     * NOTE: Because of the VALUES specifications the values must still be
     * passed in the correct order
     *
     * @param table
     * @param values
     * @return
     */
    public static Query insert(String table, Object[] values) {
        // An empty column array omits the column list: "INSERT INTO t VALUES( ?, ? );".
        return insert(table, new String[0], values);
    }
    /**
     * Inserts the value in the specified column
     *
     * @param table
     * @param column
     * @param value
     * @return
     */
    public static Query insert(String table, String column, Object value) {
        return insert(table, new String[]{column}, new Object[]{value});
    }

    /**
     * Replaces a row in the table using the VALUES() form without
     * naming the columns.
     * <p />
     * NOTE: Because of the VALUES specifications the values must still be
     * passed in the correct order
     *
     * @param table
     * @param values
     * @return
     */
    public static Query replace(String table, Object[] values) {
        // Null columns also omit the column list, as an empty array does.
        return insert(table, null, values, true);
    }

    /**
     * Replaces the value in the specified column
     *
     * @param table
     * @param column
     * @param value
     * @return
     */
    public static Query replace(String table, String column, Object value) {
        return replace(table, new String[]{column}, new Object[]{value});
    }

    /**
     * Inserts a new row into the table using the VALUES() form with the given columns
     *
     * @param table
     * @param columns
     * @param values
     * @return
     */
    public static Query insert(String table, String[] columns, Object[] values) {
        return insert(table, columns, values, false);
    }

    /**
     * Replaces a row in the table using the VALUES() form with the given columns
     *
     * @param table
     * @param columns
     * @param values
     * @return
     */
    public static Query replace(String table, String[] columns, Object[] values) {
        return insert(table, columns, values, true);
    }

    /**
     * One ? is emitted per value, and values are bound in array order. Table and column names are
     * appended verbatim, never bound.
     */
    public static Query insert(String table, String[] columns, Object[] values, boolean replace) {
        StringBuilder sb = new StringBuilder();

        sb.append(replace ? "REPLACE" : "INSERT");

        sb.append(" INTO ");
        sb.append(table);

        // Null or empty columns give the positional VALUES form, so values must follow the table's
        // column order.
        if (columns != null && columns.length > 0) {
            sb.append("( ");

            for (int i = 0; i < columns.length; i++) {
                sb.append(columns[i]);

                if (i + 1 < columns.length) {
                    sb.append(", ");
                }
            }

            sb.append(" )");
        }

        sb.append(" VALUES( ");

        // values must be non-null. An empty array produces no placeholders.
        for (int i = 0; i < values.length; i++) {
            sb.append('?');

            if (i + 1 < values.length) {
                sb.append(", ");
            }
        }

        sb.append(" );");
        return new Query(sb.toString(), values);
    }

    // UPDATE ///////////

    /**
     * Updates the value(s) of the given row(s) for the given fields
     *
     * @param table
     * @param column
     * @param escapedValue
     * @param where
     * @return
     */
    private static Query updateEscaped(String table, String column, String escapedValue, Where where) {
        StringBuilder sb = new StringBuilder();

        sb.append("UPDATE ");
        sb.append(table);
        sb.append(" SET ");
        sb.append(column);
        sb.append(" = ");
        // escapedValue is raw SQL text, not a placeholder, so it contributes no bound values.
        sb.append(escapedValue);

        sb.append(" WHERE ");
        // where must be non-null; UPDATE always gets a WHERE clause here.
        sb.append(where.getClause());
        sb.append(';');

        return new Query(sb.toString(), where.getValues());
    }

    /**
     * Updates the value(s) of the given row(s) for the given fields
     *
     * @param table
     * @param column
     * @param value
     * @param where
     * @return
     */
    public static Query update(String table, String column, Object value, Where where) {
        StringBuilder sb = new StringBuilder();

        sb.append("UPDATE ");
        sb.append(table);
        sb.append(" SET ");
        sb.append(column);
        sb.append(" = ? WHERE ");
        sb.append(where.getClause());
        sb.append(';');

        // The SET value goes first because its ? comes before the WHERE placeholders. Example:
        // value v with where {a, b} binds {v, a, b}.
        return new Query(sb.toString(), prepend(value, where.getValues()));
    }

    // DELETE ///////////

    /**
     * Deletes a row from the table
     *
     * @param table
     * @param where
     * @return
     */
    public static Query delete(String table, Where where) {
        StringBuilder sb = new StringBuilder();

        sb.append("DELETE FROM ");
        sb.append(table);
        sb.append(" WHERE ");
        // where must be non-null; DELETE always gets a WHERE clause here.
        sb.append(where.getClause());
        sb.append(';');

        return new Query(sb.toString(), where.getValues());
    }

    // SELECT ///////////

    /**
     * Selects all of the rows from a table
     *
     * @param table
     * @param columns
     * @return
     */
    public static Query select(String table, String... columns) {
        // Passes a null Where, so no WHERE clause is added and every row is selected.
        return select(table, columns, null);
    }

    /**
     * Selects the rows from a table that match the where clause
     *
     * @param table
     * @param column
     * @param where
     * @return
     */
    public static Query select(String table, String column, Where where) {
        return select(table, new String[]{column}, where, null);
    }

    /**
     * Selects the rows from a table that match the where clause
     *
     * @param table
     * @param columns
     * @param where
     * @return
     */
    public static Query select(String table, String[] columns, Where where) {
        return select(table, columns, where, null);
    }

    /**
     * Selects the rows from a table that match the where clause
     *
     * @param table
     * @param column
     * @param where
     * @param clauses
     * @return
     */
    public static Query select(String table, String column, Where where, String clauses) {
        return select(table, new String[]{column}, where, clauses);
    }

    /**
     * Selects rows from a table that match the fields
     *
     * @param table
     * @param columns
     * @param where
     * @param clauses
     * @return
     */
    public static Query select(String table, String[] columns, Where where, String clauses) {
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        // columns must have at least one entry; the first is written without a leading comma.
        sb.append(columns[0]);

        //Append the fields
        for (int i = 1; i < columns.length; i++) {
            sb.append(", ");
            sb.append(columns[i]);
        }

        //Append the table
        sb.append(" FROM ");
        sb.append(table);

        if (where != null) {
            sb.append(" WHERE ");
            sb.append(where.getClause());
        }

        if (clauses != null) {
            // Appended directly after the table or WHERE text, so it must begin with a space, as
            // the Clause helpers do.
            sb.append(clauses);
        }

        sb.append(';');

        // Without a Where the query has null values, meaning no parameters.
        return where == null ? new Query(sb.toString()) : new Query(sb.toString(), where.getValues());
    }

    /**
     * A WHERE condition with ? placeholders and the values to bind to them, in the same order.
     */
    public static class Where {

        private final String clause;
        private final Object[] values;

        /**
         * Creates an instance of Where matching the column against any of
         * the given values
         *
         * @param column
         * @param values
         */
        public Where(String column, Object... values) {
            // One copy of column per value. One value gives "c = ?", two give "c IN( ?, ? )", and
            // zero give an empty clause.
            String[] columns = new String[values.length];
            Arrays.fill(columns, column);
            clause = constructClause(columns);
            this.values = values;
        }

        /**
         * Creates an instance of Where requiring the first column to equal its
         * value and the second to equal any of its values, using AND to separate
         * the columns in the WHERE statement
         *
         * @param columnOne
         * @param valueOne
         * @param columnTwo
         * @param valueTwo
         */
        public Where(String columnOne, Object valueOne, String columnTwo, Object... valueTwo) {

            if (valueTwo.length == 0) {
                // Three Strings, such as Where("c", "a", "b"), reach this constructor: they are one
                // column and its two values, as in the constructor above.
                clause = constructClause(new String[]{columnOne, columnOne});
                values = new Object[]{valueOne, columnTwo};
                return;
            }
            // valueOne binds first, then valueTwo. One value for columnTwo gives "c = ?", more give
            // "c IN( ?, ? )".
            String[] columnsTwo = new String[valueTwo.length];
            Arrays.fill(columnsTwo, columnTwo);
            clause = columnOne + " = ? AND " + constructClause(columnsTwo);
            values = valueTwo.length > 1 ? prepend(valueOne, valueTwo) : new Object[]{valueOne, valueTwo[0]};
        }

        /**
         * Creates an instance of Where using the arrays of columns and values
         * by interleaving the arrays at each index in the WHERE statement
         *
         * @param columns
         * @param values
         */
        public Where(String[] columns, Object[] values) {
            // columns[i] pairs with values[i]. The values for a run of repeated columns must be
            // adjacent, because the run becomes one IN( ).
            clause = constructClause(columns);
            this.values = values;
        }

        /**
         * Constructs the WHERE clause from the given column names.
         * Consecutive equal column names are combined into an IN( ) condition.
         *
         * @param columns
         * @return
         */
        private String constructClause(String[] columns) {
            // Example: {a, a, b} gives "a IN( ?, ? ) AND b = ?". Non-adjacent repeats such as {a,
            // b, a} stay separate: "a = ? AND b = ? AND a = ?".
            StringBuilder andSb = new StringBuilder();

            int i = 0;
            while (i < columns.length) {
                andSb.append(columns[i]);

                if (i + 1 < columns.length && columns[i].equals(columns[i + 1])) {
                    andSb.append(" IN( ?");

                    // Advances i to the last column of the run; the i++ below then moves past the
                    // whole run.
                    while (i + 1 < columns.length && columns[i].equals(columns[i + 1])) {
                        i++;
                        andSb.append(", ?");
                    }

                    andSb.append(" )");
                } else {
                    andSb.append(" = ?");
                }

                i++;
                if (i < columns.length) {
                    andSb.append(" AND ");
                }
            }

            return andSb.toString();
        }

        public String getClause() {
            return clause;
        }

        public Object[] getValues() {
            return values;
        }
    }

    /**
     * Trailing clauses for select(). Each string starts with a space so it can be appended
     * directly.
     */
    public static class Clause {

        public static String orderBy(String column) {
            // Ascending when no direction is given.
            return orderBy(column, false);
        }

        public static String orderBy(String column, boolean descending) {
            String order = descending ? "DESC" : "ASC";
            // Example: orderBy("c", true) gives " ORDER BY c DESC".
            return " ORDER BY " + column + " " + order;
        }

        public static String limit(int amount) {
            // The amount is written into the SQL text, not bound as a parameter.
            return " LIMIT " + amount;
        }
    }

    public static Object[] prepend(Object s, Object[] array) {
        // Example: prepend(x, {a, b}) gives {x, a, b}; array must be non-null.
        Object[] newArray = new Object[array.length + 1];
        newArray[0] = s;
        System.arraycopy(array, 0, newArray, 1, array.length);
        return newArray;
    }
}
