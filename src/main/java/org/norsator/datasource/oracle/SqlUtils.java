/*
 * Static helpers that turn a hex string into characters and close JDBC resources without throwing.
 */
package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlUtils {
	private static final Logger log = LoggerFactory.getLogger(SqlUtils.class);

	/**
	 * Reads two hex digits at a time into one char with that code, so "4142" gives "AB"; with odd
	 * length the last digit is skipped, so "414" gives "A", and a non-hex pair throws
	 * NumberFormatException.
	 */
	public static String decodeHex(String hex) {
		StringBuilder result = new StringBuilder();
		String output;

		for (int i = 0; i < hex.length()-1; i += 2) {
			output = hex.substring(i, (i + 2));
			int decimal = Integer.parseInt(output, 16);

			result.append((char) decimal);
		}

		return result.toString();
	}

	/**
	 * Each close helper does nothing on null and logs an SQLException at warn level instead of
	 * throwing, so it can run during cleanup after a failure.
	 */
	public static void closeConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			log.warn("Failed to close connection", e);
		}
	}

	public static void closeStatement(Statement st) {
		try {
			if (st != null) {
				st.close();
			}
		} catch (SQLException e) {
			log.warn("Failed to close statement", e);
		}
	}

	public static void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			log.warn("Failed to close result set", e);
		}
	}

}
