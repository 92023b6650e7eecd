/*
 * Tests the static API of CrystalReportExporter against the one shared database session:
 * openReport turns a template BLOB into an integer report id, setParameter, setProcedure and
 * setQuery fill that report, produceReport exports it into a BLOB with a row count, and
 * writeBlobToFile writes that BLOB out. Report ids live in static state shared by all tests, so
 * each test closes the reports it opens to free their ids. Tests run in name order, so the ids
 * test runs first and sees the first ids given.
 */
package com.melnolin.ro.oracleStoredProcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.OracleDriver;
import oracle.sql.BLOB;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of shared/JOBS.md, called as the database calls them, against the database that
 * stubs/start-db starts. Ids are given from static state, so the ids test runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrystalReportExporterTest{
	/**
	 * The export writes a "lines" alias line and then each row tab-separated; this call's cursor
	 * gives the three rows that ROWS ends with.
	 */
	private static final String CALL = "{? = call bsj.get_invoice_rpt_recs_by_id(1354)}";
	private static final String ROWS = "\nlines\nBolts\t100\t0.25\nNuts\t100\t0.10\nWashers\t50\t0.05\n";

	/** A BLOB holding text, as the database hands it in. */
	private static BLOB blob(String text) throws Exception{
		// Created on the shared session connection; text goes in as UTF-8 so read() gives the same
		// text back.
		BLOB blob = BLOB.createTemporary((new OracleDriver()).defaultConnection(), true, BLOB.DURATION_SESSION);
		OutputStream outs = blob.getBinaryOutputStream();
		outs.write(text.getBytes("UTF-8"));
		outs.close();
		return blob;
	}

	private static BLOB template() throws Exception{
		// Each call wraps the template text in a new BLOB.
		return blob(read(new File("stubs/invoice.rpt")));
	}

	private static String read(File file) throws Exception{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** How many cursors of the query the database holds open. */
	private static int cursors(String query) throws Exception{
		// pg_cursors lists the cursors the session holds open; matching on the statement text
		// tells whether a given query's cursor is still open.
		PreparedStatement statement = (new OracleDriver()).defaultConnection().prepareStatement("SELECT count(*) FROM pg_cursors WHERE statement = ?");
		statement.setString(1, query);
		ResultSet rs = statement.executeQuery();
		// count(*) always gives exactly one row, so next() needs no check.
		rs.next();
		int count = rs.getInt(1);
		statement.close();
		return count;
	}

	/** Exports the report as PDF; rowCount[0] is then the number of rows read. */
	private static String export(int id, int[] rowCount) throws Exception{
		// produceReport hands back the exported BLOB and the row count through one-element arrays,
		// which serve as out parameters.
		BLOB[] result = new BLOB[1];
		CrystalReportExporter.produceReport(id, CrystalReportExporter.getPDFCode(), result, rowCount);
		File file = File.createTempFile("export", ".pdf");
		CrystalReportExporter.writeBlobToFile(result[0], file, false);
		return read(file);
	}

	@Test
	public void idsAreGivenInOrderAndGivenAgainWhenFree() throws Exception{
		// No report has been opened before this test, so ids start at 0.
		int first = CrystalReportExporter.openReport(template());
		int second = CrystalReportExporter.openReport(template());
		assertEquals(0, first);
		assertEquals(1, second);
		// A value set here lets the reuse check show that the next report under this id does not
		// keep it.
		CrystalReportExporter.setParameter(first, "Customer", "Acme");
		CrystalReportExporter.closeReport(first);
		try{
			// Text that is no template makes openReport throw, and the freed id 0 must still be
			// the next one given.
			CrystalReportExporter.openReport(blob("no template"));
			fail();
		}catch(ReportSDKException e){
		}
		int again = CrystalReportExporter.openReport(template());
		assertEquals(first, again);
		// The report now under that id is a new one
		assertTrue(export(again, new int[1]).contains("\nCustomer=\n"));
		CrystalReportExporter.closeReport(again);
		CrystalReportExporter.closeReport(second);
	}

	@Test
	public void mainExportsTheCallsRowsAndPrintsTheirCount() throws Exception{
		File file = File.createTempFile("report", ".doc");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures System.out to read the count main prints; the finally restores it so a failure
		// does not leave later tests printing into the buffer.
		System.setOut(new PrintStream(printed));
		try{
			CrystalReportExporter.main(new String[] {"stubs/invoice.rpt", file.getPath(), CALL});
		}finally{
			System.setOut(stdout);
		}
		assertEquals("3", printed.toString().trim());
		String text = read(file);
		// With a .doc output file the export is expected in MSWord format, followed by the three
		// rows.
		assertTrue(text, text.startsWith("MSWord\n") && text.endsWith(ROWS));
	}

	@Test
	public void parametersMatchInAnyCaseAreReplacedAndUnsetOnesCleared() throws Exception{
		int id = CrystalReportExporter.openReport(template());
		CrystalReportExporter.setParameter(id, "customer", "Old");
		// Names match in any case, and the later value replaces the earlier one, so the export
		// shows Customer=Acme.
		CrystalReportExporter.setParameter(id, "CUSTOMER", "Acme");
		CrystalReportExporter.setParameter(id, "invoice", 1354);
		CrystalReportExporter.setParameter(id, "Total", 12.5);
		CrystalReportExporter.setParameter(id, "printed", Date.valueOf("2026-12-17"));
		String text = export(id, new int[1]);
		// Parameters come out in template order with the template's spelling; Note was never set,
		// so it prints empty.
		assertTrue(text, text.startsWith("PDF\nCustomer=Acme\nInvoice=1354\nTotal=12.5\nPrinted=2026-12-17\nNote=\n"));
		CrystalReportExporter.closeReport(id);
	}

	@Test
	public void setProcedureGivesTheOutCursorsRows() throws Exception{
		int id = CrystalReportExporter.openReport(template());
		// The cursor's rows become the data of the table aliased "lines".
		CrystalReportExporter.setProcedure(id, CALL, "lines");
		int[] rowCount = new int[1];
		assertTrue(export(id, rowCount).endsWith(ROWS));
		assertEquals(3, rowCount[0]);
		CrystalReportExporter.closeReport(id);
	}

	@Test
	public void setQueryGivesItsRowsAndEachExportCountsAfresh() throws Exception{
		int id = CrystalReportExporter.openReport(template());
		CrystalReportExporter.setQuery(id, "SELECT item, qty, price FROM bsj.invoice_lines WHERE invoice_id = 1354 ORDER BY item", 0);
		int[] rowCount = new int[1];
		assertTrue(export(id, rowCount).endsWith(ROWS));
		assertEquals(3, rowCount[0]);
		// The rows are read; a second export reads none
		assertTrue(export(id, rowCount).endsWith("\nlines\n"));
		assertEquals(0, rowCount[0]);
		// A database error while the rows are read fails the export, and the next export counts
		// only its own rows
		CrystalReportExporter.setQuery(id, "SELECT 10 / (20 - x) FROM generate_series(1, 30) x", 0);
		try{
			export(id, rowCount);
			fail();
		}catch(ReportSDKException e){
			assertTrue(e.getMessage(), e.getMessage().contains("division by zero"));
		}
		// PostgreSQL, unlike the database, ends the transaction at an error
		(new OracleDriver()).defaultConnection().rollback();
		CrystalReportExporter.setQuery(id, "SELECT item FROM bsj.invoice_lines", 0);
		export(id, rowCount);
		// All invoice_lines rows number four; a count of 4 shows none of the failed export's rows
		// were added in.
		assertEquals(4, rowCount[0]);
		CrystalReportExporter.closeReport(id);
		// Closing a report closes its query, though its rows were never read
		id = CrystalReportExporter.openReport(template());
		CrystalReportExporter.setQuery(id, "SELECT x FROM generate_series(1, 30) x", 0);
		// The query's cursor is open right after setQuery, though no export has read it.
		assertEquals(1, cursors("SELECT x FROM generate_series(1, 30) x"));
		CrystalReportExporter.closeReport(id);
		assertEquals(0, cursors("SELECT x FROM generate_series(1, 30) x"));
	}

	@Test
	public void templateFilesGoToTheTempPathAndAreDeleted() throws Exception{
		File dir = Files.createTempDirectory("templates").toFile();
		// openReport writes its template file into this directory; the finally puts back the
		// default so later tests use it.
		CrystalReportExporter.setTempPath(dir.getPath());
		try{
			int id = CrystalReportExporter.openReport(template());
			// One file exists while the report is open, none after closing or after a failed open.
			assertEquals(1, dir.list().length);
			CrystalReportExporter.closeReport(id);
			assertEquals(0, dir.list().length);
			try{
				CrystalReportExporter.openReport(blob("no template"));
				fail();
			}catch(ReportSDKException e){
			}
			assertEquals(0, dir.list().length);
		}finally{
			CrystalReportExporter.setTempPath(System.getProperty("java.io.tmpdir"));
		}
	}

	@Test
	public void writeBlobToFileOverwritesOrAppends() throws Exception{
		File file = File.createTempFile("blob", ".txt");
		// "one" is overwritten by "two", then "three" is appended, giving "twothree".
		CrystalReportExporter.writeBlobToFile(blob("one"), file, false);
		CrystalReportExporter.writeBlobToFile(blob("two"), file, false);
		CrystalReportExporter.writeBlobToFile(blob("three"), file, true);
		assertEquals("twothree", read(file));
	}
}
