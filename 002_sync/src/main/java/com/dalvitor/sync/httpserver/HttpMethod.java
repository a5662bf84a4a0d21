/*
 * Pairs an HTTP verb with its handler and optional middleware; the two-argument constructor leaves
 * middleware null, and toString yields the verb.
 */
package com.dalvitor.sync.httpserver;

public class HttpMethod {

	public final String type;

	public final Middleware middleware;
	public final Handle handle;

	public HttpMethod(String type, Middleware middleware, Handle handle) {
		this.type = type;
		this.middleware = middleware;
		this.handle = handle;
	}

	public HttpMethod(String type, Handle handle) {
		this(type, null, handle);
	}

	@Override
	public String toString() {
		return type;
	}
}
