/*
 * Adapts a controller class to Handle by reflectively calling its public method, named by
 * function, that takes one HttpRequestIO.
 */
package com.dalvitor.sync.httpserver;

import java.lang.reflect.Method;

public class Controller<T> implements Handle {

	public final Class<T> classOf;

	public final String function;

	private Object instance;

	public Controller(Class<T> classOf, String function) {
		this.classOf = classOf;
		this.function = function;
	}

	public Object getInstance() throws Exception {
		if (instance == null) {
			// Created once through the no-argument constructor, then reused for every call.
			instance = classOf.newInstance();
		}
		return instance;
	}

	@Override
	public HttpResponseIO call(HttpRequestIO request) throws Exception {
		Method method = classOf.getMethod(function, HttpRequestIO.class);
		return (HttpResponseIO) method.invoke(getInstance(), request);
	}
}
