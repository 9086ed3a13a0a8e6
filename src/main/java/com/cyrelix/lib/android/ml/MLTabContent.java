/*
 * Holds one MLTab per tab and a matching array of tab buttons, and shows the current tab's top
 * content in a FrameLayout that all tabs share. A subclass calls setContentLayout, setTabSize and
 * addTab, then setCurrentTabIndex, which pauses the old tab's top, checks only the chosen button
 * and rebuilds the layout from the chosen tab. Start, stop, destroy and keyboard changes reach
 * every content in every tab, while resume, pause, menu and back reach only the current tab's top.
 * Deployment is reported to the parent container once each tab has reported.
 */
package com.cyrelix.lib.android.ml;

import android.widget.FrameLayout;

import com.cyrelix.lib.android.JMProject_AndroidApp;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.util.JMVector;

import java.lang.reflect.Array;

/**
 * 탭 버튼과 탭별 컨텐츠 스택을 관리하는 컨텐츠.
 */
public abstract class MLTabContent<T extends MLTabButton> extends MLContent {

  /**
   * Shared by every MLTab; each tab adds or removes its own views here when it becomes current or
   * its stack changes.
   */
  private FrameLayout mContentLayout = null;

  /**
   * Null until setTabSize; setCurrentTabIndex reads its length, so setTabSize must run before it.
   */
  private T[] mTabButtons = null;

  protected JMVector<MLTab> mTabs = new JMVector<MLTab>();

  /**
   * -1 means no tab is selected; getCurrentTab then returns null, so resume, pause, menu and back
   * skip the tabs.
   */
  protected int mCurrentTabIndex = -1;

  /**
   * get content layout
   * 
   * @return the content layout
   */
  FrameLayout getContentLayout() {
    return mContentLayout;
  }

  @Override
  public void on0Create() {
    super.on0Create();
  }

  @Override
  public void on2Start() {
    super.on2Start();
    // Every content in every tab is started, including hidden tabs and covered contents.
    for (int i = 0; i < mTabs.size(); i++) {
      JMVector<MLContent> stack = mTabs.get(i).getContentStack();

      for (int j = 0; j < stack.size(); j++) {
        stack.get(j).on2Start();
      }
    }
  }

  @Override
  public void on3Resume() {
    super.on3Resume();

    if (getCurrentTab() == null) {
      return;
    }

    if (getCurrentTab().getContentStack().size() <= 0) {
      return;
    }
    // Only the visible content of the current tab is resumed.
    getCurrentTab().getContentStack().lastElement().on3Resume();
  }

  @Override
  public void on7Pause() {
    // The child pauses before this content's own pause, the reverse of the order in on3Resume.
    if (getCurrentTab() != null && getCurrentTab().getContentStack().size() > 0) {
      getCurrentTab().getContentStack().lastElement().on7Pause();
    }

    super.on7Pause();
  }

  @Override
  public void on8Stop() {
    // Every content of every tab stops before this content, from the bottom of each stack to the
    // top.
    for (int i = 0; i < mTabs.size(); i++) {
      JMVector<MLContent> stack = mTabs.get(i).getContentStack();

      for (int j = 0; j < stack.size(); j++) {
        stack.get(j).on8Stop();
      }
    }

    super.on8Stop();
  }

  @Override
  public void on9Destroy() {
    for (int i = 0; i < mTabs.size(); i++) {
      JMVector<MLContent> stack = mTabs.get(i).getContentStack();

      for (int j = 0; j < stack.size(); j++) {
        stack.get(j).on9Destroy();
      }
    }

    super.on9Destroy();
  }

  /**
   * set content layout
   * 
   * @param layout container layout
   */
  public void setContentLayout(FrameLayout layout) {
    mContentLayout = layout;
  }

  /**
   * set tab size.
   * 
   * @param size size
   */
  @SuppressWarnings("unchecked")
  protected void setTabSize(int size, Class<T> tabButtonType) {
    // Each button is built by reflection, so T needs a public constructor taking one MLContent;
    // any failure becomes an IllegalStateException.
    mTabButtons = (T[]) Array.newInstance(tabButtonType, size);
    try {

      for (int i = 0; i < mTabButtons.length; i++) {
        mTabButtons[i] =
            tabButtonType.getConstructor(MLContent.class).newInstance(getMLContent());
      }

    } catch (Exception e) {
      throw new IllegalStateException(e);
    }

  }

  /**
   * get tab button
   * 
   * @param i i
   * @return the tab button
   */
  protected T getTabButton(int i) {
    return mTabButtons[i];
  }

  /**
   * get tabs
   * 
   * @return the tabs
   */
  public JMVector<MLTab> getTabs() {
    return mTabs;
  }

  /**
   * add a tab.
   * 
   * @param content the content for tab
   */
  protected void addTab(MLContent content) {
    try {
      mTabs.add(new MLTab(MLTabContent.this, content));

    } catch (Throwable e) {
      // On failure no tab is added and this content goes back.
      JMLog.ex(e);
      back();
      JMProject_AndroidApp.toast("비정상적인 오류가 발생하였습니다.");
    }
  }

  /**
   * get current tab index
   * 
   * @return the currentTabIndex
   */
  public int getCurrentTabIndex() {
    return mCurrentTabIndex;
  }

