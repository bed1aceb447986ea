/*
 * Holds the shared MainIntf and passes each command, with its expected reply state, to it.
 */
package com.zensavia.micropurge;

public abstract class CalBase {
	public String last_sent_cmd = null;
	public MainIntf m;
	
	public CalBase(MainIntf main) {
		m = main;
	}
	
	public abstract void handleMessage(String line);
	
	public void sendCommand(String command, int new_state) {
		m.sendCommand(command, new_state);
	}
	
}
