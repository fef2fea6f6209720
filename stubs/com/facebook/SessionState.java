/* Stand-in for the Facebook SDK's SessionState: the states a stand-in Session passes through. */
package com.facebook;

public enum SessionState { CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED }
