package com.cyrelix.lib.android.ml;

import android.view.View;
import android.view.ViewGroup;

/**
 * A content's title bar, as the content's maker supplies it: the container lays its view above
 * the content, and the menu key opens or closes its menu.
 */
public interface MLTitleBar
{
	public View getView();
	public ViewGroup.LayoutParams getLayoutParams();
	public boolean isMenuExist();
	public boolean isShowing();
	public void showMenu();
	public void hideMenu();
}
