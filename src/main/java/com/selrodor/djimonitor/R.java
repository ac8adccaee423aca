package com.selrodor.djimonitor;

public final class R {

    private R() {
    }

    public static final class string {
        public static int accessibility_description = 2130968576;
        public static int activity_allowed = 2130968577;
        public static int activity_blocked = 2130968578;
        public static int activity_empty = 2130968579;
        public static int activity_failed = 2130968580;
        public static int activity_summary = 2130968581;
        public static int activity_title = 2130968582;
        public static int admin_disable_warning = 2130968583;
        public static int admin_explanation = 2130968584;
        public static int allowed_apps_explain = 2130968585;
        public static int allowed_apps_extra_hint = 2130968586;
        public static int allowed_apps_title = 2130968587;
        public static int allowed_domains_explain = 2130968588;
        public static int allowed_domains_reset = 2130968589;
        public static int allowed_domains_title = 2130968590;
        public static int app_name = 2130968591;
        public static int arm_done = 2130968592;
        public static int button_activate_admin = 2130968593;
        public static int button_activity = 2130968594;
        public static int button_allow_updates = 2130968595;
        public static int button_allowed_apps = 2130968596;
        public static int button_allowed_domains = 2130968597;
        public static int button_arm = 2130968598;
        public static int button_arm_hint = 2130968599;
        public static int button_check_updates = 2130968600;
        public static int button_install_update = 2130968601;
        public static int button_lock_now = 2130968602;
        public static int button_open_accessibility = 2130968603;
        public static int button_release = 2130968604;
        public static int button_send_report = 2130968605;
        public static int button_start_blocking = 2130968606;
        public static int button_stop_blocking = 2130968607;
        public static int button_unlock = 2130968608;
        public static int channel_alerts = 2130968609;
        public static int channel_status = 2130968610;
        public static int channel_updates = 2130968611;
        public static int intro = 2130968612;
        public static int maintenance_title = 2130968613;
        public static int notification_revoked_text = 2130968614;
        public static int notification_revoked_title = 2130968615;
        public static int notification_running = 2130968616;
        public static int owner_howto = 2130968617;
        public static int owner_howto_title = 2130968618;
        public static int password_hint = 2130968619;
        public static int password_locked_out = 2130968620;
        public static int password_mismatch = 2130968621;
        public static int password_prompt_title = 2130968622;
        public static int password_too_short = 2130968623;
        public static int password_wrong = 2130968624;
        public static int release_confirm_message = 2130968625;
        public static int release_confirm_title = 2130968626;
        public static int release_done = 2130968627;
        public static int report_explain = 2130968628;
        public static int report_failed = 2130968629;
        public static int report_hint = 2130968630;
        public static int report_send = 2130968631;
        public static int report_sending = 2130968632;
        public static int report_sent = 2130968633;
        public static int report_title = 2130968634;
        public static int set_password_button = 2130968635;
        public static int set_password_confirm_hint = 2130968636;
        public static int set_password_hint = 2130968637;
        public static int set_password_title = 2130968638;
        public static int set_password_warning = 2130968639;
        public static int state_armed_locked = 2130968640;
        public static int state_armed_unlocked = 2130968641;
        public static int state_no = 2130968642;
        public static int state_not_armed = 2130968643;
        public static int state_off = 2130968644;
        public static int state_on = 2130968645;
        public static int state_yes = 2130968646;
        public static int status_admin = 2130968647;
        public static int status_armed = 2130968648;
        public static int status_blocking = 2130968649;
        public static int status_guard = 2130968650;
        public static int status_line = 2130968651;
        public static int status_owner = 2130968652;
        public static int update_checking = 2130968653;
        public static int update_failed = 2130968654;
        public static int update_none = 2130968655;
        public static int update_not_allowed = 2130968656;
        public static int update_ready_text = 2130968657;
        public static int update_ready_title = 2130968658;
        public static int version_line = 2130968659;
        public static int vpn_denied = 2130968660;
        public static int warning_usb_debugging = 2130968661;

        private string() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2130771968;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130837504;

        private drawable() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 2131034112;
        public static int data_extraction_rules = 2131034113;
        public static int device_admin = 2131034114;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;
        public static int ic_launcher_round = 2130903041;

        private mipmap() {
        }
    }
}
