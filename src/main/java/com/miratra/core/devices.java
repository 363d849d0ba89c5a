/*
 * Plain holder for four strings, gggID, gggLog, gggPass and gggName, with public fields and
 * accessors. Setters and the four-argument constructor store values as given, null included. Each
 * getter returns "" in place of null, but the public fields can still be read directly as null.
 */
package com.miratra.core;

public class devices {

	public String gggLog;
	public String gggPass;
	public String gggID;
	public String gggName;

	public devices (){
		gggLog="";
		gggPass="";
		gggID="";
		gggName="";
	}

	public devices (String id, String log, String pass, String name){
		gggLog=log;
		gggPass=pass;
		gggID=id;
		gggName=name;
	}

	public String getGggID() {
		if (gggID==null) return ("");
		return gggID;
	}

	public String getGggLog() {
		if (gggLog==null) return ("");
		return gggLog;
	}

	public String getGggName() {
		if (gggName==null) return ("");
		return gggName;
	}

	public String getGggPass() {
		if (gggPass==null) return ("");
		return gggPass;
	}

	public void setGggID(String id) {
		gggID = id;
	}

	public void setGggLog(String log) {
		gggLog = log;
	}

	public void setGggName(String name) {
		gggName = name;
	}

	public void setGggPass(String pass) {
		gggPass = pass;
	}
}
