package com.forcetech.android;

/**
 * Stand-in for the p2p client library's ForceTV. The real initForceClient starts the p2p client
 * that serves channels on 127.0.0.1:9906; no client exists here, so it starts nothing.
 */
public class ForceTV {
	public void initForceClient() {
	}
}
