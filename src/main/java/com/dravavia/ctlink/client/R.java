package com.dravavia.ctlink.client;

/**
 * The Class R.
 */
public final class R {
	
	public R() {
    }
	
	public static final class string
    {
		public static final int app_name = 2131099672;
    }
}
