package com.privotec.dogsdressup;

/**
 * Wrapper class for the application resources. Please update when resources are added
 */
public final class R {
	public static final class attr {}
	public static final class drawable {
		public static final int icon=0x7f020000;
	}
	public static final class string {
		public static final int app_name=0x7f030000;
		public static final int hello_world=0x7f030001;
		public static final int menu_settings=0x7f030002;
		public static final int title_activity_camera=0x7f030003;
		public static final int title_activity_gallery=0x7f030004;
	}
}
