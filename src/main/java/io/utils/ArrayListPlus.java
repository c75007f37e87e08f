package io.utils;

import java.util.ArrayList;

// ArrayList whose add can be chained, since ArrayList.add returns a boolean

public class ArrayListPlus<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returns this list instead of a boolean, so bind variables can be built in one expression.
	 */
	public ArrayListPlus<E> chainadd(E element) {
		this.add(element);
		return this;
	}
}
