package za.co.britefen.mobile;

public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static int colorPrimary = 0x7f05002c;
		public static int colorPrimaryDark = 0x7f05002d;
		public static int colorAccent = 0x7f05002b;
	}

	public static final class drawable {
		private drawable() {}

		public static int britefen_icon = 0x7f070083;
		public static int britefen_splash = 0x7f070084;
	}

	public static final class layout {
		private layout() {}

		public static int activity_main = 0x7f0b001c;
	}

	public static final class string {
		private string() {}

		public static int title_activity_main = 0x7f0d003b;
		public static int package_name = 0x7f0d0038;
		public static int custom_url_scheme = 0x7f0d0036;
		public static int app_name = 0x7f0d001c;
	}

	public static final class style {
		private style() {}

		public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
		public static int AppTheme_NoActionBar = 0x7f0e0006;
		public static int AppTheme = 0x7f0e0005;
	}

	public static final class xml {
		private xml() {}

		public static int import_paths = 0x7f100002;
		public static int config = 0x7f100001;
	}
}
