package unnamed;

/**
 * Told of player events: 1 end of a clip, 2 sound device available again, 3 unavailable.
 */
public interface SceneItem {
	/**
	 * One call per event; the action is a single code from the list above.
	 */
	public void handleAction(int action);
}
