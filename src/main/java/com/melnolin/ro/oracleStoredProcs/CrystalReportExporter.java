/*
 * Exports Crystal Reports from templates held in Oracle BLOBs, using the Oracle driver's default
 * connection for all data and output. A caller opens a template with openReport and gets an
 * integer handle that indexes a shared static list, then binds each report table with setQuery or
 * setProcedure and stores parameters with setParameter. produceReport applies the stored
 * parameters, exports in a chosen format into a temporary BLOB and returns it with the number of
 * rows the report read, through the first element of each array argument. closeReport releases the
 * document, its temporary template file and its statements, and puts the handle on a free list for
 * the next openReport to reuse. Only openReport is synchronized; the other methods touch the
 * shared lists without locking.
 */
package com.melnolin.ro.oracleStoredProcs;

import com.crystaldecisions.reports.sdk.DataDefController;
import com.crystaldecisions.reports.sdk.DatabaseController;
import com.crystaldecisions.reports.sdk.IDataDefinition;
import com.crystaldecisions.reports.sdk.ParameterFieldController;
import com.crystaldecisions.reports.sdk.ReportClientDocument;
import com.crystaldecisions.sdk.occa.report.data.Field;
import com.crystaldecisions.sdk.occa.report.data.Fields;
import com.crystaldecisions.sdk.occa.report.exportoptions.ReportExportFormat;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.OracleTypes;
import oracle.sql.BLOB;

public class CrystalReportExporter {
	/**
	 * Open reports indexed by handle; a closed handle's slot holds null until openReport reuses
	 * it, so other handles keep their index.
	 */
	private static ArrayList crystalReports;
	
	/**
	 * Integer handles of closed slots, taken from the front by openReport.
	 */
	private static LinkedList freeDocs;
	/**
	 * Falls back to a fixed directory when the system property is absent.
	 */
	private static String tempPath = System.getProperty("java.io.tmpdir");

	/**
	 * Chunk size for both byte-copy loops.
	 */
	private static final int BUFFER_LENGTH = 32768;
	
	
	static{
		crystalReports = new ArrayList();
		freeDocs = new LinkedList();
		if(tempPath == null){
			tempPath = "c:\\temp\\";
		}
	}
	
	/**
	 * State of one open report: the document, the path of its temporary template, parameters by
	 * uppercase name, the statements and cursors to close, and a row counter.
	 */
	private static class CrystalReport {
		private ReportClientDocument doc;
		private String fileLoc;
		
		private HashMap parameters;
		// The statements and cursors that feed the report, closed with it
		private ArrayList statements;
		
		
		/**
		 * Raised by RowCountHandler for each row read, summed over every table bound to this
		 * report.
		 */
		private int rowCount = 0;
		
		public CrystalReport(ReportClientDocument doc, String fileLoc){
			this.doc = doc;
			this.fileLoc = fileLoc;
			parameters = new HashMap();
			statements = new ArrayList();
		}
		
		public void incrementRowCount(){
			rowCount++;
		}
		public void resetRowCount(){
			rowCount = 0;
		}
		public int getRowCount(){
			return rowCount;
		}
		
		
		public HashMap getParameters() {
			return parameters;
		}
		
		public ArrayList getStatements() {
			return statements;
		}
		

		public String getFileLoc() {
			return fileLoc;
		}
		

		public ReportClientDocument getDoc() {
			return doc;
		}
		
		/**
		 * Uppercasing makes names case-insensitive: setting "Region" and then "REGION" keeps only
		 * the second value.
		 */
		public void setParameter(String name, Object val){
			parameters.put(name.toUpperCase(), val);
		}
		
