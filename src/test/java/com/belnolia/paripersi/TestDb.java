/*
 * Gives tests a database reset to the schema and a way to read stored data back as text. fresh()
 * drops and recreates the database the URL names, runs schema.sql in it and returns the data
 * source that each test then hands to the code under test and to rows() for its checks.
 */
package com.belnolia.paripersi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * The test database: PARIPERSI_DB_URL, by default the one that .ci/run creates on localhost.
 */
public class TestDb {
	static final String URL = System.getenv().getOrDefault("PARIPERSI_DB_URL",
			"jdbc:mariadb://localhost:3306/paripersi_test?user=paripersi&password=paripersi");

	/** Empties the test database and loads schema.sql into it. */
	public static DataSource fresh() throws Exception {
		MariaDbDataSource ds = new MariaDbDataSource(URL);
		String schema = new String(Files.readAllBytes(Paths.get(TestDb.class.getResource("/schema.sql").toURI())), StandardCharsets.UTF_8);
		try (Connection db = ds.getConnection(); Statement st = db.createStatement()) {
			String name = db.getCatalog();
			st.execute("drop database " + name);
			st.execute("create database " + name);
			// Dropping the connection's own database leaves it with none selected, so this use
			// must come before the schema's unqualified table names.
			st.execute("use " + name);
			for (String sql : schema.split(";")) {
				// Splitting on semicolons leaves a blank piece after the last one, which is
				// skipped here.
				if (!sql.trim().isEmpty()) st.execute(sql);
			}
		}
		return ds;
	}

	/** The rows that sql selects, each column as text. */
	public static List<List<String>> rows(DataSource ds, String sql) throws SQLException {
		List<List<String>> rows = new ArrayList<>();
		try (Connection db = ds.getConnection(); ResultSet rs = db.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				List<String> row = new ArrayList<>();
				// getString returns values as the database formats them, so the tests see 11.5 as
				// "11.50" and SQL NULL as null.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
				rows.add(row);
			}
		}
		return rows;
	}
}
