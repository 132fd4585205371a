/*
 * Stores the service handed in by a subclass constructor for that subclass's packet building.
 */
package com.evbevik.generator;

import com.evbevik.services.XmppConnectionService;

public abstract class AbstractGenerator {

	protected final XmppConnectionService mXmppConnectionService;

	protected AbstractGenerator(XmppConnectionService service) {
		this.mXmppConnectionService = service;
	}
}
