// Stand-in for the report engine's field: a parameter field with its current value, or a table
// (its alias the name) with its data, a ResultSet.
package com.crystaldecisions.sdk.occa.report.data;

public class Field{
	private final String name;
	public Object value;

	public Field(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	public String getAlias(){
		return name;
	}
}
