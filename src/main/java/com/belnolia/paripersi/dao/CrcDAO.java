/*
 * Writes parsed records to two tables: createCrc inserts one header row into crccontrolo and
 * returns its generated id, and create inserts rows into crcnifnipc tagged with that id, so
 * createCrc must run first. Each method opens its own connection from the inherited DataSource,
 * turns off auto-commit, commits once at the end and reports errors inside its try through the
 * return value.
 */
package com.belnolia.paripersi.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.sql.DataSource;

public class CrcDAO extends DAO {

	/**
	 * The eight lists are parallel: index i of every list makes one row. The loop length comes
	 * from nifNipcList, so the other lists must be at least as long. Every row gets ativo 0. A
	 * null crcId or a short list throws outside the per-row catch and gives FALSE. An empty
	 * nifNipcList inserts nothing and returns TRUE.
	 */
	public Boolean create(Integer crcId, ArrayList<String> nifNipcList, ArrayList<BigDecimal> vaAgdSum001List, ArrayList<BigDecimal> vaAgdSum002List,
			ArrayList<BigDecimal> vaAgdSum003List, ArrayList<BigDecimal> vaAgdSum004List, ArrayList<BigDecimal> prestMesList, ArrayList<BigDecimal> numPartList) throws SQLException {
		Connection db = null;
	    PreparedStatement pst = null;

	    try {
	    	db = this.ds.getConnection();
	    	db.setAutoCommit(false);
	    	pst = db.prepareStatement("insert into crcnifnipc (idcrc, nif, vaAgdSum001, vaAgdSum002, vaAgdSum003, vaAgdSum004, prestMes, numPart, ativo) values(?,?,?,?,?,?,?,?,0)");

    		for(int i = 0; i < nifNipcList.size(); i++) {
		
		        pst.setInt(1, crcId);
		        pst.setString(2, nifNipcList.get(i));
		        pst.setBigDecimal(3, vaAgdSum001List.get(i));
		        pst.setBigDecimal(4, vaAgdSum002List.get(i));
		        pst.setBigDecimal(5, vaAgdSum003List.get(i));
		        pst.setBigDecimal(6, vaAgdSum004List.get(i));
		        pst.setBigDecimal(7, prestMesList.get(i));
		        pst.setBigDecimal(8, numPartList.get(i));
		        
		        // A row whose insert fails is skipped and the loop goes on, so the commit still
		        // keeps the rows that succeeded.
		        try {
		        	pst.execute();
		        } catch(Exception e) {}
            }
            db.commit();
        } catch (Exception e) {
            return Boolean.FALSE;
        } finally {
            if (db != null) db.close();
            if (pst != null) pst.close();
        }
        return Boolean.TRUE;
	}
	
	public CrcDAO(DataSource ds) {
		super(ds);
	}

	/**
	 * Returns the generated key of the new header row, 0 if the driver returns no key, or -1 if
	 * any step fails.
	 */
	public Integer createCrc(String versao, String idOrig, String idReport, String dthCriacao, String seqFich,
			String idDest) throws SQLException {
		Connection db = null;
	    PreparedStatement pst = null;
	    ResultSet rs = null;

	    try {
	    	db = this.ds.getConnection();
	    	db.setAutoCommit(false);

	        pst = db.prepareStatement("insert into crccontrolo (versao, idOrig, idReport, dthCriacao, seqFich, idDest) values(?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);

	        pst.setString(1, versao);
	        pst.setString(2, idOrig);
	        pst.setString(3, idReport);
	        pst.setString(4, dthCriacao);
	        pst.setString(5, seqFich);
	        pst.setString(6, idDest);
	        
	        pst.execute();
	       

	        rs = pst.getGeneratedKeys();
	        int idCrc = 0;

	        if (rs.next()) {
	            idCrc = rs.getInt(1);
	        }
	        db.commit();
	        
	        return idCrc;
	    } catch (Exception e) {
	        return -1;
	    } finally {
	        if (db != null) db.close();
	        if (pst != null) pst.close();
	        if (rs != null) rs.close();
	    }
	}
	
}