		/**
		 * Walks every parameter field in the report's data definition and gives it its stored
		 * value or null, so values persist across exports until overwritten.
		 */
		private void setParameters() throws ReportSDKException{
			final DataDefController dataDefController = doc.getDataDefController();
			final IDataDefinition dataDef = dataDefController.getDataDefinition();
			final ParameterFieldController parameterFieldController = dataDefController.getParameterFieldController(); 

			if(dataDef != null){
                Fields fields = dataDef.getParameterFields();
                if(fields != null){
					for(int i = 0; i < fields.size(); i++){
						Object fld = fields.get(i);
						
                        // Entries that are not Field instances are skipped.
                        if(fld instanceof Field){
                            Field field = (Field)fld;
                            if(field != null){
                                String name = field.getName();
                                
                                // Report parameters without a stored value are cleared
                                if(parameters.containsKey(name.toUpperCase())){
									parameterFieldController.setCurrentValue("", name, parameters.get(name.toUpperCase()));
                                }else{
                                    parameterFieldController.setCurrentValue("", name, null);
                                }
                            }                            
                        }
					}
                }
			}
		}
	}
	
	/**
	 * All members are static, so no instances are made.
	 */
	private CrystalReportExporter(){
		
	}
	
	/**
	The Temp path is the location that will be used for temporary files (the report template is written out there)
	@param tempPath
	*/
	public static void setTempPath(String tempPath){
		CrystalReportExporter.tempPath = tempPath;
	}
	/**
	* Opens a Crystal Report File Template stored in a BLOB parameter.
	@return An integer identifier that uniquely identifies the version of the 
	report that was opened.
	@param reportTemplate A BLOB containing the report description 
	(i.e. a binary or binary-like representation of the report)
	@throws Exception if there is a IOException involved with writing out the template
	to a temporary file 
	@see #closeReport(int)
	*/
	public static synchronized int openReport(BLOB reportTemplate) throws Exception{
		// -1 means no free handle was found; a new slot is then appended.
		int id = -1;
		ReportClientDocument doc = null;
		
		File tempFile = null;
		if(freeDocs.size() > 0){
			id = ((Integer)freeDocs.remove(0)).intValue();
		}
		
		
		try{
			File tempDir = new File(tempPath);

			// createTempFile adds a unique suffix, so a reused id never collides with an older
			// file; a new slot gives a prefix ending in -1.
			tempFile = File.createTempFile("TemporaryReportTemplate" + id, ".rpt", tempDir);
			writeBlobToFile(reportTemplate, tempFile, false);
			
			doc = new ReportClientDocument();
			doc.open(tempFile.toURI().getPath(), 0);
		}catch(Exception e){
			// A reused handle goes back to the free list so it is not lost; reclaimHandle ignores
			// -1.
			reclaimHandle(id);
			if(tempFile != null){
				tempFile.delete();
			}
			throw e;
		}
		
		
		CrystalReport rep = new CrystalReport(doc, tempFile.getAbsolutePath());
		// Example: with slots 0 and 1 in use and no free handles, id becomes 2 and the report is
		// appended; if handle 0 had been freed, slot 0 is overwritten instead.
		if(id < 0){
			id = crystalReports.size();
			crystalReports.add(rep);
		}else{
			crystalReports.set(id, rep);
		}
		return id;
	}
	
	private static void reclaimHandle(int id) {
		if(id >= 0 ){
			freeDocs.add(new Integer(id));
		}
	}
	
	/**
	 * Resolves the alias of the table at position pos in the report's database, then binds it by
	 * alias.
	 */
	public static void setProcedure(int id, String query, int pos) throws ReportSDKException, SQLException{
		ReportClientDocument doc = getReportDocument(id);
		setProcedure(id, query, doc.getDatabaseController().getDatabase().getTables().getTable(pos).getAlias());
	}
   
    
	private static CrystalReport getReport(int id) {
		return (CrystalReport)crystalReports.get(id);
	}
	
	private static ReportClientDocument getReportDocument(int id) {
		return getReport(id).getDoc();
	}
	
    /**
     * Same position-to-alias lookup as setProcedure, for a plain query.
     */
    public static void setQuery(int id, String query, int pos) throws ReportSDKException, SQLException{
		ReportClientDocument doc = getReportDocument(id);
		setQuery(id, query, doc.getDatabaseController().getDatabase().getTables().getTable(pos).getAlias());
	}
   
