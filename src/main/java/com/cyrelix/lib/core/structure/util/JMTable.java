package com.cyrelix.lib.core.structure.util;

import com.cyrelix.lib.core.structure.JMStructure;

/**
 * Key,Value 쌍으로 이루어진 구조체 이다.(1:1)
 */
public final class JMTable<T, Y> extends JMStructure {
	/**
	 * Keys and values live in two parallel vectors, and index i of one pairs with index i of the
	 * other. Every change must touch both in the same order.
	 */
	private JMVector<T> mKeyVector = null;
	private JMVector<Y> mValueVector = null;

	public JMTable() {
		mKeyVector = new JMVector<T>();
		mValueVector = new JMVector<Y>();
	}

	public JMTable(Class<T> pKeyType, Class<Y> pValueType) {
		mKeyVector = new JMVector<T>(pKeyType);
		mValueVector = new JMVector<Y>(pValueType);

	}

	/**
	 * 해당 타입의 테이블을 삽입
	 */
	public void add(T pKey, Y pValue) {
		// Duplicate keys are not checked, so a repeated key adds a second pair and key lookups
		// find only the first one.
		mKeyVector.add(pKey);
		mValueVector.add(pValue);
	}

	/**
	 * 테이블에 해당 키가 있는지 확인
	 */
	public boolean contains(T pKey) {
		for (int i = 0; i < mKeyVector.size(); i++) {
			// pKey must not be null or equals throws NullPointerException; stored null keys are
			// skipped.
			if (pKey.equals(mKeyVector.get(i)))
				return true;
		}
		return false;
	}

	/**
	 * 이 테이블의 키벡터를 가져옴
	 */
	public JMVector<T> getKeyVector() {
		return mKeyVector;
	}

	/**
	 * 이 테이블의 밸류벡터를 가져옴
	 */
	public JMVector<Y> getValueVector() {
		return mValueVector;
	}

	public Class<T> getKeyClass() {
		return mKeyVector.getInnerType();
	}

	public Class<Y> getValueClass() {
		return mValueVector.getInnerType();
	}

	/**
	 * 테이블이 사용하는 키벡터의 인덱스 조회
	 */
	public int getIndexWithKey(T pKey) {
		for (int i = 0; i < mKeyVector.size(); i++) {
			if (pKey.equals(mKeyVector.get(i)))
				return i;
		}
		return -1;
	}

	/**
	 * 테이블이 사용하는 밸류벡터의 인덱스 조회
	 */
	public int getIndexWithValue(Y pValue) {
		for (int i = 0; i < mValueVector.size(); i++) {
			if (pValue.equals(mValueVector.get(i)))
				return i;
		}
		return -1;
	}

	/**
	 * 테이블의 키벡터 get(index) 해줌
	 */
	public T getKey(int index) {
		return mKeyVector.get(index);
	}

	/**
	 * 테이블의 밸류로 해당 키 조회 해줌
	 */
	public T getKeyWithValue(Y pValue) {
		for (int i = 0; i < mValueVector.size(); i++) {
			if (pValue.equals(mValueVector.get(i)))
				return mKeyVector.get(i);
		}
		// Null means either no match or a stored null key.
		return null;
	}

	/**
	 * 테이블의 밸류벡터 get(index) 해줌
	 */
	public Y getValue(int index) {
		return mValueVector.get(index);
	}

	/**
	 * 테이블에서 키로 밸류 조회 해줌
	 */
	public Y getValueWithKey(T pKey) {
		for (int i = 0; i < mKeyVector.size(); i++) {
			if (pKey.equals(mKeyVector.get(i)))
				return mValueVector.get(i);
		}
		return null;
	}

	/**
	 * This matches the value count only while both vectors were changed together; the getters hand
	 * out the live vectors.
	 */
	public int size() {
		return mKeyVector.size();
	}

	/**
	 * 테이블 비우기
	 */
	public void clear() {
		mKeyVector.clear();
		mValueVector.clear();
	}

	/**
	 * 테이블에 쓰인 index를 가진 대상을 삭제
	 */
	public void remove(int pIndex) {
		mKeyVector.remove(pIndex);
		mValueVector.remove(pIndex);
	}
}
