package com.zalbenix.app.leRemote;

public final class R {
    public static final class attr {
        public static final int cardBackgroundColor = 0x7f010000;
        public static final int cardCornerRadius = 0x7f010001;
        public static final int cardElevation = 0x7f010002;
        public static final int cardMaxElevation = 0x7f010003;
        public static final int cardPreventCornerOverlap = 0x7f010005;
        public static final int cardUseCompatPadding = 0x7f010004;
        public static final int contentPadding = 0x7f010006;
        public static final int contentPaddingBottom = 0x7f01000a;
        public static final int contentPaddingLeft = 0x7f010007;
        public static final int contentPaddingRight = 0x7f010008;
        public static final int contentPaddingTop = 0x7f010009;
    }
    public static final class color {
        public static final int cardview_dark_background = 0x7f060000;
        public static final int cardview_light_background = 0x7f060001;
        public static final int cardview_shadow_end_color = 0x7f060002;
        public static final int cardview_shadow_start_color = 0x7f060003;
    }
    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 0x7f040002;
        public static final int cardview_default_elevation = 0x7f040003;
        public static final int cardview_default_radius = 0x7f040004;
        public static final int horizontal_page_margin = 0x7f040000;
        public static final int margin_huge = 0x7f040005;
        public static final int margin_large = 0x7f040006;
        public static final int margin_medium = 0x7f040007;
        public static final int margin_small = 0x7f040008;
        public static final int margin_tiny = 0x7f040009;
        public static final int vertical_page_margin = 0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_round = 0x7f020001;
        public static final int tile = 0x7f020002;
    }
    public static final class id {
        public static final int connection_state = 0x7f090001;
        public static final int data_value = 0x7f090002;
        public static final int device_address = 0x7f090006;
        public static final int device_name = 0x7f090005;
        public static final int device_state = 0x7f090007;
        public static final int info_value = 0x7f090000;
        public static final int menu_connect = 0x7f090009;
        public static final int menu_disconnect = 0x7f09000a;
        public static final int menu_refresh = 0x7f090008;
        public static final int menu_scan = 0x7f09000b;
        public static final int menu_stop = 0x7f09000c;
        public static final int test_button_00 = 0x7f090003;
        public static final int test_button_01 = 0x7f090004;
    }
    public static final class layout {
        public static final int actionbar_indeterminate_progress = 0x7f030000;
        public static final int gatt_services_characteristics = 0x7f030001;
        public static final int listitem_device = 0x7f030002;
    }
    public static final class menu {
        public static final int gatt_services = 0x7f080000;
        public static final int main = 0x7f080001;
    }
    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int ble_not_supported = 0x7f070001;
        public static final int connected = 0x7f070002;
        public static final int disconnected = 0x7f070003;
        public static final int error_bluetooth_not_supported = 0x7f070004;
        public static final int intro_message = 0x7f070005;
        public static final int label_data = 0x7f070006;
        public static final int label_device_address = 0x7f070007;
        public static final int label_state = 0x7f070008;
        public static final int menu_connect = 0x7f070009;
        public static final int menu_disconnect = 0x7f07000a;
        public static final int menu_scan = 0x7f07000b;
        public static final int menu_stop = 0x7f07000c;
        public static final int no_data = 0x7f07000d;
        public static final int title_devices = 0x7f07000e;
        public static final int unknown_characteristic = 0x7f07000f;
        public static final int unknown_device = 0x7f070010;
        public static final int unknown_service = 0x7f070011;
    }
    public static final class style {
        public static final int AppTheme = 0x7f050002;
        public static final int CardView = 0x7f050003;
        public static final int CardView_Dark = 0x7f050004;
        public static final int CardView_Light = 0x7f050005;
        public static final int Theme_Base = 0x7f050001;
        public static final int Theme_Sample = 0x7f050006;
        public static final int Widget = 0x7f050007;
        public static final int Widget_SampleMessage = 0x7f050000;
        public static final int Widget_SampleMessageTile = 0x7f050008;
    }
    public static final class styleable {
        public static final int[] CardView = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a };
        public static final int CardView_cardBackgroundColor = 0;
        public static final int CardView_cardCornerRadius = 1;
        public static final int CardView_cardElevation = 2;
        public static final int CardView_cardMaxElevation = 3;
        public static final int CardView_cardPreventCornerOverlap = 5;
        public static final int CardView_cardUseCompatPadding = 4;
        public static final int CardView_contentPadding = 6;
        public static final int CardView_contentPaddingBottom = 10;
        public static final int CardView_contentPaddingLeft = 7;
        public static final int CardView_contentPaddingRight = 8;
        public static final int CardView_contentPaddingTop = 9;
    }
}
