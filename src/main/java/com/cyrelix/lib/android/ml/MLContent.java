/*
 * Builds a screen-level view delegate that sits inside a parent container (an activity or another
 * content) and runs a fragment-like lifecycle numbered on0Create through on9Destroy. createContent
 * sets the parent and then calls on0Create, which builds a FrameLayout holding a white vertical
 * LinearLayout. startLoad runs on1Load on a background thread, then posts to the app handler,
 * which deploys the content, refreshes it and calls start and resume. Lifecycle, refresh and
 * keyboard calls fan out to registered state listeners and child contents. Parcel support writes
 * the runtime class, then each public, non-final, non-static field whose name starts with "a".
 * CREATOR rebuilds the object through the no-arg constructor and reads those fields back in the
 * same order.
 */
package com.cyrelix.lib.android.ml;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyrelix.lib.android.JMProject_AndroidApp;
import com.cyrelix.lib.android.manager.JMManager_Bitmap;
import com.cyrelix.lib.android.ml.dialog.Dialog__Progenitor;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.util.JMDate;
import com.cyrelix.lib.core.structure.util.JMVector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * [MLContent]<br>
 * 콘텐츠 기본 클래스<br>
 * <li>콘텐츠는 MLActivity의 리소스를 활용하여 실질적인 UI를 구현하는 화면단 위임 클래스이다</li> 
 *
 */
public class MLContent implements Parcelable{
	/**
	 * Empty body, so every log call in this class has no effect unless a subclass overrides it.
	 */
	void log(String str){}

	//refereces
	private IMLContentContainer mParent = null;			//콘텐츠를 포함하는 콘텐츠 또는 액티비티
	/**
	 * Filled by createChildContent_WithoutLoad. Start, resume, pause, stop, destroy, refresh and
	 * keyboard calls are passed on to each entry.
	 */
	protected JMVector<MLContent> mChildContents = new JMVector<MLContent>();
	
	
	/**
	 * Returns this, which lets the inner Runnables reach the outer instance.
	 */
	public MLContent getMLContent() {return this;}
	public MLContent getMLContentRoot() {return this;}
	public boolean isRootContentView() {return false;}
	/**
	 * mParent stays null until createContent sets it, so calling this earlier dereferences null.
	 */
	protected MLContent getParentContent() {return mParent.getParentMLContent();}
	protected IMLContentContainer getParentContainer() {return mParent;}
	
	/**
	 * Climbs the container chain. A child's container hands this call back to its parent content,
	 * until some container returns the activity.
	 */
	public MLActivity getMLActivity(){return getParentContainer().getMLActivity();}
	
