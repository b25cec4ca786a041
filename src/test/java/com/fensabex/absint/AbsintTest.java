package com.fensabex.absint;

import static org.junit.Assert.*;

import org.junit.Test;

public class AbsintTest {

	@Test
	public void loadingReadsVersionAndVerboseFlag() {
		Absint.init();
		assertEquals(System.getProperty("project.version"), Absint.absintVersionString);
		assertTrue(Absint.bVerbose);
	}
}
