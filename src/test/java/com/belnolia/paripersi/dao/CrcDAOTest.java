/*
 * Checks CrcDAO against a fresh database in each test: the header from createCrc is stored field
 * for field, create() writes one crcnifnipc row per NIF, a NIF that fails to insert is skipped
 * while the rest are committed, and a null header id or more NIFs than amounts returns false and
 * stores nothing.
 */
package com.belnolia.paripersi.dao;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;

import com.belnolia.paripersi.TestDb;

public class CrcDAOTest {
	DataSource ds;
	CrcDAO dao;

	@Before
	public void setUp() throws Exception {
		ds = TestDb.fresh();
		dao = new CrcDAO(ds);
	}

	static ArrayList<BigDecimal> amounts(String... values) {
		ArrayList<BigDecimal> list = new ArrayList<>();
		for (String v : values) list.add(new BigDecimal(v));
		return list;
	}

	/**
	 * Every amount list has two entries, matched to NIFs by position, so the first NIF gets 1, 3,
	 * 5, 7, 9 and 11.5 and the second gets 2, 4, 6, 8, 10 and 12; a third NIF finds the lists too
	 * short.
	 */
	Boolean create(Integer crcId, String... nifs) throws Exception {
		return dao.create(crcId, new ArrayList<>(asList(nifs)), amounts("1", "2"), amounts("3", "4"), amounts("5", "6"),
				amounts("7", "8"), amounts("9", "10"), amounts("11.5", "12"));
	}

	@Test
	public void createsHeaderAndItsRows() throws Exception {
		Integer id = dao.createCrc("1.0", "BdP", "CRC", "2026-12-01T10:00:00", "7", "0033");

		assertTrue(id > 0);
		assertEquals(asList(asList("1.0", "BdP", "CRC", "2026-12-01T10:00:00", "7", "0033")),
				TestDb.rows(ds, "select versao, idOrig, idReport, dthCriacao, seqFich, idDest from crccontrolo where id = " + id));

		assertTrue(create(id, "111111111", "222222222"));
		// Columns run idcrc, nif, the four sums, prestMes, numPart, ativo; the amounts come back
		// at two decimals, with 11.5 read as "11.50", and ativo is 0 on every new row.
		assertEquals(asList(
				asList(id.toString(), "111111111", "1.00", "3.00", "5.00", "7.00", "9.00", "11.50", "0"),
				asList(id.toString(), "222222222", "2.00", "4.00", "6.00", "8.00", "10.00", "12.00", "0")),
				TestDb.rows(ds, "select idcrc, nif, vaAgdSum001, vaAgdSum002, vaAgdSum003, vaAgdSum004, prestMes, numPart, ativo from crcnifnipc order by nif"));
	}

	@Test
	public void aFailingRowIsSkippedAndTheOthersCommitted() throws Exception {
		// A 256-digit NIF fails to insert, yet the call still returns true and the second NIF's
		// row is kept.
		assertTrue(create(1, String.join("", Collections.nCopies(256, "9")), "222222222"));

		assertEquals(asList(asList("222222222")), TestDb.rows(ds, "select nif from crcnifnipc"));
	}

	@Test
	public void aNullIdOrAShortListGivesFalseAndCommitsNothing() throws Exception {
		assertFalse(create(null, "111111111"));
		// Three NIFs against two-entry lists: the call returns false and, as checked below, no row
		// reaches the table.
		assertFalse(create(1, "111111111", "222222222", "333333333"));

		assertEquals(0, TestDb.rows(ds, "select * from crcnifnipc").size());
	}
}
