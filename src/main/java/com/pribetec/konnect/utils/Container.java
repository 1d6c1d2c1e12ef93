/*
 * Static registry that maps an interface to an implementation class. Resolve builds a new instance
 * through that class's no-argument constructor on every call.
 */
package com.pribetec.konnect.utils;

import java.util.HashMap;
import java.util.Map;

public class Container {

	private static Map<Class, Class> items = new HashMap<>();

	public static <I, T> void Register(Class<I> theInterface, Class<T> theType) {
		if (items.containsKey(theInterface)) {
			items.remove(theInterface);
		}
		items.put(theInterface, theType);
	}

	public static <T> T Resolve(Class<T> theType) {

		T result = null;

		if (items.containsKey(theType)) {
			try {
				Class<T> item = items.get(theType);
				result = item.newInstance();
			} catch (InstantiationException e) {

			} catch (IllegalAccessException e) {

			}
		}

		// The result stays null when the type is unregistered or when instantiation fails.
		return result;
	}

}
