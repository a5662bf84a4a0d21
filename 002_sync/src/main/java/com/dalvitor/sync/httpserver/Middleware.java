package com.dalvitor.sync.httpserver;

/**
 * Checks a request before it is handled. false answers it with 403 Forbidden.
 */
public interface Middleware {

	boolean validate(HttpRequestIO request) throws Exception;
}
