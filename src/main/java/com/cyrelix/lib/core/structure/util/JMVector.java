/*
 * Wraps a java.util.Vector and forwards the List operations to it, adding an element type that
 * reading the structure back needs. The type is kept twice, as the transient mType and the
 * writable mClassName, both set by setInnerType, so getInnerType can rebuild the class from its
 * name once mType is gone. Shuffle swaps the backing Vector for a new instance.
 */
package com.cyrelix.lib.core.structure.util;

import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.structure.IJMComparator;
import com.cyrelix.lib.core.structure.JMStructure;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * JMStructure.write,read사용을 위해 타입지정 가능하게끔 제작<br>
 * GWT multi class bundle 기능 이용시 JMVector.setInnerType으로 지정 필수<br>
 */
public final class JMVector<T> extends JMStructure implements Iterable<T>, List<T> {
	private Vector<T> mVector = new Vector<T>();

	/**
	 * 벡터 요소의 타입
	 */
	private transient Class<T> mType = null;
	//writable
	private String mClassName = null;
	
	public Vector<T> getVector() { return mVector; }
	
	/**
	 * Passing null clears mType but leaves any earlier mClassName in place, so getInnerType may
	 * still resolve the old name.
	 */
	public void setInnerType(Class<T> pType) {
		mType = pType;
		if(mType != null) mClassName = mType.getName();
	}
	
