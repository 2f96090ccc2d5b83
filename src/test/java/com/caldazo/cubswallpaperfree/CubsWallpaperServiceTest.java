/*
 * Drives the wallpaper engine through WallpaperHost against served scoreboards and compares the
 * last drawn text and its colours. Each test starts with today's scoreboard holding a final Cubs
 * home loss. The tests cover which result is drawn, when it is fetched again, how colour setters
 * and preferences reach the next draw, and the delayed draw when no result is stored yet.
 */
package com.caldazo.cubswallpaperfree;

import static com.caldazo.cubswallpaperfree.Scoreboards.game;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the engine's System.currentTimeMillis() reads Robolectric's clock.
@Config(instrumentedPackages = "com.caldazo.cubswallpaperfree")
public class CubsWallpaperServiceTest {
	/**
	 * These are the text and colours as WallpaperHost.drawn formats them: a loss is white text on
	 * blue, and a win is blue text on white.
	 */
	private static final String LOSS = "L in #ffffffff on #ff0000ff";
	private static final String WIN = "W in #ff0000ff on #ffffffff";
	private Scoreboards scoreboards;

	@Before
	public void setUp() throws Exception {
		// The parser task runs on the calling thread, so a show draws what it fetched.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		scoreboards = new Scoreboards();
		// CHC at home scores 2 to STL's 5, so today's result is a loss.
		scoreboards.write(0, game("CHC", "STL", "Final", 2, 5));
	}

	/**
	 * Loss colours are set through static methods, so they outlive a test; this puts back the
	 * white on blue that LOSS expects.
	 */
	@After
	public void restoreColors() {
		CubsWallpaperService.SetLossText(Color.WHITE);
		CubsWallpaperService.SetLossBG(Color.BLUE);
	}

	@Test
	public void wallpaperFromManifestDrawsLatestResultInItsColors() throws Exception {
		WallpaperService.Engine engine = WallpaperHost.createEngine();
		WallpaperHost.show(engine);
		assertEquals(LOSS, WallpaperHost.drawn(engine));
		// A fresh engine draws the new win straight away.
		scoreboards.write(0, game("CHC", "STL", "Final", 5, 2));
		engine = WallpaperHost.createEngine();
		WallpaperHost.show(engine);
		assertEquals(WIN, WallpaperHost.drawn(engine));
	}

	@Test
	public void fetchesAgainOnlyAfterTwentyMinutes() throws Exception {
		WallpaperService.Engine engine = WallpaperHost.createEngine();
		WallpaperHost.show(engine);
		scoreboards.write(0, game("CHC", "STL", "Final", 5, 2));
		// 1,200,000 ms is exactly twenty minutes, which is not yet enough for a new fetch; one
		// more millisecond is.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1200000));
		WallpaperHost.show(engine);
		assertEquals(LOSS, WallpaperHost.drawn(engine));
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		WallpaperHost.show(engine);
		assertEquals(WIN, WallpaperHost.drawn(engine));
	}

	@Test
	public void setterAndSettingsChangeTheNextDraw() throws Exception {
		WallpaperService.Engine engine = WallpaperHost.createEngine();
		CubsWallpaperService.SetLossText(Color.RED);
		WallpaperHost.show(engine);
		assertEquals("L in #ffff0000 on #ff0000ff", WallpaperHost.drawn(engine));
		// Color.GREEN stored as the loss background is picked up by a visibility change alone,
		// without a new surface.
		RuntimeEnvironment.getApplication().getSharedPreferences(CubsWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putInt("lossBackgroundColor", Color.GREEN).commit();
		engine.onVisibilityChanged(true);
		assertEquals("L in #ffff0000 on #ff00ff00", WallpaperHost.drawn(engine));
	}

	@Test
	public void withoutResultShowReturnsAndDrawsOnlyAResultStoredWithinThreeSeconds() throws Exception {
		List<Runnable> fetches = new ArrayList<>();
		// Fetches are queued here instead of run, and the stored result is cleared, so the first
		// show finds nothing to draw.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		CubsWallpaperService.SetResult(null);
		WallpaperService.Engine engine = WallpaperHost.createEngine();
		WallpaperHost.show(engine);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("nothing", WallpaperHost.drawn(engine));
		WallpaperHost.show(engine);
		// Runs the earliest queued fetch, which stores today's loss before the second show's
		// delayed draw comes due.
		fetches.get(0).run();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(LOSS, WallpaperHost.drawn(engine));
	}
}
