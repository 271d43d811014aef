package com.lordedor.office.common;

import java.util.HashMap;

/** The named values a command is carried out with. */
public class HncParameterSet {
	private final HashMap<String, Object> items = new HashMap<>();

	public void setItem(String name, Object value) {
		items.put(name, value);
	}

	public Object getItem(String name) {
		return items.get(name);
	}
}
