/*
 * Keeps the stack of contents shown inside one tab and swaps their root views in the owning tab
 * content's FrameLayout as contents are pushed and popped. startContent pauses the current top,
 * pushes a new content and calls refreshContent with Front; back calls refreshContent with Back,
 * which pops the top. When enter and exit animation resources are set, both views animate, and the
 * view and stack changes happen in the enter animation's end listener. Until then mIsAnimating
 * makes every other refresh a no-op. Lifecycle calls, show events and title bars pass between the
 * top content and the owning MLTabContent.
 */
package com.cyrelix.lib.android.ml;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.cyrelix.lib.android.JMProject_AndroidApp;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.util.JMVector;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 탭 하나에 쌓이는 컨텐츠 스택을 관리한다.
 */
public class MLTab implements IMLContentContainer {

  /**
   * The first element is the tab's first content and the last element is the one on screen; index
   * size-2 is the content a Back transition returns to.
   */
  private JMVector<MLContent> mContentStack = new JMVector<MLContent>();

  /**
   * Owner of this tab; it supplies the shared layout, the activity and whether this tab is
   * visible.
   */
  private MLTabContent<?> mParentTabContent;

  /**
   * transition
   */
  private boolean mSet_Back_Animation = false;

  /**
   * Resource ids stay -1 until a setter runs and are read only once the matching mSet_ flag is
   * true.
   */
  private int mBack_Animation_Enter_ResId = -1;

  private int mBack_Animation_Exit_ResId = -1;

  private boolean mSet_Front_Animation = false;

  private int mFront_Enter_ResId = -1;

  private int mFront_Exit_ResId = -1;

  /**
   * Set while a Back or Front transition runs and cleared in onAnimationEnd; while true,
   * refreshContent returns at once, so a push made meanwhile still enters the stack but that call
   * attaches no view.
   */
  private boolean mIsAnimating = false;

  /**
   * Makes onChildContentDeployed report this tab to the parent only once, so the parent's loaded
   * count grows by one per tab.
   */
  private boolean mIsTabDeployed = false;

  /**
   * 컨텐츠 화면에 hierachy-view를 붙일 때의 방향
   */
  static public enum MLContentDirection {
    /**
     * New rebuilds the layout from the top, Back pops the top, and Front shows a content already
     * pushed onto the stack.
     */
    New,
    Back,
    Front,
  }

  /**
   * constructor.
   * 
   * @param container container
   * @param content content
   */
  public MLTab(MLTabContent<?> container, MLContent content) {
    // The first content is pushed before startLoad and gets no on2Start or refresh here; it is
    // attached later when the tab is selected through refreshContent with New.
    try {
      mParentTabContent = container;
      MLContent newInstance = MLContent.createContent(MLTab.this, content);
      mContentStack.add(newInstance);
      newInstance.startLoad();

    } catch (Throwable e) {
      // A failure while creating or loading the first content closes the whole activity.
      JMLog.ex(e);
      getMLActivity().finish();
      JMProject_AndroidApp.toast("비정상적인 오류가 발생하였습니다.");
    }
  }

  /**
   * get content stack
   * 
   * @return the content stack
   */
  public JMVector<MLContent> getContentStack() {
    return mContentStack;
  }

  private Animation createAnimation(int componentID) throws Resources.NotFoundException,
      XmlPullParserException, IOException {
    // The resource is read as XML and built here; only set, alpha, scale, rotate and translate
    // tags are understood, and any other tag throws.
    XmlPullParser parser = getMLActivity().getResources().getAnimation(
        componentID);
    return createAnimationFromXml(getMLActivity(), parser);
  }

  private Animation createAnimationFromXml(Context c, XmlPullParser parser)
      throws XmlPullParserException, IOException {
    return createAnimationFromXml(c, parser, null, Xml.asAttributeSet(parser));
  }

