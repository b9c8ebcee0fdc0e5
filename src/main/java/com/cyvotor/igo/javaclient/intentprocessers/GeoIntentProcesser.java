/*
 * Handles VIEW intents with a geo: URI. It parses a coordinate from the scheme-specific part and
 * sends it to the engine as android.intent.geo. The part before '?' is tried first, and the query
 * is used when that part gives no usable point.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

/**
 * geo: URIs (geo:lat,lon[,alt][;u=...] or geo:0,0?q=lat,lon(label)): their coordinates go to the engine.
 */
public class GeoIntentProcesser implements IIntentProcesser {
	private static final String logname = "GeoIntentProcesser";

	@Override
	public boolean matchesIntent(Intent intent) {
		Uri uri = (intent != null) ? intent.getData() : null;
		return uri != null && Intent.ACTION_VIEW.equals(intent.getAction()) && "geo".equalsIgnoreCase(uri.getScheme());
	}

	@Override
	public boolean processIntent(Intent intent) {
		String ssp = intent.getData().getSchemeSpecificPart();
		int query = ssp.indexOf('?');
		GCoor coor = GPSUtils.parseGCoorFromString(query >= 0 ? ssp.substring(0, query) : ssp);
		// 0,0 before a query means "no point": the query holds it.
		if (query >= 0 && !(coor.isValid() && (coor.latitude != 0 || coor.longitude != 0))) {
			// For example, geo:0,0?q=47.5,19.04(Home) has a leading 0,0, so 47.5,19.04 is taken
			// from the query. The label is not read.
			coor = GPSUtils.parseGCoorFromString(ssp.substring(query + 1));
		}
		DebugLogger.D3(logname, "processIntent: " + ssp + " valid: " + coor.isValid());
		// For example, geo:0,0?q=Main+Street holds no number pair, so the intent is reported as
		// not handled.
		if (!coor.isValid())
			return false;
		AndroidGo.getInstance().callIgo("android.intent.geo", null, coor);
		return true;
	}
}
