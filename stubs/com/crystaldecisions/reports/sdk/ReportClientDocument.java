// Stand-in for the report engine's document. Its template is a java.util.Properties text:
// "tables" lists the report's table aliases in order, "parameters" its parameter field names,
// comma-separated. It exports as UTF-8 text whatever the format: not real PDF, Word or Excel.
package com.crystaldecisions.reports.sdk;

import com.crystaldecisions.sdk.occa.report.data.Field;
import com.crystaldecisions.sdk.occa.report.data.Fields;
import com.crystaldecisions.sdk.occa.report.exportoptions.ReportExportFormat;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class ReportClientDocument{
	private final DataDefController dataDefController = new DataDefController();
	private final DatabaseController databaseController = new DatabaseController();

	public void open(String path, int options) throws ReportSDKException{
		Properties template = new Properties();
		try(Reader in = new FileReader(path)){
			template.load(in);
		}catch(Exception e){
			throw new ReportSDKException(e.toString());
		}
		if(template.getProperty("tables") == null){
			throw new ReportSDKException(path + " is no report template");
		}
		databaseController.tables = new Fields(template.getProperty("tables"));
		dataDefController.getParameterFieldController().fields = new Fields(template.getProperty("parameters", ""));
	}

	public DataDefController getDataDefController(){
		return dataDefController;
	}

	public DatabaseController getDatabaseController(){
		return databaseController;
	}

	/** The stand-in's document prints itself. */
	public ReportClientDocument getPrintOutputController(){
		return this;
	}

	/**
	 * A line naming the format, a line NAME=value for each parameter field, then for each table
	 * its alias and a line a row of its data, the columns tab-separated.
	 */
	public InputStream export(ReportExportFormat format) throws ReportSDKException{
		StringBuilder out = new StringBuilder(format + "\n");
		Fields parameters = dataDefController.getParameterFields();
		for(int i = 0; i < parameters.size(); i++){
			Field parameter = (Field)parameters.get(i);
			out.append(parameter.getName() + "=" + (parameter.value == null ? "" : parameter.value) + "\n");
		}
		Fields tables = databaseController.getTables();
		for(int i = 0; i < tables.size(); i++){
			out.append(tables.getTable(i).getAlias() + "\n");
			ResultSet rs = (ResultSet)tables.getTable(i).value;
			try{
				while(rs != null && rs.next()){
					for(int c = 1, columns = rs.getMetaData().getColumnCount(); c <= columns; c++){
						out.append((c > 1 ? "\t" : "") + rs.getString(c));
					}
					out.append("\n");
				}
			}catch(SQLException e){
				throw new ReportSDKException(e.toString());
			}
		}
		return new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
	}

	public void close(){
	}
}
