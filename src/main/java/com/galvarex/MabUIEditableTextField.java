/*
 * Shows a single-line text field over the activity's content layout for the native object named by
 * the thiz handle, and reports edits and keyboard actions back to it. Create builds the field on
 * the UI thread, then taps it after a short delay so the soft keyboard comes up. Remove takes the
 * field down again and hides the keyboard. Each user edit reaches nativeTextChanged on the render
 * thread with the text before and after it. SetText raises set_text so its own change is not
 * echoed back, and done, next, previous and loss of focus map to the other native calls.
 */
package com.galvarex;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MabUIEditableTextField implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    private RelativeLayout background = null;
    private MabEditText text_field = null;

    /**
     * Handle passed to every native call. Each queued callback reads it when it runs, so callbacks
     * that run after Destroy pass 0.
     */
    private long thiz = 0;
    private MabActivity activity = null;

    /**
     * Text before the latest change, set by beforeTextChanged and by SetText, and sent as the old
     * text to nativeTextChanged.
     */
    private String before_text;
    /**
     * Raised on the UI thread just before SetText's own replacement, so afterTextChanged skips
     * reporting that one change and lowers the flag again.
     */
    private boolean set_text;

    MabUIEditableTextField( long _thiz )
    {
        thiz = _thiz;
        activity = MabActivity.getInstance();
    }

    /**
     * The handle is cleared before the field is removed, so render-thread callbacks still queued
     * pass 0 rather than the old handle.
     */
    void Destroy()
    {
        thiz = 0;
        if( text_field != null )
        {
            Remove();
        }
    }

    @TargetApi( Build.VERSION_CODES.HONEYCOMB )
    public void Create( final String text, int keyboard, final boolean in_place, final boolean completion_next, final boolean completion_prev )
    {
        // Maps the keyboard code to an input type: 1 gives an email keyboard without suggestions,
        // 2 a phone keypad, and 0 or any other value plain text without suggestions.
        final int input_type_code;
        switch( keyboard )
        {
            case 1: // ekEmail
                input_type_code = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;
            case 2: // ekNumber
                input_type_code = InputType.TYPE_CLASS_PHONE;
                break;
            case 0: // ekText
            default:
                input_type_code = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }

        // All view work happens in this UI-thread runnable, which is also where text_field and
        // background are first assigned.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	MabLog.msg("MabUIEditableTextField - Add to View");
            	
                background = new RelativeLayout(activity);
                // Overlay mode dims the screen with translucent black, and the clickable
                // background takes touches that would otherwise reach the views beneath it.
                if( in_place == false ){
                    background.setBackgroundColor( 0xAA000000 );
                    background.setClickable( true );
                }

                text_field = new MabEditText(activity);
                text_field.SetMabUIParent(MabUIEditableTextField.this);
                text_field.setText(text);
                text_field.setSingleLine();
                text_field.setInputType( input_type_code );
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                {
                	MabLog.msg("MabUIEditableTextField - Running Api 11 Code");
                	
                    // NO_EXTRACT_UI stops the keyboard from opening its full-screen editor, and
                    // the return key acts as done.
                    int flags = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
                    if ( completion_next )
                    {
                    	MabLog.msg("MabUIEditableTextField - Add Next flag");
                    	
                        flags |= EditorInfo.IME_FLAG_NAVIGATE_NEXT;
                    }
                    if ( completion_prev )
                    {
                    	MabLog.msg("MabUIEditableTextField - Add Prev flag");
                    	
                        flags |= EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS;
                    }
                    // The done action goes with the navigation flags asked for
                    text_field.setImeOptions( flags );
                }
                
                // In place, colour 0 is fully transparent and the cursor is hidden, so the field
                // is invisible over the app's own drawing. Otherwise ~0 is opaque white over the
                // dim overlay.
                if( in_place ){
                    text_field.setTextColor( 0 );
                }else{
                    text_field.setTextColor( ~0 );
                }
                text_field.setCursorVisible( !in_place );
                text_field.setTextSize( 32 );
                text_field.setBackgroundDrawable( null );
                text_field.setTypeface( Typeface.create("Helvetica", Typeface.NORMAL) );
                // This object serves as the listener for text changes, editor actions and focus,
                // so all events reach the methods below.
                text_field.addTextChangedListener( MabUIEditableTextField.this );
                text_field.setOnEditorActionListener( MabUIEditableTextField.this );
                text_field.setOnFocusChangeListener( MabUIEditableTextField.this );
                text_field.setEnabled(true); // Explicitly enable it.

                RelativeLayout.LayoutParams background_param = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );

                RelativeLayout.LayoutParams text_param = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
                // The field is centred in a background that fills the whole content layout.
                text_param.addRule( RelativeLayout.CENTER_IN_PARENT );
                background.addView( text_field, text_param );
                activity.getContentLayout().addView( background, background_param );

                // Runs 100 ms later on the UI thread and is skipped if a Remove has already
                // cleared the field. Otherwise it focuses the field and sends a synthetic down and
                // up touch at (0,0), so the field acts as if tapped.
                text_field.postDelayed( new Runnable() {
                    @Override
                    public void run() {

                        if (text_field != null) {
                            text_field.requestFocus();

                            MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
                            text_field.dispatchTouchEvent(down);

                            MotionEvent up = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
                            text_field.dispatchTouchEvent(up);

                            // Set cursor position to the end of the text
                            text_field.setSelection(text.length());
                        }
                    }
                }, 100);
            }
        });
    }

    /**
     * The outer check avoids posting when there is no field. The inner one, on the UI thread,
     * covers an earlier queued Remove that has already cleared it.
     */
    public void Remove()
    {
        if( text_field !=  null ) {
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    MabLog.msg("MabUIEditableTextField - Remove");
                    
                    if( text_field != null )
                    {
                        activity.getContentLayout().removeView(background);
                        // Detaching the text and editor-action listeners keeps later changes on
                        // the detached view from reaching native code.
                        text_field.removeTextChangedListener(MabUIEditableTextField.this);
                        text_field.setOnEditorActionListener(null);
                        // With the field null, GetText returns "" and SetText does nothing.
                        text_field = null;

                        // Get the service
                        InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                        if ( inputManager != null )
                        {
                        	MabLog.msg("MabUIEditableTextField - Remove - Hide keyboard");
                        	
                            // Now hide the keyboard, naming the window the removed field was in
                            inputManager.hideSoftInputFromWindow(activity.getContentLayout().getWindowToken(), 0);
                        }

                        // Restore immersive mode on KitKat and later
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            activity.setFullscreenImmersiveMode(true);
                        }

                        // Focus goes back to the content layout once the field is gone.
                        activity.getContentLayout().requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Does nothing when there is no field or the text already matches. For example, with the field
     * holding "abc", SetText("abc") returns at once, while SetText("abd") posts a replacement.
     * before_text is updated right away on the caller's thread, and setTextKeepState keeps the
     * current selection.
     */
    public void SetText( final String text )
    {
        if( ((text_field != null) && !text_field.getText().toString().equals(text)) )
        {
        	MabLog.msg("MabUIEditableTextField - Set Text - " + text + " before:" + before_text);
        	
            before_text = text;
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // Replaces the text while keeping the current selection state. The flag is
                    // raised only here, right before the echo, so an edit made meanwhile is still
                    // reported, and not at all once a queued Remove has cleared the field.
                    if( text_field != null )
                    {
                        set_text = true;
                        text_field.setTextKeepState( text );
                    }
                }
            } );
        }
    }

    /**
     * Reads the field on the calling thread. It returns "" before Create's runnable has run and
     * after Remove.
     */
    public String GetText()
    {
    	MabLog.msg("MabUIEditableTextField - Get Text");
    	
        return (text_field == null) ? "" : text_field.getText().toString();
    }

    /**
     * Runs on the UI thread after each change. For example, typing "b" after "a" makes
     * beforeTextChanged store "a", after_text here is "ab", and native code gets ("a", "ab"). A
     * change made by SetText only lowers the flag.
     */
    @Override
    public void afterTextChanged( Editable s )
    {
        final String after_text = text_field.getText().toString();
        final String before = before_text;

        if( set_text == true )
        {
            set_text = false;
        }
        else
        {
        	MabLog.msg("MabUIEditableTextField - Text Changed before:" + before_text + " current:" + after_text);
        	
            // Both texts are captured now, as they were at this change, before the render thread
            // runs this.
            activity.runOnRenderThread( new Runnable() {
                @Override
                public void run() {
                    nativeTextChanged( thiz, before, after_text );
                }
            } );
        }
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {
        // Stores the whole text as it was before the change, which afterTextChanged then sends as
        // the old text.
        before_text = s.toString();
    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count ) { }

	/**
	 * Done, next and previous each post their native call and return true, which consumes the
	 * action. Any other action returns false and is left to the default handling.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	MabLog.msg("MabUIEditableTextField - Editor Action");
    	
		boolean handled = false;
		// Native callbacks are run on the render thread.
		if( actionId == EditorInfo.IME_ACTION_DONE ) {
	        activity.runOnRenderThread( new Runnable() {
	            @Override
	            public void run() {
	                nativeTextDone( thiz );
	            }
	        } );
			handled = true;
		}

		if( actionId == EditorInfo.IME_ACTION_NEXT ) {
	        activity.runOnRenderThread( new Runnable() {
	            @Override
	            public void run() {
					nativeTextGotoNext( thiz );
	            }
	        } );
			handled = true;
		}

		if( actionId == EditorInfo.IME_ACTION_PREVIOUS ) {
	        activity.runOnRenderThread( new Runnable() {
	            @Override
	            public void run() {
					nativeTextGotoPrevious( thiz );
	            }
	        } );
			handled = true;
		}
		return handled;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus counts as done. MabEditText also calls this on the back key.
		if( !hasFocus ){
	        activity.runOnRenderThread( new Runnable() {
	            @Override
	            public void run() {
	                nativeTextDone( thiz );
	            }
	        } );
		}
	}
	
    /**
     * Implemented in native code; every call takes the thiz handle as its first argument.
     */
    private native void nativeTextChanged( long thiz, String before, String now );
    private native void nativeTextDone( long thiz );
    private native void nativeTextGotoNext( long thiz );
    private native void nativeTextGotoPrevious( long thiz );

    /**
     * EditText that tells its owning field when the back key is released.
     */
    private class MabEditText extends EditText
    {
        private MabUIEditableTextField mabui_parent;
        public void SetMabUIParent( MabUIEditableTextField parent ){
            mabui_parent = parent;
        }

        public MabEditText(Context context) {
            super( context );
        }

        @Override
        public boolean onKeyPreIme( int keyCode, KeyEvent event ){
            // A back-key release seen before the keyboard handles it is reported as loss of focus,
            // so nativeTextDone runs. super is still called, so the keyboard handles the key as
            // usual.
            if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
                mabui_parent.onFocusChange(this, false);
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
