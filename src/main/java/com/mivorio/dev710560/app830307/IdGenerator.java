package com.mivorio.dev710560.app830307;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents that must not stand for one another. */
final class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	/** A new code on every call. */
	static int next() {
		return last.incrementAndGet();
	}
}