  private Animation createAnimationFromXml(Context c, XmlPullParser parser,
      AnimationSet parent, AttributeSet attrs) throws XmlPullParserException,
      IOException {
    Animation animation = null;

    int type;
    // Depth of the enclosing element: the loop ends at that element's end tag or at the document
    // end, so a nested call for a set consumes exactly the set's children.
    int depth = parser.getDepth();

    while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
        && type != XmlPullParser.END_DOCUMENT) {

      if (type != XmlPullParser.START_TAG) {
        continue;
      }

      String name = parser.getName();

      // A set recurses with itself as parent, so its children are added to it; the recursion
      // returns at the set's end tag and the outer loop carries on with any siblings.
      if (name.equals("set")) {
        // attrs is the parser's live attribute view, so each constructor reads the attributes of
        // the tag the parser is on at that moment.
        animation = new AnimationSet(c, attrs);
        createAnimationFromXml(c, parser, (AnimationSet) animation, attrs);
      } else if (name.equals("alpha")) {
        animation = new AlphaAnimation(c, attrs);
      } else if (name.equals("scale")) {
        animation = new ScaleAnimation(c, attrs);
      } else if (name.equals("rotate")) {
        animation = new RotateAnimation(c, attrs);
      } else if (name.equals("translate")) {
        animation = new TranslateAnimation(c, attrs);
      } else {
        throw new RuntimeException("Unknown animation name: " + parser.getName());
      }

      // At the top level parent is null, so nothing is added and the last top-level tag read
      // becomes the result.
      if (parent != null) {
        parent.addAnimation(animation);
      }
    }

