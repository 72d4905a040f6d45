package com.lannolor.agave;

import unnamed.SceneItem;

/**
 * List widget contract for menu items and labels.
 */
public interface ItemList {
	public void setItems(String[] itemArr, int findIndex);

	public void setEnabled(boolean enabled);

	public void play(int i, int j, boolean restart);

	public boolean isEnabled();

	public int getSelectedIndex();

	public void setIndex(int i);

	public void addItem(SceneItem scene);

	public void addLabel(String text);
}