    /**
     * The call's first placeholder must be an OUT ref cursor, which becomes the table's data.
     */
    public static void setProcedure(int id, String procedure, String alias) throws ReportSDKException, SQLException{
		CrystalReport rep = getReport(id);
        ReportClientDocument doc = rep.getDoc();
        DatabaseController databaseController = doc.getDatabaseController();
        databaseController.getDatabase();
        Connection dbConx = (new OracleDriver()).defaultConnection(); 
       
        OracleCallableStatement statement = (OracleCallableStatement) dbConx.prepareCall(procedure);
        statement.registerOutParameter(1, OracleTypes.CURSOR);
        statement.execute();
        ResultSet rs = statement.getCursor(1);
        // The cursor is stored before its statement, so closeReport closes them in that order.
        rep.getStatements().add(rs);
        rep.getStatements().add(statement);
        
        // The proxy counts the rows the report reads through next()
        InvocationHandler rcHand = new RowCountHandler(rep, rs);
        // The proxy is passed to the report in place of rs, so every call the report makes passes
        // through RowCountHandler.
        ResultSet proxy = (ResultSet)Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class[] {ResultSet.class}, rcHand);
        
        // The report reads the table with this alias through the counting proxy rather than the
        // raw cursor.
        databaseController.setDataSource(proxy, alias, alias);
    }

	public static void setQuery(int id, String query, String alias) throws ReportSDKException, SQLException{
		CrystalReport rep = getReport(id);
        ReportClientDocument doc = rep.getDoc();
        DatabaseController databaseController = doc.getDatabaseController();
        Connection dbConx = (new OracleDriver()).defaultConnection(); 
        
        PreparedStatement statement = dbConx.prepareStatement(query);
        // Stored before execution, so the statement is still closed by closeReport if executeQuery
        // throws; the result set closes with its statement.
        rep.getStatements().add(statement);
        ResultSet rs = statement.executeQuery();
        // The proxy counts the rows the report reads through next()
        InvocationHandler rcHand = new RowCountHandler(rep, rs);
        ResultSet proxy = (ResultSet)Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class[] {ResultSet.class}, rcHand);
        
        databaseController.setDataSource(proxy, alias, alias);
    }
	
	/**
	 * Each overload stores its value under the uppercased name; numbers are boxed.
	 */
	public static void setParameter(int id, String name, String value) throws ReportSDKException{
		getReport(id).setParameter(name, value);
	}
	
	public static void setParameter(int id, String name, double value) throws ReportSDKException{
		getReport(id).setParameter(name, new Double(value));
	}
	public static void setParameter(int id, String name, int value) throws ReportSDKException{
		getReport(id).setParameter(name, new Integer(value));
	}
	public static void setParameter(int id, String name, Date value) throws ReportSDKException{
		getReport(id).setParameter(name, value);
	}
	
	
	/**
	 * Closes the report, returns its id to the free list, deletes its temporary template file and
	 * closes the statements and cursors that fed it.
	 */
	public static void closeReport(int id) throws ReportSDKException, SQLException{
		CrystalReport cr =  getReport(id);
		cr.getDoc().close();
		// The slot is nulled rather than removed so higher handles keep their positions.
		crystalReports.set(id, null);
		freeDocs.add(new Integer(id));
		
		String path = cr.getFileLoc();
		if(path != null && path.length() > 0){
			File file = new File(path);
			file.delete();
		}
		
		for(int i = 0; i < cr.getStatements().size(); i++){
			Object statement = cr.getStatements().get(i);
			if(statement instanceof ResultSet){
				((ResultSet)statement).close();
			}else{
				((Statement)statement).close();
			}
		}
	}
	
	/**
	 * type is a format code such as those from getPDFCode; result and rowCount must each have at
	 * least one element.
	 */
	public static void produceReport(int id, int type, BLOB[] result, int[] rowCount) throws ReportSDKException, SQLException, IOException{
		CrystalReport rep = getReport(id);
		ReportClientDocument doc = rep.getDoc();
		
		Connection dbConx = (new OracleDriver()).defaultConnection();
		
		// Parameters are applied just before export, so setParameter calls made any time after
		// opening take effect.
		rep.setParameters();
		// An export that failed left its rows counted
		rep.resetRowCount();
		
		ReportExportFormat exportFormat = ReportExportFormat.from_int(type);
		InputStream ins = doc.getPrintOutputController().export(exportFormat);
		
		// Copy the exported report into a temporary BLOB
		BLOB temp = BLOB.createTemporary(dbConx, true, BLOB.DURATION_SESSION);
		temp.open(BLOB.MODE_READWRITE);
		OutputStream outs = temp.getBinaryOutputStream();
		try{
			int read;
			byte[] buffer = new byte[BUFFER_LENGTH];
			while((read = ins.read(buffer)) != -1){
				outs.write(buffer, 0, read);
			}
			outs.flush();
		}finally{
			outs.close();
			temp.close();
			
			ins.close();
		}
		
		result[0] = temp;
		// Holds only rows read during this export because the count was reset before it.
		rowCount[0] = rep.getRowCount();
		rep.resetRowCount();
	}
	/**
	 * With append false an existing file is overwritten; both streams are closed even when the
	 * copy fails.
	 */
	public static void writeBlobToFile(BLOB reportTemplate, File file, boolean append) throws IOException, SQLException{
		FileOutputStream fOut = new FileOutputStream(file, append);
		InputStream ins = reportTemplate.getBinaryStream();
		try{
			int read = -1;
			byte[] buffer = new byte[BUFFER_LENGTH];
			while((read = ins.read(buffer)) != -1){
				fOut.write(buffer, 0, read);
				fOut.flush();
			}
		}finally{
			ins.close();
			fOut.close();
		}
	}
	
	/**
	 * Format codes for produceReport, turned into formats by ReportExportFormat.from_int.
	 */
	public static int getPDFCode(){
		return 5;
	}
	public static int getRTFCode(){
		return 3;
	}
	public static int getMSWordCode(){
		return 1;
	}
	public static int getMSExcelCode(){
		return 2;
	}
	public static int getCrystalCode(){
		return 0;
	}
	/**
	 * Needs a template path in args[0] and an output path in args[1]; args[2] optionally replaces
	 * the built-in procedure call, whose last placeholder receives the cursor. Exports in Word
	 * format and prints the row count.
	 */
	public static void main(String[] args) throws Exception{
		BLOB template = BLOB.createTemporary((new OracleDriver()).defaultConnection(), true, BLOB.DURATION_SESSION);
		OutputStream outs = template.getBinaryOutputStream();
		outs.write(java.nio.file.Files.readAllBytes(new File(args[0]).toPath()));
		outs.close();
		int id = CrystalReportExporter.openReport(template);
		
		String query = args.length > 2 ? args[2] : "DECLARE v_STATUS NUMBER(9); BEGIN BSJ.GET_INVOICE_RPT_RECS_BY_ID('<ALL>',1354,v_STATUS,?); END;";
		
		CrystalReportExporter.setProcedure(id, query, 0);
		
		BLOB[] result = new BLOB[1];
		int[] rowCount = new int[1];
		CrystalReportExporter.produceReport(id, getMSWordCode(), result, rowCount);
		writeBlobToFile(result[0], new File(args[1]), false);
		System.out.println(rowCount[0]);
		closeReport(id);
	}
	
	
	
	/**
	 * Forwards every call to the wrapped result set and counts, on the owning report, the calls
	 * to next() that read a row.
	 */
	private static class RowCountHandler implements InvocationHandler{
		/**
		 * The report whose counter is raised and the result set every call is forwarded to.
		 */
		private CrystalReport rep;
		private ResultSet rs;
		
		public RowCountHandler(CrystalReport rep, ResultSet rs){
			this.rep = rep;
			this.rs = rs;
		}

		/**
		 * Runs the real method on the wrapped result set, returning null if it cannot be accessed.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			Object result = null;
			try
			{
				result = method.invoke(rs, args);
			}catch(IllegalAccessException e){
				return null;
			}catch(InvocationTargetException e){
				// The result set's own error, such as a database error, goes to the report unchanged
				throw e.getTargetException();
			}
			
			// Only next calls that return true count: three rows take four calls to next, giving a
			// count of three.
			if(method.getName().equals("next") && Boolean.TRUE.equals(result)){
				rep.incrementRowCount();
			}
			return result;
		}
		
	}
}
