/*
 * Lays out scoreboard XML in a fresh temporary folder by year, month and day counted back from
 * today, and starts ScoreboardServer on it. Each new instance starts its own server and repoints
 * the JVM's HTTP proxy at it.
 */
package com.caldazo.cubswallpaperfree;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import scoreboard.ScoreboardServer;

/** Writes scoreboards for days counted back from today into a folder that the scoreboard stub serves. */
class Scoreboards {
	private final Path folder;

	Scoreboards() throws IOException {
		folder = Files.createTempDirectory("scoreboards");
		ScoreboardServer.start(folder);
	}

	void write(int daysBack, String... games) throws IOException {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -daysBack);
		// Month and day are zero-padded to two digits, matching the paths the server maps requests
		// to.
		Path file = folder.resolve(String.format("year_%1$tY/month_%1$tm/day_%1$td/scoreboard_android.xml", day));
		Files.createDirectories(file.getParent());
		// Writing the same day again replaces its file, and several games share one games element.
		Files.writeString(file, "<games>" + String.join("", games) + "</games>");
	}

	static String game(String home, String away, String status, int homeRuns, int awayRuns) {
		return String.format("<game home_name_abbrev=\"%s\" away_name_abbrev=\"%s\"><status status=\"%s\"/>"
				+ "<linescore><r home=\"%d\" away=\"%d\"/></linescore></game>", home, away, status, homeRuns, awayRuns);
	}
}
