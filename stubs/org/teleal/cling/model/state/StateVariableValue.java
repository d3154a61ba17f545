// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.state;

/**
 * The value of one evented state variable.
 */
public class StateVariableValue {

	private final String name;
	private final String value;

	public StateVariableValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/** The value as sent by the device (XML unescaped). */
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
