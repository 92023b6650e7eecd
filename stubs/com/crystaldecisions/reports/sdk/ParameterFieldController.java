// Stand-in for the report engine's parameter field controller.
package com.crystaldecisions.reports.sdk;

import com.crystaldecisions.sdk.occa.report.data.Fields;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

public class ParameterFieldController{
	Fields fields = new Fields("");

	/** Sets the current value of a parameter field of the main report (""); null clears it. */
	public void setCurrentValue(String reportName, String fieldName, Object value) throws ReportSDKException{
		fields.find(fieldName).value = value;
	}
}
