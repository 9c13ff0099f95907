/*
 * Read-only view of one stored message: its long id, peer jid and resource, subject, body or rich
 * text, type, delivery state, timestamp, read and played flags, and extra string pairs.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface RyMessage {
	enum Type {
		message, headline, normal, file, groupchat, notice, error
	}
	
    /**
     * Unlike Type, this includes chat and lacks message, file, notice and error.
     */
    public enum RoamingType
    {
        headline,
        normal,
        chat,
        groupchat        
    }

	public enum State {
		sent, delivered, roaming, offline, dropped, receipt, placeholder
	}

	long getId();

	String getJid();

	String getResource();

	String getSubject();

	String getBody();
	
	RyRooyeeRichText getRichText();

	boolean isPictureText();

	Type getType();

	boolean isSent();

	Date getStamp();
	
	boolean isRead();

	State getState();

	String getDevice();

	boolean isPlay();

	Set<String> getMatchResources();

	Map<String, String> getExtra();
}
