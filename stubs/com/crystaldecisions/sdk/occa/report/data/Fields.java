// Stand-in for the report engine's list of fields, and of tables.
package com.crystaldecisions.sdk.occa.report.data;

import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

import java.util.ArrayList;

public class Fields extends ArrayList{
	/** Fields named by a comma-separated list, in its order. */
	public Fields(String names){
		for(String name : names.split(",")){
			if(name.trim().length() > 0){
				add(new Field(name.trim()));
			}
		}
	}

	public Field getTable(int pos){
		return (Field)get(pos);
	}

	public Field find(String name) throws ReportSDKException{
		for(int i = 0; i < size(); i++){
			if(((Field)get(i)).getName().equals(name)){
				return (Field)get(i);
			}
		}
		throw new ReportSDKException("No field or table " + name);
	}
}
