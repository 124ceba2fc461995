package com.norlador.bingodice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Around each test of the game: the tests' script, which keeps the events, and the game closed after. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	@Before
	public void useTestScript() {
		System.setProperty("lua", "src/test/resources/game.lua");
	}

	@After
	public void closeGame() {
		AppLauncher.finish();
	}
}
