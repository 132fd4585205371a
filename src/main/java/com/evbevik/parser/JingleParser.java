/*
 * Filters incoming Jingle packets before call handling: RESULT and ERROR packets are dropped, and
 * only SET packets that carry a jingle child reach the call agent. Any Throwable from the call
 * agent is swallowed, so it never propagates to the caller.
 */
package com.evbevik.parser;

import com.evbevik.services.XmppConnectionService;
import com.evbevik.xmpp.jingle.OnJinglePacketReceived;
import com.evbevik.xmpp.jingle.stanzas.JinglePacket;
import com.evbevik.xmpp.stanzas.IqPacket;

public class JingleParser extends AbstractParser implements
		OnJinglePacketReceived {

	private static final String TAG = "JingleParser";
	
	public JingleParser(XmppConnectionService service) {
		super(service);
	}

	@Override
	public void onJinglePacketReceived(JinglePacket packet) {
		
		if(packet.getType() == IqPacket.TYPE_RESULT){
			return;
		}	
		
		if(packet.getType() != IqPacket.TYPE_ERROR) {
			try { 
				if(packet.hasChild("jingle") && packet.getType() == IqPacket.TYPE_SET )
					mXmppConnectionService.getCallAgent().handlePacket(packet);
				
		
			}
			catch (Throwable e){
				 
			}
		}
		
	}

}
