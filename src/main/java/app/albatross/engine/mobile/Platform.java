/*
 * Lists the device operations the engine needs from the host app: starting and stopping the VPN,
 * network, battery and power facts, opening settings, sharing, installing an update and finding
 * which app owns a connection. Mobile.start takes an implementation, and Mobile.proxyPlatform
 * implements it for Go-side objects.
 */
package app.albatross.engine.mobile;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public interface Platform {
	void startVPN();
	void stopVPN();
	String lanAddrs();
	void setBadge(String tier);
	void openURL(String link);
	void shareApp();
	void shareText(String text);
	void openVPNSettings();
	void openLocationSettings(String prompt);
	boolean powerSave();
	long battery();
	boolean cellular();
	boolean metered();
	boolean onPower();
	void installUpdate(String path, String sha256) throws IOException, NoSuchAlgorithmException;
	int connectionOwner(int protocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);
	void quit();
	String locationSetup();
	void testerChanged(boolean enabled);
}
