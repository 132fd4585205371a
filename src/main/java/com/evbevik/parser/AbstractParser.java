package com.evbevik.parser;

import com.evbevik.services.XmppConnectionService;

public abstract class AbstractParser {

	protected final XmppConnectionService mXmppConnectionService;

	protected AbstractParser(XmppConnectionService service) {
		this.mXmppConnectionService = service;
	}
}
