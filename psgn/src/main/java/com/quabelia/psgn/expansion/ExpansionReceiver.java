/*
 * Callbacks for receiving expansions, a failure to receive them, and progress counts.
 */
package com.quabelia.psgn.expansion;

public interface ExpansionReceiver {
	public void receiveExpansions(PSGNExpansion[] expansions);
	public void cantReceiveExpansions();
	public void onProgress(long total, long left);

}
