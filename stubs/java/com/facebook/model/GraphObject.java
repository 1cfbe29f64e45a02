/* Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): see the README. */
package com.facebook.model;

public interface GraphObject {
	/** The raw org.json value of the property, or null. */
	Object getProperty(String name);
}
