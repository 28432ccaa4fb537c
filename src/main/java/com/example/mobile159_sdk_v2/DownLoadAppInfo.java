/*
 * Holds one download row's ids; every field starts as an empty string.
 */
package com.example.mobile159_sdk_v2;

public class DownLoadAppInfo {
	public DownLoadAppInfo() {
		iid = "";
		sAppID="";
		sTocken="";
	}
	public String iid;
	public String sAppID;
	public String sTocken;
}
