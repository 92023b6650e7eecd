// Stand-in for the report engine's data definition.
package com.crystaldecisions.reports.sdk;

import com.crystaldecisions.sdk.occa.report.data.Fields;

public interface IDataDefinition{
	Fields getParameterFields();
}
