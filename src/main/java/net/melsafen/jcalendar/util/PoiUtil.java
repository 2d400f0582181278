/*
 * Finds and removes location markers of the form POI:lat,lng in free text.
 */
package net.melsafen.jcalendar.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PoiUtil {

	/**
	 * Needs two unsigned decimals that both contain a dot, e.g. POI:35.70,51.40.
	 */
	private static String poiPattern = "[P][O][I][:][\\d]+[\\.][\\d]+[,][\\d]+[\\.][\\d]+";

	/**
	 * Returns the last marker as {lat, lng}, or null if none; substring(4) drops "POI:".
	 */
	public static Double[] parsePoints(String text) {
		Pattern pattern = Pattern.compile(poiPattern);
		Matcher matcher = pattern.matcher(text);
		Double[] result = null;
		while (matcher.find()) {
			String group = matcher.group(0);
			group = group.substring(4);
			String[] coords = group.split(",");
			Double lat = Double.parseDouble(coords[0]);
			Double lng = Double.parseDouble(coords[1]);
			result = new Double[] { lat, lng };
		}
		return result;
	}

	public static String stripPoints(String text) {
		Pattern pattern = Pattern.compile(poiPattern);
		Matcher matcher = pattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(sb, "");
		}
		matcher.appendTail(sb);
		// After removing markers, all newlines go too; an empty result returns text unchanged.
		return (sb.length() > 0 ? sb.toString().replaceAll("\n", "") : text);
	}

}
