/*
 * Manages expansion packages kept in a folder on external storage: each one is a JSON descriptor
 * (.desc), a binary (.zip) and an optional icon (.img), and each package that uses them has a
 * usage file (.usage). Scanning methods read every descriptor and usage file, link usages to their
 * expansions, and publish the result as the volatile snapshot localExpansions. Lookups go through
 * that snapshot first. On a miss they ask the server, pick a match and hand it to download, which
 * writes the descriptor before the binary arrives. Most public entry points call getInfo first,
 * because the .obb path and usage files need the package name and version code.
 */
package com.quabelia.psgn.expansion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpansionUtils {
	
	public static final String TAG = "PSGNExpan";

	/**
	 * File suffixes in the shared folder; a descriptor, binary and image share one base name from
	 * getUniqueFilename, and a usage file is named after the package that wrote it.
	 */
	static final String DESC_EXT = ".desc";
	static final String BINARY_EXT = ".zip";
	static final String USAGE_EXT = ".usage";
	static final String IMAGE_EXT = ".img";

	private static final String expansionFolderName = "PSGNShared";
	/**
	 * Built once at class load from the external storage root, so a later change of the storage
	 * root is not picked up.
	 */
	private static final String expansionStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separatorChar + expansionFolderName;

	private static final File expansionFolder = new File(expansionStoragePath);

	static {
		// mkdirs runs once when the class loads; later calls only check the folder with
		// checkFolders, and updateLocal throws if it is absent.
		expansionFolder.mkdirs();
		if (!checkFolders())
			Log.d(TAG, "Can't create dir in external storage, please ensure the app has WRITE_EXTERNAL_STORAGE permission");
	}

	static boolean checkFolders() {
		return expansionFolder.exists() && expansionFolder.isDirectory();
	}

	static String getBinaryFileName(PSGNExpansion expansion) {
		// The binary, descriptor and image paths differ only in suffix, so readFile can find a
		// descriptor's binary by swapping its extension.
		return expansionFolder.getAbsolutePath() + File.separatorChar + expansion.getUniqueFilename() + BINARY_EXT;
	}

	static String getDescFileName(PSGNExpansion expansion) {
		return expansionFolder.getAbsolutePath() + File.separatorChar + expansion.getUniqueFilename() + DESC_EXT;
	}

	static String getImageFileName(PSGNExpansion expansion) {
		return expansionFolder.getAbsolutePath() + File.separatorChar + expansion.getUniqueFilename() + IMAGE_EXT;
	}

	/**
	 * Snapshot replaced as a whole array by updateLocal and never changed in place; readers that
	 * keep a reference see a consistent list even while a rescan runs.
	 */
	static volatile PSGNExpansion[] localExpansions = new PSGNExpansion[0];
	
	/**
	 * Returns true only if every file it tried to remove was removed; usage entries are stripped
	 * either way.
	 */
	public static boolean deleteExpansion(PSGNExpansion exp) {
		Log.d(TAG, "Deleting expansion " + exp);
		boolean res = true;
		File binary = new File(getBinaryFileName(exp));
		// setWritable(true, false) grants write access to all users before the delete.
		binary.setWritable(true, false);
		// Once an expansion has been unpacked to the .obb location its binary was already removed,
		// so the binary delete is skipped for it.
		if (!exp.isMovedToStandardLocation) {
			if (!binary.delete()) {
				Log.w(TAG, "Failed to delete binary file of " + exp);
				res = false;
			}
		}
		File image = new File(getImageFileName(exp));
		if (image.exists() && !image.delete()) {
			Log.w(TAG, "Failed to delete image file of " + exp);
			res = false;
		}
		// The descriptor is kept if the binary or image could not be removed, so the expansion
		// still shows up in later scans.
		if (res) {
			if (!(new File(getDescFileName(exp)).delete())) {
				Log.w(TAG, "Failed to delete desc file of " + exp);
				res = false;
			}
		}
		if (res && exp.isMovedToStandardLocation) {
			// The .obb path comes from this app's package name and version code, not from fields
			// of the expansion.
			File stdLocation = new File(getStandardLocationFolder(), getStandardLocationFilename());
			if (stdLocation.exists()) {
				stdLocation.setWritable(true, false);
				if (!stdLocation.delete()) {
					Log.w(TAG, "Failed to delete .obb file of " + exp);
					res = false;
				}
			}
		}
		deleteUsagesOfExpansion(exp);
		if (res)
			Log.d(TAG, "Expansion " + exp + " deleted");
		return res;
	}

	/**
	 * Goes through every .usage file in the folder and removes the key made from this expansion's
	 * UID and version; a file is rewritten only when the key was present.
	 */
	static void deleteUsagesOfExpansion(PSGNExpansion expansion) {
		String key = Usage.getUIDandVersionString(expansion.expansionUID, expansion.version);
		Properties p = new Properties();
		File[] files = expansionFolder.listFiles();
		for (File f: files) {
			String fileName = f.getName();
			if (fileName.endsWith(USAGE_EXT)) {
				// Drops only the last suffix, so a usage file named com.example.app.usage gives
				// the package name com.example.app.
				String packageName = fileName.substring(0, fileName.lastIndexOf('.'));
				// One Properties object is reused for every file, so it must be cleared before
				// each load or keys from the previous file would be written back.
				p.clear();
				FileInputStream is = null;
				try {
					is = new FileInputStream(f);
					p.load(is);
					if (p.remove(key) != null) {
						Log.d(TAG, "Package " + f.getName() + " used expansion " + expansion + ", removing...");
						writeUsage(f, p);
					} else {
						Log.w(TAG, "Usage of expansion " + expansion + " by " + packageName + " not found in file " + fileName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (is != null)
						try { is.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
		}
	}
	
	/**
	 * Rescans the folder on each call, then filters by type; with a null type the shared snapshot
	 * array itself is returned.
	 */
	public static PSGNExpansion[] getLocalExpansions(Context context, String type, boolean filterOlderVersions) {
		if (myPackageName == null)
			getInfo(context);
		updateLocal(filterOlderVersions, false);

		if (type == null) {
			return localExpansions;
		} else {
			ArrayList<PSGNExpansion> res = new ArrayList<PSGNExpansion>();
			for (int i = 0;i < localExpansions.length;i++) {
				PSGNExpansion exp = localExpansions[i];
				if (exp.getType().equals(type))
					res.add(exp);
			}
			return res.toArray(new PSGNExpansion[res.size()]);
		}
	}

	/* delete outdated expansion versions, returns updated local expansions */
	static PSGNExpansion[] cleanUpLocal(Context context) {
		if (myPackageName == null)
			getInfo(context);
		// Filtering and deleting together keep only the highest version for each metaID and delete
		// the others' files from disk.
		updateLocal(true, true);
		return localExpansions;
	}

	/**
	 * Keeps the higher version per metaID in the map; SparseArray.append replaces the value when
	 * the key already exists. With equal versions the incoming one counts as outdated. Example:
	 * existing v2 and cur v3 leave v3 in the map and mark v2 for deletion, while cur v2 against
	 * existing v3 marks cur.
	 */
	static void processNewerVersion(SparseArray<PSGNExpansion> expansions, PSGNExpansion cur, boolean deleteOlderVersions) {
		PSGNExpansion existing = expansions.get(cur.metaID);
		if (existing == null) {
			expansions.append(cur.metaID, cur);
		} else {
			PSGNExpansion toDelete = cur;
			if (existing.version < cur.version) {
				expansions.append(cur.metaID, cur);
				toDelete = existing;
			}
			if (deleteOlderVersions) {
				Log.d(TAG, "Expansion " + toDelete + " is outdated and will be deleted");
				deleteExpansion(toDelete);
			}
		}
	}

	/**
	 * Rewrites the list in place, one entry per metaID, in ascending metaID order because
	 * SparseArray keeps its keys sorted; the original order is lost.
	 */
	static void filterOldVersions(ArrayList<PSGNExpansion> res, boolean deleteOlderVersions) {
		SparseArray<PSGNExpansion> expansionsMap = new SparseArray<PSGNExpansion>();
		for (int i = 0;i < res.size();i++) {
			processNewerVersion(expansionsMap, res.get(i), deleteOlderVersions);
		}
		res.clear();
		for (int i = 0;i < expansionsMap.size();i++)
			res.add(expansionsMap.valueAt(i));
	}

	/**
	 * A full rescan: descriptors become expansions, and usage files become Usage records that are
	 * then attached to them. Only descriptors whose binary is complete, or that were moved to the
	 * .obb location, are kept (see readFile).
	 */
	static void updateLocal(boolean filterOldVersions, boolean deleteOlderVersions) {
		if (!checkFolders())
			throw new RuntimeException("Can't create dir in external storage, please ensure the app has WRITE_EXTERNAL_STORAGE permission");
		ArrayList<PSGNExpansion> res = new ArrayList<PSGNExpansion>();
		ArrayList<Usage> usages = new ArrayList<Usage>();
		File[] files = expansionFolder.listFiles();
		for (int i = 0;i < files.length;i++) {
			File f = files[i];
			if (f.isFile()) {
				String name = f.getName();
				if (name.endsWith(DESC_EXT)) {
					PSGNExpansion cur = readFile(f);
					if (cur != null)
						res.add(cur);
				} else if (name.endsWith(USAGE_EXT)) {
					readUsages(usages, f);
				}
			}
		}
		// Usages must be grouped before filtering, since filtering may delete old versions, and
		// their usages are removed with them.
		groupUsages(res, usages);
		if (filterOldVersions)
			filterOldVersions(res, deleteOlderVersions);

		localExpansions = res.toArray(new PSGNExpansion[res.size()]);
	}

	/**
	 * A negative version asks for the newest one. The list is then filtered to the highest version
	 * per metaID, so the first name match is the latest. A version of zero or more needs an exact
	 * match and uses the unfiltered list.
	 */
	public static PSGNExpansion getLocalExpansion(Context context, String type, String name, int version) {
		PSGNExpansion[] locals = getLocalExpansions(context, type, version < 0);
		for (int i = 0;i < locals.length;i++) {
			PSGNExpansion cur = locals[i];
			if (cur.getName().equals(name)) {
				if (version < 0)
					return cur;
				if (version == cur.version)
					return cur;
			}
		}
		return null;
	}

	/**
	 * Returns local {@link PSGNExpansion} of specific {@link PSGNExpansion#getType()type} type and
	 * {@link PSGNExpansion#getName() name}. If there are several of them returns one of latest version.
	 * If expansion is absent, it will be downloaded from server
	 * @param context - Application context
	 * @param type - {@link PSGNExpansion#getType() type} of the expansion. Must not be null.
	 * @param name - {@link PSGNExpansion#getName() name} of the expansion. Must not be null.
	 * @param downloadIfAbsent - <code>true</code> to download {@link PSGNExpansion} from server if it is absent on the device
	 * @return {@link PSGNExpansion} if it is present locally or <code>null</code> otherwise.
	 */
	public static PSGNExpansion getExpansion(Context context, String type, String name, boolean downloadIfAbsent) {
		return getExpansion(context, type, name, -1, downloadIfAbsent, false, null);
	}
	
	/**
	 * Returns local {@link PSGNExpansion} of specific {@link PSGNExpansion#getType()type} type and
	 * {@link PSGNExpansion#getName() name}. If there are several of them returns one of latest version.
	 * If expansion is absent, it will be downloaded from server
	 * @param context - Application context
	 * @param type - {@link PSGNExpansion#getType() type} of the expansion. Must not be null.
	 * @param name - {@link PSGNExpansion#getName() name} of the expansion. Must not be null.
	 * @param downloadIfAbsent - <code>true</code> to download {@link PSGNExpansion} from server if it is absent on the device
	 * @param unpackToStandardLocation - <code>true</code> to unpack downloaded expansion to the Android's standard .obb location
	 * @return {@link PSGNExpansion} if it is present locally or <code>null</code> otherwise.
	 */
	public static PSGNExpansion getExpansion(Context context, String type, String name, boolean downloadIfAbsent, boolean unpackToStandardLocation) {
		return getExpansion(context, type, name, -1, downloadIfAbsent, unpackToStandardLocation, null);
	}
	
	/**
	 * Returns local {@link PSGNExpansion} with specific {@link PSGNExpansion#getType()type} and 
	 * {@link PSGNExpansion#getName() name} of specific {@link PSGNExpansion#version}.
	 * If expansion is missing, it will be downloaded from server
	 * @param context - Application context
	 * @param type - {@link PSGNExpansion#getType() type} of the expansion. Must not be null.
	 * @param name - {@link PSGNExpansion#getName() name} of the expansion. Must not be null.
	 * @param version - {@link PSGNExpansion#version} of the expansion. If it is less than zero, the latest version is used.
	 * @param downloadIfAbsent - <code>true</code> to download {@link PSGNExpansion} from server if it is absent on the device
	 * @param unpackToStandardLocation - <code>true</code> to unpack downloaded expansion to the Android's standard .obb location
	 * @return {@link PSGNExpansion} if it is present locally or <code>null</code> otherwise.
	 */
	public static PSGNExpansion getExpansion(
		final Context context, final String type, final String name, final int version,
		boolean downloadIfAbsent, final boolean unpackToStandardLocation, final ExpansionReceiver handler
	) {
		// Empty or null type or name is reported to the handler and returns at once, before any
		// disk scan.
		if (type == null || type.length() == 0 || name == null || name.length() == 0) {
			Log.e(TAG, "Incorrect data in request: type=" + type + ", name=" + name);
			if (handler != null)
				handler.cantReceiveExpansions();
			return null;
		}
		// A local hit is returned synchronously and the handler is not called; only the download
		// path reports through the handler.
		PSGNExpansion local = getLocalExpansion(context, type, name, version);
		if (local != null) {
			if (unpackToStandardLocation) {
				// Here overwriteOldOne is false, so an .obb already unpacked for this expansion is
				// kept and no copy is made.
				if (!unpackToStandardLocation(local, false)) {
					return null;
				}
			}
			return local;
		}
		if (downloadIfAbsent) {
			// Asks the server for every expansion of this type. When no version is given only the
			// latest ones come back. The callback then chooses which one to download.
			getServerExpansions(context, type, version < 0, new ExpansionReceiver() {
					@Override
					public void receiveExpansions(PSGNExpansion[] expansions) {
						PSGNExpansion newest = null;
						int maxVersion = -1;
						// With a negative version the highest-versioned entry with a matching name
						// wins; otherwise the first entry with exactly that version and name is
						// taken.
						for (int i = 0;i < expansions.length;i++) {
							PSGNExpansion cur = expansions[i];
							if (version < 0) {
								if (cur.version > maxVersion) {
									if (cur.getName().equals(name)) {
										maxVersion = cur.version;
										newest = cur;
									}
								}
							} else {
								if (cur.version == version && cur.getName().equals(name)) {
									newest = cur;
									break;
								}
							}
						}
						if (newest != null) {
							download(newest, new URLDownloader.Listener() {
								@Override
								public void onProgress(long alreadyDownloaded, long leftToDownload) {
									if (handler != null)
										handler.onProgress(alreadyDownloaded, leftToDownload);
								}
								
								@Override
								public void onDownloadComplete(boolean success) {
									PSGNExpansion res;
									// After a successful download the folder is rescanned through
									// getLocalExpansion, so the handler gets an object read back
									// from the new descriptor and not the server object.
									if (!success || (res = getLocalExpansion(context, type, name, version)) == null) {
										if (handler != null)
											handler.cantReceiveExpansions();
										return;
									}
									if (unpackToStandardLocation) {
										// overwriteOldOne is true after a fresh download, so any
										// older .obb at the standard path is replaced.
										if (!ExpansionUtils.unpackToStandardLocation(res, true)) {
											if (handler != null)
												handler.cantReceiveExpansions();
											return;
										}
									}
									if (handler != null)
										handler.receiveExpansions(new PSGNExpansion[] { res });
								}
								
								@Override
								public String toString() {
									return (handler != null)
										? "getExpansion() inner handler on behalf of " + handler
										: "getExpansion() inner handler";
								};
							});
						} else {
							if (handler != null)
								handler.cantReceiveExpansions();
						}
					}
	
					@Override
					public void cantReceiveExpansions() {
						if (handler != null)
							handler.cantReceiveExpansions();
					}
					
					@Override
					public void onProgress(long alreadyDownloaded, long leftToDownload) {
						if (handler != null)
							handler.onProgress(alreadyDownloaded, leftToDownload);
					}
				});
		}
		// Null here means either not found with no download, or a download that was started and
		// will report to the handler later.
		return null;
	}

	static String getStandardLocationFolder() {
		// Standard per-app .obb folder: <external storage>/Android/obb/<package name>.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + myPackageName;
	}

	static String getStandardLocationFilename() {
		// For versionCode 12 and package com.example.game this gives main.12.com.example.game.obb;
		// there is one such file per app version, whichever expansion filled it.
		return "main." + versionCode + "." + myPackageName + ".obb";
	}

	@SuppressLint("DefaultLocale")
	static boolean unpackToStandardLocation(PSGNExpansion exp, boolean overwriteOldOne) {
		File outFolder = new File(getStandardLocationFolder());
		File out = new File(outFolder, getStandardLocationFilename());
		// A non-empty existing file counts as done only if the expansion's descriptor also
		// recorded the move.
		if (!overwriteOldOne && exp.isMovedToStandardLocation && out.exists() && out.length() != 0) {
			Log.i(TAG, "OBB file for " + exp.getName() + " is already unpacked");
			return true;
		}
		if (overwriteOldOne) {
			out.setWritable(true, false);
			out.delete();
		}
		String obb = null;
		String[] files = exp.getContentList();
		// The first .obb entry in the content list, matched without regard to case, is used; any
		// further ones are only logged.
		for (String cur: files) {
			if (cur.toLowerCase().endsWith(".obb")) {
				if (obb == null) {
					obb = cur;
				} else {
					Log.w(TAG, "Found multiple .obb files in expansion " + exp.getName() + ": " + cur + " and " + obb);
				}
			}
		}
		if (obb == null) {
			Log.e(TAG, "There's no .obb file in expansion, can't unpack it to standard location");
			return false;
		}
		boolean res = false;
		InputStream is = null;
		FileOutputStream os = null;
		boolean isRead = true;
		outFolder.mkdirs();
		Log.d(TAG, "Unpacking expansion " + exp.getName() + " to " + out);
		try {
			is = exp.getInputStream(obb);
			os = new FileOutputStream(out);
			// isRead is false only while os.write runs, so an exception there is reported as a
			// write failure and any other one as a read failure.
			byte[] buf = new byte[16384];
			int read;
			while ((read = is.read(buf)) != -1) {
				isRead = false;
				os.write(buf, 0, read);
				isRead = true;
			}
			final String FIELD_MOVED_TO_STANDARD_LOCATION = "movedToStandardLocation";
			// The descriptor is rewritten with the move flag before the in-memory flag is set;
			// later scans then skip the binary size check in readFile.
			addFieldAndWriteDesc(exp, new File(getDescFileName(exp)), FIELD_MOVED_TO_STANDARD_LOCATION, "true");
			exp.isMovedToStandardLocation = true;
			res = true;
		} catch (Exception e) {
			Log.d(TAG, "Failed to unpack expansion to standard location: " + (isRead ? "can't read/decode source file" : "can't white to target file"));
			e.printStackTrace();
			// Returning from the catch skips deleting the source binary, so a failed unpack leaves
			// the .zip in place.
			return false;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) { }
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) { }
			}
		}
		if (!res)
			out.delete();
		// After a successful copy the .zip is deleted; the expansion then lives only in its
		// descriptor and the .obb.
		File original = new File(getBinaryFileName(exp));
		original.setWritable(true, false);
		if (!original.delete()) {
			Log.e(TAG, "Failed to delete source expansion after unpacking to standard location");
		}
		return res;
	}
	
	/**
	 * Each key in a usage file is a UID-and-version string and each value is a time in
	 * milliseconds. Every pair becomes a Usage tagged with the package name taken from the file
	 * name. A parse error stops the loop and returns false, and the Usages added before it stay in
	 * the list.
	 */
	static boolean readUsages(ArrayList<Usage> usages, File f) {
		String packageName = null;
		FileLock lock = null;
		FileInputStream is = null;
		RandomAccessFile rw = null;
		Properties props = new Properties();
		try {
			packageName = f.getName();
			packageName = packageName.substring(0, packageName.lastIndexOf('.'));
			rw = new RandomAccessFile(f, "rw");
			is = new FileInputStream(f);
			// The lock is taken on a channel opened in "rw" mode, and holds while the properties
			// are read from a separate stream.
			lock = rw.getChannel().lock();
			props.load(is);
			Enumeration<Object> list = props.keys();
			while (list.hasMoreElements()) {
				String uid = (String) list.nextElement();
				int[] data = Usage.parseUIDandVersionString(uid);
				String time = props.getProperty(uid);
				Usage cur = new Usage(data[0], data[1], packageName, Long.parseLong(time));
				usages.add(cur);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e1) { e1.printStackTrace(); }
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) { e1.printStackTrace(); }
			}
			if (rw != null)
				try {
					rw.close();
				} catch (IOException e) { e.printStackTrace(); }
		}
		return true;
	}

	/**
	 * Linear search by UID and exact version; returns the first match or null.
	 */
	static PSGNExpansion getExpansion(ArrayList<PSGNExpansion> exps, int uid, int version) {
		for (int i = 0;i < exps.size();i++) {
			PSGNExpansion cur = exps.get(i);
			if (cur.expansionUID == uid && cur.version == version)
				return cur;
		}
		return null;
	}

	/**
	 * Links each usage to its expansion in both directions; usages whose expansion was not kept by
	 * the scan are only logged.
	 */
	static void groupUsages(ArrayList<PSGNExpansion> exps, ArrayList<Usage> usages) {
		for (int i = 0;i < usages.size();i++) {
			Usage cur = usages.get(i);
			PSGNExpansion exp = getExpansion(exps, cur.expansionUID, cur.version);
			if (exp != null) {
				exp.usages.add(cur);
				cur.expansion = exp;
				Log.d(TAG, "Expansion " + exp + " is used by " + cur.packageName);
			} else {
				Log.w(TAG, "Can't find expansion " + cur.expansionUID + " v" + cur.version + " for usage from " + cur.packageName);
			}
		}
	}

	/* constants */
	static final long USAGE_UPDATE_INTERVAL = 60000; // milliseconds
	/* fields */

	static final Properties myUsage = new Properties();
	/**
	 * Cached on first use; see getMyUsageFile.
	 */
	static File myUsageFile;

	/**
	 * Null until getInfo or getMyUsageFile sets it; the public entry points test it to decide
	 * whether getInfo must run.
	 */
	static String myPackageName;
	/**
	 * Stays at 0 if getInfo could not find the package info.
	 */
	static int versionCode;

	/**
	 * Records the package name on every call, but the file is built only once, from the first name
	 * it is given.
	 */
	static File getMyUsageFile(String packageName) {
		myPackageName = packageName;
		if (myUsageFile == null)
			myUsageFile = new File(expansionFolder, packageName + USAGE_EXT);
		return myUsageFile;
	}
	
	static File getUsageFile(Usage usage) {
		return new File(expansionFolder, usage.packageName + USAGE_EXT);
	}
	
	static void markUsage(PSGNExpansion exp, String packageName, int expansionUID) {
		File f = getMyUsageFile(packageName);
		// load previous usage values of this package
		synchronized(PSGNExpansion.class) {
			try {
				if (f.exists()) {
					FileInputStream in = new FileInputStream(f);
					try {
						myUsage.load(in);
					} finally {
						in.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String key = Usage.getUIDandVersionString(exp.expansionUID, exp.version);
		long now = System.currentTimeMillis();
		String value = Long.toString(now);
		long oldValue = 0;
		String old = myUsage.getProperty(key);
		if (old != null) {
			try {
				oldValue = Long.parseLong(old);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		myUsage.put(key, value);
		// The timestamp is always updated in memory, but the file is written only if the previous
		// stamp is more than USAGE_UPDATE_INTERVAL old. Example: old 1000 and now 50000 give 61000
		// < 50000, which is false, so nothing is written. A missing or bad old value counts as 0.
		if (oldValue + USAGE_UPDATE_INTERVAL < now) {
			writeUsage(f, myUsage);
		}
	}

	static void writeUsage(File file, Properties usages) {
		FileOutputStream os = null;
		FileLock lock = null;
		try {
			os = new FileOutputStream(file);
			// The exclusive lock is held while the properties are stored; it is released before
			// the stream is closed.
			lock = os.getChannel().lock();
			usages.store(os, null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e1) { e1.printStackTrace(); }
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) { e.printStackTrace(); }
			}
		}
	}

	/**
	 * Returns an expansion only if the whole descriptor was read, its JSON filled the object, and
	 * either it is marked as moved to the .obb location or the .zip beside it has exactly res.size
	 * bytes. Example: for abc.desc it checks abc.zip. Any other case gives null, so partial
	 * downloads are skipped by scans and treated as absent by download.
	 */
	static PSGNExpansion readFile(File f) {
		if (!f.exists())
			return null;
		String filename = f.getAbsolutePath();
		// The file length is cast to int and the file is read in a single read call; a short read
		// counts as failure.
		byte[] data = new byte[(int) f.length()];
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			if (is.read(data) != data.length)
				return null;
			JSONObject json = new JSONObject(new String(data));
			is.close();
			PSGNExpansion res = new PSGNExpansion(false);
			if (!res.fillFromJSON(json))
				return null;
			if (json.optBoolean("movedToStandardLocation")) {
				res.isMovedToStandardLocation = true;
				return res;
			} else {
				String binaryName = filename.substring(0, filename.lastIndexOf('.')) + BINARY_EXT;
				long binLength = (new File(binaryName)).length();
				if (binLength != res.size) {
					Log.d(TAG, "Found incomplete (" + binLength + " of " + res.size + " bytes) expansion " + res + " at " + f.getName());
					return null;
				}
			}
			Log.d(TAG, "Found local expansion " + res + " at " + f.getName());
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns expansions, i.e. {@link PSGNExpansion PSGNExpansions} available through QuabeLia Server for this app
	 * @param context -- application's context
	 * @param type -- type of required expansions (use different types (or one) for different kinds of expansions, like "maps", "sounds", etc)
	 * @param filterOlderVersions -- set it to true to return only latest versions of expansions
	 */
	public static void getServerExpansions(Context context, String type, boolean filterOlderVersions, ExpansionReceiver handler) {
		// An empty type is refused before any package info lookup or server call.
		if (type == null || type.length() == 0) {
			Log.e(TAG, "Expansion type connot be empty");
			if (handler != null)
				handler.cantReceiveExpansions();
			return;
		}
		if (myPackageName == null)
			getInfo(context);
		try {
			// Any exception thrown while starting the request is sent to the handler as a failure;
			// results arrive later through the handler.
			UtilsImplementation.getServerExpansionsImpl(type, filterOlderVersions, handler);
		} catch (Exception e) {
			e.printStackTrace();
			handler.cantReceiveExpansions();
		}
	}

	/**
	 * Throws on the first element that does not fill an expansion, so one bad entry fails the
	 * whole list.
	 */
	static final void readServerExpansions(ArrayList<PSGNExpansion> res, JSONArray json) throws Exception {
		for (int i = 0;i < json.length();i++) {
			JSONObject el = json.getJSONObject(i);
			PSGNExpansion cur = new PSGNExpansion(true);
			if (!cur.fillFromJSON(el))
				throw new RuntimeException("can't read data from " + el);
			res.add(cur);
			Log.d(TAG, "Found server side expansion " + cur);
		}
	}

	static void getInfo(Context context) {
		// The package name is set before the version lookup, so it stays set even if that lookup
		// fails.
		myPackageName = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(myPackageName, 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) { }
	}
	
	static final JSONArray EMPTY_ARRAY = new JSONArray();

	/**
	 * Merges the public and private lists into one result; a bad element in either list sends only
	 * cantReceiveExpansions. When filtering is on, the server list keeps the highest version per
	 * metaID, and nothing is deleted.
	 */
	static void handleServerExpansions(JSONArray pub,  JSONArray priv, boolean filterOlderVersions, ExpansionReceiver handler) {
		ArrayList<PSGNExpansion> res = new ArrayList<PSGNExpansion>();
		try {
			readServerExpansions(res, pub);
			readServerExpansions(res, priv);
		} catch (Exception e) {
			e.printStackTrace();
			handler.cantReceiveExpansions();
			return;
		}
		if (filterOlderVersions)
			filterOldVersions(res, false);
		handler.receiveExpansions(res.toArray(new PSGNExpansion[res.size()]));
	}
	
	/**
	 * @param context - Application context
	 * @param id - UID of expansion
	 * @param downloadIfAbsent - <code>true</code> if {@link PSGNExpansion} should be downloaded from server if it is absent on the device
	 * @param handler - {@link ExpansionReceiver} to receive expansion if it has to be downloaded.
	 * @return {@link PSGNExpansion} if it is present locally or <code>null</code> otherwise.
	 */
	public static PSGNExpansion getExpansion(Context context, int id, boolean downloadIfAbsent, ExpansionReceiver handler) {
		if (myPackageName == null)
			getInfo(context);
		// No version filtering here, so the first expansion with this UID in folder listing order
		// is returned.
		updateLocal(false, false);
		PSGNExpansion[] exps = ExpansionUtils.localExpansions;
		for (int i = 0;i < exps.length;i++) {
			PSGNExpansion cur = exps[i];
			if (cur.expansionUID == id)
				return cur;
		}
		if (downloadIfAbsent) {
			// Download by UID is asynchronous; this call still returns null and the handler gets
			// the result.
			UtilsImplementation.getExpansionImpl(context, id, handler);
		}
		return null;
	}

	static void tryToDownloadImage(PSGNExpansion expansion) {
		if (expansion.iconUrl == null || expansion.iconUrl.length() == 0)
			return;
		try {
			String filename = ExpansionUtils.getImageFileName(expansion);
			File f = new File(filename);
			// setReadOnly succeeds only on a file that exists, so an icon already on disk is left
			// as it is and no download starts.
			if (f.setReadOnly())
				return;
			URL image = new URL(expansion.iconUrl);
			URLDownloader downloader = new URLDownloader(TAG, image, filename, null);
			// The downloaded icon is marked read-only, which makes the setReadOnly check above
			// succeed on later calls.
			downloader.setMarkAsReadOnlyOnSuccess(true);
			new Thread(downloader).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A readable descriptor with a complete binary means the expansion is already there, and the
	 * listener is told success at once. Otherwise the descriptor, with the installer package
	 * added, is written first. The binary then downloads, and until its size matches, readFile
	 * rejects the pair.
	 */
	static void download(PSGNExpansion expansion, URLDownloader.Listener listener) {
		Log.d(TAG, "Downloading expansion " + expansion + " with listener " + listener);
		tryToDownloadImage(expansion);
		File descFile = new File(getDescFileName(expansion));
		PSGNExpansion old = readFile(descFile);
		if (old != null) {
			if (listener != null) {
				Log.d(TAG, "Expansion " + expansion + " is already downloaded");
				listener.onDownloadComplete(true);
			}
			return;
		}
		try {
			addFieldAndWriteDesc(expansion, descFile, "installer", myPackageName);
			
			UtilsImplementation.downloadImpl(expansion, listener);
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null)
				listener.onDownloadComplete(false);
		}
	}
	
	/**
	 * Adds the field to the expansion's own jsonDesc, so the change also shows in the object in
	 * memory. It then overwrites the descriptor with the JSON indented by four spaces.
	 */
	static void addFieldAndWriteDesc(PSGNExpansion expansion, File descFile, String fieldName, String fieldValue) throws Exception {
		FileOutputStream os = new FileOutputStream(descFile);
		try {
			expansion.jsonDesc.put(fieldName, fieldValue);
			byte[] desc = expansion.jsonDesc.toString(4).getBytes();
			os.write(desc);
		} finally {
			os.close();
		}
	}
	
	/**
	 * Sends one server query per type and counts down the answers; failures count too. When the
	 * count reaches zero, the handler receives newer server versions of expansions already
	 * installed.
	 */
	public static void getExpansionsToUpdate(final Context context, final String[] types, final ExpansionReceiver handler) {
		ExpansionReceiver receiver = new ExpansionReceiver() {
			ArrayList<PSGNExpansion> found = new ArrayList<PSGNExpansion>();
			ArrayList<PSGNExpansion> toUpdate = new ArrayList<PSGNExpansion>();
			int numTypesToReceive;
			
			ExpansionReceiver setNumTypes(int numTypesToReceive) {
				this.numTypesToReceive = numTypesToReceive;
				return this;
			}
			
			@Override
			public void receiveExpansions(PSGNExpansion[] expansions) {
				handleResult(expansions);
			}

			@Override
			public void cantReceiveExpansions() {
				handleResult(null);
			}
			
			@Override public void onProgress(long alreadyDownloaded, long leftToDownload) {}
			
			// Synchronized because answers for different types can arrive on different threads;
			// the decrement and the final check must not interleave.
			synchronized void handleResult(PSGNExpansion res[]) {
				if (res != null) {
					for (int i = 0;i < res.length;i++) {
						found.add(res[i]);
					}
				}
				// With an empty types array the count starts at 0 and no query is sent, so the
				// handler is never called.
				if (--numTypesToReceive == 0) {
					processResult();
				}
			}
			
			void processResult() {
				for (int i = 0;i < found.size();i++) {
					PSGNExpansion foundExp = found.get(i);
					PSGNExpansion existing = getLocalExpansion(context, foundExp.type, foundExp.name, -1);
					if (existing != null && existing.version < foundExp.version) {
						// Results come in pairs, the newer server expansion followed by the
						// installed one it replaces, so callers can read them two at a time.
						toUpdate.add(foundExp);
						toUpdate.add(existing);
					}
				}
				if (toUpdate.size() > 0) {
					handler.receiveExpansions(toUpdate.toArray(new PSGNExpansion[toUpdate.size()]));
				} else {
					handler.cantReceiveExpansions();
				}
			}
		}.setNumTypes(types.length);
		for (String type: types) {
			getServerExpansions(context, type, true, receiver);
		}
	}
}
