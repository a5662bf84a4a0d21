package com.dalvitor.sync.httpserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps an exact path to a {@link Resource} holding one {@link HttpMethod} per method name.
 */
public class HttpRoutes {

	public final Map<String, Resource> resources = new LinkedHashMap<>();

	public HttpRoutes add(String method, String path, Handle handle) {
		resources.computeIfAbsent(path, k -> new Resource()).methods.add(new HttpMethod(method.toUpperCase(), handle));
		return this;
	}

	/**
	 * Each route gets its own {@link Controller}, which creates its own controller instance.
	 */
	public <T> HttpRoutes add(String method, String path, Class<T> controllerClass, String methodName) {
		return add(method, path, new Controller<>(controllerClass, methodName));
	}

	/**
	 * uri is the path without its query. Returns null when the path is not routed.
	 */
	public Resource getResource(String uri) {
		return resources.get(uri);
	}

	public static class Resource {

		public final List<HttpMethod> methods = new ArrayList<>();

		/**
		 * Returns null when the method is not registered for this path.
		 */
		public HttpMethod getMethod(String method) {
			for (HttpMethod it : methods) {
				if (it.type.equalsIgnoreCase(method)) {
					return it;
				}
			}
			return null;
		}
	}
}
