// Stand-in for the ksoap2 library (no registry serves it): the members this project calls, doing real SOAP 1.1 over HTTP.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** An XML element with child properties; an untyped element is named "anyType", so an empty one prints "anyType{}". */
public class SoapObject {
	private final String namespace, name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * getName and getNamespace are package-private in this stub, unlike ksoap2, where both are
	 * public.
	 */
	String getNamespace() {
		return namespace;
	}

	String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	/** Value of the first property of that name; an absent one throws. */
	public Object getProperty(String name) {
		int i = names.indexOf(name);
		if (i < 0) throw new RuntimeException("illegal property: " + name);
		return values.get(i);
	}

	String getPropertyName(int index) {
		return names.get(index);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++) sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		return sb.append('}').toString();
	}
}
