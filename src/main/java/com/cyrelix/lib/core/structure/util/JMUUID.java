package com.cyrelix.lib.core.structure.util;

import com.cyrelix.lib.core.JMBase64;
import com.cyrelix.lib.core.structure.JMStructure;
import com.cyrelix.lib.core.structure.database.IJMDB_bigint;

import java.io.IOException;

/**
 * Unique한 숫자를 만들때 사용됩니다. <BR>
 * 타임 스탬프 + Sequential Number + 서버 번호 의 조합입니다 <BR>
 * 서버 번호는 setServerIDX로 지정합니다.<BR>
 * <BR>
 * 상위 32bit - second since 2012년 01월 01일 00:00, UTC<BR>
 * 하위 32bit - 2048 단위로 증가하는 순차 번호 | 서버 번호
 */
public abstract class JMUUID extends JMStructure implements IJMDB_bigint {
	// 서버 번호
	private static transient long 	sServerIDX;
	
	// 2012년 1월 1일 00:00 UTC (ms)
	private static final long 		STANDARD_TIME = JMDate.TIME_Day * (365 * 42 + 10);
	
	private static transient long 	sNow;
	
	// 마지막 호출된 시간
	private static transient long 	sLastTime;
	
	// 마지막 시퀀스
	private static transient long 	sLastSequential;
	
	/**
	 * 이 객체의 UUID를 설정한다.
	 */
	public abstract void setUUID(long pVal);
	
	/**
	 * 이 객체의 UUID를 가져온다.
	 */
	public abstract long getUUID();
	
	/**
	 * UKey를 셋팅
	 */
	public abstract void setUKey(String pVal);
	
	/**
	 * UKey로 출력
	 */
	public abstract String getUKey();
	
	/**
	 * 이 객체의 UUID를 가져온다.
	 */
	@Override
	public long getJMDB_bigint() {
		return getUUID();
	}

	/**
	 * long 타입으로 UUID를 설정받는다.
	 */
	@Override
	public void setJMDB_bigint(long pVal) {
		setUUID(pVal);
	}

	/**
	 * UUID를 문자열로 출력
	 */
	@Override
	public String toString() {
		return Long.toString(getUUID());
	}
	
	/**
	 * UUID가 같으면 같은 객체로 본다.
	 */
	@Override
	public boolean equals(Object obj) {
		// Two JMUUIDs are equal when their UUIDs match; otherwise this falls back to the parent's
		// equality.
		if (obj instanceof JMUUID) {
			if (((JMUUID)obj).getUUID() == getUUID()) {
				return true;
			}
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return (int) (getUUID() ^ (getUUID() >>> 32));
	}
	
	public JMUUID() {}
	
	
	/**
	 * UUID를 지정하여 생성한다.
	 */
	public JMUUID(long pKey) {
		setUUID(pKey);
	}
	
	/**
	 * UKey 문자열을 지정하여 생성한다.
	 */
	public JMUUID(String pKey) {
		setUKey(pKey);
	}
	
	
	
	
	
	/**
	 * long형식의 uuid를 64bit WebSafeBASE64 인코딩을 해서 출력
	 */
	public static String encodeToUKey(long pLong) {
		return JMBase64.encodeWebSafe(JMBase64.longToByte(pLong), false);
	}
	
	/**
	 * 64bit WebSafeBASE64 인코딩된 UKey를 디코딩하여 long형식의 uuid를 출력
	 */
	public static long decodeFromUKey(String pUKey) {
		return JMBase64.byteToLong(JMBase64.decodeWebSafe(pUKey));
	}
	
	
	
	/**
	 * JSON을 읽은 뒤 UKey를 다시 설정한다.
	 */
	@Override
	public void fromJSON(String pString) throws IOException {
		super.fromJSON(pString);
		// Passes the UKey read from JSON back through setUKey, so whatever setUKey derives from it
		// is rebuilt.
		setUKey(getUKey());
	}
	
	/**
	 * UUID에 포함되는 서버 번호
	 */
	public static long getServerIDX() {
		return sServerIDX;
	}

	
	public static void setServerIDX(long pVal) {
		sServerIDX = pVal;
	}
	
	/**
	 * JVM에서 유니크한 숫자를 구한다.
	 * Timestamp
	 */
	public static synchronized long getNewUUID() {
		//2012년 01월 01일부터 시작되게 하기 위해 빼줌 (UUID값을 최소화하기 위해서)
		sNow = (JMDate.getCurrentTime() / JMDate.TIME_Second - STANDARD_TIME / JMDate.TIME_Second) << 32;
		// sNow holds whole seconds since the base time in the upper 32 bits, so one second after
		// the base gives 1 << 32 = 4294967296.
		if (sLastTime != sNow) {
			sLastTime = sNow;
			sLastSequential = 0;
		} else {
			// The sequence steps by 2048, which leaves the low 11 bits for the server number, so a
			// server number of 2048 or more overlaps the sequence. After 2^32 / 2048 = 2097152
			// calls within one second the sequence carries into the time bits.
			sLastSequential = (sLastSequential + 2048);
		}
		
		return sLastTime | sLastSequential | sServerIDX;
	}
}
