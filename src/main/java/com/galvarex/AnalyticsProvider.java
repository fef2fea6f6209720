package com.galvarex;

import org.json.JSONObject;

/**
 * An analytics network as the engine drives it: a session with named events and their arguments.
 */
public interface AnalyticsProvider
{
	void Init(String app_key, String secret);
	void StartSession();
	void EndSession();
	void Event(String event_name, String category);
	void EventWithJSONArg(String event_name, JSONObject obj, String category);
	void EventWithFloatArg(String event_name, String arg_name, float arg_value, String category);
	void EventWithIntArg(String event_name, String arg_name, int arg_value, String category);
	void EventWithStringArg(String event_name, String arg_name, String arg_value, String category);
	void EventWithBundle(String event_name, Object bundle);
	void UnregisterReceiver();
}
