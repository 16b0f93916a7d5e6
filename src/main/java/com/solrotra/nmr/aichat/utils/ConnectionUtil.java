/*
 * Opens JDBC connections to the knowledge-base H2 file database. The first successful
 * getConnection loads the driver, runs every statement in schema.sql and then records the URL.
 * Later calls only open a new connection, which the caller must close, for example through close.
 */
package com.solrotra.nmr.aichat.utils;

import com.solrotra.nmr.common.system.NmrLog4j;
import com.solrotra.nmr.common.system.SystemPathManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 知识库数据库连接：全局配置目录下的 H2 文件数据库，首次连接时按 schema.sql 建表
 */
public class ConnectionUtil {

	/**
	 * Stays null until the schema has run without error, so a failed first attempt is retried on
	 * the next call.
	 */
	private static String url;

	public static synchronized Connection getConnection() throws SQLException {
		if (url == null) {
			try {
				Class.forName("org.h2.Driver");
			} catch (ClassNotFoundException e) {
				throw new SQLException(e);
			}
			String dbUrl = "jdbc:h2:" + new File(SystemPathManager.getGlobalConfigPath(), "knowledgebase/aichat").getAbsolutePath();
			try (Connection connection = DriverManager.getConnection(dbUrl);
					Statement stmt = connection.createStatement()) {
				// Statements are split on every semicolon, and blank pieces, such as the text
				// after the last semicolon, are skipped.
				for (String sql : readSchema().split(";")) {
					if (!sql.isBlank()) {
						stmt.execute(sql);
					}
				}
			}
			url = dbUrl;
		}
		return DriverManager.getConnection(url);
	}

	private static String readSchema() throws SQLException {
		// The name resolves relative to this class's package on the classpath.
		try (InputStream in = ConnectionUtil.class.getResourceAsStream("schema.sql")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SQLException("failed to read the knowledge base schema", e);
		}
	}

	public static void close(Connection connection, Statement stmt, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			// A failure here is only logged and is not rethrown to the caller.
			NmrLog4j.log().error("failed to close the database connection: " + e.getMessage());
		}
	}
}
