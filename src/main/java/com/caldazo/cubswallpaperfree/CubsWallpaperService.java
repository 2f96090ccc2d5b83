/*
 * Runs a live wallpaper that fills the screen with a background color and draws the stored result
 * text centred on it. The result, the four colors and the font size are static fields shared by
 * every engine: the parser task sets the result through SetResult, and each engine's preference
 * listener sets the colors and size. When an engine becomes visible or its surface changes,
 * fetchResults starts a background parse at most once every 1200000 ms. The engine then draws at
 * once if a result exists, or queues one draw 3 seconds later on its Handler. That queued draw is
 * removed when the wallpaper is hidden, its surface is destroyed or the engine is destroyed.
 */
package com.caldazo.cubswallpaperfree;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

public class CubsWallpaperService extends WallpaperService {
/**
 * Written by the parser task's background thread and read by draw; null means no parse has
 * finished yet, and "L" selects the loss colors.
 */
public static String gameResult = null;
public static final String SHARED_PREFS_NAME="cubssettings";
private static int winBackgroundColor = Color.WHITE;
private static int winTextColor = Color.BLUE;
private static int lossBackgroundColor = Color.BLUE;
private static int lossTextColor = Color.WHITE;
/**
 * Text size in pixels for Paint.setTextSize; the "textFontSize" preference can replace it.
 */
private static int textFontSize = 800;

	@Override
	public Engine onCreateEngine() { 
		return new CubsWallpaperEngine();
		}
	
	public static void SetResult(String result) {
		gameResult= result;
		}
	
	public static void SetWinText(int mWinTextColor) {
		winTextColor= mWinTextColor;
		}
	
	public static void SetWinBG(int mWinBackgroundColor) {
		winBackgroundColor = mWinBackgroundColor;
		}
	
	public static void SetLossBG(int mLossBackgroundColor) {
		lossBackgroundColor = mLossBackgroundColor;
		}
	
	public static void SetLossText(int mLossTextColor) {
		lossTextColor = mLossTextColor;
		}
	public static void SetFontSize(int mFontSize) {
		textFontSize = mFontSize;
	}
	
	
	
	
	
	public class CubsWallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		private boolean mVisible = false;
		private final Handler mHandler = new Handler();
		private long lastCheckedTime;
		/**
		 * Starts one above the 1200000 ms threshold, so the first fetchResults call always starts
		 * a parse while lastCheckedTime is still 0.
		 */
		private long elapsedTime=1200001;
		private final Runnable mUpdateDisplay = new Runnable() {
			@Override
			public void run() {
				draw();
			}
		};
		
		private final Runnable mUpdateResult = new Runnable() {
			@Override
			public void run() {
				fetchResults();
			}
		};
		
		public CubsWallpaperEngine() {
			SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			// Passing a null key runs the listener once, so the static colors and size match the
			// saved preferences before the first draw.
			onSharedPreferenceChanged(prefs, null);
		}
		
		public void fetchResults() {

			// lastCheckedTime stays 0 until the first parse starts, so the first call keeps the
			// preset elapsedTime.
			if (lastCheckedTime > 0) 
					elapsedTime = System.currentTimeMillis() - lastCheckedTime;
			
			// Only refetch after 20 minutes have passed since the last check
			if (elapsedTime > 1200000) {
				MLBXmlParser mlbXmlParser = new MLBXmlParser();
				// execute returns at once and the parse runs on a background thread, so gameResult
				// may still be null when the caller draws right after this.
				mlbXmlParser.execute();
				lastCheckedTime = System.currentTimeMillis();
			}
		}
		
		/*
		* Use the Canvas to draw the text.
		*/
		public void draw() {
			// Nothing to draw until a result is stored.
			if (gameResult == null) return;
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c=null;
		
			try {
				c = holder.lockCanvas();
			if (c != null) {
				Paint paint = new Paint();
				paint.setTextSize(textFontSize);
				paint.setAntiAlias(true);
				String txt = gameResult;
				
				Rect bounds = new Rect();
				// Only the first character is measured, and half its size offsets the baseline
				// from the centre: on a 1080x1920 canvas with 400x560 bounds, xpos is 540-200=340
				// and ypos is 960+280=1240.
				paint.getTextBounds(txt, 0, 1, bounds);
				float width = bounds.width();
				float height = bounds.height();
				int x1 = (int) width/2;
				int y1 = (int) height/2;
				int xpos = (c.getWidth() / 2) - x1;
				int ypos = (c.getHeight() / 2) + y1;
				Log.i("colorblue", Integer.toString(Color.BLUE));
				Log.i("lossBG", Integer.toString(lossBackgroundColor));
				if (gameResult == "L") {
					paint.setColor(lossBackgroundColor);
				} else {
					paint.setColor(winBackgroundColor);
				}	
				
				// The same Paint fills the background first, and its color is switched only after
				// that, so the text color never tints the fill.
				c.drawRect(0, 0, c.getWidth(), c.getHeight(), paint);
				
				if (gameResult == "L") {
					paint.setColor(lossTextColor);
				} else {
					paint.setColor(winTextColor);
				}
			
					c.drawText(txt, xpos, ypos, paint);
				}
				
			} finally {
				if (c != null) {
					// Posting inside finally releases the surface lock and shows the frame even if
					// drawing threw; it is skipped when lockCanvas gave no canvas.
					holder.unlockCanvasAndPost(c);
				}
			}
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) { 
			mVisible = visible;
			fetchResults();
			if (visible) {
				if (gameResult != null) {
					draw();
				} else {
				// With no result yet, draws 3 seconds later if the parser task has set one by then,
				// without holding up the main thread.
				mHandler.postDelayed(mUpdateDisplay, 3000);
				}
			} else {
				mHandler.removeCallbacks(mUpdateDisplay);	
			}
		}
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			fetchResults();
			if (gameResult != null) {
				draw();
			} else {	
				// Same 3-second retry as in onVisibilityChanged, but it is queued whether or not
				// the wallpaper is visible.
				mHandler.postDelayed(mUpdateDisplay, 3000);
			}
			
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			// Drops a queued draw so it does not run after the surface is gone.
			mHandler.removeCallbacks(mUpdateDisplay);
		}
		@Override
		public void onDestroy() {
			super.onDestroy();
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}
		
		/**
		 * Runs for any changed key and rereads all five values each time, not only the key that
		 * changed.
		 */
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences prefs, 
				String key) { 
			// A key that isn't stored keeps its value.
			SetWinText(prefs.getInt("winTextColor", winTextColor));
			SetWinBG(prefs.getInt("winBackgroundColor", winBackgroundColor));
			SetLossBG(prefs.getInt("lossBackgroundColor", lossBackgroundColor));
			SetLossText(prefs.getInt("lossTextColor", lossTextColor));
			SetFontSize(prefs.getInt("textFontSize", textFontSize));
			}
	}
	
}
