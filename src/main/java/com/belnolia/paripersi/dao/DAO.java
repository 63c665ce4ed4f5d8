/*
 * Holds the DataSource from which every subclass opens its connections.
 */
package com.belnolia.paripersi.dao;

import javax.sql.DataSource;

public class DAO {
	DataSource ds;

	public DAO(DataSource ds) {
		this.ds = ds;
	}
	
	public DAO() {
	}
}
