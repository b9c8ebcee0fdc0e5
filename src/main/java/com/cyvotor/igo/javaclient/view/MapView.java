package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * The map view drawn without GL: the engine paints into Application.bufferB_ARGB8888 and
 * onPaintCallback copies the painted region into the frame the view shows.
 */
public class MapView
	extends View
	implements IMapView
{
	private final static String logname = "MapView";

	private CommonMapView mCommon;

	/**
	 * The view's content, as large as the view; it is the view's background.
	 */
	private volatile Bitmap mFrame = null;

	/**
	 * Maps a position on the view to one on the frame: the inverse of what canvas_matrix_hack
	 * did to the canvas at the last draw.
	 */
	private volatile Matrix mTouchMatrix = new Matrix();

	public MapView(Context context)
	{
		super(context);
		mCommon = new CommonMapView(this);
		mCommon.init();
	}

	public CommonMapView getCommonInterface()
	{
		return mCommon;
	}

	public View asView()
	{
		return this;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		mCommon.surfaceCreated(null, 0);
	}

	/**
	 * A new size gets a new frame; the engine is told the size then, and after the view has
	 * been attached again.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		int w = right - left, h = bottom - top;
		if (w <= 0 || h <= 0)
			return;
		Bitmap frame = mFrame;
		boolean resized = (frame == null || frame.getWidth() != w || frame.getHeight() != h);
		if (resized) {
			mFrame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			setBackground(new BitmapDrawable(getResources(), mFrame));
		}
		if (resized || !mCommon.paintTaskActive)
			mCommon.surfaceChanged(null, PixelFormat.RGBA_8888, w, h, 0);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		mCommon.surfaceDestroyed(null, 0);
		super.onDetachedFromWindow();
		mCommon.onDetachedFromWindow();
	}

	/**
	 * Copies the region the engine painted from the full-screen buffer, whose rows are as wide
	 * as the view, into the frame, and redraws that region.
	 */
	public void onPaintCallback(int paintX, int paintY, int paintWidth, int paintHeight, int paintFlags, int paintMode)
	{
		int[] buffer = Application.bufferB_ARGB8888;
		Bitmap frame = mFrame;
		if (buffer == null || frame == null || buffer.length < frame.getWidth() * frame.getHeight()) {
			DebugLogger.D2(logname, "onPaintCallback: no buffer or frame for the view's size");
			return;
		}
		int w = frame.getWidth();
		int x0 = Math.max(paintX, 0), y0 = Math.max(paintY, 0);
		int x1 = Math.min(paintX + paintWidth, w), y1 = Math.min(paintY + paintHeight, frame.getHeight());
		if (x1 <= x0 || y1 <= y0)
			return;
		frame.setPixels(buffer, y0 * w + x0, w, x0, y0, x1 - x0, y1 - y0);
		postInvalidate(x0, y0, x1, y1);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void draw(Canvas canvas)
	{
		Matrix before = canvas.getMatrix();
		applyCanvasMatrixHack(canvas);
		Matrix touch = new Matrix();
		if (canvas.getMatrix().invert(touch)) {
			touch.preConcat(before);
			mTouchMatrix = touch;
		}
		super.draw(canvas);
	}

	/**
	 * Workarounds for canvases whose matrix is wrong on some phones: drop it, or undo it with
	 * its inverse, whose offset is kept, negated from the matrix or zeroed.
	 */
	@SuppressWarnings("deprecation")
	private static void applyCanvasMatrixHack(Canvas canvas)
	{
		int hack = Config.canvas_matrix_hack;
		if (hack == Config.CANVAS_MATRIX_HACK_NULL)
			canvas.setMatrix(null);
		else if (hack == Config.CANVAS_MATRIX_HACK_IDENTITY)
			canvas.setMatrix(new Matrix());
		else if (hack >= Config.CANVAS_MATRIX_HACK_INVERT) {
			Matrix m = canvas.getMatrix();
			Matrix inverse = new Matrix();
			if (!m.invert(inverse))
				return;
			float[] mv = new float[9], iv = new float[9];
			m.getValues(mv);
			inverse.getValues(iv);
			if (hack == Config.CANVAS_MATRIX_HACK_INVERT_NEGOFFSET) {
				iv[Matrix.MTRANS_X] = -mv[Matrix.MTRANS_X];
				iv[Matrix.MTRANS_Y] = -mv[Matrix.MTRANS_Y];
			} else if (hack == Config.CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET) {
				iv[Matrix.MTRANS_X] = 0;
				iv[Matrix.MTRANS_Y] = 0;
			}
			inverse.setValues(iv);
			canvas.concat(inverse);
		}
	}

	public PointF mapMousePoints(float initialX, float initialY)
	{
		float[] p = { initialX, initialY };
		if (Config.mouse_matrix_hack == Config.MOUSE_MATRIX_HACK_INVERT)
			mTouchMatrix.mapPoints(p);
		return new PointF(p[0], p[1]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mCommon.onTouchEvent(event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mCommon.onKeyUp(keyCode, event);
	}

	public boolean superonKeyUp(int keyCode, KeyEvent event)
	{
		return super.onKeyUp(keyCode, event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mCommon.onKeyDown(keyCode, event);
	}

	public boolean superonKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	public View findFocus()
	{
		mCommon.findFocus();
		return super.findFocus();
	}

	/**
	 * Painting goes through onPaintCallback; the OpenGL calls find no GL here.
	 */
	public boolean OpenGL_CreateBuffers()
	{
		return false;
	}

	public boolean OpenGL_DeleteBuffers()
	{
		return false;
	}

	public boolean OpenGL_CreateSurface(int displayID, int width, int height, boolean onScreen)
	{
		return false;
	}

	public void OpenGL_DeleteSurface(int displayID)
	{
	}

	public void OpenGL_ChangeHWDisplay(int displayID)
	{
	}

	public void OpenGL_SwapBuffers(int displayID)
	{
	}

	public boolean BeginPaint()
	{
		return isSurfaceValidAndActive();
	}

	public void EndPaint()
	{
	}

	public boolean isSurfaceValid()
	{
		return mFrame != null && isAttachedToWindow();
	}

	public boolean isSurfaceValidAndActive()
	{
		return isSurfaceValid() && mCommon.paintTaskActive;
	}

	public void onPause()
	{
		onPause(0);
	}

	public void onPause(int flags)
	{
		DebugLogger.D4(logname, "onPause " + flags);
	}

	public void onResume()
	{
		onResume(0);
	}

	public void onResume(int flags)
	{
		DebugLogger.D4(logname, "onResume " + flags);
	}

	public int get_Width()
	{
		return getWidth();
	}

	public int get_Height()
	{
		return getHeight();
	}
}
