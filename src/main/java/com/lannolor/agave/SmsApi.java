package com.lannolor.agave;

/**
 * The platform services a game asks for: its resources, its record store, SMS and music.
 */
public interface SmsApi {
	public TextMessage2 createMessage(String name);

	public MessageSink createSink();

	/**
	 * Both lookups below declare ClassNotFoundException, so a caller must handle it.
	 */
	public EventListener getSmsSender(int type) throws ClassNotFoundException;

	public ItemList getPlayer(int type, String[] tracks, MessageSink sink, int startIndex) throws ClassNotFoundException;
}
