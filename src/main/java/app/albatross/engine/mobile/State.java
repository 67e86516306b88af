/*
 * Java proxy for one Go-side record of tunnel status, traffic counters and account quota, reached
 * through a reference number. Every getter and setter is a native call into that record, and no
 * value is held in a Java field. equals, hashCode and toString read all nineteen fields through
 * those getters, so each use costs many native calls and reflects whatever the Go record holds at
 * that moment. Instances either adopt an existing Go object by number or create a new one through
 * __New().
 */
package app.albatross.engine.mobile;

import go.Seq;

import java.util.Arrays;

// Tunnel and account state held by the Go engine.
public final class State implements Seq.Proxy {
	static { Mobile.touch(); }
	
	/**
	 * Reference number of the backing Go object; it is fixed for the life of this wrapper.
	 */
	private final int refnum;
	
	/**
	 * Raises the Go reference count before handing the number out, so the Go object is not
	 * released while the number crosses to Go.
	 */
	@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}
	
	/**
	 * Adopts a Go object whose number is already known and registers the wrapper with Seq.
	 */
	public State(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
	
	/**
	 * Has __New() allocate a fresh Go-side State and then tracks it the same way as the adopting
	 * constructor.
	 */
	public State() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}
	
	public final native String getStatus();
	
	public final native void setStatus(String v);
	
	public final native boolean getWanted();
	
	public final native void setWanted(boolean v);
	
	public final native String getTarget();
	
	public final native void setTarget(String v);
	
	public final native String getTargetName();
	
	public final native void setTargetName(String v);
	
	public final native String getCountry();
	
	public final native void setCountry(String v);
	
	public final native String getCountryName();
	
	public final native void setCountryName(String v);
	
	public final native String getFlag();
	
	public final native void setFlag(String v);
	
	public final native long getSince();
	
	public final native void setSince(long v);
	
	public final native long getUp();
	
	public final native void setUp(long v);
	
	public final native long getDown();
	
	public final native void setDown(long v);
	
	public final native long getUpRate();
	
	public final native void setUpRate(long v);
	
	public final native long getDownRate();
	
	public final native void setDownRate(long v);
	
	public final native long getDataLeft();
	
	public final native void setDataLeft(long v);
	
	public final native boolean getSignedIn();
	
	public final native void setSignedIn(boolean v);
	
	public final native boolean getTrial();
	
	public final native void setTrial(boolean v);
	
	public final native long getQuotaBytes();
	
	public final native void setQuotaBytes(long v);
	
	public final native long getUsedBytes();
	
	public final native void setUsedBytes(long v);
	
	public final native long getResetsAt();
	
	public final native void setResetsAt(long v);
	
	public final native long getExpiresAt();
	
	public final native void setExpiresAt(long v);
	
	/**
	 * Compares all fields in declaration order and returns false at the first difference. Strings
	 * go through the null-safe checks below, and numbers and flags must match exactly.
	 */
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof State)) {
			return false;
		}
		State that = (State)o;
		Object thisStatus = this.getStatus();
		Object thatStatus = that.getStatus();
		// Null-safe string comparison: two nulls count as equal, while null against a value does
		// not.
		if (thisStatus == null) {
			if (thatStatus != null)
				return false;
		} else if (!thisStatus.equals(thatStatus))
			return false;
		if (this.getWanted() != that.getWanted()) {
			return false;
		}
		Object thisTarget = this.getTarget();
		Object thatTarget = that.getTarget();
		if (thisTarget == null) {
			if (thatTarget != null)
				return false;
		} else if (!thisTarget.equals(thatTarget))
			return false;
		Object thisTargetName = this.getTargetName();
		Object thatTargetName = that.getTargetName();
		if (thisTargetName == null) {
			if (thatTargetName != null)
				return false;
		} else if (!thisTargetName.equals(thatTargetName))
			return false;
		Object thisCountry = this.getCountry();
		Object thatCountry = that.getCountry();
		if (thisCountry == null) {
			if (thatCountry != null)
				return false;
		} else if (!thisCountry.equals(thatCountry))
			return false;
		Object thisCountryName = this.getCountryName();
		Object thatCountryName = that.getCountryName();
		if (thisCountryName == null) {
			if (thatCountryName != null)
				return false;
		} else if (!thisCountryName.equals(thatCountryName))
			return false;
		Object thisFlag = this.getFlag();
		Object thatFlag = that.getFlag();
		if (thisFlag == null) {
			if (thatFlag != null)
				return false;
		} else if (!thisFlag.equals(thatFlag))
			return false;
		// The remaining counters, rates and timestamps are primitive longs or booleans compared
		// with !=.
		if (this.getSince() != that.getSince()) {
			return false;
		}
		if (this.getUp() != that.getUp()) {
			return false;
		}
		if (this.getDown() != that.getDown()) {
			return false;
		}
		if (this.getUpRate() != that.getUpRate()) {
			return false;
		}
		if (this.getDownRate() != that.getDownRate()) {
			return false;
		}
		if (this.getDataLeft() != that.getDataLeft()) {
			return false;
		}
		if (this.getSignedIn() != that.getSignedIn()) {
			return false;
		}
		if (this.getTrial() != that.getTrial()) {
			return false;
		}
		if (this.getQuotaBytes() != that.getQuotaBytes()) {
			return false;
		}
		if (this.getUsedBytes() != that.getUsedBytes()) {
			return false;
		}
		if (this.getResetsAt() != that.getResetsAt()) {
			return false;
		}
		if (this.getExpiresAt() != that.getExpiresAt()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Boxes the same nineteen values that equals compares, so equal States get equal hashes. The
	 * hash follows the Go record and changes when any field is set.
	 */
	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {getStatus(), getWanted(), getTarget(), getTargetName(), getCountry(), getCountryName(), getFlag(), getSince(), getUp(), getDown(), getUpRate(), getDownRate(), getDataLeft(), getSignedIn(), getTrial(), getQuotaBytes(), getUsedBytes(), getResetsAt(), getExpiresAt()});
	}
	
	/**
	 * Writes every field as Name:value, each followed by a comma, including the last one. A State
	 * whose Wanted is true and ExpiresAt is 0 prints "...Wanted:true,...,ExpiresAt:0,}".
	 */
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("State").append("{");
		b.append("Status:").append(getStatus()).append(",");
		b.append("Wanted:").append(getWanted()).append(",");
		b.append("Target:").append(getTarget()).append(",");
		b.append("TargetName:").append(getTargetName()).append(",");
		b.append("Country:").append(getCountry()).append(",");
		b.append("CountryName:").append(getCountryName()).append(",");
		b.append("Flag:").append(getFlag()).append(",");
		b.append("Since:").append(getSince()).append(",");
		b.append("Up:").append(getUp()).append(",");
		b.append("Down:").append(getDown()).append(",");
		b.append("UpRate:").append(getUpRate()).append(",");
		b.append("DownRate:").append(getDownRate()).append(",");
		b.append("DataLeft:").append(getDataLeft()).append(",");
		b.append("SignedIn:").append(getSignedIn()).append(",");
		b.append("Trial:").append(getTrial()).append(",");
		b.append("QuotaBytes:").append(getQuotaBytes()).append(",");
		b.append("UsedBytes:").append(getUsedBytes()).append(",");
		b.append("ResetsAt:").append(getResetsAt()).append(",");
		b.append("ExpiresAt:").append(getExpiresAt()).append(",");
		b.append("}");
		return b.toString();
	}
	
	/**
	 * Creates a new Go-side State and returns its reference number for the no-argument
	 * constructor.
	 */
	private static native int __New();
	
}
