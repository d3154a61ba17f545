// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.action;

import java.util.LinkedHashMap;
import java.util.Map;

import org.teleal.cling.model.meta.Service;

/**
 * One action call: the service, the action name, the input arguments in order and, once the
 * device has answered, the output arguments by name.
 */
public class ActionInvocation {

	private final Service service;
	private final String actionName;
	private final Map<String, Object> input = new LinkedHashMap<String, Object>();
	private final Map<String, Object> output = new LinkedHashMap<String, Object>();

	public ActionInvocation(Service service, String actionName) {
		this.service = service;
		this.actionName = actionName;
	}

	public Service getService() {
		return service;
	}

	public String getActionName() {
		return actionName;
	}

	public Map<String, Object> getInput() {
		return input;
	}

	/** The output arguments by name (String values); empty until the device answers. */
	public Map<String, Object> getOutputMap() {
		return output;
	}

	@Override
	public String toString() {
		return "(ActionInvocation) " + actionName + " " + input;
	}
}
