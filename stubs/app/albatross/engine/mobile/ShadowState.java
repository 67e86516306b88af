/*
 * Stand-in for the Go-side record behind the State proxy (a Robolectric shadow, listed in
 * robolectric.properties): each State keeps its own values here instead of in the Go engine.
 */
package app.albatross.engine.mobile;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(State.class)
public class ShadowState {
	static final AtomicInteger refnums = new AtomicInteger();

	/**
	 * Text fields that were never set read as null in this stub, whereas a Go-backed State gives
	 * "" for a string that was never set.
	 */
	private String status, target, targetName, country, countryName, flag;
	private boolean wanted, signedIn, trial;
	private long since, up, down, upRate, downRate, dataLeft, quotaBytes, usedBytes, resetsAt, expiresAt;

	/**
	 * Reference numbers come from one counter that ShadowUpdateOffer also uses, starting at 1, so
	 * proxies of both types get distinct numbers.
	 */
	@Implementation protected static int __New() { return refnums.incrementAndGet(); }

	@Implementation protected String getStatus() { return status; }
	@Implementation protected void setStatus(String v) { status = v; }
	@Implementation protected boolean getWanted() { return wanted; }
	@Implementation protected void setWanted(boolean v) { wanted = v; }
	@Implementation protected String getTarget() { return target; }
	@Implementation protected void setTarget(String v) { target = v; }
	@Implementation protected String getTargetName() { return targetName; }
	@Implementation protected void setTargetName(String v) { targetName = v; }
	@Implementation protected String getCountry() { return country; }
	@Implementation protected void setCountry(String v) { country = v; }
	@Implementation protected String getCountryName() { return countryName; }
	@Implementation protected void setCountryName(String v) { countryName = v; }
	@Implementation protected String getFlag() { return flag; }
	@Implementation protected void setFlag(String v) { flag = v; }
	@Implementation protected long getSince() { return since; }
	@Implementation protected void setSince(long v) { since = v; }
	@Implementation protected long getUp() { return up; }
	@Implementation protected void setUp(long v) { up = v; }
	@Implementation protected long getDown() { return down; }
	@Implementation protected void setDown(long v) { down = v; }
	@Implementation protected long getUpRate() { return upRate; }
	@Implementation protected void setUpRate(long v) { upRate = v; }
	@Implementation protected long getDownRate() { return downRate; }
	@Implementation protected void setDownRate(long v) { downRate = v; }
	@Implementation protected long getDataLeft() { return dataLeft; }
	@Implementation protected void setDataLeft(long v) { dataLeft = v; }
	@Implementation protected boolean getSignedIn() { return signedIn; }
	@Implementation protected void setSignedIn(boolean v) { signedIn = v; }
	@Implementation protected boolean getTrial() { return trial; }
	@Implementation protected void setTrial(boolean v) { trial = v; }
	@Implementation protected long getQuotaBytes() { return quotaBytes; }
	@Implementation protected void setQuotaBytes(long v) { quotaBytes = v; }
	@Implementation protected long getUsedBytes() { return usedBytes; }
	@Implementation protected void setUsedBytes(long v) { usedBytes = v; }
	@Implementation protected long getResetsAt() { return resetsAt; }
	@Implementation protected void setResetsAt(long v) { resetsAt = v; }
	@Implementation protected long getExpiresAt() { return expiresAt; }
	@Implementation protected void setExpiresAt(long v) { expiresAt = v; }
}
