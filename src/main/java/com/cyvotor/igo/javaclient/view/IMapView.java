package com.cyvotor.igo.javaclient.view;

import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;

/**
 * The view the engine paints the map into: GLMapView through OpenGL, MapView from the
 * full-screen buffer. Both hand surface, touch and key handling to a CommonMapView.
 */
public interface IMapView
{
	View asView();

	CommonMapView getCommonInterface();

	void onPaintCallback(int paintX, int paintY, int paintWidth, int paintHeight, int paintFlags, int paintMode);

	boolean OpenGL_CreateBuffers();

	boolean OpenGL_DeleteBuffers();

	boolean OpenGL_CreateSurface(int displayID, int width, int height, boolean onScreen);

	void OpenGL_DeleteSurface(int displayID);

	void OpenGL_ChangeHWDisplay(int displayID);

	void OpenGL_SwapBuffers(int displayID);

	boolean BeginPaint();

	void EndPaint();

	boolean isSurfaceValid();

	boolean isSurfaceValidAndActive();

	void onPause();

	void onPause(int flags);

	void onResume();

	void onResume(int flags);

	/** Maps a touch position on the view to a position on the map image. */
	PointF mapMousePoints(float initialX, float initialY);

	/** The default View key handling, for keys the engine does not take. */
	boolean superonKeyUp(int keyCode, KeyEvent event);

	boolean superonKeyDown(int keyCode, KeyEvent event);

	int get_Width();

	int get_Height();
}
