// Stand-in for the report engine's export formats, by the codes CrystalReportExporter hands on.
package com.crystaldecisions.sdk.occa.report.exportoptions;

public enum ReportExportFormat{
	crystalReport(0), MSWord(1), MSExcel(2), RTF(3), PDF(5);

	private final int code;

	ReportExportFormat(int code){
		this.code = code;
	}

	public static ReportExportFormat from_int(int code){
		for(ReportExportFormat format : values()){
			if(format.code == code){
				return format;
			}
		}
		throw new IllegalArgumentException("No export format " + code);
	}
}
