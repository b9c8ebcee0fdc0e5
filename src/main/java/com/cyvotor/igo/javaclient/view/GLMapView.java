/*
 * Hosts a map view whose OpenGL ES 2 drawing is driven from outside rather than by GLSurfaceView's
 * render loop: the renderer callbacks are empty, and the OpenGL_* and BeginPaint/EndPaint methods
 * build an EGL display and context on demand. They keep EGL surfaces in a map keyed by display ID,
 * switch which one is current, and swap or read them back. Surface, touch and key events are
 * forwarded to CommonMapView, whose paintTaskActive flag gates painting. OpenGL_CreateBuffers must
 * succeed before OpenGL_CreateSurface, because surface creation uses the EGL display and config it
 * sets up. Offscreen surfaces are copied into a direct buffer by the native GrabSurfaceFast and
 * handed to an OffscreenPresentListener.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("deprecation")
public class GLMapView
	extends GLSurfaceView
	implements IMapView
{
	private final static String logname = "GLMapView";
	
	/**
	 * Gates the test drawing hooks; while false, stepTest and drawTest return at once.
	 */
	private static final boolean bDrawTest = false;

	/**
	 * Receives the forwarded surface, touch, key and focus events, and holds the paintTaskActive
	 * flag read by the surface validity checks.
	 */
	private CommonMapView mCommon;

	/**
	 * Config attributes read back by dumpGLInfo; paired by index with attribsToQueryNames, so both
	 * arrays must keep the same order and length (21 entries).
	 */
	private static final int[] attribsToQuery = { EGL10.EGL_RENDER_BUFFER, EGL10.EGL_LEVEL,
			EGL10.EGL_SURFACE_TYPE,
			EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE,
			EGL10.EGL_BUFFER_SIZE, EGL10.EGL_CONFIG_CAVEAT,
			EGL10.EGL_CONFIG_ID,
			EGL10.EGL_DEPTH_SIZE,
			EGL10.EGL_NATIVE_RENDERABLE,
			EGL10.EGL_NATIVE_VISUAL_TYPE,
			EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SAMPLES, EGL10.EGL_STENCIL_SIZE,
			EGL10.EGL_RENDERABLE_TYPE,
			EGL10.EGL_TRANSPARENT_TYPE, EGL10.EGL_TRANSPARENT_RED_VALUE,
			EGL10.EGL_TRANSPARENT_GREEN_VALUE, EGL10.EGL_TRANSPARENT_BLUE_VALUE };

	private static final String[] attribsToQueryNames = { "EGL_RENDER_BUFFER", "EGL_LEVEL", "EGL_SURFACE_TYPE",
			"EGL_RED_SIZE", "EGL_GREEN_SIZE", "EGL_BLUE_SIZE", "EGL_ALPHA_SIZE", "EGL_BUFFER_SIZE",
			"EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID",
			"EGL_DEPTH_SIZE",
			"EGL_NATIVE_RENDERABLE",
			"EGL_NATIVE_VISUAL_TYPE",
			"EGL_SAMPLE_BUFFERS", "EGL_SAMPLES", "EGL_STENCIL_SIZE",
			"EGL_RENDERABLE_TYPE",
			"EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE" };

	private Renderer mRenderer;

	/**
	 * Counts EndPaint calls since the last OpenGL_DeleteBuffers; the first-frame event fires when
	 * it reaches 2.
	 */
	private int frameCount = 0;

	/**
	 * Receives offscreen surface pixels from swapBuffers; while null, swapping an offscreen
	 * surface does nothing.
	 */
	private OffscreenPresentListener mOffscreenPresentListener = null;

	public GLMapView(Context context)
	{
		super(context);
		init();
	}

	public GLMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public void setOffscreenPresentListener(OffscreenPresentListener listener)
	{
		mOffscreenPresentListener = listener;
	}

	public CommonMapView getCommonInterface()
	{
		return mCommon;
	}

	public View asView()
	{
		return this;
	}

	/**
	 * Super is not called in these three callbacks, so GLSurfaceView's own surface handling does
	 * not run; each event goes to mCommon with a trailing 0 argument.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		mCommon.surfaceChanged(holder, format, width, height, 0);
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		mCommon.surfaceCreated(holder, 0);
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mCommon.surfaceDestroyed(holder, 0);
	}

	/**
	 * Only logs; painting here goes through BeginPaint, EndPaint and OpenGL_SwapBuffers instead.
	 */
	public void onPaintCallback(int paintX, int paintY, int paintWidth, int paintHeight, int paintFlags, int paintMode)
	{
		DebugLogger.D2(logname, "onPaintCallback: should not be called");
	}

	/**
	 * Builds the EGL context through the renderer; an interrupt is swallowed and reported as
	 * false.
	 */
	public boolean OpenGL_CreateBuffers()
	{
		DebugLogger.D3(logname, "OpenGL_CreateBuffers");

		boolean result = false;
		if(mRenderer != null) {
			try {
                result = mRenderer.createContext(mCommon.getSurfaceHolder());
            } catch (InterruptedException e) {}
        }
        return result;
    }

    /**
     * Returns true only when the paint task is active, the holder's surface is valid and GL is
     * initialised; it binds nothing, since the current surface is chosen by
     * OpenGL_ChangeHWDisplay.
     */
    public boolean BeginPaint()
    {
		boolean result = false;

        if(mRenderer == null)
        	DebugLogger.D2(logname,"No renderer present");
        else
        {
            try {
                result = mRenderer.my_beginPaint(mCommon.getSurfaceHolder());
            } catch (InterruptedException e) {}
        }

        return result;
    }

    /**
     * The first-frame event is sent on exactly the second EndPaint after a reset and not again
     * until OpenGL_DeleteBuffers zeroes the counter; exceptions are logged, not rethrown.
     */
    public void EndPaint()
    {
        try {
            if(mRenderer == null)
				DebugLogger.D2(logname,"No renderer present");
            else
            {
                mRenderer.my_endPaint(mCommon.getSurfaceHolder());
                frameCount ++;
                if(frameCount == 2)
                    NNG.SendFirstFrameEvent();
            }
        }
        catch(Exception e)
        {
			DebugLogger.D2(logname,"Exception in GLMapView.EndPaint: " + e.getMessage(), e);
        }
    }

    /**
     * Resetting frameCount here lets the next context send its first-frame event again.
     */
    public boolean OpenGL_DeleteBuffers()
    {
		boolean result = false;

		DebugLogger.D4(logname,"OpenGL_DeleteBuffers");

        if(mRenderer != null)
        {
			mRenderer.deinitGL();
            frameCount = 0;
			result = true;
        }
        return result;
    }

	/**
	 * Returns false when there is no renderer or the display ID is already in use.
	 */
	public boolean OpenGL_CreateSurface(int displayID, int width, int height, boolean onScreen)
	{
		DebugLogger.D3(logname, "OpenGL_CreateSurface");
		return (null==mRenderer)? false:
			mRenderer.createSurface(displayID, width, height, onScreen);
	}

	public void OpenGL_DeleteSurface(int displayID)
	{
		DebugLogger.D3(logname, "OpenGL_DeleteSurface");
		if (null != mRenderer)
			mRenderer.deleteSurface(displayID);
	}
	
	public void OpenGL_ChangeHWDisplay(int displayID)
	{
		if (null != mRenderer)
			mRenderer.changeHWDisplay(displayID);
	}

	/**
	 * On-screen surfaces are swapped by EGL, while off-screen ones are read back for the listener;
	 * see Renderer.swapBuffers.
	 */
	public void OpenGL_SwapBuffers(int displayID)
	{
		if (null != mRenderer)
			mRenderer.swapBuffers(displayID);
	}

	/**
	 * True only when a renderer exists, the holder has a surface, that surface is valid and the
	 * paint task is active.
	 */
	public boolean isSurfaceValid()
	{
		boolean result = false;
		if (null != mRenderer)
		{
			SurfaceHolder holder = mCommon.getSurfaceHolder();
			if(holder != null)
			{
				Surface surface = holder.getSurface();
				result = (surface != null&&surface.isValid() && mCommon.paintTaskActive);
			}
		}
		return result;
	}

	public boolean isSurfaceValidAndActive()
	{
		return isSurfaceValid() && mCommon.paintTaskActive;
	}

	/**
	 * setEGLContextClientVersion must come before setRenderer, which GLSurfaceView requires; with
	 * RENDERMODE_WHEN_DIRTY and an empty onDrawFrame, GLSurfaceView's thread draws nothing, and
	 * the context used for drawing is the one Renderer builds itself.
	 */
	private synchronized void init()
	{
		setEGLContextClientVersion(2);
		mCommon = new CommonMapView(this);
		mCommon.init();
		mRenderer = new Renderer();
		setRenderer(mRenderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public void onPause()
	{
		onPause(0);
	}

	/**
	 * Only flags == 0 reaches GLSurfaceView.onPause; any other value just logs.
	 */
	public void onPause(int flags)
	{
		DebugLogger.D4(logname,"onPause");
		if (0==flags)
			super.onPause();
	}

	public void onResume()
	{
		onResume(0);
	}

	/**
	 * Mirrors onPause(int): only flags == 0 resumes GLSurfaceView.
	 */
	public void onResume(int flags)
	{
		DebugLogger.D4(logname,"onResume");
		if (0==flags)
			super.onResume();
	}
	
	@Override
	protected synchronized void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		mCommon.onDetachedFromWindow();
    }
	
	/**
	 * The result from super is ignored; mCommon alone decides whether the event is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		return mCommon.onTouchEvent(event);
	}

	/**
	 * Key events go to mCommon; superonKeyUp and superonKeyDown give callers the default View
	 * handling that this override bypasses.
	 */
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

	/**
	 * Identity mapping: returns the same coordinates in a new PointF.
	 */
	public PointF mapMousePoints(float initialX, float initialY)
	{
		return new PointF(initialX, initialY);
	}

	public int get_Width()
	{
		return getWidth();
	}

	public int get_Height()
	{
		return getHeight();
	}

	/**
	 * Notifies mCommon first, then returns the focus that View itself reports.
	 */
	public View findFocus()
	{
		mCommon.findFocus();
		return super.findFocus();
	}

    /**
     * swapBuffers uses its boolean result to decide whether to notify the offscreen listener with
     * the surface's screen buffer.
     */
    private static native boolean GrabSurfaceFast(int displayID, ByteBuffer dest);

	/**
	 * Implements GLSurfaceView.Renderer only nominally, since all three callbacks are empty; it
	 * owns its own EGL display, config, context and surfaces, driven by the outer class's OpenGL_*
	 * methods.
	 */
	class Renderer
		implements GLSurfaceView.Renderer
	{
		private static final String logname = "GLMapView.Renderer";
		
		/**
		 * Attribute keys put into the context and config attribute lists in initGL.
		 */
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		private static final int EGL_RECORDABLE_ANDROID = 0x3142;
		
        private EGL10 egl;
        private EGLDisplay eglDisplay;
        private EGLConfig eglConfig;
        private EGLContext eglContext;
        private GL10 gl;

        private ByteBuffer mColorArray;
        private ShortBuffer mVertexArray;

        /**
         * Set true only at the very end of a successful initGL and cleared by deinitGL;
         * makeCurrentGL and my_beginPaint refuse to work while it is false.
         */
        private boolean inited = false;

        /**
         * Maps display ID to its SurfaceData, with at most one entry per ID because createSurface
         * rejects duplicates.
         */
        private Map<Integer, SurfaceData> mSurfaceMap = null;
        private static final int INVALID_SURFACE_ID = -1;
        /**
         * ID of the surface last made current, or INVALID_SURFACE_ID (-1) after construction or
         * deinitGL.
         */
        private int mCurrentSurfaceID;

        /**
         * Returns null for an unknown ID; getSurface and getCurrentSurface pass that through as a
         * null EGLSurface.
         */
        public SurfaceData getSurfaceData(int displayID){
        	return mSurfaceMap.get(displayID);
        }

        public EGLSurface getSurface(int displayID){
        	SurfaceData sd = getSurfaceData(displayID);
            return (null==sd)? null : sd.mEGLSurface;
        }

        public EGLSurface getCurrentSurface(){
        	return getSurface(mCurrentSurfaceID);
        }
        
        Renderer()
        {
			mSurfaceMap = new HashMap<Integer, SurfaceData>();
			mCurrentSurfaceID = INVALID_SURFACE_ID;
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
		}

		@Override
		public void onDrawFrame(GL10 gl)
		{
        }

        /**
         * Validity is checked through the outer isSurfaceValid, which reads mCommon's holder,
         * rather than through the holder argument; initTest runs only after GL init succeeded.
         */
        public boolean createContext(SurfaceHolder holder) throws InterruptedException
        {
        	DebugLogger.D3(logname,"createContext BEGIN");
        	boolean result = false;
        	
        	if (!isSurfaceValid())
        	{
        		DebugLogger.D2(logname,"createContext failed - there is no valid surface");
        	}
        	else
        	{
        		if(egl == null)
        			egl = (EGL10)EGLContext.getEGL();
        		if(tryInitGL())
        		{
                    initTest(gl);
        			result = true;
        		}
        	}
        	return result;
		}

        /**
         * Any exception from initGL counts as failure, and on failure deinitGL releases whatever
         * was already set up, such as an initialised display or a created context.
         */
        private boolean tryInitGL()
		{
        	DebugLogger.D3(logname,"tryInitGL:");
			boolean success = false;
			try {
				success = initGL();
			}
			catch(Exception e)
			{
				DebugLogger.D1(logname, "Exception during initGL:", e);
				e.printStackTrace();
				success = false;
			}
			if (success){
				DebugLogger.D2(logname,"tryInitGL succeed.");
				return true;
			}
			else
			{
				DebugLogger.D2(logname,"tryInitGL failed.");
				deinitGL();
				DebugLogger.D5(logname,"tryInitGL END");
				return false;
			}
		}

        public boolean my_beginPaint(SurfaceHolder holder) throws InterruptedException
        {
			boolean result = false;
        	if (!GLMapView.this.mCommon.paintTaskActive || holder.getSurface()==null || !holder.getSurface().isValid())
        		DebugLogger.D2(logname,"my_beginPaint inactive/invalid");
        	else {
        		if (inited && egl != null){
        			result = true;
        		}
            	else
        			DebugLogger.D2(logname,"my_beginPaint GL not inited");
        	}

			return result;
		}

		public void testPaint()
		{
			drawTest(gl);
		}

		/**
		 * Only logs an inactive or invalid surface; presenting a frame is left to swapBuffers.
		 */
		public void my_endPaint(SurfaceHolder holder)
		{
			if (!GLMapView.this.mCommon.paintTaskActive || holder.getSurface()==null || !holder.getSurface().isValid()){
				DebugLogger.D2(logname,"my_endPaint inactive/invalid");
			}
		}

		/**
		 * glGetError returns one queued error flag per call, so this logs at most one error and
		 * leaves any others queued.
		 */
		private void GL_Error()
		{
			int number = gl.glGetError();
			if (number != GL10.GL_NO_ERROR)
			{
				String message;
				switch (number)
				{
				case GL10.GL_INVALID_ENUM:
					message = "GL_INVALID_ENUM";
					break;
				case GL10.GL_INVALID_VALUE:
					message = "GL_INVALID_VALUE";
					break;
				case GL10.GL_INVALID_OPERATION:
					message = "GL_INVALID_OPERATION";
					break;
				default:
					message = String.format("GL error code: 0x%x", number);
					break;
				}
				DebugLogger.D2(logname,message);
			}
		}

		/**
		 * Called straight after each EGL call, so a logged error belongs to the call just made;
		 * eglGetError also resets the error to EGL_SUCCESS.
		 */
		private void EGL_Error()
		{
			int number = egl.eglGetError();
			if (number != EGL10.EGL_SUCCESS)
				{
					String message;
					switch(number)
					{
					case EGL10.EGL_NOT_INITIALIZED:
							message = "EGL_NOT_INITIALIZED";
							break;
					case EGL10.EGL_BAD_ACCESS:
						message = "EGL_BAD_ACCESS";
						break;
					case EGL10.EGL_BAD_ALLOC:
						message = "EGL_BAD_ALLOC";
						break;
					case EGL10.EGL_BAD_ATTRIBUTE:
						message = "EGL_BAD_ATTRIBUTE";
						break;
					case EGL10.EGL_BAD_CONTEXT:
						message = "EGL_BAD_CONTEXT";
						break;
					case EGL10.EGL_BAD_CONFIG:
						message = "EGL_BAD_CONFIG";
						break;
					case EGL10.EGL_BAD_CURRENT_SURFACE:
						message = "EGL_BAD_CURRENT_SURFACE";
						break;
					case EGL10.EGL_BAD_DISPLAY:
						message = "EGL_BAD_DISPLAY";
						break;
					case EGL10.EGL_BAD_SURFACE:
						message = "EGL_BAD_SURFACE";
						break;
					case EGL10.EGL_BAD_MATCH:
						message = "EGL_BAD_MATCH";
						break;
					case EGL10.EGL_BAD_PARAMETER:
						message = "EGL_BAD_PARAMETER";
						break;
					case EGL10.EGL_BAD_NATIVE_PIXMAP:
						message = "EGL_BAD_NATIVE_PIXMAP";
						break;
					case EGL10.EGL_BAD_NATIVE_WINDOW:
						message = "EGL_BAD_NATIVE_WINDOW";
						break;
					default:
						message = String.format("unknown EGL error:0x%x", number);
						break;
					}
					DebugLogger.D2(logname,message);
			}

		}

		/**
		 * eglChooseConfig fills at most configs.length (100) entries and writes the match count to
		 * numConfig[0]; both a failed call and zero matches give false.
		 */
		private boolean tryGetEGLConfig(int attribs[],EGLConfig configs[], int numConfig[])
		{
	        if (!egl.eglChooseConfig(eglDisplay, attribs, configs, configs.length, numConfig))
	        {
	            DebugLogger.D2(logname,"initGL: No config present.");
	            return false; // No matching config found
	        }
	        else
	        {
				DebugLogger.D3(logname,"initGL:" + numConfig[0] + " config(s) present.");
	        	if (numConfig[0] <= 0)
	        		return false; 
	        }
			return true;
		}

		/**
		 * On-screen surfaces are window surfaces on mCommon's holder; off-screen ones are pbuffers
		 * of width by height. For example, creating ID 0 on screen and then ID 1 off screen leaves
		 * ID 0 current, so changeHWDisplay(1) is needed before drawing into 1.
		 */
		boolean createSurface(int displayID, int width, int height, boolean onScreen)
		{
			boolean result = false;
			
			DebugLogger.D3(logname,"createSurface: id=" + displayID
									+ " width=" + width + " height=" + height
									+ " onscreen=" + onScreen);

			//don't allow to create again surface with the same ID
			boolean isDuplicate = (getSurfaceData(displayID) != null);
			if (isDuplicate){
				DebugLogger.D3(logname,"createSurface: surface with id=" + displayID + " already exists!");
			} else {
				EGLSurface eglSurface = null;
				//create surface according to onScreen
				if (onScreen)
					eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, GLMapView.this.mCommon.getSurfaceHolder(), null);
				else { //offscreen
					int surfaceAttrs[] = {EGL10.EGL_WIDTH, width,
							EGL10.EGL_HEIGHT, height,
							EGL10.EGL_NONE};
					eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttrs);
				}
		        EGL_Error();

				if (eglSurface.equals(EGL10.EGL_NO_SURFACE)){
					DebugLogger.D3(logname,"createSurface: eglCreateWindowSurface returned EGL_NO_SURFACE!");
				} else {
					// the first created surface becomes the current one
					if (mSurfaceMap.isEmpty()){
						makeCurrentGL(eglSurface);
						mCurrentSurfaceID = displayID;
						dumpGLInfo();	//log GL info into log console
					}
					// Every new surface is stored, whether or not it was made current.
					mSurfaceMap.put(displayID, new SurfaceData(width, height, onScreen, eglSurface));
					result = true;
				}
			}
			return result;
		}

		/**
		 * deinitSurface unbinds the context before destroying the surface, so after deleting any
		 * surface, even a non-current one, nothing is current until changeHWDisplay runs;
		 * mCurrentSurfaceID is left unchanged here.
		 */
		void deleteSurface(int displayID)
		{
			DebugLogger.D3(logname,"deleteSurface: id=" + displayID);
			SurfaceData sd = mSurfaceMap.remove(displayID);
			if (null != sd){
				deinitSurface(sd.mEGLSurface);	//deinit surface deletes it
			} else {
				DebugLogger.D2(logname,"deleteSurface: invalid surface ID: " + displayID);
			}
		}

		/**
		 * Binds the context to the surface registered under displayID and records it as current;
		 * an unknown ID only logs.
		 */
		void changeHWDisplay(int displayID)
		{
			EGLSurface es = getSurface(displayID);
			if (null != es){
				makeCurrentGL(es);
				mCurrentSurfaceID = displayID;
			} else {
				DebugLogger.D2(logname,"changeHWDisplay: no surface with ID: " + displayID);
			}
		}

		/**
		 * On-screen surfaces are presented with eglSwapBuffers. Off-screen ones are grabbed into
		 * their own mScreenBuffer and passed to the listener only if the grab succeeds; with no
		 * listener set, an off-screen swap does nothing.
		 */
		void swapBuffers(int displayID) {
			SurfaceData surfaceData = getSurfaceData(displayID);
			if (null != surfaceData)
			{
				if (surfaceData.mOnScreen)
				{
					if (null != surfaceData.mEGLSurface){
						egl.eglSwapBuffers(eglDisplay, surfaceData.mEGLSurface);
						EGL_Error();
					} else {
						DebugLogger.D2(logname,"swapBuffers: no surface with ID: " + displayID);
					}
				}
				else if (GLMapView.this.mOffscreenPresentListener != null)
				{
					if (GrabSurfaceFast(displayID, surfaceData.mScreenBuffer))
						GLMapView.this.mOffscreenPresentListener.onEndPaint(displayID, surfaceData);
					else{
						DebugLogger.D2(logname,"swapBuffers: grab surface failed! Display id: " + displayID);
					}
				}
			} else {
				DebugLogger.D2(logname,"swapBuffers: no surface data for id: " + displayID);
			}
		}

        /**
         * Returns at once when already inited. Otherwise it gets and initialises the default
         * display, picks a config from four attribute sets tried from strictest to loosest, then
         * creates an ES 2 context. For example, a device with no multisampled configs fails set 0
         * and matches set 1.
         */
        private boolean initGL()
		{
			DebugLogger.D3(logname,"initGL");
			if (inited)
				return true;
			else
			{
				this.egl = (EGL10) EGLContext.getEGL();

				this.eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				EGL_Error();
				if (eglDisplay.equals(EGL10.EGL_NO_DISPLAY))
				{
					DebugLogger.D2(logname,"initGL: eglGetDisplay returned EGL_NO_DISPLAY!");
					return false;
				}

				int version[] = new int[2];
				egl.eglInitialize(eglDisplay, version);
				EGL_Error();
				DebugLogger.D3(logname,"EGL: ver = " + version[0] + "." + version[1]);

				// Read from the "android" section under key "egl_recordable", defaulting to false.
				boolean useRecordableSurface = Config.getBool("android", "egl_recordable", false);
				// 1 requires a recordable config, and EGL_DONT_CARE leaves the attribute
				// unconstrained.
				int EGL_RECORDABLE_ATTRIBUTE_VALUE = (useRecordableSurface)? 1:EGL10.EGL_DONT_CARE;
				// The surface type mask requires window support, plus pbuffer support when a
				// recordable surface is requested.
				int EGL_SURFACE_NON_OGL_ATTRIBUTE_VALUE = (useRecordableSurface)? EGL10.EGL_WINDOW_BIT|EGL10.EGL_PBUFFER_BIT:EGL10.EGL_WINDOW_BIT;

				// config sets tried in order; EGL_RENDERABLE_TYPE 4 = EGL_OPENGL_ES2_BIT
				int attribs[][] =
				{
					{
						EGL10.EGL_DEPTH_SIZE, 16,
						EGL10.EGL_SURFACE_TYPE, EGL_SURFACE_NON_OGL_ATTRIBUTE_VALUE,
						EGL10.EGL_SAMPLE_BUFFERS, 1,
						EGL10.EGL_SAMPLES, 4,
						EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_STENCIL_SIZE, 8,
						EGL10.EGL_RENDERABLE_TYPE, 4,
						EGL_RECORDABLE_ANDROID, EGL_RECORDABLE_ATTRIBUTE_VALUE,
						EGL10.EGL_NONE
					},
					{
					    EGL10.EGL_DEPTH_SIZE, 16,
						EGL10.EGL_SURFACE_TYPE, EGL_SURFACE_NON_OGL_ATTRIBUTE_VALUE,
					    EGL10.EGL_RED_SIZE, 8,
					    EGL10.EGL_GREEN_SIZE, 8,
					    EGL10.EGL_BLUE_SIZE, 8,
					    EGL10.EGL_STENCIL_SIZE, 8,
						EGL10.EGL_RENDERABLE_TYPE, 4,
						EGL_RECORDABLE_ANDROID, EGL_RECORDABLE_ATTRIBUTE_VALUE,
					    EGL10.EGL_NONE
				    },
					{
						EGL10.EGL_DEPTH_SIZE, 16,
						EGL10.EGL_SURFACE_TYPE, EGL_SURFACE_NON_OGL_ATTRIBUTE_VALUE,
						EGL10.EGL_SAMPLE_BUFFERS, 1,
						EGL10.EGL_SAMPLES, 4,
						EGL10.EGL_RED_SIZE, 4,
						EGL10.EGL_GREEN_SIZE, 4,
						EGL10.EGL_BLUE_SIZE, 4,
						EGL10.EGL_RENDERABLE_TYPE, 4,
						EGL_RECORDABLE_ANDROID, EGL_RECORDABLE_ATTRIBUTE_VALUE,
						EGL10.EGL_NONE
					},
					{
						EGL10.EGL_DEPTH_SIZE, 16,
						EGL10.EGL_SURFACE_TYPE, EGL_SURFACE_NON_OGL_ATTRIBUTE_VALUE,
						EGL10.EGL_RED_SIZE, 4,
						EGL10.EGL_GREEN_SIZE, 4,
						EGL10.EGL_BLUE_SIZE, 4,
						EGL10.EGL_RENDERABLE_TYPE, 4,
						EGL_RECORDABLE_ANDROID, EGL_RECORDABLE_ATTRIBUTE_VALUE,
						EGL10.EGL_NONE
					}
				};

				// Holds the matches for the first attribute set that succeeds; later sets are not
				// tried once one matches.
				EGLConfig[] configs = new EGLConfig[100];

				int numConfig[] = new int[1];
				boolean configFound = false;
				for(int c=0; !configFound && (c < attribs.length); c++)
				{
					if(tryGetEGLConfig(attribs[c], configs, numConfig))
						configFound = true;
					else
						DebugLogger.D2(logname,"No proper EGL config present! (ConfigSet " + c + ")");
				}

				if(!configFound)
				{
					DebugLogger.D2(logname,"No proper EGL config present!");
					return false; // No matching config found
				}

				// create a context with OpenGL ES 2.0 support, trying the matching configs in order
				int[] contextAttribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

				// tryGetEGLConfig guarantees numConfig[0] >= 1, so eglContext is assigned at least
				// once; the first config that yields a context is kept in eglConfig, and if none
				// does, eglContext stays EGL_NO_CONTEXT from the last try.
				for(int i=0; i<numConfig[0]; i++)
				{
					eglConfig = configs[i];
					eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
					EGL_Error();

					if (!eglContext.equals(EGL10.EGL_NO_CONTEXT))
						break;
				}
				if (eglContext.equals(EGL10.EGL_NO_CONTEXT))
				{
					DebugLogger.D2(logname,"initGL: eglCreateContext returned EGL_NO_CONTEXT!");
					return false;
				}

				// inited is set only after everything else has succeeded, so any early return
				// leaves it false for tryInitGL's cleanup.
				gl = (GL10) eglContext.getGL();
				EGL_Error();
				inited = true;
			}
			return true;
        }

		/**
		 * Needs a current context, which is why createSurface calls it right after makeCurrentGL;
		 * config attributes are logged from the last index down to 0, and the viewport is then
		 * reset to the view size.
		 */
		private void dumpGLInfo()
		{
			DebugLogger.D3(logname,"initGl D " + eglDisplay + " S " + getCurrentSurface() + " C " + eglContext);

			DebugLogger.D3(logname,"initGL: VENDOR = " + gl.glGetString(GL10.GL_VENDOR));
			DebugLogger.D3(logname,"initGL: RENDERER = " + gl.glGetString(GL10.GL_RENDERER));
			DebugLogger.D3(logname,"initGL: VERSION = " + gl.glGetString(GL10.GL_VERSION));
			DebugLogger.D3(logname,"initGL: EXTENSIONS = " + gl.glGetString(GL10.GL_EXTENSIONS));

			IntBuffer buffer = IntBuffer.allocate(1);
			gl.glGetIntegerv(GL10.GL_RED_BITS, buffer);
			DebugLogger.D3(logname,"initGL: RED_BITS = " + buffer.get(0));
			gl.glGetIntegerv(GL10.GL_GREEN_BITS, buffer);
			DebugLogger.D3(logname,"initGL: GREEN_BITS = " + buffer.get(0));
			gl.glGetIntegerv(GL10.GL_BLUE_BITS, buffer);
			DebugLogger.D3(logname,"initGL: BLUE_BITS = " + buffer.get(0));
			gl.glGetIntegerv(GL10.GL_ALPHA_BITS, buffer);
			DebugLogger.D3(logname,"initGL: ALPHA_BITS = " + buffer.get(0));
			gl.glGetIntegerv(GL10.GL_DEPTH_BITS, buffer);
			DebugLogger.D3(logname,"initGL: DEPTH_BITS = " + buffer.get(0));
			gl.glGetIntegerv(GL10.GL_STENCIL_BITS, buffer);
			DebugLogger.D3(logname,"initGL: STENCIL_BITS = " + buffer.get(0));

			int i = attribsToQuery.length - 1;
			while (i >= 0)
			{
				int val[] = new int[1];
				if (egl.eglGetConfigAttrib(eglDisplay, eglConfig, attribsToQuery[i], val))
					DebugLogger.D3(logname,"initGL: " + attribsToQueryNames[i] + " = " + val[0]);
				else
					DebugLogger.D3(logname,"initGL: " + attribsToQueryNames[i] + " N/A ");
				--i;
			}

			gl.glViewport(0, 0, getWidth(), getHeight());
		}

		/**
		 * A no-op before initGL. It binds the surface for both drawing and reading, refreshes gl,
		 * and sets the viewport from the view's getWidth/getHeight rather than from the surface's
		 * stored size.
		 */
		private void makeCurrentGL(EGLSurface surface){
			if(!inited){
				DebugLogger.D2(logname,"makecurrent called without an initGL");
				return;
			}
			egl.eglMakeCurrent(eglDisplay, surface, surface, eglContext);
			EGL_Error();

			gl = (GL10) eglContext.getGL();
			gl.glViewport(0, 0, getWidth(), getHeight());
		}

		/**
		 * Unbinds surface and context from the current thread; skipped when no display has been
		 * obtained.
		 */
		public void releaseContext()
		{
			if (null != eglDisplay)
			{
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				EGL_Error();
			}
		}

		/**
		 * Unbinds everything first so the surface is not current when eglDestroySurface runs; a
		 * null surface does nothing.
		 */
		public void deinitSurface(EGLSurface surface)
		{
			DebugLogger.D5(logname,"deinitSurface");
			if(surface != null)
			{
				DebugLogger.D5(logname,"DeinitSurface:eglMakeCurrent");
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				EGL_Error();
				DebugLogger.D4(logname,"deinitSurface:eglDestroySurface");
				egl.eglDestroySurface(eglDisplay, surface);
				EGL_Error();
			}
		}

		/**
		 * The order is unbind, destroy the context, then terminate the display; each step checks
		 * for null or the EGL "no" value, so it also works after a partial initGL. Nulling the
		 * fields makes the next initGL start from scratch.
		 */
		public void deinitGL()
		{
			DebugLogger.D4(logname,"deinitGL");

			deinitTest();
			inited = false;
			if (null != eglDisplay && !eglDisplay.equals(EGL10.EGL_NO_DISPLAY))
			{
				if(eglContext != null && !eglContext.equals(EGL10.EGL_NO_CONTEXT))
					{
						DebugLogger.D4(logname,"deinitContext:eglDestroyContext");
						releaseContext();

						egl.eglDestroyContext(eglDisplay, eglContext);
						EGL_Error();
					}
				DebugLogger.D4(logname,"deinitContext:eglTerminate");
				egl.eglTerminate(eglDisplay);
			}
			gl = null;
            egl = null;
            eglDisplay = null;
            eglConfig = null;
            eglContext = null;

			mCurrentSurfaceID = INVALID_SURFACE_ID;
		}

		/**
		 * Set once by initTest after a successful context creation; deinitTest returns early while
		 * it is false.
		 */
		private boolean mTestInited = false;

		private void initTest(GL10 gl)
		{
			if (!mTestInited)
			{
				mTestInited = true;
			}
		}

		private void deinitTest()
		{
			if (!mTestInited)
				return;
		}

		/**
		 * Converts an int to 16.16 fixed point by shifting left 16 bits, e.g. 3 becomes 196608.
		 */
		private int FixedFromInt(int a)
		{
			return (a << 16);
		}

		public void stepTest()
		{
			if (!bDrawTest)
				return;
		}

		private int mRotation = 0;

		private void drawTest(GL10 gl)
		{
			if (!bDrawTest)
				return;
		}
	}

	/**
	 * Called from swapBuffers only after GrabSurfaceFast succeeded, so surfaceData.mScreenBuffer
	 * holds that display's pixels.
	 */
	public interface OffscreenPresentListener {
		void onEndPaint(int displayId, SurfaceData surfaceData);
	}

	/**
	 * On-screen entries carry no pixel buffer. Off-screen ones get a direct buffer of 4 bytes per
	 * pixel in native byte order, e.g. 800x480 gives 1,536,000 bytes.
	 */
	public class SurfaceData
	{
		SurfaceData(int width, int height, boolean onScreen, EGLSurface eglSurface){
			this.mWidth = width;
			this.mHeight = height;
			this.mOnScreen = onScreen;
			this.mEGLSurface = eglSurface;
			if (this.mOnScreen)
				mScreenBuffer = null;
			else {
				mScreenBuffer = ByteBuffer.allocateDirect(this.mWidth*this.mHeight*4);
				mScreenBuffer.order(ByteOrder.nativeOrder());
			}
		}
		public int mWidth, mHeight;
		public boolean mOnScreen;
		public EGLSurface mEGLSurface;
		public ByteBuffer mScreenBuffer;
	}

}
