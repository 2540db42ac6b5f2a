package org.brarilio.tools.commons.misc;

/**
 * Holds one value, so that lambdas can hand a result out.
 *
 * @param <T> Type of the value
 */
public class ObjectHolder<T> {

	private T value;

	private boolean set;

	public T get() {
		return value;
	}

	public void set(
			final T value) {
		this.value = value;
		this.set = true;
	}

	public boolean isSet() {
		return set;
	}
}
