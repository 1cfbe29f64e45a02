/* Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): see the README. */
package com.facebook;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RequestBatch extends AbstractList<Request> {
	private final List<Request> requests = new ArrayList<Request>();

	@Override
	public Request get(int index) {
		return requests.get(index);
	}

	@Override
	public int size() {
		return requests.size();
	}

	@Override
	public void add(int index, Request request) {
		requests.add(index, request);
	}

	public void executeAsync() {
		for (Request request : requests)
			request.executeAsync();
	}
}
