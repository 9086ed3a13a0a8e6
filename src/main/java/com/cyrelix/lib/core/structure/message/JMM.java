/*
 * Defines the base message for a service exchange. Fields named with a prefix belong to the call
 * or the reply side. The JSON helpers pass the shared inherited stream wrapper the prefixes for
 * one side, so only the call fields or only the reply fields are read or written. Paging fields in
 * the List_ group turn into an SQL LIMIT clause for list services.
 */
package com.cyrelix.lib.core.structure.message;

import com.cyrelix.lib.core.structure.JMStructure;

import java.io.IOException;

/**
 * 서비스 호출(Call)과 응답(Reply)을 담는 메시지 객체이다.
 */
public abstract class JMM extends JMStructure {
	
	public static final transient String Prefix_Call = "Call_";
	public static final transient String Prefix_Reply = "Reply_";

	public static final transient String Prefix_List = "List_";
	public static final transient String Prefix_List_Call = Prefix_List + "Call_";
	public static final transient String Prefix_List_Reply = Prefix_List + "Reply_";

	public static final transient int ResultCode_Fail_UnknownException = -1;			//정의되지 않은 예외가 발생한 경우
	public static final transient int ResultCode_NetworkError = -2;						//네트워크 자체 에러
	public static final transient int ResultCode_Fail_KnownException = -10;				//서버 로직 상의 예외
	
	public static final transient int ResultCode_OK = 0;
	public static final transient int ResultCode_NotSet = -504929102;
	
	/** 서비스 실행 결과를 반환한다. 일반적으로 0보다 크거나 같으면 정상 처리를 뜻한다.*/
	public int Reply_ZZ_ResultCode = -1;
	/**
	 * The result code starts at -1, so a message counts as failed until a reply sets a code of 0
	 * or more.
	 */
	public boolean isSuccess(){return Reply_ZZ_ResultCode >= 0;}
	/** 서비스 실행 결과에 대한 설명문자열을 반환한다.*/
	public String Reply_ZZ_ResultMessage = "";

	public static final transient String FieldName_List_Call_LimitFrom = Prefix_List_Call + "LimitFrom";
	public int List_Call_LimitFrom = 0;
	public static final transient String FieldName_List_Call_ListMaxCount = Prefix_List_Call + "ListMaxCount";
	public int List_Call_ListMaxCount = -1;

	public static final transient String FieldName_List_Reply_DontMore = Prefix_List_Reply + "DontMore";
	public boolean List_Reply_DontMore = false;

	/** 목록을 반환하는 서비스의 경우 더 가져올 것이 없으면 true를 반환한다.*/
	public boolean isNoMoreList() {
		return List_Reply_DontMore;
	}

	public int getListMaxCount() {
		// Any non-positive count, including the default -1, is reported as -1.
		return List_Call_ListMaxCount > 0 ? List_Call_ListMaxCount : -1;
	}

	public String getLimit() {
		// A negative offset or a non-positive count means no paging and gives an empty clause. For
		// example, from 20 with max 10 gives "LIMIT 20, 10".
		if (List_Call_LimitFrom < 0 || List_Call_ListMaxCount <= 0)
			return "";
		return "LIMIT " + List_Call_LimitFrom + ", " + (getListMaxCount());
	}

	public void initValueForList() {
		// Rewinds to the first page and clears the end flag, but keeps ListMaxCount so the page
		// size stays the same.
		List_Call_LimitFrom = 0;
		List_Reply_DontMore = false;
	}

	public void fromJSON_Call(String json) throws IOException {
		// Each JSON helper needs the shared wrapper to be installed first, and throws instead of
		// doing nothing when it is missing.
		if (sStreamWrapper == null)
			throw new NullPointerException("StreamWrapper가 없습니다.");

		// Only fields with the Call_ or List_Call_ prefix are filled from the JSON, so reply
		// fields keep their values.
		sStreamWrapper.fromJSON(this, json, new String[] { Prefix_Call, Prefix_List_Call });
	}

	public void fromJSON_Reply(String json) throws IOException {
		if (sStreamWrapper == null)
			throw new NullPointerException("StreamWrapper가 없습니다.");

		sStreamWrapper.fromJSON(this, json, new String[] { Prefix_Reply, Prefix_List_Reply });
	}

	public String toJSON_Call() throws IOException {
		if (sStreamWrapper == null)
			throw new NullPointerException("StreamWrapper가 없습니다.");

		// The last argument, -1, is passed to the wrapper unchanged.
		return sStreamWrapper.toJSON(this, new String[] { Prefix_Call, Prefix_List_Call }, -1);
	}

	public String toJSON_Reply() throws IOException {
		if (sStreamWrapper == null)
			throw new NullPointerException("StreamWrapper가 없습니다.");

		return sStreamWrapper.toJSON(this, new String[] { Prefix_Reply, Prefix_List_Reply }, -1);
	}
}
