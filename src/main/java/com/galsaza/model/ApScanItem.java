/*
 * Holds one access point's scan result as public fields and formats them into a single bracketed
 * line for logging or display.
 */
package com.galsaza.model;

public class ApScanItem {
	
	public String ssid;
	public String bssid;
	public int rssi;
	public int channel;
	public String auth;
	public String encry;
	public int extch;
	
	@Override
	public String toString() {
		// Fields print in declaration order, and a null string field appears as the text null.
		StringBuilder stringBuilder = new StringBuilder();
		
		stringBuilder.append("ApScanItem [");
		stringBuilder.append("SSID=").append(ssid);
		stringBuilder.append(", BSSID=").append(bssid);
		stringBuilder.append(", RSSI=").append(rssi);
		stringBuilder.append(", Channel=").append(channel);
		stringBuilder.append(", Auth=").append(auth);
		stringBuilder.append(", Encry=").append(encry);
		stringBuilder.append(", Extch=").append(extch);
		stringBuilder.append("]");
		
		return stringBuilder.toString();
	}
}
