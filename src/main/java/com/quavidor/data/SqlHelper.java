package com.quavidor.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the table statements from a map of column name to column type (the type may carry
 * "PRIMARY KEY" and other constraints).
 */
public class SqlHelper {

	public static String formCreateTableSqlString(String tableName, HashMap<String, String> columns) {
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
		boolean first = true;
		for (Map.Entry<String, String> column : columns.entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			sb.append(column.getKey()).append(' ').append(column.getValue());
			first = false;
		}
		return sb.append(')').toString();
	}

	public static String formDeleteTableSqlString(String tableName) {
		return "DROP TABLE IF EXISTS " + tableName;
	}
}
