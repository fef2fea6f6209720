/*
 * Hosts an OpenGL ES 2.0 surface: it chooses an RGB565 config with 16-bit depth and 8-bit stencil,
 * installs a MabRenderer and hands touches to MabInput. Lifecycle, focus, network, back-press,
 * screenshot and free-form message events arrive on the UI thread. Each is wrapped in a Runnable
 * and queued to the GL render thread, so the renderer handles them in order with its drawing.
 * CleanUp alone blocks the caller until the render thread has run the renderer's cleanup. Each
 * forwarding method skips queueing while mRenderer is null.
 */
package com.galvarex;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class MabGLSurfaceView extends GLSurfaceView {
	MabRenderer mRenderer;
	MabInput mInput;
	/**
	 * Public flag; while false, onTouchEvent returns false without forwarding.
	 */
	public boolean validated = true;
	
	public MabGLSurfaceView(Context context) {
		super(context);
		
        // The client version and config chooser must be set before setRenderer, which
        // GLSurfaceView requires.
        setEGLContextClientVersion(2);
		setEGLConfigChooser(new MabGLConfigChooser());

		// Looked up by reflection so that platforms without it are still supported
		try {
			Method preserve_context = null;
			
			for (Method method : getClass().getMethods()) {
				if (method.getName().equals("setPreserveEGLContextOnPause")) {
					preserve_context = method;
					break;
				}
			}
			
			if (preserve_context != null) {
				// Asks to keep the EGL context across pause where the method exists; any
				// reflection failure is ignored.
				preserve_context.invoke(this, true);
			}
		} catch (Exception e) {
		}

		mRenderer = new MabRenderer(context);
		// setRenderer starts the render thread, after which queueEvent can be used.
		setRenderer(mRenderer);
        
		mInput = new MabInput();
	}
	
	/**
	 * Blocks the calling thread until mRenderer.cleanUp has finished on the render thread.
	 */
	public void CleanUp() {
		if (mRenderer != null) {
			class CleanUp implements Runnable {
				public void run() {
					mRenderer.cleanUp();
					
					// this is the CleanUp instance, the same object the caller waits on.
					synchronized(this) {
						notifyAll();
					}
				}
			};

			Runnable clean_up = new CleanUp();

			try {
				MabLog.msg("Starting wait");

				// The lock is held before queueing, so the render thread's notify cannot come
				// before the wait.
				synchronized(clean_up) {
					queueEvent(clean_up);
					// wait releases the lock, letting the render thread enter its synchronized
					// block and notify.
					clean_up.wait();
				}

				MabLog.msg("Ending wait");
			} catch (InterruptedException e) {
				MabLog.err("Cleanup interrupted before finishing");
			}
		}
	}
	
	/**
	 * Returns false without queueing when there is no renderer; true only means the runnable was
	 * queued.
	 */
	public boolean runOnRenderThread(Runnable runnable) {
		if (mRenderer == null) {
			return false;
		}

		queueEvent(runnable);

		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (!validated) {
			return false;
		}
		
		// Touches go to MabInput on the UI thread, not through the render queue.
		if (mRenderer != null) {
			return mInput.onTouchEvent(evt);
		}
		
		return false;
	}
	
	public void onBackPressed() {
		if (mRenderer != null) {
			class OnBackPressed implements Runnable {
				public void run() {
					mRenderer.onBackPressed();
				}
			};
			
			queueEvent(new OnBackPressed());
		}
	}
	
	@Override
	public void onPause() {
		if (mRenderer != null) {
			class OnPause implements Runnable {
				public void run() {
					mRenderer.onPause();
				}
			}

			// The renderer's pause event is queued before super.onPause pauses the render thread.
			queueEvent(new OnPause());
			super.onPause();
		}
	}
	
	@Override
	public void onResume() {
		if (mRenderer != null) {
			class OnResume implements Runnable {
				public void run() {
					mRenderer.onResume();
				}
			}

			// The resume event is queued before super.onResume resumes the render thread.
			queueEvent(new OnResume());
			super.onResume();
		}
	}
	
	public void onStopped() {
		if (mRenderer != null) {
			class OnStopped implements Runnable {
				public void run() {
					mRenderer.onStopped();
				}
			}
			
			queueEvent(new OnStopped());
		}
	}
	
	public void onRestarted() {
		if (mRenderer != null) {
			class OnRestareted implements Runnable {
				public void run() {
					mRenderer.onRestarted();
				}
			}
			
			queueEvent(new OnRestareted());
		}
	}

	public void takeScreenshot(Rect pos, MabRenderer.ScreenshotListener listener) {
		if (mRenderer != null) {
			class TakeScreenshot implements Runnable {
				Rect pos;
				MabRenderer.ScreenshotListener listener;
				
				public TakeScreenshot(Rect pos, MabRenderer.ScreenshotListener listener) {
					this.pos = pos;
					this.listener = listener;
				}
				
				public void run() {
					mRenderer.takeScreenshot(pos, listener);
				}
			}
			
			queueEvent(new TakeScreenshot(pos, listener));
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean has_focus) {
		super.onWindowFocusChanged(has_focus);
		
		if (mRenderer != null) {
			// A final copy lets the local class capture the value.
			final boolean final_has_focus = has_focus;
			
			MabLog.msg("onWindowFocusChanged(" + final_has_focus + ")");
			
			class OnWindowFocusChanged implements Runnable {
				
				public void run() {
					mRenderer.onWindowFocusChanged(final_has_focus);
				}
			}
			
			queueEvent(new OnWindowFocusChanged());
		}
	}
	
	public void genericMessage(String message, int param) {
		if (mRenderer != null) {
			final String final_message = message;
			final int final_param = param;
			
			class GenericMessage implements Runnable {
				public void run() {
					mRenderer.genericMessage(final_message, final_param);
				}
			}
			
			queueEvent(new GenericMessage());
		}
	}
	
	public void onNetworkStateChanged(boolean connected) {
		if (mRenderer != null) {
			final boolean connected_copy = connected;
			
			// This local class named Runnable hides java.lang.Runnable in this method, hence the
			// fully qualified interface name.
			class Runnable implements java.lang.Runnable {

				public void run() {
					mRenderer.onNetworkStateChanged(connected_copy);			
				}
			}
			
			queueEvent(new Runnable());
		}
	}
	
	/**
	 * Among configs meeting the request, it prefers an exact 5/6/5/0 colour match with nonlinear
	 * depth encoding. Failing that, it takes the first exact colour match, then the first with
	 * enough depth and stencil.
	 */
	private class MabGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
	    private final int EGL_DEPTH_ENCODING_NV = 0x30E2;
	    private final int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;
	    
	    private final int RED_BITS = 5;
	    private final int GREEN_BITS = 6;
	    private final int BLUE_BITS = 5;
	    private final int ALPHA_BITS = 0;
	    private final int DEPTH_BITS = 16;
	    private final int STENCIL_BITS = 8;
	    
	    public MabGLConfigChooser() {
	    }

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] config_spec = new int[] {
					EGL10.EGL_RED_SIZE, RED_BITS,
					EGL10.EGL_GREEN_SIZE, GREEN_BITS,
					EGL10.EGL_BLUE_SIZE, BLUE_BITS,
					EGL10.EGL_ALPHA_SIZE, ALPHA_BITS,
					EGL10.EGL_DEPTH_SIZE, DEPTH_BITS,
					EGL10.EGL_STENCIL_SIZE, STENCIL_BITS,
					EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE
			};

			int[] num_config = new int[1];
			
            // The first call passes a null array only to learn how many configs match.
            if (!egl.eglChooseConfig(display, config_spec, null, 0, num_config)) {
                throw new IllegalArgumentException("eglChooseConfig failed");
            }
            
            int numConfigs = num_config[0];

            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            
            EGLConfig[] configs = new EGLConfig[numConfigs];
            
            if (!egl.eglChooseConfig(display, config_spec, configs, numConfigs, num_config)) {
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }
            
            EGLConfig config = null;
            EGLConfig fallback_config = null;
			
            for (EGLConfig current : configs) {
            	int depth = findConfigAttrib(egl, display, current, EGL10.EGL_DEPTH_SIZE, 0);
            	int stencil = findConfigAttrib(egl, display, current, EGL10.EGL_STENCIL_SIZE, 0);
            	
            	if (depth < DEPTH_BITS || stencil < STENCIL_BITS) {
            		continue;
            	}

            	// The first config with enough depth and stencil, whatever its colours, is kept as
            	// the last resort.
            	if (fallback_config == null) {
            		fallback_config = current;
            	}
            	
                int red = findConfigAttrib(egl, display, current, EGL10.EGL_RED_SIZE, 0);
            	int green = findConfigAttrib(egl, display, current, EGL10.EGL_GREEN_SIZE, 0);
            	int blue = findConfigAttrib(egl, display, current, EGL10.EGL_BLUE_SIZE, 0);
            	int alpha = findConfigAttrib(egl, display, current, EGL10.EGL_ALPHA_SIZE, 0);
            	
        		if (red != RED_BITS || green != GREEN_BITS || blue != BLUE_BITS || alpha != ALPHA_BITS) {
        			continue;
        		}
        		
        		int encoding = findConfigAttrib(egl, display, current, EGL_DEPTH_ENCODING_NV, 0);
        		
        		// A nonlinear-depth config wins at once and ends the search.
        		if (encoding == EGL_DEPTH_ENCODING_NONLINEAR_NV) {
        			MabLog.msg("Using nVidia EGL_DEPTH_ENCODING_NV");
        			config = current;
        			break;
        		}
        		
        		// Otherwise the first exact colour match is kept while the search continues.
        		if (config == null) {
        			config = current;
        		}
            }
            
            if (config == null) {
            	// Null only when no config had enough depth and stencil.
            	return fallback_config;
            }
            
            return config;
        }

        private int[] mValue = new int[1];
        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int default_value) {
        	// An attribute the query rejects yields default_value, which is 0 at every call here.
        	if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
        		return mValue[0];
            }
            
            return default_value;
        }
    }
}
