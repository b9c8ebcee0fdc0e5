package com.cyvotor.igo.javaclient.view;

import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * The part both map views share: the surface state told to Application, and touch and key
 * events handed to the engine.
 */
public class CommonMapView
{
	private final static String logname = "CommonMapView";

	private final IMapView mMapView;

	private volatile SurfaceHolder mSurfaceHolder = null;

	/**
	 * True while the view has a surface of known size the engine may paint into.
	 */
	public volatile boolean paintTaskActive = false;

	public CommonMapView(IMapView mapView)
	{
		mMapView = mapView;
	}

	public void init()
	{
		DebugLogger.D4(logname, "init");
		View v = mMapView.asView();
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
	}

	public SurfaceHolder getSurfaceHolder()
	{
		return mSurfaceHolder;
	}

	public void surfaceCreated(SurfaceHolder holder, int displayIndex)
	{
		DebugLogger.D4(logname, "surfaceCreated display " + displayIndex);
		mSurfaceHolder = holder;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height, int displayIndex)
	{
		DebugLogger.D4(logname, "surfaceChanged display " + displayIndex + ": " + width + "x" + height + " format " + format);
		mSurfaceHolder = holder;
		paintTaskActive = true;
		Application.anApplication.surfaceSizeChanged(width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder, int displayIndex)
	{
		DebugLogger.D4(logname, "surfaceDestroyed display " + displayIndex);
		paintTaskActive = false;
		Application.anApplication.surfaceDestroyed();
	}

	/**
	 * Hands each pointer of the event to the engine as (action, pointer id, x, y), the position
	 * mapped by mapMousePoints. A pointer going down or up is sent alone, a move sends every
	 * pointer, and a cancel lifts them all.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		int masked = event.getActionMasked();
		int action;
		switch (masked) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			action = MotionEvent.ACTION_DOWN;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			action = MotionEvent.ACTION_UP;
			break;
		case MotionEvent.ACTION_MOVE:
			action = MotionEvent.ACTION_MOVE;
			break;
		default:
			return false;
		}
		boolean allPointers = (masked == MotionEvent.ACTION_MOVE || masked == MotionEvent.ACTION_CANCEL);
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (allPointers || i == event.getActionIndex()) {
				PointF p = mMapView.mapMousePoints(event.getX(i), event.getY(i));
				AndroidGo.getInstance().callIgo("android.mouse_event", null, action, event.getPointerId(i), (int) p.x, (int) p.y);
			}
		}
		return true;
	}

	/**
	 * Volume keys keep their default handling (the activity's volume stream); the engine gets
	 * every other key.
	 */
	private static boolean isSystemKey(int keyCode)
	{
		return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (isSystemKey(keyCode))
			return mMapView.superonKeyDown(keyCode, event);
		AndroidGo.getInstance().callIgo("android.key_down", null, keyCode, event.getUnicodeChar());
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (isSystemKey(keyCode))
			return mMapView.superonKeyUp(keyCode, event);
		AndroidGo.getInstance().callIgo("android.key_up", null, keyCode, event.getUnicodeChar());
		return true;
	}

	public boolean requestFocus()
	{
		return mMapView.asView().requestFocus();
	}

	public void findFocus()
	{
		DebugLogger.D5(logname, "findFocus: hasFocus = " + mMapView.asView().hasFocus());
	}

	public void onDetachedFromWindow()
	{
		DebugLogger.D4(logname, "onDetachedFromWindow");
	}
}