	/**
	 * Returns mType if set; otherwise looks mClassName up through sStreamWrapper, and a missing
	 * name or wrapper, or any Throwable from the lookup, yields null instead of an exception.
	 */
	public Class<T> getInnerType() {
		try {
			if(mType != null) return mType;
			if(mClassName == null || sStreamWrapper == null) return null;
			return (Class<T>) sStreamWrapper.forName(mClassName);
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * 요소 타입을 지정하여 생성한다.<BR>
	 * Read 시에는 이 타입이 필요하므로, 반드시 이 생성자로 생성하자.
	 */
	public JMVector(Class<T> pType) {
		this();
		setInnerType(pType);
	}
	
	/**
	 * Takes the element type from the runtime class of the first element, e.g. an Integer[] {1, 2}
	 * gives Integer.class; an empty array throws IllegalArgumentException and a null first element
	 * throws NullPointerException at getClass.
	 */
	public JMVector(T[] pArr) {
		this();
		
		if(pArr.length <= 0) throw new IllegalArgumentException("0개를 넣으실수 없습니다~.");
		
		@SuppressWarnings("unchecked")
		Class<T> clazz = (Class<T>) pArr[0].getClass();
		setInnerType(clazz);
		
		for(int i=0; i<pArr.length; i++) {
			add(pArr[i]);
		}
	}
	
	public JMVector() {}
	
	/**
	 * 벡터에 값을 넣음
	 */
	public boolean add(T pData) {
		return mVector.add(pData);
	}
	
	/**
	 * pos에 값을 추가한다
	 */
	public void add(int pos, T pData) {
		mVector.add(pos, pData);
	}
	
	
	/**
	 * 백터에 백터 통채로 넣을 경우
	 */
	public void add(JMVector<? extends T> pVector) {
		for(T each : pVector) {
			mVector.add(each);
		}
	}
	
	
	/**
	 * 컬랙션 방식으로 add
	 */
	public boolean addAll(Collection<? extends T> pCollection) {
		// Returns true whenever the collection is non-empty, since every element is appended.
		for(T each : pCollection) {
			mVector.add(each);
		}
		return !pCollection.isEmpty();
	}
	
	/**
	 * 벡터의 get
	 */
	public T get(int pIndex) {
		return mVector.get(pIndex);
	}
	
	/**
	 * pMin부터 pCount개의 요소로 새 벡터를 만듦
	 */
	public JMVector<T> get(int pMin, int pCount) {
		// Copies indices pMin through pMin+pCount-1, e.g. get(2, 3) copies 2, 3 and 4; the copy is
		// made with the no-argument constructor, so it carries no inner type.
		JMVector<T> rv = new JMVector<T>();
		for(int i=pMin; i<pMin+pCount; i++) {
			rv.add(mVector.get(i));
		}
		return rv;
	}
	
	/**
	 * 벡터의 크기
	 */
	public int size() {
		return mVector.size();
	}
	
	/**
	 * 벡터 비우기
	 */
	public void clear() {
		mVector.clear();
	}
	/**
	 * 벡터의 가장 마지막 객체
	 */
	public T lastElement() {
		return mVector.lastElement();
	}
	
	/**
	 * 벡터에서 해당 객체를 제거함
	 */
	public boolean removeElement(T pData) {
		return mVector.removeElement(pData);
	}
	
	/**
	 * 벡터용 이터레이터
	 */
	@Override
	public Iterator<T> iterator() {
		return mVector.iterator();
	}
	
	public T elementAt(int pIndex) {
		return mVector.elementAt(pIndex);
	}

	public int indexOf(Object pVal) {
		return mVector.indexOf(pVal);
	}
	
	/**
	 * 요소를 삭제
	 */
	public T remove(int pIndex) {
		return mVector.remove(pIndex);
	}
	
	
	/**
	 * 소팅을 해줌
	 */
	public void sort(final IJMComparator<T> pComparator) {
		// Adapts the IJMComparator to a java.util.Comparator; Collections.sort keeps equal
		// elements in their existing order.
		Collections.sort(mVector, new Comparator<T>() {
			@Override
			public int compare(T pObj1, T pObj2) {
				return pComparator.compare(pObj1, pObj2);				
			}
		});
	}

	@Override
	public Object[] toArray() {
		return mVector.toArray();
	}
	
	@Override
	public <T> T[] toArray(T[] pArray) {
		return mVector.toArray(pArray);
	}
	
	/**
	 * 여러개의 객체를 삭제함
	 * @param pMin 최소값 0부터시작
	 * @param pMax 최대값
	 */
	public void removeItems(int pMin, int pMax) {
		// Both ends are inclusive: removing index pMin pMax-pMin+1 times works because each
		// removal shifts the next element down into pMin, e.g. (2, 4) removes the elements at 2, 3
		// and 4.
		if(pMin > pMax) return;
		for(int i=0; i<=pMax-pMin; i++) {
			mVector.remove(pMin);
		}
	}

	public void removeElementAt (int index) {
		mVector.removeElementAt(index);
	}
	
	/**
	 * 벡터의 아이템에 셔플을 한다.
	 */
	public void shuffle() {
		if(mVector.size() <= 1) return;
		
		Vector<T> view = new Vector<T>();
		while(mVector.size() > 0) {
			// Math.random() lies in [0, 1), so the index always falls between 0 and size-1 of what
			// remains; elements move from mVector into view one random draw at a time.
			int index = (int) (Math.random() * mVector.size());
			view.add(mVector.remove(index));
		}
		
		// mVector now points at a new Vector, and a Vector obtained earlier from getVector() is
		// left empty.
		mVector = view;
	}
	
	/**
	 * pos번째 객체를 pData로 교체함
	 */
	public void replace(int pos, T pData) {
		mVector.remove(pos);
		mVector.add(pos, pData);
	}
	
	/**
	 * @see JMStructure#read(IJMStreamReader)
	 */
	@Override
	public void read(IJMStreamReader pReader) throws IOException {
		super.read(pReader);
	}

	@Override
	public boolean addAll(int pIndex, Collection<? extends T> pCollection) {
		return mVector.addAll(pIndex, pCollection);
	}

	@Override
	public boolean contains(Object pObj) {
		return mVector.contains(pObj);
	}

	@Override
	public boolean containsAll(Collection<?> pCollection) {
		return mVector.containsAll(pCollection);
	}

	@Override
	public boolean isEmpty() {
		return mVector.isEmpty();
	}

	@Override
	public int lastIndexOf(Object pObj) {
		return mVector.lastIndexOf(pObj);
	}

	@Override
	public ListIterator<T> listIterator() {
		return mVector.listIterator();
	}

	@Override
	public ListIterator<T> listIterator(int pIndex) {
		return mVector.listIterator(pIndex);
	}

	@Override
	public boolean remove(Object pObj) {
		return mVector.remove(pObj);
	}

	@Override
	public boolean removeAll(Collection<?> pCollection) {
		return mVector.removeAll(pCollection);
	}

	@Override
	public boolean retainAll(Collection<?> pCollection) {
		return mVector.retainAll(pCollection);
	}

	@Override
	public T set(int pIndex, T pObj) {
		return mVector.set(pIndex, pObj);
	}
	
	@Override
	public List<T> subList(int pStart, int pEnd) {
		return mVector.subList(pStart, pEnd);
	}
}
