/*
 * Java proxy for the Go object that Mobile.offeredUpdate() returns; its two fields exist only on
 * the Go side and are read and written through native calls. Both constructors register the
 * wrapper with Seq, either for an existing reference number or for a new object from __New().
 * Equality and hashing go through the same native getters, so they follow whatever the Go object
 * holds.
 */
package app.albatross.engine.mobile;

import go.Seq;

import java.util.Arrays;

// An available release: its version and whether the update is required.
public final class UpdateOffer implements Seq.Proxy {
	static { Mobile.touch(); }
	
	private final int refnum;
	
	/**
	 * Raises the Go reference count before returning the number, so the object stays alive while
	 * the number is passed to Go.
	 */
	@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}
	
	public UpdateOffer(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
	
	public UpdateOffer() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}
	
	public final native String getVersion();
	
	public final native void setVersion(String v);
	
	public final native boolean getRequired();
	
	public final native void setRequired(boolean v);
	
	/**
	 * Two offers are equal when their versions match, with null matching only null, and their
	 * required flags match.
	 */
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof UpdateOffer)) {
			return false;
		}
		UpdateOffer that = (UpdateOffer)o;
		Object thisVersion = this.getVersion();
		Object thatVersion = that.getVersion();
		if (thisVersion == null) {
			if (thatVersion != null)
				return false;
		} else if (!thisVersion.equals(thatVersion))
			return false;
		if (this.getRequired() != that.getRequired()) {
			return false;
		}
		return true;
	}
	
	@Override public int hashCode() {
		// Hashes the same two values that equals compares, so equal offers get equal hashes.
		return Arrays.hashCode(new Object[] {getVersion(), getRequired()});
	}
	
	/**
	 * Prints, for example, "UpdateOffer{Version:2.1,Required:true,}", keeping the comma after the
	 * last field.
	 */
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("UpdateOffer").append("{");
		b.append("Version:").append(getVersion()).append(",");
		b.append("Required:").append(getRequired()).append(",");
		b.append("}");
		return b.toString();
	}
	
	private static native int __New();
	
}
