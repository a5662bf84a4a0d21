/*
 * Single-method contract turning a parsed request into a response.
 */
package com.dalvitor.sync.httpserver;

public interface Handle {

	public HttpResponseIO call(HttpRequestIO request) throws Exception;
}
