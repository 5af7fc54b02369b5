package com.qualevik.sdk.face;

public final class R {
	public static final class drawable {
		public static final int ic_launcher=0x7f02008e;
		public static final int  background=0x7f020053;
		public static final int  mask=0x7f020093;
	}
	
	public static final class string
	{
	    public static final int app_name=0x7f0800b6;
		public static final int  module_not_found=0x7f0800d3;
		public static final int  recognizer_initialize_failed=0x7f0800da;
		public static final int recognizer_initialize_failed_message = 0x7f0800db;
	}
	
	public static final class raw
	{
	}
}
