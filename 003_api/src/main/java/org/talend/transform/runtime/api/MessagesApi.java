/*
 * Looks up API message texts by key in a resource bundle loaded once when the class initializes,
 * then passes each text with the bundle to the inherited two-argument getString.
 */
package org.talend.transform.runtime.api;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class MessagesApi extends MessagesCore {
	
	private static final String BUNDLE_NAME = "org.talend.transform.runtime.api.messagesapi";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private MessagesApi() {
	}

	public static String getString(String key) {
		// A key absent from the bundle throws MissingResourceException here, before the inherited
		// overload runs.
		return getString(RESOURCE_BUNDLE.getString(key), RESOURCE_BUNDLE);
	}
}
