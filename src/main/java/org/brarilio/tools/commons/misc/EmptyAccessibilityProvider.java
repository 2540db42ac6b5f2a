/*
 * An accessibility provider with a null name whose activation does nothing.
 */
package org.brarilio.tools.commons.misc;

import javax.accessibility.AccessibilityProvider;

public class EmptyAccessibilityProvider extends AccessibilityProvider {

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void activate() {
		// Do nothing
	}

}