	/**
	 * parent에 기초한 콘텐츠 생성
	 */
	public static <T extends MLContent> T createContent(IMLContentContainer parent, T obj) throws Throwable{
		((MLContent) obj).mParent = parent;
		// on0Create builds views from getMLActivity(), which goes through mParent, so the parent
		// must be assigned first.
		obj.on0Create();
		return obj;
	}
	/**
	 * 차일드 콘텐츠
	 */
	public JMVector<MLContent> getChildContents(){return mChildContents;}
	/**
	 * 차일드 콘텐츠를 생성하고 로드는 시작하지 않는다.
	 * 생성된 컨텐츠는 부모와 연결된다.
	 */
	public <T extends MLContent> T createChildContent_WithoutLoad(T obj) throws Throwable{
		// The argument is only a template and is never attached. A fresh instance is made through
		// the public no-arg constructor, and the template's qualifying fields are copied into it.
		MLContent newChild = obj.getClass().newInstance();
		// getDeclaredFields covers only fields declared on the runtime class, not inherited ones.
		// The filter keeps public fields that are not final, static, transient or volatile.
		for(Field f : obj.getClass().getDeclaredFields()){
			try{
				if( Modifier.isFinal(f.getModifiers()) ||
						Modifier.isStatic(f.getModifiers()) ||
						Modifier.isAbstract(f.getModifiers()) ||
						Modifier.isInterface(f.getModifiers()) ||
						Modifier.isStrict(f.getModifiers()) ||
						Modifier.isSynchronized(f.getModifiers()) ||
						Modifier.isTransient(f.getModifiers()) ||
						Modifier.isVolatile(f.getModifiers()) ||
						Modifier.isPublic(f.getModifiers()) == false)
					continue;

				if( f.getName().startsWith("a") )		//FOR parcelable
				{
					// Copies the reference as it is; the referenced object is not duplicated.
					f.set(newChild, f.get(obj));
				}
			}catch (Exception e){
				JMLog.ex(e);
			}
		}
		// The child's container sends startContent, setTitleBar, onShow, refresh and back to this
		// content. Deploy and isShowing checks skip this content and go straight to its own parent
		// container.
		MLContent child = MLContent.createContent(new IMLContentContainer() {
			@Override
			public void startContent(MLContent content){MLContent.this.startContent(content);}
			@Override
			public void setTitleBar(MLTitleBar titleBar) {MLContent.this.setTitleBar(titleBar);}
			@Override
			public void onShow(E_OnShowDirection dir, JMVector<String> settles) {MLContent.this.onShow(dir, settles);}

			@Override
			public void onRefreshContents(int requestCode, Object... params) {
				MLContent.this.onRefreshContents(requestCode, params);
			}

			@Override
			public void onChildContentDeployed(MLContent obj) {
				MLContent.this.getParentContainer().onChildContentDeployed(obj);
			}
			@Override
			public boolean isShowing(MLContent obj) {
				return MLContent.this.getParentContainer().isShowing(obj);
			}
			@Override
			public void back() {
				MLContent.this.back();
			}
			@Override
			public MLContent getParentMLContent() {
				return MLContent.this;
			}
			@Override
			public MLActivity getMLActivity() {
				return MLContent.this.getMLActivity();
			}
		}, newChild);
		// The child is registered but not loaded; the caller must still call startLoad on it.
		mChildContents.add(child);
		return (T) child;
	}
	/**
	 * Pauses and stops the child now and destroys it 1000 ms later through the app's delayed post.
	 * The child leaves the list at once, so later fan-out calls skip it.
	 */
	public void removeChildContent(MLContent child) {
		child.on7Pause();
		child.on8Stop();
		JMProject_AndroidApp.postDelayed(new Runnable_DestroyContent(child), 1000);
		
		mChildContents.removeElement(child);
	}
	/**
	 * Keeps a reference to the content until the delayed run calls on9Destroy.
	 */
	private static class Runnable_DestroyContent implements Runnable{
		private MLContent mContent = null;
		public Runnable_DestroyContent(MLContent content){mContent = content;}
		@Override
		public void run() {
			mContent.on9Destroy();
		}
	}
	
	//root
	private FrameLayout vRootContainer = null;						//항상 루트뷰가 상주하는 컨테이너 FrameLayout
	private LinearLayout vRoot = null;
	/**
	 * Login overlay view placed over vRoot inside vRootContainer; null while no overlay is shown.
	 */
	private View vLoginRoot = null;
	
