/*
 * Stand-in for the Go-side record behind the UpdateOffer proxy (a Robolectric shadow, listed in
 * robolectric.properties): each offer keeps its own values here instead of in the Go engine.
 */
package app.albatross.engine.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UpdateOffer.class)
public class ShadowUpdateOffer {
	private String version;
	private boolean required;

	@Implementation protected static int __New() { return ShadowState.refnums.incrementAndGet(); }

	@Implementation protected String getVersion() { return version; }
	@Implementation protected void setVersion(String v) { version = v; }
	@Implementation protected boolean getRequired() { return required; }
	@Implementation protected void setRequired(boolean v) { required = v; }
}