  /**
   * set current tab index
   * 
   * @param currentTabIndex the currentTabIndex to set
   */
  public void setCurrentTabIndex(int currentTabIndex) {

    // Selecting the current index again neither pauses nor rebuilds anything.
    if (mCurrentTabIndex == currentTabIndex) {
      return;
    }

    // The old tab's top is paused only when the old index is a valid tab with a non-empty stack.
    if (mCurrentTabIndex >= 0 && mCurrentTabIndex < mTabs.size()) {
      if (mTabs.get(mCurrentTabIndex).getContentStack().size() > 0) {
        if (mTabs.get(mCurrentTabIndex) != null) {
          if (mTabs.get(mCurrentTabIndex).getContentStack() != null) {
            if (mTabs.get(mCurrentTabIndex).getContentStack().lastElement() != null) {
              mTabs.get(mCurrentTabIndex).getContentStack().lastElement().on7Pause();
            }
          }
        }
      }
    }

    mCurrentTabIndex = currentTabIndex;

    // The loop runs over buttons, not tabs, so the chosen tab is refreshed only if its index is
    // below the button count; index -1 unchecks every button and refreshes no tab.
    for (int i = 0; i < mTabButtons.length; i++) {

      getTabButton(i).setChecked(i == mCurrentTabIndex);

      if (i == mCurrentTabIndex) {
        mTabs.get(mCurrentTabIndex).refreshContent(MLTab.MLContentDirection.New);
      }
    }
  }

  @Override
  public void onRefreshContents(int sender, Object... keys) {
    super.onRefreshContents(sender, keys);

    // With sender -100 the refresh stops at this content and does not reach the tabs.
    if (sender == -100) {
      return;
    }

    for (MLTab tab : mTabs) {
      tab.onRefreshContents(sender, keys);
    }
  }

  @Override
  public void onShow(E_OnShowDirection direction, JMVector<String> settles) {
    switch (direction) {

    case Down:
      // With a tab selected, Down goes to that tab's top content; otherwise it turns into Up here.
      if (mCurrentTabIndex > -1) {
        getCurrentTab().onShow(direction, settles);
      } else {
        settleTitleBar(settles);
        getParentContainer().onShow(E_OnShowDirection.Up, settles);
      }
      break;

    case Up:
      settleTitleBar(settles);
      getParentContainer().onShow(direction, settles);
      break;
    }
  }

  /**
   * 모든 탭이 로드 되었는가의 여부
   * 
   * @return all tab loaded
   */
  protected boolean isAllTabLoaded() {
    // With three tabs this is true from the third onChildTabDeployed call on; with no tabs it is
    // already true.
    return mLoadedSize >= mTabs.size();
  }

  private int mLoadedSize = 0;

  /**
   * on child tab deployed.
   * 
   * @param tab tab
   */
  public void onChildTabDeployed(MLTab tab) {
    // Each MLTab calls this at most once; once the count reaches the tab count, every call
    // notifies the parent container.
    mLoadedSize++;
    if (isAllTabLoaded()) {
      getParentContainer().onChildContentDeployed(MLTabContent.this);
    }
  }

  /**
   * get current tab
   * 
   * @return the current tab
   */
  protected MLTab getCurrentTab() {

    // Null for the initial -1 or an index past the last tab.
    if (mCurrentTabIndex >= mTabs.size() || mCurrentTabIndex < 0) {
      return null;
    }

    return mTabs.get(mCurrentTabIndex);
  }

  @Override
  public boolean onPressed_Menu() {
    MLTab tab = getCurrentTab();
    if (tab == null) {
      return false;
    }

    if (tab.getContentStack().size() > 0) {
      MLContent content = tab.getContentStack().lastElement();
      // The current tab's top content gets the key first; this content handles it only if the top
      // does not.
      if (content.onPressed_Menu()) {
        return true;
      }
    }
    return super.onPressed_Menu();
  }

  @Override
  public boolean onPressed_Back() {
    MLTab tab = getCurrentTab();
    if (tab == null) {
      return false;
    }

    if (tab.getContentStack().size() > 0) {
      MLContent content = tab.getContentStack().lastElement();
      if (content.onPressed_Back()) {
        return true;
      }
    }

    // With more than one content the tab pops its top and the key is consumed; with one left, the
    // key falls to this content.
    if (tab.getContentStack().size() > 1) {
      tab.refreshContent(MLTab.MLContentDirection.Back);
      return true;
    }

    return super.onPressed_Back();
  }

  /**
   * is showing tab content.
   * 
   * @param tab tab
   * @return is showing
   */
  boolean isShowingTab(MLTab tab) {

    if (getCurrentTabIndex() < 0) {
      return false;
    }

    // Only the current tab of a showing tab content counts as showing.
    return isShowing() && tab.equals(getCurrentTab());
  }

  @Override
  public void onKeyboardChanged(boolean visible) {
    super.onKeyboardChanged(visible);

    for (int i = 0; i < mTabs.size(); i++) {
      JMVector<MLContent> stack = mTabs.get(i).getContentStack();

      for (int j = 0; j < stack.size(); j++) {
        stack.get(j).onKeyboardChanged(visible);
      }
    }
  }

}
