package com.telvivik.debugreporter;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int text_size=0x7f060002;
    }
    public static final class drawable {
        public static final int filepicker_file=0x7f020000;
        public static final int filepicker_folder=0x7f020001;
        public static final int filepicker_other_folder=0x7f020002;
        public static final int filepicker_return=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int ic_notify_debug_reporter=0x7f020005;
        public static final int ic_notify_log=0x7f020006;
        public static final int ic_notify_ping=0x7f020007;
        public static final int ic_tab_debug_reporter=0x7f020008;
        public static final int ic_tab_log=0x7f020009;
        public static final int ic_tab_ping=0x7f02000a;
    }
    public static final class id {
        public static final int action_settings=0x7f09000e;
        public static final int btn_log_system_debug=0x7f090009;
        public static final int btn_log_system_log=0x7f090008;
        public static final int btn_tab_ping_ping=0x7f09000c;
        public static final int button_start=0x7f090001;
        public static final int et_tab_ping_network_address=0x7f09000b;
        public static final int filedialogitem_img=0x7f090005;
        public static final int filedialogitem_name=0x7f090006;
        public static final int filedialogitem_path=0x7f090007;
        public static final int image_file_type=0x7f090002;
        public static final int tcpdump_text=0x7f090000;
        public static final int text_file_name=0x7f090003;
        public static final int tv_log_show_result=0x7f09000a;
        public static final int tv_tab_ping_result=0x7f09000d;
        public static final int vw1=0x7f090004;
    }
    public static final class integer {
        public static final int config_max_dump_file_size=0x7f050000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int file_list_item_layout=0x7f030001;
        public static final int filedialogitem=0x7f030002;
        public static final int tab_debug_reporter=0x7f030003;
        public static final int tab_log=0x7f030004;
        public static final int tab_ping=0x7f030005;
        public static final int tabs=0x7f030006;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f04000c;
        public static final int app_name=0x7f040008;
        public static final int config_default_dump_dir=0x7f040000;
        public static final int config_default_support_email=0x7f040001;
        public static final int config_other_attachment=0x7f040002;
        public static final int dump_reseted=0x7f04002a;
        public static final int dump_select_dir=0x7f040025;
        public static final int dump_selected_dir=0x7f040026;
        public static final int dump_started=0x7f040028;
        public static final int dump_stopped=0x7f040029;
        public static final int dump_to_file=0x7f040027;
        public static final int email_subject=0x7f040035;
        public static final int email_text=0x7f040036;
        public static final int error_message_log_failed=0x7f040014;
        public static final int error_message_log_path_error=0x7f040013;
        public static final int error_message_log_success=0x7f040015;
        public static final int error_message_ping_netword_address=0x7f040012;
        public static final int file_brower_dialog_cancel=0x7f040019;
        public static final int file_brower_dialog_sure=0x7f040018;
        public static final int file_dialog_title=0x7f040017;
        public static final int file_picker_cancel=0x7f040024;
        public static final int file_picker_ok=0x7f040023;
        public static final int file_select_access_error=0x7f04001a;
        public static final int label_tabs_debug=0x7f040006;
        public static final int label_tabs_debug_reporter=0x7f040007;
        public static final int label_tabs_log=0x7f040005;
        public static final int label_tabs_ping=0x7f040003;
        public static final int label_tabs_stop=0x7f040004;
        public static final int log_boot_up_log=0x7f04000f;
        public static final int log_system_debug=0x7f04000d;
        public static final int log_system_log=0x7f04000e;
        public static final int notify_dump_msg=0x7f04002c;
        public static final int notify_dump_title=0x7f04002b;
        public static final int notify_email_msg=0x7f040034;
        public static final int notify_email_title=0x7f040033;
        public static final int notify_ping_msg=0x7f04002e;
        public static final int notify_ping_title=0x7f04002d;
        public static final int notify_system_debug_msg=0x7f040032;
        public static final int notify_system_debug_title=0x7f040031;
        public static final int notify_system_log_msg=0x7f040030;
        public static final int notify_system_log_title=0x7f04002f;
        public static final int ping_end=0x7f040011;
        public static final int ping_start=0x7f040010;
        public static final int select_file_location=0x7f040016;
        public static final int send_mail_cancel=0x7f040022;
        public static final int send_mail_ok=0x7f040021;
        public static final int send_mail_text=0x7f040020;
        public static final int send_mail_title=0x7f04001f;
        public static final int tab_ping_network_address=0x7f04000a;
        public static final int tab_ping_note=0x7f04000b;
        public static final int tab_ping_ping=0x7f040009;
        public static final int tcpdump_end=0x7f04001e;
        public static final int tcpdump_reset=0x7f04001d;
        public static final int tcpdump_start=0x7f04001b;
        public static final int tcpdump_stop=0x7f04001c;
    }
    public static final class style {
        public static final int NoBackground=0x7f070000;
    }
}
