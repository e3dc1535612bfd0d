/*
 * Records that a package used an expansion, given by UID and version, at a given time. Its static
 * helpers turn a UID and version into a "UID_vVERSION" key and back again.
 */
package com.quabelia.psgn.expansion;

public class Usage {
	PSGNExpansion expansion;
	String packageName;
	int expansionUID;
	long time;
	/**
	 * For example, UID 12 and version 3 give "12_v3".
	 */
	static String getUIDandVersionString(int UID, int version) {
		return UID + "_v" + version;
	}
	/**
	 * Splits at the first "_v": "12_v3" gives {12, 3}. A string without "_v" throws
	 * StringIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
	 */
	static int[] parseUIDandVersionString(String str) {
		int separatorIndex = str.indexOf("_v");
		String UID = str.substring(0, separatorIndex);
		String version = str.substring(separatorIndex + 2);
		int[] res = new int[2];
		res[0] = Integer.parseInt(UID);
		res[1] = Integer.parseInt(version);
		return res;
	}
	Usage(int UID, int version, String packageName, long time) {
		
		this.expansionUID = UID;
		this.version = version;
		this.packageName = packageName;
		this.time = time;
		
	}
	int getExpansionUID() {
		return expansionUID;
	}
	/**
	 * package, in which the expansion is used as resource
	 */
	public String getPackageName() {
		return packageName;
	}
	public long getTime() {
		return time;
	}
	public PSGNExpansion getExpansion() {
		return expansion;
	}
	int version;
}
