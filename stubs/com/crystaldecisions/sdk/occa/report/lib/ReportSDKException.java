// Stand-in for the report engine's exception.
package com.crystaldecisions.sdk.occa.report.lib;

public class ReportSDKException extends Exception{
	public ReportSDKException(String message){
		super(message);
	}
}
