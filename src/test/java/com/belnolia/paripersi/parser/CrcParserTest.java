/*
 * Runs CrcParser on small XML files built in a temporary folder and checks what parseAndSave
 * writes. parse() wraps the given nifNipc entries in a fixed header, so each test controls only
 * the entries. The tests cover summing vaAgd by sit code, keeping a repeated NIF once within a
 * batch, and returning false on a missing file, bad numbers, a truncated tag or an oversized
 * header field, without leaving rows whose header is absent.
 */
package com.belnolia.paripersi.parser;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belnolia.paripersi.TestDb;

public class CrcParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	DataSource ds;

	@Before
	public void setUp() throws Exception {
		ds = TestDb.fresh();
	}

	Boolean parse(CharSequence nifs) throws Exception {
		File file = tmp.newFile();
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<crc>\n<versao>1.0</versao><idOrig>BdP</idOrig><idReport>CRC</idReport>"
				+ "<dthCriacao>2026-12-01T10:00:00</dthCriacao><seqFich>7</seqFich><idDest>0033</idDest>\n" + nifs + "</crc>\n";
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return new CrcParser(file.getPath()).parseAndSave(ds);
	}

	/**
	 * A minimal entry: one vaAgd of 5 under sit 002, which adds 5 to vaAgdSum002.
	 */
	static String nif(String nif, int prestMes) {
		return "<nifNipc>" + nif + "</nifNipc><prestMes>" + prestMes + "</prestMes><numPart>1</numPart><vaAgd>5</vaAgd><sit>002</sit>\n";
	}

	@Test
	public void storesHeaderAndOneRowPerNif() throws Exception {
		// For 111111111, 100 is listed under sits 001 and 003 and 40 under 001, giving 140 in
		// sum001 and 100 in sum003; the 7 under sit 009 lands in no column. For 222222222, 30
		// under 004 gives sum004 30.
		assertTrue(parse("<nifNipc>111111111</nifNipc><prestMes>50</prestMes><numPart>2</numPart>\n"
				+ "<vaAgd>100</vaAgd><sit>001</sit><sit>003</sit>\n<vaAgd>40</vaAgd><sit>001</sit>\n<vaAgd>7</vaAgd><sit>009</sit>\n"
				+ "<nifNipc>222222222</nifNipc><prestMes>5</prestMes><numPart>1</numPart><vaAgd>30</vaAgd><sit>004</sit>\n"));

		String id = TestDb.rows(ds, "select id from crccontrolo").get(0).get(0);
		assertEquals(asList(asList("1.0", "BdP", "CRC", "2026-12-01T10:00:00", "7", "0033")),
				TestDb.rows(ds, "select versao, idOrig, idReport, dthCriacao, seqFich, idDest from crccontrolo"));
		assertEquals(asList(
				asList(id, "111111111", "140.00", "0.00", "100.00", "0.00", "50.00", "2.00", "0"),
				asList(id, "222222222", "0.00", "0.00", "0.00", "30.00", "5.00", "1.00", "0")),
				TestDb.rows(ds, "select idcrc, nif, vaAgdSum001, vaAgdSum002, vaAgdSum003, vaAgdSum004, prestMes, numPart, ativo from crcnifnipc order by nif"));
	}

	@Test
	public void aRepeatedNifIsKeptOnceUntilABatchIsWritten() throws Exception {
		// 10,001 nifNipc entries (the repeat kept once) fill the first batch; the NIF repeated after it goes into the next.
		StringBuilder nifs = new StringBuilder(nif("000000000", 1) + nif("000000000", 2));
		// %09d yields 000000001 through 000009999, so none of these collide with 000000000.
		for (int i = 1; i < 10000; i++) nifs.append(nif(String.format("%09d", i), 0));
		nifs.append(nif("000000000", 3));

		assertTrue(parse(nifs));

		assertEquals(10001, TestDb.rows(ds, "select * from crcnifnipc").size());
		// The first 000000000 (prestMes 1) is kept and the second (2) dropped; the one after the
		// batch (3) is stored as a second row.
		assertEquals(asList(asList("1.00"), asList("3.00")),
				TestDb.rows(ds, "select prestMes from crcnifnipc where nif = '000000000' order by prestMes"));
	}

	/**
	 * The ten-second timeout makes a parser hanging on malformed input fail the test.
	 */
	@Test(timeout = 10000)
	public void aMissingOrBadFileGivesFalseAndNoRowWithoutItsHeader() throws Exception {
		assertFalse(new CrcParser(new File(tmp.getRoot(), "none.xml").getPath()).parseAndSave(ds));
		assertFalse(parse("<nifNipc>111111111</nifNipc><prestMes>x</prestMes>\n"));
		// The unclosed numPart tag ends the document mid-element.
		assertFalse(parse(nif("222222222", 1) + "<numPart>"));
		// an idDest too long for its column: the header is not stored, so neither are its rows
		assertFalse(parse("<idDest>" + String.join("", Collections.nCopies(256, "9")) + "</idDest>" + nif("333333333", 1)));

		// Any crcnifnipc row left by the failed runs must still point to a stored header.
		assertEquals(0, TestDb.rows(ds, "select * from crcnifnipc where idcrc not in (select id from crccontrolo)").size());
	}
}
