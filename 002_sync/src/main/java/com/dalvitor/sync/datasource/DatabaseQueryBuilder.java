/*
 * Builds SELECT text for each supported database and handles named ":param" placeholders in user
 * queries. buildSelect quotes the table and the columns through quoteIdentifier and puts the row
 * limit where each database expects it. extractNamedParameters, promptForParameters and
 * substituteParameters form a chain: they find the placeholder names, ask the user for a value for
 * each one in a dialog, and write those values into the query as quoted string literals.
 */
package com.dalvitor.sync.datasource;

import com.dalvitor.sync.model.DatabaseType;
import com.dalvitor.sync.utils.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

public class DatabaseQueryBuilder {

	/**
	 * Clauses are appended in SQL order, and null or blank optional parts are skipped. Example:
	 * sqlserver, table "t", columns {id, name} and limit 10 give "SELECT TOP 10", then the
	 * bracketed columns on tab-indented lines, then "FROM [t]". The same call with mysql puts
	 * "SELECT" first and ends with "LIMIT 10".
	 */
	public static String buildSelect(DatabaseType type, String tableName, String[] tableColumns, String whereClause, String whereArgs, String groupBy, String having, String orderBy, Integer limit) {
        Log.d("DatabaseQueryBuilder buildSelect: type:"+type+" tableName:"+tableName);
        StringBuilder query = new StringBuilder();

        String quotedTable = quoteIdentifier(type, tableName);

        String columns;
        // A null or empty column array selects every column with "*".
        if (tableColumns == null || tableColumns.length == 0) {
            columns = "*";
        } else {
            columns = Arrays.stream(tableColumns)
                            .map(col -> quoteIdentifier(type, col))
                            .collect(Collectors.joining(",\n\t", "\n\t", ""));
        }

        if (type == DatabaseType.sqlserver && limit != null) {
            query.append("SELECT TOP ").append(limit).append(" ").append(columns);
        } else if (type == DatabaseType.firebird && limit != null) {
            query.append("SELECT FIRST ").append(limit).append(" ").append(columns);
        } else {
            query.append("SELECT ").append(columns);
        }

        query.append("\nFROM ").append(quotedTable);

        if (whereClause != null && !whereClause.trim().isEmpty()) {
            query.append("\nWHERE ").append(whereClause);
            // whereArgs is appended only after a non-blank whereClause, separated by one space,
            // and is dropped otherwise.
            if (whereArgs != null && !whereArgs.trim().isEmpty()) {
                query.append(" ").append(whereArgs);
            }
        }

        if (groupBy != null && !groupBy.trim().isEmpty()) {
            query.append("\nGROUP BY ").append(groupBy);
        }

        if (having != null && !having.trim().isEmpty()) {
            query.append("\nHAVING ").append(having);
        }

        if (orderBy != null && !orderBy.trim().isEmpty()) {
            query.append("\nORDER BY ").append(orderBy);
        }

        // This condition must stay the complement of the TOP/FIRST branches above, so that each
        // limit is written exactly once.
        if (type != DatabaseType.sqlserver && type != DatabaseType.firebird && limit != null) {
            query.append("\nLIMIT ").append(limit);
        }

        return query.toString();
    }

    /**
     * type must not be null, since a switch on a null enum throws NullPointerException. Types
     * without a case get the identifier unquoted. Example: products is wrapped in double quotes
     * for postgresql and in brackets for sqlserver.
     */
    private static String quoteIdentifier(DatabaseType type, String identifier) {
        if (identifier == null) return null;
        switch (type) {
            case mysql:
            case mariadb:
                return "`" + identifier + "`";
            case postgresql:
            case oracle:
            case sqlite:
            case firebird:
                return "\"" + identifier + "\"";
            case sqlserver:
                return "[" + identifier + "]";
            default:
                return identifier;
        }
    }
	
	public static Set<String> extractNamedParameters(String query) {
        // The LinkedHashSet keeps first-appearance order and collapses repeats, so ":id OR :id AND
        // :name" yields [id, name].
        Set<String> params = new LinkedHashSet<>();
        Matcher matcher = Pattern.compile(":([a-zA-Z_][a-zA-Z0-9_]*)").matcher(query);
        while (matcher.find()) {
            params.add(matcher.group(1));
        }
        return params;
    }

    public static String substituteParameters(String query, Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // No value in the map may be null, because replace would throw. Single quotes are
            // doubled before the value is wrapped, so O'Neil becomes 'O''Neil'.
            String safeValue = entry.getValue().replace("'", "''");
            // The \b boundary stops ":id" from also matching the start of ":idx". quoteReplacement
            // makes any $ or \ in the value count as plain text.
            query = query.replaceAll(":" + entry.getKey() + "\\b", Matcher.quoteReplacement("'" + safeValue + "'"));
        }
        return query;
    }

    public static Map<String, String> promptForParameters(Set<String> params) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String param : params) {
            // Shows one modal dialog per name, in the set's iteration order. An empty answer is
            // stored as an empty string.
            String input = JOptionPane.showInputDialog(
                null,
                "Introduce '" + param + "':",
                "Filtro de búsqueda",
                JOptionPane.QUESTION_MESSAGE
            );
            // A null result means the dialog was cancelled. Throwing here aborts the whole prompt,
            // so a partial map is never returned.
            if (input == null) {
                throw new RuntimeException("Cancelado por el usuario");
            }
            values.put(param, input);
        }
        return values;
    }

   public static void main(String[] args) {
       String sql = buildSelect(DatabaseType.postgresql, "products", null, null, null, null, null, null,null);
       System.out.println(sql);
   }

}