    // Null when the resource has no tags; a root set with two children returns the set itself,
    // holding both.
    return animation;

  }

  /**
   * set the enter/exit animation resources of the back transition
   * 
   * @param enterAnim animation resource for the entering screen
   * @param exitAnim animation resource for the leaving screen
   */
  public void setStartActivityAnimation(int enterAnim, int exitAnim) {

    // Read by refreshContent with Back: enterAnim plays on the content being returned to, exitAnim
    // on the content being popped.
    mBack_Animation_Enter_ResId = enterAnim;
    mBack_Animation_Exit_ResId = exitAnim;
    mSet_Back_Animation = true;
  }

  /**
   * set the enter/exit animation resources of the front transition
   * 
   * @param enterAnim animation resource for the entering screen
   * @param exitAnim animation resource for the leaving screen
   */
  public void setFinishActivityAnimation(int enterAnim, int exitAnim) {

    // Read by refreshContent with Front: enterAnim plays on the newly pushed content, exitAnim on
    // the one under it.
    mFront_Enter_ResId = enterAnim;
    mFront_Exit_ResId = exitAnim;
    mSet_Front_Animation = true;
  }

  /**
   * Needs a non-empty stack. The top view is looked up and detached before removeLastContent pops
   * and destroys it, since after the pop the last index points at the content below.
   */
  private void content_Back() {
    /* parent container layout에서 현재 content를 지움 */
    mParentTabContent.getContentLayout().removeView(mContentStack.get(mContentStack.size() - 1).getRootContainer());

    /* content stack에서 현재 content를 지움 */
    removeLastContent();

    showTop();
  }

  /**
   * Detaches the content under the new top, and shows the new top.
   */
  private void content_Front() {
    /* parent container layout에서 이전 content를 지움 */
    mParentTabContent.getContentLayout().removeView(mContentStack.get(mContentStack.size() - 2).getRootContainer());

    // Without an animation the new top is not attached yet, so showTop attaches it here; after an
    // animated Front it is already attached.
    showTop();
  }

  /**
   * Attaches the top content's view unless it already is, and resumes and shows it while this
   * tab is visible.
   */
  private void showTop() {
    // Skipping an attached view keeps it from being added twice, as after an animated Back or
    // Front where the view was added before the animation.
    if (mContentStack.size() > 0 && mContentStack.lastElement().getRootContainer().getParent() == null) {
      mParentTabContent.getContentLayout().addView(mContentStack.lastElement().getRootContainer(),
          new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT));
    }

    // The new top is resumed and shown only while this tab is current and its tab content is
    // showing; a background tab keeps the view attached but not resumed.
    if (isShowing() && mContentStack.size() > 0) {
      mContentStack.lastElement().on3Resume();

      mContentStack.lastElement().onShow(MLContent.E_OnShowDirection.Down, new JMVector<String>());
    }
  }

  /**
   * refresh content viewer.
   * 
   * @param direction direction
   */
  void refreshContent(MLContentDirection direction) {

    if (mIsAnimating) {
      return;
    }

    switch (direction) {
    case New:
      // All tabs share one layout, so views left by another tab are cleared before the top is
      // attached.
      mParentTabContent.getContentLayout().removeAllViews();
      if (mContentStack.size() > 0) {
        mParentTabContent.getContentLayout().addView(mContentStack.lastElement().getRootContainer(),
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        if (isShowing()) {
          mContentStack.lastElement().on3Resume();

          mContentStack.lastElement().onShow(MLContent.E_OnShowDirection.Down, new JMVector<String>());
        }
      }
      break;

    case Back:

      try {

        if (mSet_Back_Animation) {

          // Set before the animations are built; onAnimationEnd clears it after content_Back.
          mIsAnimating = true;

          Animation enterAnimation = createAnimation(mBack_Animation_Enter_ResId);

          enterAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
              // The pop is deferred to here so both views stay attached while they animate.
              content_Back();

              mIsAnimating = false;
            }
          });

          Animation exitAnimation = createAnimation(mBack_Animation_Exit_ResId);

          /* get previous view */
          FrameLayout previousView = mContentStack.get(mContentStack.size() - 2).getRootContainer();

          /* 이미 붙어 있으면 이전화면을 떼어냄 */
          if (previousView.getParent() != null) {
            // Detaching and re-adding makes the previous view the last child of the FrameLayout,
            // so it is drawn above the current view while it enters.
            mParentTabContent.getContentLayout().removeView(previousView);
          }

          /* 이전화면을 삽입 */
          mParentTabContent.getContentLayout().addView(previousView, new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT));

          previousView.startAnimation(enterAnimation);

          FrameLayout currentView = mContentStack.get(mContentStack.size() - 1).getRootContainer();

          currentView.startAnimation(exitAnimation);

        } else {
          // Without a back animation the pop happens at once.
          content_Back();
        }

      } catch (Throwable e) {
        // On failure, such as a missing animation resource, the top is still popped and the layout
        // is rebuilt from the new top, so the back step takes effect without animation.
        JMLog.ex(e);
        removeLastContent();

        mParentTabContent.getContentLayout().removeAllViews();
        if (mContentStack.size() > 0) {
          mParentTabContent.getContentLayout().addView(mContentStack.lastElement().getRootContainer(),
              new FrameLayout.LayoutParams(
                  FrameLayout.LayoutParams.MATCH_PARENT,
                  FrameLayout.LayoutParams.MATCH_PARENT));

          if (isShowing()) {
            mContentStack.lastElement().on3Resume();

            mContentStack.lastElement().onShow(MLContent.E_OnShowDirection.Down, new JMVector<String>());
          }
        }
      }
      break;

    case Front:

      try {

        if (mSet_Front_Animation) {

          mIsAnimating = true;

          Animation enterAnimation = createAnimation(mFront_Enter_ResId);

          enterAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
              // Only after the enter animation ends is the covered content's view detached; the
              // new top stays attached.
              content_Front();

              mIsAnimating = false;
            }
          });

          Animation exitAnimation = createAnimation(mFront_Exit_ResId);

          /* get the top (new) view */
          FrameLayout topView = mContentStack.get(mContentStack.size() - 1).getRootContainer();

          /* 새 화면을 삽입 */
          mParentTabContent.getContentLayout().addView(topView, new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT));

          // startContent pushed the new content before this call, so size-1 is the new content and
          // size-2 the one it covers.
          topView.startAnimation(enterAnimation);

          FrameLayout currentView = mContentStack.get(mContentStack.size() - 2).getRootContainer();

          currentView.startAnimation(exitAnimation);

        } else {
          content_Front();
        }

      } catch (Throwable e) {
        // This fallback does not pop: the pushed content stays on the stack and is shown alone,
        // without animation.
        JMLog.ex(e);
        mParentTabContent.getContentLayout().removeAllViews();
        if (mContentStack.size() > 0) {
          mParentTabContent.getContentLayout().addView(mContentStack.lastElement().getRootContainer(),
              new FrameLayout.LayoutParams(
                  FrameLayout.LayoutParams.MATCH_PARENT,
                  FrameLayout.LayoutParams.MATCH_PARENT));

          if (isShowing()) {
            mContentStack.lastElement().on3Resume();

            mContentStack.lastElement().onShow(MLContent.E_OnShowDirection.Down, new JMVector<String>());
          }
        }
      }
      break;
    }
  }

  @Override
  public void startContent(MLContent content) {

    try {

      // The outgoing top is paused before the new content is created, so only the new one is
      // running afterwards.
      if (mContentStack.size() > 0 && mContentStack.lastElement() != null)
        mContentStack.lastElement().on7Pause();

      MLContent newInstance = MLContent.createContent(MLTab.this, content);
      // Unlike the constructor, the content is loaded before it is pushed, then started, then
      // shown through a Front transition.
      newInstance.startLoad();
      mContentStack.add(newInstance);
      newInstance.on2Start();
      refreshContent(MLContentDirection.Front);

    } catch (Throwable e) {
      JMLog.ex(e);
      getMLActivity().finish();
      JMProject_AndroidApp.toast("비정상적인 오류가 발생하였습니다.");
    }
  }

  @Override
  public MLActivity getMLActivity() {
    return mParentTabContent.getMLActivity();
  }

  @Override
  public MLContent getParentMLContent() {
    return mParentTabContent;
  }

  @Override
  public void onRefreshContents(int sender, Object... keys) {
    // Every content in the stack gets the refresh, not only the visible one.
    for (MLContent content : mContentStack) {
      content.onRefreshContents(sender, keys);
    }
  }

  @Override
  public void onChildContentDeployed(MLContent content) {
    // If three contents of this tab report deployment, the parent is called once, on the first
    // report.
    if (mIsTabDeployed == false) {
      mParentTabContent.onChildTabDeployed(MLTab.this);
      mIsTabDeployed = true;
    }

  }

  /**
   * remove last content.
   */
  void removeLastContent() {
    if (mContentStack.size() <= 0) {
      return;
    }
    // Removed first and destroyed second, so on9Destroy runs with the content already off the
    // stack.
    MLContent content = mContentStack.remove(mContentStack.size() - 1);
    content.on9Destroy();
  }

  @Override
  public void back() {

    // The last content of a tab is never popped: with nothing under it, back is handed to the tab
    // content's container.
    if (mContentStack.size() <= 1) {
      mParentTabContent.getParentContainer().back();
    } else {
      refreshContent(MLContentDirection.Back);
    }

  }

  @Override
  public boolean isShowing(MLContent content) {
    if (isShowing() == false) {
      return false;
    }
    if (mContentStack.size() <= 0) {
      return false;
    }
    // Only the top content counts as showing; contents below it return false while they remain in
    // the stack.
    return mContentStack.lastElement().equals(content);
  }

  private boolean isShowing() {
    // True only while this is the parent's current tab and the parent itself is showing.
    return mParentTabContent.isShowingTab(this);
  }

  @Override
  public void onShow(MLContent.E_OnShowDirection direction, JMVector<String> settles) {
    switch (direction) {

    // Up goes to the owning tab content, which passes it further up; Down goes only to the top
    // content, and an empty stack drops it.
    case Up:
      mParentTabContent.onShow(direction, settles);
      break;

    case Down:

      if (mContentStack.size() <= 0) {
        return;
      }
      mContentStack.lastElement().onShow(direction, settles);
      break;
    }
  }

  @Override
  public void setTitleBar(MLTitleBar titleBar) {
    // The title bar is handed to the parent container of the owning tab content.
    mParentTabContent.getParentContainer().setTitleBar(titleBar);
  }

}
