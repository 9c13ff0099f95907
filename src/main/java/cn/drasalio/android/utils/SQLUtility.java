package cn.drasalio.android.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * Builds SQL selections whose values go in as "?" arguments, and tables.
 */
public final class SQLUtility {

    private SQLUtility() {
    }

    /**
     * @return "(a) AND (b)", or the one that is not empty, or null when both are
     */
    public static String and(String a, String b) {
        return join(a, b, " AND ");
    }

    /**
     * @return "(a) OR (b)", or the one that is not empty, or null when both are
     */
    public static String or(String a, String b) {
        return join(a, b, " OR ");
    }

    private static String join(String a, String b, String op) {
        if (TextUtils.isEmpty(a)) {
            return TextUtils.isEmpty(b) ? null : b;
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        return "(" + a + ")" + op + "(" + b + ")";
    }

    /**
     * @return "column=?"
     */
    public static String getSelection(String column) {
        return column + "=?";
    }

    /**
     * @return "a=? AND b=? AND ..."
     */
    public static String getSelectionAnd(String... columns) {
        return getSelectionWithTemplete("%s=?", columns);
    }

    /**
     * Fills each column into the template ("%s LIKE ?") and joins the parts with AND.
     */
    public static String getSelectionWithTemplete(String template, String... columns) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(String.format(template, column));
        }
        return sb.toString();
    }

    /**
     * @return the arguments of a, then those of b; null when both are null
     */
    public static String[] mergeSelectionArg(String[] a, String[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        String[] merged = new String[a.length + b.length];
        System.arraycopy(a, 0, merged, 0, a.length);
        System.arraycopy(b, 0, merged, a.length, b.length);
        return merged;
    }

    /**
     * Creates the table unless it exists; columns is the column list without parentheses.
     */
    public static void createTable(SQLiteDatabase db, String table, String columns) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
    }

    /**
     * @return the new row id, or -1 when nothing was inserted
     */
    public static long insertWithOnConflict(SQLiteDatabase db, String table, String nullColumnHack,
            ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }
}
