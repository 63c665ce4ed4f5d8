/*
 * Inserts address rows into bapop_moradas, one row per inner list, mapping each list's first ten
 * entries in order to the ten columns.
 */
package com.belnolia.paripersi.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import javax.sql.DataSource;

public class MoradasDAO extends DAO {

	/**
	 * All rows share one transaction, and the commit is reached only after every insert succeeds.
	 * Any failure is rethrown to the caller, so the method either returns TRUE or throws.
	 */
	public Boolean create(ArrayList<ArrayList<String>> lineData) throws Exception {
		Connection db = null;
	    PreparedStatement pst = null;

	    try {
	    	db = this.ds.getConnection();
	    	db.setAutoCommit(false);

	    	pst = db.prepareStatement("insert into bapop_moradas  (NIP, NIF, nome, morada, local, codPostal, localidade, pais, accao, ncartao) values(?,?,?,?,?,?,?,?,?,?)");
	    	for(ArrayList<String> line: lineData) {
		
		        pst.setString(1, getSafe(line, 0)); // nip
		        pst.setString(2, getSafe(line, 1)); // nif
		        pst.setString(3, getSafe(line, 2)); // nome
		        pst.setString(4, getSafe(line, 3)); // morada
		        pst.setString(5, getSafe(line, 4)); // local
		        pst.setString(6, getSafe(line, 5)); // codPostal
		        pst.setString(7, getSafe(line, 6)); // localidade
		        pst.setString(8, getSafe(line, 7)); // pais
		        pst.setString(9, getSafe(line, 8)); // accao
		        pst.setString(10, getSafe(line, 9)); // ncartao
		        pst.execute();
            }
            db.commit();
        } catch (Exception e) {
            throw e;
        } finally {
            if (db != null) db.close();
            if (pst != null) pst.close();
        }
        return Boolean.TRUE;
	}

	/**
	 * Returns null instead of throwing for a missing position. A line with eight values stores
	 * NULL in accao and ncartao, and a null line stores NULL in every column.
	 */
	private String getSafe(ArrayList<String> line, int i) {
		try {
			return line.get(i);
		} catch(Exception e) {
			return null;
		}
	}

	public MoradasDAO(DataSource ds) {
		super(ds);
	}
}
