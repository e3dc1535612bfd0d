/*
 * Fetches expansion data from the PSGN service and reports results to an ExpansionReceiver. A
 * listing request parses the "expansions" JSON into public and private arrays for
 * ExpansionUtils.handleServerExpansions. A single-expansion request builds a PSGNExpansion from
 * JSON, downloads its binary on a new thread, then reports the matching local copy. Request
 * failures and parse errors end in cantReceiveExpansions.
 */
package com.quabelia.psgn.expansion;

import android.content.Context;
import android.util.Log;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class UtilsImplementation {

	static final JSONArray EMPTY_ARRAY = new JSONArray();
	
	static void getServerExpansionsImpl (String type,final boolean filterOlderVersions,
			final ExpansionReceiver handler)
	{
		HashMap<String, Object> map = new HashMap<String,Object>();
		map.put("type", type);
		PSGN.getData(PSGNConst.PSGN_GET_AVAILABLE_EXPANSIONS,map, new PSGNHandler() {
			
			public void onFail(HashMap<String, Object> values) {
				handler.cantReceiveExpansions();
			}
			public void onComplete(HashMap<String, Object> values) {
				String exps = (String)	values.get("expansions");
				
				JSONArray pub = EMPTY_ARRAY;
				JSONArray priv = EMPTY_ARRAY;
				
				try {
					// A missing or malformed "expansions" string throws here, so the catch reports
					// failure instead of handing on arrays.
					JSONObject json = new JSONObject(exps);
					
					// optJSONArray yields null for an absent or non-array key, so
					// handleServerExpansions may receive null for either array.
					pub	= json.optJSONArray("public");
					priv = json.optJSONArray("private");

					ExpansionUtils.handleServerExpansions(pub, priv, filterOlderVersions, handler);
				} catch (Exception e) {					
					e.printStackTrace();
					handler.cantReceiveExpansions();
				}
			}
		 });
	}

	
	static void getExpansionImpl(final Context context, int id,
			final ExpansionReceiver handler)
	{

		HashMap<String, Object> map = new HashMap<String, Object>();
		// The id travels as its decimal string, so 42 is sent as "42".
		map.put("id", Integer.toString(id));
		PSGN.getData(PSGNConst.PSGN_GET_EXPANSION, map, new PSGNHandler() {

			public void onComplete(HashMap<String, Object> values) {
				
				String exp = (String) values.get("expansion");
				
				try {
					JSONObject json = new JSONObject(exp);
					
					final PSGNExpansion res = new PSGNExpansion(true);
					res.fillFromJSON(json);
	
					ExpansionUtils.download(res, new URLDownloader.Listener() {
						public void onProgress(long alreadyDownloaded,
								long leftToDownload)
						{
							if (handler != null) {
								handler.onProgress(alreadyDownloaded, leftToDownload);
							}
						}
						
						public void onDownloadComplete(boolean success) {
							if (handler != null) {
								// A successful download alone isn't enough: the expansion is
								// reported only if a local copy with the same type, name and
								// version is found afterwards.
								PSGNExpansion local = ExpansionUtils.getLocalExpansion(context, res.getType(), res.getName(), res.getVersion());								
								if (local != null  &&  success)
									handler.receiveExpansions(new PSGNExpansion[] { local });
								else
									handler.cantReceiveExpansions();
							}
						}
					});

					
				}
				catch (Exception e) {
					e.printStackTrace();
					
					if (handler != null)
						handler.cantReceiveExpansions();
					
					// Logs the raw payload that failed to parse.
					Log.d("PSGNExpan", "Received " + values.get("expansion"));
				}
			}

			public void onFail(HashMap<String, Object> values) {
				if (handler != null)
					handler.cantReceiveExpansions();
			}
		});
	}

	/**
	 * An unparsable binaryImageUrl throws here before any thread starts; otherwise the method
	 * returns at once and progress and completion reach the listener from the download thread.
	 */
	static void downloadImpl(PSGNExpansion expansion, URLDownloader.Listener listener) 
			throws Exception
	{
			URL url = new URL(expansion.binaryImageUrl);
			URLDownloader dl = new URLDownloader("PSGNExpan",
					url, ExpansionUtils.getBinaryFileName(expansion), listener);
			dl.setMarkAsReadOnlyOnSuccess(true);
			new Thread(dl).start();
	}
	
	
}
