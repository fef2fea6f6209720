/*
 * Shows native-requested alert dialogs and sends the button pressed back to native code. Static
 * entry points forward to the singleton, whose Request methods pack the arguments into a
 * RequestObject and post them to mRequestHandler. That handler builds the dialog on its own
 * thread, always dismissing the previous one first. Each button sends a prepared Message to the
 * static _Handler, which calls nativeAssertAlertViewResponse directly for assert replies and
 * passes other replies to nativeAlertViewResponse on the render thread. The static wrappers do
 * nothing until getInstance has created the singleton, and they do nothing again after CleanUp.
 */
package com.galvarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class SIFAlertView{
		
	/**
	 * Singleton shared by the static wrappers; null means every request is silently dropped.
	 */
	static SIFAlertView av;
	static final int kAlertRequest 			= 0,
					 kOKRequest 			= 1,
					 kTwoButtonAlertRequest = 2,
					 kMessageRequest 		= 3,
					 kDismissRequest 		= 4,
					 kAssertRequest 		= 5;
	
	/**
	 * Reply codes that travel in Message.what from the dialog buttons to _Handler.
	 */
	static final int kPositiveClick  		= 0,
					kNegativeClick			= 1;
	
	/**
	 * Created when the class loads, so it runs on the Looper of the thread that first touches
	 * SIFAlertView.
	 */
	private static Handler _Handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// This is a reference comparison; it matches because _Assert sets obj to the
					// same interned literal, so any other object, including a RequestObject or
					// button text, takes the alert path.
					if( msg.obj == "assert" )
					{
						// For an assert, what is 0 for Break, 1 for Continue or 2 for Ignore,
						// passed on unchanged.
						nativeAssertAlertViewResponse(msg.what);
					}
					else
					{
						switch( msg.what )
						{
							case kNegativeClick:
							{
								MabLog.msg("Negative click");
								break;
							}
							case kPositiveClick:
							{
								MabLog.msg("Positive click: "+msg.obj);
								break;
							}
							
						}
						// Both cases fall through to here, so every non-assert click reaches
						// native code, not only the two logged ones.
						MabLog.msg("Alert messy "+msg.what+", "+msg.obj);
						// Null for a negative click, because only the positive Message is given an
						// obj.
						final String affirmativeMessage = (String) msg.obj;
						final int click = msg.what;
						// Native code gets the reply on the render thread, not on this handler's
						// thread.
						MabActivity.getInstance().runOnRenderThread(new Runnable(){
							public void run(){
								nativeAlertViewResponse(click, affirmativeMessage);								
							}
						});
					}
				}
			};
	
	/**
	 * Runs on the Looper of the thread that constructs the singleton, and the dialogs are built
	 * there.
	 */
	class RequestHandler extends Handler 
	{
		 /**
		  * A what value outside the six request codes is ignored.
		  */
		 public void handleMessage(Message msg) 
		 {
			 RequestObject obj = (RequestObject)msg.obj;
			 
			 if(msg.what == kAlertRequest)
			 {
				 _Alert(obj.title, obj.message, obj.affirmative_message);		 
			 }
			 else if(msg.what == kOKRequest)
			 {
				 _OK(obj.title, obj.message, obj.affirmative_message);		 
			 }
			 else if(msg.what == kTwoButtonAlertRequest)
			 {
				 _TwoButtonAlert(obj.title, obj.message, obj.accept_button, obj.cancel_button, obj.affirmative_message);		 
			 }
			 else if(msg.what == kMessageRequest)
			 {
				 _Message(obj.title, obj.message);		 
			 }
			 else if(msg.what == kAssertRequest)
			 {
				 _Assert(obj.message);		 
			 }
			 else if(msg.what == kDismissRequest)
			 {
				 _Dismiss();		 
			 }
	 	}
	}
	
	/**
	 * Holds every possible argument; each request fills only the fields its builder reads, and the
	 * rest stay null.
	 */
	public class RequestObject
	{
		public String title;
		public String message;
		public String affirmative_message;
		public String accept_button;
		public String cancel_button;
		
	}
			
			
	
	private RequestHandler	mRequestHandler = new RequestHandler();
	/**
	 * Read once at construction, so every dialog is built against the activity that existed then.
	 */
	private MabActivity		mActivity		= MabActivity.getInstance();
	
	/**
	 * The one visible dialog; each new request replaces it.
	 */
	private AlertDialog mCurrentDialog;
	private SIFAlertView()
	{
		
	}
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized SIFAlertView getInstance()
	{
		if(av == null)
		{
			av = new SIFAlertView();
		}
		return av;
	}

	protected void finalize() throws Throwable
	{
		
		mRequestHandler = null;
		_Dismiss();
		super.finalize();
		
	}
	
	/**
	 * Dismisses the dialog directly on the calling thread and then drops the singleton, after
	 * which the static wrappers do nothing.
	 */
	public static void CleanUp()
	{		
		if(av != null)
		{	
			av._Dismiss();
		}
		av = null;	
	}

	/**
	 * Clears the field even when it was already null, so calling this repeatedly is harmless.
	 */
	private void _Dismiss()
	{
		if(mCurrentDialog != null)
		{
			mCurrentDialog.dismiss();
		}
		
		mCurrentDialog = null;
	}
	
	
	/**
	 * An empty RequestObject is sent because RequestHandler casts obj before checking what.
	 */
	private void RequestDismiss()
	{			
		RequestObject obj = new RequestObject();
		
		Message msg = Message.obtain();
		msg.obj = obj;
		msg.what = kDismissRequest;
		mRequestHandler.sendMessage(msg);	
	}	
	public static void Dismiss()
	{
		if(av != null)
		{	
			av.RequestDismiss();
		}				
	}
	
	
	/**
	 * The positive button returns affirmative_message to native code, while the negative button
	 * returns a null message.
	 */
	private synchronized void _Alert( String title, String message, String affirmative_message )
	{
		_Dismiss();
		
		// Built before the dialog so that each listener only has to send its Message.
		final Message _msg_pos = Message.obtain();
		_msg_pos.setTarget(_Handler);
		_msg_pos.what = kPositiveClick;
		_msg_pos.obj = affirmative_message;
		
		final Message _msg_neg = Message.obtain();
		_msg_neg.setTarget(_Handler);
		_msg_neg.what = kNegativeClick;

		// Not cancelable: the back key would close it without a reply to native code.
		mCurrentDialog = new AlertDialog.Builder(mActivity)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setNegativeButton("No", new DialogInterface.OnClickListener(){				
				public void onClick(DialogInterface dialog, int which) {
					_msg_neg.sendToTarget();
				}				
			})
			.setPositiveButton("Yes", new DialogInterface.OnClickListener(){				
				public void onClick(DialogInterface dialog, int which) {
					_msg_pos.sendToTarget();
				}				
			})				
			.show();		
	}	
	private synchronized void _OK( String title, String message, String affirmative_message ) 
	{
		_Dismiss();
		
		final Message _msg_pos = Message.obtain();
		_msg_pos.setTarget(_Handler);
		_msg_pos.what = kPositiveClick;
		_msg_pos.obj = affirmative_message;

		mCurrentDialog = new AlertDialog.Builder(mActivity)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener(){				
				public void onClick(DialogInterface dialog, int which) {
					_msg_pos.sendToTarget();
				}				
			})				
			.show();		
	}	
	/**
	 * Same replies as _Alert, but the button labels come from the caller.
	 */
	private synchronized void _TwoButtonAlert( String title, String message, String accept_button, String cancel_button, String affirmative_message )
	{
		_Dismiss();
		
		final Message _msg_pos = Message.obtain();
		_msg_pos.setTarget(_Handler);
		_msg_pos.what = kPositiveClick;
		_msg_pos.obj = affirmative_message;

		final Message _msg_neg = Message.obtain();
		_msg_neg.setTarget(_Handler);
		_msg_neg.what = kNegativeClick;
		
		mCurrentDialog = new AlertDialog.Builder(mActivity)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setNegativeButton(cancel_button, new DialogInterface.OnClickListener(){				
			public void onClick(DialogInterface dialog, int which) {
				_msg_neg.sendToTarget();
			}				
		})
		.setPositiveButton(accept_button, new DialogInterface.OnClickListener(){				
			public void onClick(DialogInterface dialog, int which) {
				_msg_pos.sendToTarget();
			}				
		})				
		.show();		
	}
	/**
	 * This dialog has no buttons and stays cancelable, so it sends nothing back to native code.
	 */
	private synchronized void _Message( String title, String message )
	{
		_Dismiss();
		
		// Create the Dialog
		mCurrentDialog = new AlertDialog.Builder(mActivity)
				.setTitle(title)
				.setMessage(message)
				.show();
	}
	/**
	 * Uses Break as the positive button, Continue as the neutral button and Ignore as the negative
	 * button, mapped to 0, 1 and 2.
	 */
	private synchronized void _Assert( String message )
	{
		_Dismiss();
		
		final Message _msg_break = Message.obtain();
		_msg_break.setTarget(_Handler);
		_msg_break.what = 0;
		_msg_break.obj  = "assert";

		final Message _msg_continue = Message.obtain();
		_msg_continue.setTarget(_Handler);
		_msg_continue.what = 1;
		_msg_continue.obj  = "assert";
		
		final Message _msg_ignore = Message.obtain();
		_msg_ignore.setTarget(_Handler);
		_msg_ignore.what = 2;		
		_msg_ignore.obj  = "assert";
		

		mCurrentDialog = new AlertDialog.Builder(mActivity)
				.setTitle("Assert")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Break", new DialogInterface.OnClickListener(){				
					public void onClick(DialogInterface dialog, int which) {
						_msg_break.sendToTarget();
					}				
				})	
				.setNeutralButton("Continue", new DialogInterface.OnClickListener(){				
					public void onClick(DialogInterface dialog, int which) {
						_msg_continue.sendToTarget();
					}
				})	
				.setNegativeButton("Ignore", new DialogInterface.OnClickListener(){				
					public void onClick(DialogInterface dialog, int which) {
						_msg_ignore.sendToTarget();
					}
				})				
				.show();
	}
	
	/**
	 * Only posts the request, so the dialog appears later on the handler's thread, whichever
	 * thread calls this.
	 */
	public synchronized void RequestAlert( String title, String message, String affirmative_message )
	{			
		RequestObject obj = new RequestObject();
		obj.title = title;
		obj.message = message;
		obj.affirmative_message = affirmative_message;
		
		Message msg = Message.obtain();
		msg.obj = obj;
		msg.what = kAlertRequest;
		mRequestHandler.sendMessage(msg);	
	}
	
	/**
	 * For example, Alert("Quit", "Sure?", "quit") shows Yes and No, and pressing Yes calls
	 * nativeAlertViewResponse(0, "quit").
	 */
	public static void Alert( String title, String message, String affirmative_message )
	{
		if(av != null)
		{	
			av.RequestAlert(title, message, affirmative_message);
		}		
	}
	
	public synchronized void RequestOK( String title, String message, String affirmative_message )
	{						
		RequestObject obj = new RequestObject();
		obj.title = title;
		obj.message = message;
		obj.affirmative_message = affirmative_message;
		
		Message msg = Message.obtain();
		msg.obj = obj;
		msg.what = kOKRequest;
		mRequestHandler.sendMessage(msg);	
	}
	public static void OK( String title, String message, String affirmative_message ) 
	{
		if(av != null)
		{
			av.RequestOK( title, message, affirmative_message );
		}		
	}
		
	public synchronized void RequestTwoButtonAlert( String title, String message, String accept_button, String cancel_button, String affirmative_message )
	{
		RequestObject obj = new RequestObject();
		obj.title = title;
		obj.message = message;
		obj.accept_button = accept_button;
		obj.cancel_button = cancel_button;
		obj.affirmative_message = affirmative_message;
		
		Message msg = Message.obtain();
		msg.obj = obj;
		msg.what = kTwoButtonAlertRequest;
		mRequestHandler.sendMessage(msg);	
	}
	public static void TwoButtonAlert( String title, String message, String accept_button, String cancel_button, String affirmative_message )
	{
		if(av != null)
		{
			av.RequestTwoButtonAlert(title, message, accept_button, cancel_button, affirmative_message);
		}		
	}
	
	public synchronized void RequestMessage( String title, String message )
	{	

		RequestObject obj = new RequestObject();
		obj.title = title;
		obj.message = message;
		
		Message msg = Message.obtain();
		msg.obj = obj;
		msg.what = kMessageRequest;
		mRequestHandler.sendMessage(msg);	
	}	
	/**
	 * Named MessageAlert because this class already has a method called Message.
	 */
	public static void MessageAlert( String title, String message )
	{
		if(av != null)
		{	
			av.RequestMessage(title, message);
		}			
	}
	
	public synchronized void RequestAssert( String message )
	{						
		RequestObject obj = new RequestObject();
		obj.message = message;

		Message msg = Message.obtain();
		msg.obj = obj;
		msg.what = kAssertRequest;
		mRequestHandler.sendMessage(msg);	
	}
	public static void AssertAlert( String message )
	{
		if(av != null)
		{	
			av.RequestAssert(message);
		}			
	}
	
	/**
	 * Receives kPositiveClick or kNegativeClick together with the affirmative message, which is
	 * null for a negative click.
	 */
	public static native void nativeAlertViewResponse( int click, String affirmative_message );
	public static native void nativeAssertAlertViewResponse( int value );
	
}
