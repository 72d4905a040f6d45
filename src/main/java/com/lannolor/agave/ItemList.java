package com.lannolor.agave;

import unnamed.SceneItem;

/**
 * Music player contract: plays one of its track files at a time.
 */
public interface ItemList {
	public void setTracks(String[] tracks, int flags);

	public void setEnabled(boolean enabled);

	public void play(int track, int loopCount, boolean restart);

	public boolean isEnabled();

	public int getSelectedIndex();

	public void setVolume(int level);

	public void setListener(SceneItem listener);

	public void setContentType(String contentType);
}
