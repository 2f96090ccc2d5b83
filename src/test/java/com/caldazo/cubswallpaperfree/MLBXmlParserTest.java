/*
 * Runs MLBXmlParser against served scoreboards and reads the result it stores in
 * CubsWallpaperService.gameResult. The walk goes back a day at a time from today. It passes over
 * unfinished Cubs games and other teams' games, crosses into the previous month, and stops at a
 * day with no scoreboard.
 */
package com.caldazo.cubswallpaperfree;

import static com.caldazo.cubswallpaperfree.Scoreboards.game;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MLBXmlParserTest {
	private Scoreboards scoreboards;

	@Before
	public void setUp() throws Exception {
		// The task runs on this thread, so execute has stored its result before fetched reads it,
		// and SetResult(null) clears what an earlier test stored.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		scoreboards = new Scoreboards();
		CubsWallpaperService.SetResult(null);
	}

	/** Runs a parser task as the engine does; the task stores its result through SetResult. */
	private static String fetched() {
		new MLBXmlParser().execute();
		return CubsWallpaperService.gameResult;
	}

	@Test
	public void cubsRunsDecideHomeAndAway() throws Exception {
		scoreboards.write(0, game("CHC", "STL", "Final", 2, 5));
		assertEquals("L", fetched());
		scoreboards.write(0, game("CHC", "STL", "Final", 5, 2));
		assertEquals("W", fetched());
		scoreboards.write(0, game("STL", "CHC", "Final", 5, 2));
		assertEquals("L", fetched());
		scoreboards.write(0, game("STL", "CHC", "Final", 2, 5));
		assertEquals("W", fetched());
	}

	@Test
	public void unfinishedCubsGameAndOtherTeamsOnlyStepBack() throws Exception {
		// Today's game is unfinished and yesterday has no Cubs game, so the result comes from two
		// days back, where CHC loses 3 to 4 at MIL.
		scoreboards.write(0, game("CHC", "STL", "In Progress", 1, 0));
		scoreboards.write(1, game("NYY", "BOS", "Final", 1, 0));
		scoreboards.write(2, game("MIL", "CHC", "Final", 4, 3));
		assertEquals("L", fetched());
	}

	@Test
	public void walkCrossesTheStartOfTheMonthToThePreviousMonthsFirstDay() throws Exception {
		Calendar day = Calendar.getInstance();
		// This counts the days back to the first of the previous month: on the 10th, 9 days reach
		// this month's first, and a 30-day previous month adds 30 more, giving 39.
		int firstOfPreviousMonth = day.get(Calendar.DAY_OF_MONTH) - 1;
		day.add(Calendar.MONTH, -1);
		firstOfPreviousMonth += day.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int daysBack = 0; daysBack < firstOfPreviousMonth; daysBack++) {
			scoreboards.write(daysBack, game("NYY", "BOS", "Final", 1, 0));
		}
		scoreboards.write(firstOfPreviousMonth, game("CHC", "STL", "Final", 2, 5));
		assertEquals("L", fetched());
	}

	@Test
	public void dayWithoutScoreboardEndsWalkAndKeepsResult() throws Exception {
		// Yesterday has no file, so the server answers 404 and the walk stops before the loss two
		// days back, leaving this W.
		CubsWallpaperService.SetResult("W");
		scoreboards.write(0, game("NYY", "BOS", "Final", 1, 0));
		scoreboards.write(2, game("CHC", "STL", "Final", 2, 5));
		assertEquals("W", fetched());
	}
}
