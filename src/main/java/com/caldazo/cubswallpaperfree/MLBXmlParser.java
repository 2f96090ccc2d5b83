/*
 * Runs in the background to find the most recent finished game whose home or away abbreviation
 * contains CHC, and stores "W" or "L" through CubsWallpaperService.SetResult. fetchResult builds a
 * date from today minus subtractDays, downloads that day's scoreboard XML and scans its game
 * elements. If no game matches, or the match is not final, it increments subtractDays and calls
 * itself, so each recursion looks one day further back. The fields carry this search state across
 * the recursive calls. Any network or parse exception ends the search and is only printed.
 */
package com.caldazo.cubswallpaperfree;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MLBXmlParser extends AsyncTask<Void, Void, Void> {
	private String urlString = null;
	/**
	 * Days back from today; it grows by one per recursive call, and after a month change it holds
	 * the negative day overflow.
	 */
	private int subtractDays = 0;
	/**
	 * Added to Calendar.MONTH's zero-based value to give the month number; once it drops to 0, the
	 * prev fields supply the date instead.
	 */
	private int monthOffset = 1;
	private int prevYear;
	private int prevMonth;
	/**
	 * prevDay counts down by one on every call after the month change.
	 */
	private int prevDay;
	/**
	 * Set when a matching game's status contains "Final"; once it is true, later calls skip the
	 * download.
	 */
	private boolean isFinal = false;
	private boolean cubsGame = false;
	
	private void fetchResult() throws IOException, MalformedURLException, ParserConfigurationException, SAXException { 
		String result = "W";
		
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		int YEAR_SCOREBOARD = cal.get(Calendar.YEAR);
		int MONTH_SCOREBOARD = cal.get(Calendar.MONTH) + monthOffset;
		int DAY_SCOREBOARD = cal.get(Calendar.DAY_OF_MONTH) - subtractDays; // This is how many days back we need to subtract to get score
		
		// Day 0 means the last day of the previous month: with subtractDays 3 on day 3 of a 30-day
		// month, the date becomes the last day of the month before. Nothing is stored here, so the
		// next call takes the negative-day branch below.
		if (DAY_SCOREBOARD == 0) {
			cal.add(Calendar.MONTH, -1);
			YEAR_SCOREBOARD = cal.get(Calendar.YEAR);
			MONTH_SCOREBOARD = cal.get(Calendar.MONTH) + monthOffset;
			DAY_SCOREBOARD = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		// On March 1 with subtractDays 2, DAY is -1, so the day becomes 28 + (-1) = 27 in
		// February. The month and day are kept for later calls, and this is done only once.
		if(DAY_SCOREBOARD < 0 && monthOffset > 0) {
			cal.add(Calendar.MONTH, -1);
			MONTH_SCOREBOARD = cal.get(Calendar.MONTH) + monthOffset;
			monthOffset--;
			prevYear = cal.get(Calendar.YEAR);
			prevMonth = MONTH_SCOREBOARD;
			subtractDays = DAY_SCOREBOARD;
			DAY_SCOREBOARD = cal.getActualMaximum(Calendar.DAY_OF_MONTH) + subtractDays;
			prevDay = DAY_SCOREBOARD;
		}
	
		// After the month change, each call reuses prevYear and prevMonth and steps prevDay back
		// one: 27 on this call, 26 on the next.
		if (monthOffset < 1) {
			YEAR_SCOREBOARD = prevYear;
			MONTH_SCOREBOARD = prevMonth;
			DAY_SCOREBOARD = prevDay;
			prevDay = prevDay -1;
		}		

		if (!isFinal) {
		
			// Month and day are zero-padded, so month 4 day 7 gives month_04/day_07 in the path.
			String urlString = String.format("http://gd2.mlb.com/components/game/mlb/year_%d/month_%02d/day_%02d/scoreboard_android.xml",YEAR_SCOREBOARD,MONTH_SCOREBOARD,DAY_SCOREBOARD);
		
		
			
			URL url = new URL(urlString);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations so no external entities get resolved; ignored where unsupported
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				dbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc=null;
				
			// The stream is closed in finally whether the parse succeeds or throws.
			InputStream stream = url.openStream();
			try {
				doc=db.parse(new InputSource(stream));
			} finally {
				stream.close();
			}
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("game");	
			NodeList result_node = null;
			Log.i("isFinal", Boolean.toString(isFinal));
			
			for (int i = 0; i < nodeList.getLength(); i++) {
		    	Node node = nodeList.item(i);
		    	boolean isHome = false;
		    		Element gElement = (Element) node;
		    		if (gElement.hasAttribute("home_name_abbrev") 
		    				|| gElement.hasAttribute("away_name_abbrev")) 
		    		{
		    			// Matches with contains on either abbreviation, and records whether CHC is
		    			// the home side.
		    			if ((gElement.getAttribute("home_name_abbrev").contains("CHC")) || (gElement.getAttribute("away_name_abbrev").contains("CHC"))) {
		    				cubsGame = true;
		    				if (gElement.getAttribute("home_name_abbrev").contains("CHC")) {
		    					isHome = true;
		    				}
		    				Log.i("gametime", gElement.getAttribute("time_date_hm_lg"));
		    				
		    				NodeList statusNode = gElement.getElementsByTagName("status");
		    				// Only the first status and the first linescore of a game are read.
		    				Element statEl = (Element) statusNode.item(0);
		    				String status = statEl.getAttribute("status");
		    				
		    				NodeList linescore = gElement.getElementsByTagName("linescore");
		    				if (linescore != null && linescore.getLength() >0) {
		    					// A game with a linescore whose status lacks "Final" leaves
		    					// isFinal false, so the search moves one day back.
		    					if(status.contains("Final")) {
		    			    		isFinal = true;
		    			            Element element = (Element) linescore.item(0);
		    			            result_node = element.getElementsByTagName("r");
		    			    		if (result_node != null) {
		    			    			Element result_el = (Element) result_node.item(0);
		    			    			if (result_el.hasAttribute("away") && result_el.hasAttribute("home")) {
		    			    				int homeScore = Integer.parseInt(result_el.getAttribute("home"));
		    			    				int awayScore = Integer.parseInt(result_el.getAttribute("away"));
		    			    				// With CHC at home, away 5 and home 3 gives "L"; equal
		    			    				// scores fall through to "W".
		    			    				if (isHome == true && awayScore > homeScore) {
		    			    					result = "L";
		    			    				} else if (isHome == false && awayScore < homeScore) {
		    			    					result = "L";
		    			    				} else {
		    			    					result = "W";
		    			    				}	   			
		    			    				Log.i("status", status);
		    			    				Log.i("result", result);
		    			    				CubsWallpaperService.SetResult(result);
		    			    				// Returning here unwinds the recursion: each outer
		    			    				// call then sees cubsGame and isFinal both true and
		    			    				// skips both retries below.
		    			    				return;
		    			    			}
		    			    		}
		    				}
		    			
		    		    }
		    		}
		    	}
		  
		}
		
		// No Cubs game or no final result on this day: look one day further back
		if (cubsGame == false) {
			// The search goes one day back per call, and each call downloads again, until a final
			// game is found or an exception stops it.
			subtractDays++;
			fetchResult();
		}
		
		// A matching game was found but was not yet final, so the previous day is tried.
		if (cubsGame == true && !isFinal) {
			subtractDays++;
			fetchResult();
		}
			
	  }//(!isFinal)
	}//fetchResult

	
	@Override
	protected Void doInBackground(Void... params) {
	try {
		// Resets the search so that it starts again from today with no month change.
		subtractDays = 0;
		monthOffset = 1;
		isFinal = false;
		fetchResult();
		
	} catch (MalformedURLException e) {
		// On any of these failures gameResult keeps its previous value, so the wallpaper keeps
		// showing the old result or nothing.
		e.printStackTrace();
	} catch (ParserConfigurationException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	} catch (SAXException e) {
		e.printStackTrace();
	}
		
	return null;
	}

	protected void onPostExecute(String result) { 
		
	  } 

}
