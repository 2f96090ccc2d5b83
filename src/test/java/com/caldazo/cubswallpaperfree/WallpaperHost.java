package com.caldazo.cubswallpaperfree;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import scoreboard.ScoreboardServer;

/**
 * The start. Robolectric is the Android host here, and this class does the system's part and no
 * more: it finds the live wallpaper through the manifest, creates its engine, shows it and prints
 * what it drew. Run it with mvn -q test -Dtest=WallpaperHost -Dscoreboards=DIR, where DIR is
 * served by the scoreboard server's stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	@Test
	public void start() throws Exception {
		ScoreboardServer.start(Paths.get(System.getProperty("scoreboards")));
		WallpaperService.Engine engine = createEngine();
		show(engine);
		// The main thread runs on, so a draw that the engine posts for 3 seconds later runs then.
		Thread.sleep(3000);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		System.out.println(drawn(engine));
	}

	/** Finds the wallpaper service as the system does, reads its WallpaperInfo and creates its engine. */
	static WallpaperService.Engine createEngine() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
		ResolveInfo found = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0);
		WallpaperInfo info = new WallpaperInfo(context, found);
		WallpaperService service = Robolectric.setupService(Class.forName(info.getServiceName()).asSubclass(WallpaperService.class));
		WallpaperService.Engine engine = service.onCreateEngine();
		// What the system's attach does before the engine may draw.
		ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
		return engine;
	}

	/** The calls the system makes when the wallpaper's surface is made and shown. */
	static void show(WallpaperService.Engine engine) {
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
	}

	/** The last text drawn on the engine's surface, its colour and the background's colour. */
	static String drawn(WallpaperService.Engine engine) {
		Canvas canvas = ReflectionHelpers.getField(Shadow.extract(engine.getSurfaceHolder().getSurface()), "canvas");
		if (canvas == null) return "nothing";
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		TextHistoryEvent text = drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1);
		return String.format("%s in #%08x on #%08x", text.text, text.paint.getColor(), drawn.getLastDrawnRect().paint.getColor());
	}
}