	public FrameLayout getRootContainer(){return vRootContainer;}
	public LinearLayout getRoot(){return vRoot;}
	/**
	 * 로그인 상태에 따라 로그인 뷰를 추가하거나 제거한다.
	 */
	private void refreshLoginRoot(){
		if( needForLogined() == false ) return;
		if( vLoginRoot != null && JMProject_AndroidApp.getApplication().isLogined() ){
			vRootContainer.removeView(vLoginRoot);
			vLoginRoot = null;
		}else if( vLoginRoot == null && JMProject_AndroidApp.getApplication().isLogined() == false) {
			vLoginRoot = JMProject_AndroidApp.getApplication().getLoginLayout(this);
			getRootContainer().addView(vLoginRoot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}
	
	private MLTitleBar mTitleBar = null;						//타이틀바
	public void setTitleBar(MLTitleBar v){mTitleBar = v;}
	public MLTitleBar getTitleBar(){return mTitleBar;}

	//Function - content override
	public boolean onKeyDown(int keyCode, KeyEvent event){return false;}
	
	/**
	 * 메뉴키 처리용 함수.<br> 
	 * 타이틀바에 메뉴가 있으면 메뉴를 열거나 닫는다.
	 * @return 처리되었다면 true
	 */
	public boolean onPressed_Menu(){
		if( mTitleBar != null && mTitleBar.isMenuExist() ){
			if( mTitleBar.isShowing() ) mTitleBar.hideMenu();
			else mTitleBar.showMenu();
			return true;
		}
		return false;
	}
	
	/**
	 * 백버튼 감지용 함수.<br> 
	 * @return 처리되었다면 true
	 */
	public boolean onPressed_Back(){return false;}
	/**
	 * With no parent container this does nothing.
	 */
	public void back(){
		if( getParentContainer() != null )
			getParentContainer().back();
	}
	
	public void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener){
		getMLActivity().addOnActivityResultListener(listener);
	}
	public void removeOnActivityResultListener(PreferenceManager.OnActivityResultListener listener){
		getMLActivity().removeOnActivityResultListener(listener);
	}
	
	/**
	 * Default false. Subclasses returning true get the login overlay from refreshLoginRoot.
	 */
	public boolean needForLogined(){return false;}
	
	//부모로부터 시작/얻기
	public void setContentView(int resId){
		// Appends the inflated layout to vRoot rather than replacing content, so repeated calls
		// stack views vertically. on0Create must have created vRoot.
		getRoot().addView(getMLActivity().getLayoutInflater().inflate(resId,null), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	public void startContent(MLContent content){
		getParentContainer().startContent(content);
	}
	public void startActivity(MLContent content){
		getMLActivity().startActivity(content);
	}
	public void startActivityForResult(MLContent content, int requestCode){
		getMLActivity().startActivityForResult(content, requestCode);
	}
	
	/**
	 * -101 refreshes the login overlay and is still passed to children, so each child refreshes
	 * its own overlay. -100 stays with this content. Listeners receive every code, -100 included.
	 */
	public void onRefreshContents(int requestCode, Object... params){
		log("onRefreshContents "+requestCode);
		if( requestCode == -101 ){
			if( needForLogined() ) refreshLoginRoot();
		}
		//-100은 자신에게만 적용되고 차일드에는 전달하지 않는다
		if( requestCode != -100 ){
			for(MLContent child : mChildContents) child.onRefreshContents(requestCode, params);
		}
		
		if( mOnMLContentStateListeners != null )
			for(OnMLContentStateListener listener : mOnMLContentStateListeners) listener.onRefreshContents(requestCode, params);
	}
	//Function - impl
	public enum E_OnShowDirection{
		Down,
		Up;
	}
	/**
	 * Down settles the title bar here, then tells the parent Up; Up settles and keeps forwarding
	 * Up. Every content on the path shares one settles list, so the first content with a title bar
	 * claims it.
	 */
	public void onShow(E_OnShowDirection dir, JMVector<String> settles){
		switch ( dir ) {	//일단 실행되고 페어런트에 전달합시다
			default : break;
			case Down : {
				settleTitleBar(settles);
				getParentContainer().onShow(E_OnShowDirection.Up, settles);
			}
			break;
			case Up : {
				settleTitleBar(settles);
				getParentContainer().onShow(dir, settles);
			}
			break;
		}
	}
	/**
	 * Visibility is decided by the parent container, not by this content.
	 */
	protected boolean isShowing(){
		return getParentContainer().isShowing(this);
	}
	
	public static final String ShowSettleKey_TitleBar = "TitleBar";
	protected void settleTitleBar(JMVector<String> settles){
		// Sets the title bar only if no earlier content on the chain has added the "TitleBar" key.
		// Adding the key makes ancestors skip theirs.
		if( settles.indexOf(ShowSettleKey_TitleBar) < 0 && mTitleBar != null ){
			getParentContainer().setTitleBar(mTitleBar);
			settles.add(ShowSettleKey_TitleBar);
		}
	}
	
	//프래그먼트적인 생명주기
	public interface OnMLContentStateListener{
		public void onRefreshContents(int requestCode, Object... params);
		public void on2Start();
		public void on3Resume();
		public void on7Pause();
		public void on8Stop();
		public void on9Destroy();
	}
	/**
	 * Creates the list on first use and ignores a listener that is already registered.
	 */
	public void addOnMLContentStateListener(OnMLContentStateListener o){
		if( mOnMLContentStateListeners == null ) mOnMLContentStateListeners = new JMVector<OnMLContentStateListener>();
		if( mOnMLContentStateListeners.indexOf(o) < 0 )
			mOnMLContentStateListeners.add(o);
	}

	private boolean mIsLoaded = false;
	/**
	 * Synchronized with mIsLoaded so loading starts at most once per instance. If the activity is
	 * finishing, it returns before setting the flag, so a later call could still load.
	 */
	public synchronized void startLoad(){
		if( getMLActivity().isFinishing() ) return;
		if( mIsLoaded == false ){
			mIsLoaded = true;
			new Thread(mOnLoad).start();
		}
	}
	/**
	 * on1Load runs on a new non-UI thread. Finishing is checked before and after it, so nothing is
	 * posted once the activity is closing.
	 */
	private Runnable mOnLoad = new Runnable(){
		@Override
		public void run() {
			if( getMLActivity().isFinishing() ) return;
			getMLContent().on1Load();
			if( getMLActivity().isFinishing() ) return;
			JMProject_AndroidApp.getHandler().post(getMLContent().mHandler);
		}
	};
	/**
	 * Runs on the app handler after on1Load. It updates the login overlay, tells the parent
	 * container the content is deployed, refreshes with -100 (self and listeners only), then
	 * starts and resumes.
	 */
	private Runnable mHandler = new Runnable(){
		@Override
		public void run() {
			if( getMLActivity().isFinishing() ) return;
			refreshLoginRoot();
			getParentContainer().onChildContentDeployed(getMLContent());
			onRefreshContents(-100);
			getMLContent().on2Start();
			getMLContent().on3Resume();
		}
	};
	protected JMVector<OnMLContentStateListener> mOnMLContentStateListeners = null;
	
	/**
	 * Records the creation time and builds the root views. It needs a parent container already
	 * set, so it must come after the parent assignment.
	 */
	public void on0Create(){
		log("on0Create ");
		mTime_OnCreate = JMDate.getCurrentTime();
		vRootContainer = new FrameLayout(getMLActivity());
		vRoot = new LinearLayout(getMLActivity());
		vRoot.setBackgroundColor(Color.WHITE);
		vRoot.setOrientation(LinearLayout.VERTICAL);
		vRootContainer.addView(getRoot(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	public void on1Load(){log("on1Load ");}
	public void on2Start(){
		log("on2Start ");
		if( mOnMLContentStateListeners != null )
			for(OnMLContentStateListener listener : mOnMLContentStateListeners) listener.on2Start();
		
		for(MLContent child : mChildContents)
			child.on2Start();
	}
	public void on3Resume(){
		log("on3Resume ");
		if( mOnMLContentStateListeners != null )
			for(OnMLContentStateListener listener : mOnMLContentStateListeners) listener.on3Resume();
		
		for(MLContent child : mChildContents)
			child.on3Resume();
	}
	/**
	 * Listeners are told before children; the same order holds for stop and destroy.
	 */
	public void on7Pause(){
		if( mOnMLContentStateListeners != null )
			for(OnMLContentStateListener listener : mOnMLContentStateListeners) listener.on7Pause();
		
		for(MLContent child : mChildContents)
			child.on7Pause();
		log("on7Pause ");
	}
	public void on8Stop(){
		if( mOnMLContentStateListeners != null )
			for(OnMLContentStateListener listener : mOnMLContentStateListeners) listener.on8Stop();
		
		for(MLContent child : mChildContents)
			child.on8Stop();
		log("on8Stop ");
	}
	private boolean mIsDestroyed = false;
	public boolean isDestroyed(){return mIsDestroyed;}
	/**
	 * Removes the first open dialog each pass after dismissing it, so the loop ends once the list
	 * is empty. Listeners are cleared after being notified, so they get no later calls. Children
	 * are destroyed but stay in mChildContents.
	 */
	public void on9Destroy(){
		mIsDestroyed = true;
		
		while( mOpenedDialogs.size() > 0 ){
			Dialog__Progenitor dialog = mOpenedDialogs.get(0);
			dialog.dismiss();
			mOpenedDialogs.removeElement(dialog);
		}
		mOpenedDialogs.clear();
		
		if( mOnMLContentStateListeners != null ){
			for(OnMLContentStateListener listener : mOnMLContentStateListeners) listener.on9Destroy();
			mOnMLContentStateListeners.clear();
		}
		
		for(MLContent child : mChildContents)
			child.on9Destroy();
		log("on9Destroy ");
	}

	/**
	 * Wraps the bitmap that JMManager_Bitmap returns for this content and resource id.
	 */
	public Drawable getDrawable(int resId){
		return new BitmapDrawable(getMLContent().getMLActivity().getResources(), JMManager_Bitmap.acquire_Resource(getMLContent(), resId));
	}
	public Bitmap acquire_Resource(int resId){return JMManager_Bitmap.acquire_Resource(getMLContent(), resId);}
	public Bitmap acquire(String cacheKey){return JMManager_Bitmap.acquire(getMLContent(), cacheKey);}
	
	/**
	 * Set by on0Create; -1 until then.
	 */
	private long mTime_OnCreate = -1;
	
	//Configuration
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		// Only open dialogs receive the new configuration; child contents do not.
		for(int i=0; i<mOpenedDialogs.size(); i++)
			mOpenedDialogs.get(i).onConfigurationChanged(newConfig);
	}
	//Keyboard
	public void onKeyboardChanged(boolean isShown){
		// Passes the keyboard state to every child.
		for(MLContent child : mChildContents)
			child.onKeyboardChanged(isShown);
	}
	
	
	//Dialog 현황 관리
	private JMVector<Dialog__Progenitor<?>> mOpenedDialogs = new JMVector<Dialog__Progenitor<?>>();
	public void addOpenedDialog(Dialog__Progenitor<?> dialog){mOpenedDialogs.add(dialog);}
	public void removeOpenedDialog(Dialog__Progenitor<?> dialog){mOpenedDialogs.removeElement(dialog);}
	
	@Override
	public String toString() {
		// Lists the same fields that are parceled. For example, a subclass MyContent with a public
		// field aId set to 5 yields "MyContent aId:5".
		String result = getClass().getSimpleName();
		
		for(Field f : getClass().getDeclaredFields()){
			try{
				if( Modifier.isFinal(f.getModifiers()) ||
						Modifier.isStatic(f.getModifiers()) ||
						Modifier.isAbstract(f.getModifiers()) ||
						Modifier.isInterface(f.getModifiers()) ||
						Modifier.isStrict(f.getModifiers()) ||
						Modifier.isSynchronized(f.getModifiers()) ||
						Modifier.isTransient(f.getModifiers()) ||
						Modifier.isVolatile(f.getModifiers()) ||
						Modifier.isPublic(f.getModifiers()) == false)
					continue;
						
				if( f.getName().startsWith("a") )		//FOR parcelable
					result+=" "+f.getName()+":"+f.get(this);
			}catch (Exception e) {
				JMLog.ex(e);
			}
		}
		return result;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	//for parcelable
	public void writeToParcel(Parcel out, int flags) {
		// Writes the Class object first, then each qualifying field value in getDeclaredFields
		// order. CREATOR reads the values back in that same iteration order. Exceptions are logged
		// and the loop continues.
		out.writeValue(getClass());
		for(Field f : getClass().getDeclaredFields()){
			try{
				if( Modifier.isFinal(f.getModifiers()) ||
						Modifier.isStatic(f.getModifiers()) ||
						Modifier.isAbstract(f.getModifiers()) ||
						Modifier.isInterface(f.getModifiers()) ||
						Modifier.isStrict(f.getModifiers()) ||
						Modifier.isSynchronized(f.getModifiers()) ||
						Modifier.isTransient(f.getModifiers()) ||
						Modifier.isVolatile(f.getModifiers()) ||
						Modifier.isPublic(f.getModifiers()) == false )
					continue;
				
				if( f.getName().startsWith("a") )
					out.writeValue(f.get(this));
			}catch (Exception e) {
				JMLog.ex(e);
			}
		}
	}
	public static final Parcelable.Creator<MLContent> CREATOR = new Parcelable.Creator<MLContent>() {
		public MLContent createFromParcel(Parcel in) {
			// The app context's class loader resolves both the stored Class and the field values.
			ClassLoader loader = JMProject_AndroidApp.getApplication().getAppContext().getClassLoader();
			Class c = (Class) in.readValue(loader);
			
			try{
				// getConstructor finds only a public no-arg constructor; otherwise it throws, and
				// the error is wrapped below.
				Constructor cons = c.getConstructor();
				cons.setAccessible(true);
				MLContent obj = (MLContent) cons.newInstance();

				for(Field field : obj.getClass().getDeclaredFields()){
					if( Modifier.isFinal(field.getModifiers()) ||
							Modifier.isStatic(field.getModifiers()) ||
							Modifier.isAbstract(field.getModifiers()) ||
							Modifier.isInterface(field.getModifiers()) ||
							Modifier.isStrict(field.getModifiers()) ||
							Modifier.isSynchronized(field.getModifiers()) ||
							Modifier.isTransient(field.getModifiers()) ||
							Modifier.isVolatile(field.getModifiers()) ||
							Modifier.isPublic(field.getModifiers()) == false )
						continue;
					
					if( field.getName().startsWith("a") )
						field.set(obj, in.readValue(loader));
				}
				return obj;
			}catch (Exception e) {
				JMLog.ex(e);
				// Any reflection failure is logged and rethrown as IllegalArgumentException.
				throw new IllegalArgumentException(e);
			}
		}
		// Required by Parcelable.Creator; the returned array holds only nulls.
		public MLContent[] newArray(int size) {return new MLContent[size];}
	};
}
