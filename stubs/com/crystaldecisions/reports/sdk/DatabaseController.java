// Stand-in for the report engine's database controller: it is the report's database too.
package com.crystaldecisions.reports.sdk;

import com.crystaldecisions.sdk.occa.report.data.Fields;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

import java.sql.ResultSet;

public class DatabaseController{
	Fields tables = new Fields("");

	public DatabaseController getDatabase(){
		return this;
	}

	public Fields getTables(){
		return tables;
	}

	/** Makes rs the data of the table of that alias. */
	public void setDataSource(ResultSet rs, String alias, String newAlias) throws ReportSDKException{
		tables.find(alias).value = rs;
	}
}
