/*
 * Receives a tapped Popup row's position and the popup's name.
 */
package com.galderex.utility;

public interface PopupItemListener {
	void onPopupItemSelect(long itemId, String popupName);
}
