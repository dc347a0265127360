/*
 * Records the start and end of one exchange, both -1 until set; getResponseTime returns end minus
 * start, so 0 when neither is set.
 */
package com.e2e.pulsenet.service.dlink.common;

public class ResponseTime {

	private long start = -1;
	private long end = -1;

	public long getResponseTime() {
		return (end - start);
	}

	public boolean haveResponseTime() {
		return ((end >= 0) && (start >= 1));
	}

	void setStart(long s) {
		start = s;
	}

	void setEnd(long e) {
		end = e;
	}

	void clear() {
		start = -1;
		end = -1;
	}
}
