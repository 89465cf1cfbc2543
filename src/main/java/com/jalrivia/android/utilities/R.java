package com.jalrivia.android.utilities;

public final class R {
	public static final class string {
		public static final int sharedPhotoText = 2131165375;
		public static final int newPhoto = 2131165373;
		public static final int fb_share_ok = 2131165258;
		public static final int fb_share_never = 2131165257;
		public static final int fb_share_later = 2131165256;
	}

	public static final class layout {
		public static final int main = 2130903071;
		public static final int photo_viewer = 2130903080;
		public static final int dialog_color_picker = 2130903069;
	}

	public static final class id {
		public static final int new_color_panel = 2131558536;
		public static final int btnCancelColorPicker = 2131558538;
		public static final int btnOkColorPicker = 2131558540;
		public static final int row_two = 2131558537;
		public static final int row_one = 2131558534;
		public static final int textView1 = 2131558539;
		public static final int old_color_panel = 2131558535;
		public static final int imageView = 2131558557;
		public static final int color_picker_view = 2131558533;
	}
}
