package com.evrinix.quizitalia;

import org.junit.After;
import org.junit.Before;

/** Each test begins on a fresh install with the stand-in server, and the app goes away after it. */
public abstract class HostTest {

	@Before
	public void install() throws Exception {
		Host.install();
	}

	@After
	public void uninstall() {
		Host.uninstall();
	}
}
