/*
 * Provides static entry points for the GWT client: init_NoJMM registers the client as the project
 * and sets up JMLog, JMStructure and the uncaught-exception handler, after which sendJMM,
 * onException and report hand their calls to that client. Each of those three returns silently
 * while the project is not initialized, and getClient casts whatever project is registered to
 * IJMProject_GWTClient.
 */
package com.cyrelix.lib.gwt;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.JMProject;
import com.cyrelix.lib.core.io.IJMStreamReadWrite;
import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWrapper;
import com.cyrelix.lib.core.io.IJMStreamWriter;
import com.cyrelix.lib.core.structure.JMStructure;
import com.cyrelix.lib.core.structure.message.JMM;

import java.io.IOException;
import java.util.List;

/**
 * GWT클라이언트용 프로젝트 헬퍼
 */
public final class JMProject_GWTClient extends JMProject {
	
	public static IJMProject_GWTClient getClient() {
		return (IJMProject_GWTClient)JMProject.getProject();
	}

	
	/**
	 * JMM 객체를 서버로 전송 한다.
	 */
	public static <T extends JMM> void sendJMM(T pJMM, final AsyncCallback<T> pCallBack) {
		//미초기화 시 무시
		if(isInitialized() == false) return;
		getClient().sendJMM(pJMM, pCallBack);
	}	
	
	
	
	
	/**
	 * 예외사항 처리
	 */
	public static void onException(String pKind,
			String pMsg,
			String pModuleName,
			String pPermutationStrongName,
			List<String> pExceptions,
			List<StackTraceElement[]> pStackTraces) {
		//미초기화 시 무시
		if(isInitialized() == false) return;
		getClient().onException(pKind, pMsg, pModuleName, pPermutationStrongName, pExceptions, pStackTraces);
	}
	
	
	
	
	
	/**
	 * 권한을 확인하고 JMProject, JMLog, JMStructure를 초기화한다. (JMM 제외)
	 */
	public static void init_NoJMM(final IJMProject_GWTClient pClient, String pName, boolean pAllowDebug) {
		//이 초기화를 수행할 권리가 있는지 확인함.
		if(isAllowed(pClient.getClass().getName()) == false) return;
		
		// Nothing is set up when isAllowed rejects the client's class name; the project is
		// registered before logging because the GWT log wrapper sends its output through
		// getClient.
		JMProject.setProject(pClient);

		JMLog.init(pName, pAllowDebug, new JMLogWrapper_GWTClient());

		// Every serialization method of this wrapper throws IOException, so stream, JSON and
		// forName work is unavailable on the client; only the type check and the empty onConstruct
		// do anything.
		JMStructure.init(new IJMStreamWrapper() {
			@Override
			public void write(IJMStreamReadWrite pStruct, IJMStreamWriter pStream)
					throws IOException {
				throw new IOException("GWT dont call this method.");
			}

			@Override
			public void read(IJMStreamReadWrite pStruct, IJMStreamReader pStream)
					throws IOException {
				throw new IOException("GWT dont call this method.");
			}

			@Override
			public boolean isAssignableFrom(Class<?> pClass, Class<?> pSuperClass) {
				if(pSuperClass == null) return false;
				
				// Walks only the superclass chain, so an interface given as pSuperClass never
				// matches; a class compared with itself returns true, and a null pClass returns
				// false.
				Class<?> clazz = pClass;
				
				while(clazz != null) {
					if(clazz.equals(pSuperClass)) return true;
					clazz = clazz.getSuperclass();
				}
				return false;
			}

			@Override
			public String getSerializedString(IJMStreamReadWrite pStruct)
					throws IOException {
				throw new IOException("GWT dont call this method.");
			}

			@Override
			public void fromJSON(IJMStreamReadWrite pStruct, String pJsonString,
					String[] pPrefix) throws IOException {
				throw new IOException("GWT dont call this method.");
			}

			@Override
			public String toJSON(IJMStreamReadWrite pStruct,
					String[] pPrefix, int pIndentSize) throws IOException {
				throw new IOException("GWT dont call this method.");
			}

			@Override
			public Class<?> forName(String pClass) throws IOException {
				throw new IOException("GWT dont call this method.");
			}

			@Override
			public void onConstruct(IJMStreamReadWrite pStruct) {
			}
		});
		
		
		JMExceptionManager_GWTClient.init();
	}
	
	
	
	public static void report(String pCategory, String pMessage) {
		//미초기화 시 무시
		if(isInitialized() == false) return;
		
		getClient().report(pCategory, pMessage);
	}
	
}
