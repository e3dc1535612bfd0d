/*
 * Models one expansion package, either described by a server or held as a local archive.
 * fillFromJSON copies its fields from a JSON object and keeps that object for later lookups. Local
 * expansions expose their zip contents through getContentList and getInputStream, and both record
 * a usage through ExpansionUtils before reading. Server-side instances return empty results for
 * content and instead ask ExpansionUtils whether a matching local copy exists. Icons and binaries
 * are located and fetched through ExpansionUtils helpers keyed on this instance.
 */
package com.quabelia.psgn.expansion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class PSGNExpansion {
	public final static String TAG = "PSGNExpan";
	
	int version;
	// expansion UID
	int expansionUID;
	int metaID;
	boolean isServerSide;

	String type;
	String name;
	String readableLabel;
	String desc;
	String developer;
	String userData;
	String iconUrl;
	String binaryImageUrl;
	
	long size;
	long lastUpdate;
	
	
	ArrayList<Usage> usages = new ArrayList<Usage>();
	JSONObject jsonDesc;
	
	PSGNExpansion(boolean isServerExpansion) {
		this.isServerSide = isServerExpansion;
	}
	
	/**
	 * Accepts a String, Integer or Long, so a JSON number or a numeric string both work. Any other
	 * type, including a Double, throws a RuntimeException naming that class. Null throws
	 * NullPointerException.
	 */
	long extractLong(Object val) {
		if (val instanceof String)
			return Long.parseLong((String) val);
		else if (val instanceof Integer)
			return (Integer) val;
		else if (val instanceof Long)
			return (Long) val;
		throw new RuntimeException(val.getClass().getName());
	}
	/**
	 * Returns false instead of throwing when a required key is missing or a value fails to parse.
	 * Fields assigned before the failure keep their new values. jsonDesc is set before the try,
	 * even on failure.
	 */
	boolean fillFromJSON(JSONObject jsonExpansionObj) {
		jsonDesc = jsonExpansionObj;
		try {
			expansionUID = (int)extractLong(jsonExpansionObj.get("id"));
			metaID = (int)extractLong(jsonExpansionObj.get("metaId"));
			type = jsonExpansionObj.getString("type");
			name = jsonExpansionObj.getString("name");
			readableLabel = jsonExpansionObj.getString("label");
			desc = jsonExpansionObj.getString("description");
			developer = jsonExpansionObj.getString("developer");
			// userData and iconUrl are optional; optString yields an empty string when the key is
			// absent.
			userData = jsonExpansionObj.optString("userData");
			
			iconUrl = jsonExpansionObj.optString("iconUrl");

			binaryImageUrl  = jsonExpansionObj.getString("expansionUrl");
			
			version = (int)extractLong(jsonExpansionObj.get("version"));
			size = extractLong(jsonExpansionObj.get("size"));
			// The JSON value is scaled by 1000, so 5 becomes 5000.
			lastUpdate = extractLong(jsonExpansionObj.get("lastUpdated")) * 1000L;
			
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Failed to get values from json=" + jsonExpansionObj);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Derived only from the UID, so two versions of one expansion share this name.
	 */
	String getUniqueFilename() {
		return Integer.toString(expansionUID);
	}
	public String getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public String getReadableLabel() {
		return readableLabel;
	}
	public String getDescription() {
		return desc;
	}
	public String getDeveloper() {
		return developer;
	}
	/**
	 * Returns null whenever no bitmap can be decoded from the local image file. Each such call
	 * also starts an image download attempt.
	 */
	public Drawable getIcon() {
		String iconFileName = ExpansionUtils.getImageFileName(this);
		Bitmap bmp = null;
		try {
			
			bmp = BitmapFactory.decodeFile(iconFileName);
			if (bmp != null) {
				return new BitmapDrawable(bmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A file that throws while decoding is deleted, so the next download writes a fresh
			// copy.
			File f = new File(iconFileName);
			f.delete();
		}
		
		ExpansionUtils.tryToDownloadImage(this);
		
		return null;
	}
	public int getVersion() {
		return version;
		
	}
	
	public boolean isServerSide() {
		return isServerSide;
	}
	
	public String getUserData() {
		return userData;
	}
	
	
	/**
	 * Opens and closes its own ZipFile rather than the cached one from getZipFile. Any read error
	 * yields an empty array.
	 */
	public String[] getContentList() {
		if (isServerSide)
			return new String[0];
		ExpansionUtils.markUsage(this, ExpansionUtils.myPackageName, expansionUID);
		ArrayList<String> res = new ArrayList<String>();
		try {
			ZipFile zip = new ZipFile(ExpansionUtils.getBinaryFileName(this));
			Enumeration<? extends ZipEntry> iterator = zip.entries();
			while (iterator.hasMoreElements()) {
				ZipEntry z = iterator.nextElement();
				res.add(z.getName());
			}
			zip.close();
		} catch (Exception e) {
			e.printStackTrace();
			return new String[0];
		}
		
		return res.toArray(new String[res.size()]);
	}

	ZipFile zip = null;
	/**
	 * Opens the archive once and reuses it for every later getInputStream call.
	 */
	ZipFile getZipFile() throws Exception{
		if (zip != null)
			return zip;
		zip = new ZipFile(ExpansionUtils.getBinaryFileName(this));
		return zip;
		
	}
	/**
	 * Returns null for server-side expansions, for a name not in the archive, and when opening the
	 * archive fails.
	 */
	public InputStream getInputStream(String file) {
		if (isServerSide) 
			return null;
		ExpansionUtils.markUsage(this, ExpansionUtils.myPackageName, expansionUID);
		try {
			ZipFile zip = getZipFile();
			ZipEntry e = zip.getEntry(file);
			if (e == null) {
				return null;
			}
			return zip.getInputStream(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void download(URLDownloader.Listener urlDownloaderListener){
		ExpansionUtils.download(this, urlDownloaderListener);
		
	}
	public Usage[] getUsages() {
		return usages.toArray(new Usage[usages.size()]);
	}
	/**
	 * Local instances always report true. Server-side ones look for a local expansion with the
	 * same type, name and version.
	 */
	public boolean isAlreadyDownloaded(){
		if (isServerSide)
			return ExpansionUtils.getLocalExpansion(null, type, name, version) != null;
		return true;
	}
	
	public int getExpansionID() {
		return expansionUID;
	}
	
	public long getSize() {
		return size;
	}
	public long getLastUpdate() {
		return lastUpdate;
	}
	
	/**
	 * jsonDesc is set only by fillFromJSON, so this throws NullPointerException if that was never
	 * called.
	 */
	public String getInstallerPackageName() {
		return jsonDesc.optString("installer");
	}
	
	@Override
	public String toString() {
		if (name != null )
			return name + " of type " + type + " v" + version;
		return getClass().getName();
	}
	boolean isMovedToStandardLocation;
}
