package com.cyrelix.lib.android.ml;

import com.cyrelix.lib.core.structure.util.JMVector;

/**
 * What holds MLContents: the activity, a tab, a dialog, or a content holding child contents.
 */
public interface IMLContentContainer
{
	public void startContent(MLContent content);
	public void setTitleBar(MLTitleBar titleBar);
	public void onShow(MLContent.E_OnShowDirection direction, JMVector<String> settles);
	public void onRefreshContents(int requestCode, Object... params);
	public void onChildContentDeployed(MLContent content);
	public boolean isShowing(MLContent content);
	public void back();
	public MLContent getParentMLContent();
	public MLActivity getMLActivity();
}
