// Stand-in for the report engine's data definition controller: it is the data definition too.
package com.crystaldecisions.reports.sdk;

import com.crystaldecisions.sdk.occa.report.data.Fields;

public class DataDefController implements IDataDefinition{
	private final ParameterFieldController parameterFieldController = new ParameterFieldController();

	public IDataDefinition getDataDefinition(){
		return this;
	}

	public Fields getParameterFields(){
		return parameterFieldController.fields;
	}

	public ParameterFieldController getParameterFieldController(){
		return parameterFieldController;
	}
}
