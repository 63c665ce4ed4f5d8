/*
 * Checks that MoradasDAO.create stores one bapop_moradas row per line, taking columns by position,
 * and that its batch is all or nothing, unlike CrcDAO's row-by-row skipping.
 */
package com.belnolia.paripersi.dao;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;

import com.belnolia.paripersi.TestDb;

public class MoradasDAOTest {
	DataSource ds;

	@Before
	public void setUp() throws Exception {
		ds = TestDb.fresh();
	}

	static ArrayList<String> line(String... fields) {
		return new ArrayList<>(asList(fields));
	}

	@Test
	public void storesEachLineAndShortLinesGiveNulls() throws Exception {
		ArrayList<ArrayList<String>> lines = new ArrayList<>();
		lines.add(line("1", "123456789", "Ana", "Rua A", "1", "1000-001", "Lisboa", "PT", "I", "C1"));
		// This line has eight fields, so the last two columns, accao and ncartao, are expected to
		// be null.
		lines.add(line("2", "987654321", "Rui", "Rua B", "2", "4000-002", "Porto", "PT"));

		assertTrue(new MoradasDAO(ds).create(lines));

		assertEquals(asList(
				asList("1", "123456789", "Ana", "Rua A", "1", "1000-001", "Lisboa", "PT", "I", "C1"),
				asList("2", "987654321", "Rui", "Rua B", "2", "4000-002", "Porto", "PT", null, null)),
				TestDb.rows(ds, "select NIP, NIF, nome, morada, local, codPostal, localidade, pais, accao, ncartao from bapop_moradas order by NIP"));
	}

	@Test
	public void aFailingLineThrowsAndCommitsNoLine() throws Exception {
		ArrayList<ArrayList<String>> lines = new ArrayList<>();
		lines.add(line("1", "123456789", "Ana"));
		// The 256-digit NIF makes this second line fail to insert.
		lines.add(line("2", String.join("", Collections.nCopies(256, "9")), "Rui"));

		assertThrows(Exception.class, () -> new MoradasDAO(ds).create(lines));

		// The valid first line must be rolled back along with the failing one.
		assertEquals(0, TestDb.rows(ds, "select * from bapop_moradas").size());
	}
}
