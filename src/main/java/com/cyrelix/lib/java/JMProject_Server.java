package com.cyrelix.lib.java;

import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.JMProject;
import com.cyrelix.lib.core.structure.JMStructure;
import com.cyrelix.lib.core.structure.message.JMM;
import com.cyrelix.lib.java.structure.JMStructureWrapper_Java;
import com.cyrelix.lib.java.structure.message.OrderJMM;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Server-side setup and the per-message processing entry point.
 */
public class JMProject_Server extends JMProject {
	/**
	 * @param inUser 사용자
	 * @param inJMM 처리할 {@link JMM}
	 * @throws Exception 처리중 발생하게 하는 {@link Exception}
	 */
	public static <Y, T extends JMM> void process(Y inUser, T inJMM) throws Exception {
		// Fails before the result code is touched if init has not run.
		if (JMProject.isInitialized() == false) {
			throw new IllegalStateException("Not Initialized " + inJMM.getClass());
		}

		// 처리 후에도 이 값이 남아 있으면 성공(0)으로 본다
		inJMM.Reply_ZZ_ResultCode = JMM.ResultCode_NotSet;

		((IJMProject_Server) JMProject.getProject()).process(inUser, inJMM);

		// A handler that wants a non-zero code must set it. Any value other than the marker is
		// kept, including 0.
		if (inJMM.Reply_ZZ_ResultCode == JMM.ResultCode_NotSet) {
			inJMM.Reply_ZZ_ResultCode = 0;
		}
	}

	/**
	 * 프로젝트 초기화 함수.<br>
	 * {@link #isAllowed(String)} 로 허용되지 않은 프로젝트는 초기화하지 않는다
	 *
	 * @param inJMProject (JMProject) {@link IJMProject_Server}
	 * @param inJMMs {@link OrderJMM} 목록
	 * @param inLogTag 로그 Tag
	 * @param inIsJMLogOn 디버깅 여부
	 * @param inWithBC 백그라운드 색 여부
	 */
	public static void init(IJMProject_Server<?> inJMProject, OrderJMM[] inJMMs, String inLogTag, boolean inIsJMLogOn, boolean inWithBC) {
		// A project rejected by isAllowed is skipped without error: no project, log or exception
		// handler is set, and OrderJMM.init is not called.
		if (isAllowed(inJMProject.getClass().getName()) == false) {
			return;
		}

		init_NoJMM(inJMProject, inLogTag, inIsJMLogOn, inWithBC);

		OrderJMM.init(inJMMs);
	}

	/**
	 * 프로젝트 초기화 함수 (JMM 없이 한다)
	 *
	 * @param inJMProject (JMProject) {@link IJMProject_Server}
	 * @param inLogTag 로그 Tag
	 * @param inIsJMLogOn 디버깅 여부
	 * @param inWithBC 백그라운드 색 여부
	 */
	public static void init_NoJMM(IJMProject_Server<?> inJMProject, String inLogTag, boolean inIsJMLogOn, boolean inWithBC) {
		if (isAllowed(inJMProject.getClass().getName()) == false) {
			return;
		}

		// JMExceptionManager_Server.init runs last because it reads JMLog.getLogTag(), which
		// JMLog.init sets.
		JMProject.setProject(inJMProject);

		JMLog.init(inLogTag, inIsJMLogOn, new JMLogWrapper_Server(inWithBC));
		JMStructure.init(new JMStructureWrapper_Java());

		JMExceptionManager_Server.init();
	}

	/** @return OS가 Linux 인지 아닌지 판단한다. 아니라면 Windows 이다 */
	public static boolean isLinux() {
		// True for any os.name not containing "win", e.g. "Mac OS X".
		return System.getProperty("os.name").toLowerCase().indexOf("win") < 0;
	}

	/**
	 * 한 클래스 객체 (A) 의 {@code Public 필드} 값을 다른 클래스 객체 (B) 에도 설정한다.
	 *
	 * @param inOrg 원본 클래스 객체
	 * @param inDest 목적 클래스 객체
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	public static void setFieldValues(Object inOrg, Object inDest) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException {
		// getFields() returns public fields, inherited ones included. Each field belongs to
		// inOrg's class, so inDest must be an instance of the declaring class, or set() throws
		// IllegalArgumentException.
		for (final Field iField : inOrg.getClass().getFields()) {
			if (iField.getName().startsWith("this$")) {
				continue;
			}

			// Final, static and transient fields keep their values in inDest.
			if (Modifier.isFinal(iField.getModifiers()) == false && Modifier.isStatic(iField.getModifiers()) == false && Modifier.isPublic(iField.getModifiers()) && Modifier.isTransient(iField.getModifiers()) == false) {
				iField.set(inDest, inOrg.getClass().getField(iField.getName()).get(inOrg));
			}
		}
	}
}
