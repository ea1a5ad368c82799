package com.soldemex.quicklink;

/**
 * Wrapper class for all of the resources in the application.
 */
public final class R {
	public static final class anim {
		public static int breathing                     = 2130771980;
		public static int enter_from_right              = 2130771997;
		public static int exit_to_left                  = 2130771998;
		public static int fade_in                       = 2130771999;
		public static int fade_out                      = 2130772000;

		private anim() {  }
	}

	public static final class color {
		public static int black                         = 0x7f050021;
		public static int ic_launcher_background        = 0x7f050061;
		public static int purple_200                    = 0x7f0500c1;
		public static int purple_500                    = 0x7f0500c2;
		public static int purple_700                    = 0x7f0500c3;
		public static int teal_200                      = 0x7f0500d1;
		public static int teal_700                      = 0x7f0500d2;
		public static int white                         = 0x7f0500d9;

		private color() {  }
	}

	public static final class drawable {
		public static int bg_border_rounded      = 2131165287;
		public static int bg_loading_box         = 2131165288;
		public static int bg_white_border        = 2131165289;
		public static int btn_white_blue         = 2131165298;
		public static int button_background      = 2131165299;
		public static int copy_btn_background    = 2131165300;
		public static int ic_launcher_foreground = 2131165314;
		public static int shield_icon            = 2131165353;
		public static int shield_icon_done       = 2131165354;
		public static int white_logo             = 2131165359;

		private drawable() {  }
	}

	public static final class font {
		public static int fa_solid               = 2131230720;

		private font() {  }
	}

	public static final class id {
		public static int ConnectButton          = 2131296260;
		public static int IpImage                = 2131296262;
		public static int IpText                 = 2131296263;
		public static int LocationImage          = 2131296264;
		public static int LocationText           = 2131296265;
		public static int ReciveText             = 2131296268;
		public static int SendText               = 2131296274;
		public static int ShieldPath             = 2131296275;
		public static int StatusText             = 2131296276;
		public static int TimeText               = 2131296279;
		public static int addressText            = 2131296338;
		public static int amountText             = 2131296344;
		public static int btnLogin               = 2131296370;
		public static int btnRegister            = 2131296371;
		public static int cancelButton           = 2131296375;
		public static int cancelOrderBtn         = 2131296376;
		public static int channelFile            = 2131296386;
		public static int channelQrCode          = 2131296387;
		public static int container              = 2131296409;
		public static int copyBtn                = 2131296415;
		public static int countdownText          = 2131296417;
		public static int createOrderBtn         = 2131296419;
		public static int createOrderPanel       = 2131296420;
		public static int currentOrderPanel      = 2131296421;
		public static int currentWrap            = 2131296423;
		public static int descText               = 2131296434;
		public static int description            = 2131296435;
		public static int deviceWrap             = 2131296441;
		public static int drawerLayout           = 2131296458;
		public static int etPassword             = 2131296471;
		public static int etRePassword           = 2131296472;
		public static int etUID                  = 2131296473;
		public static int etUsername             = 2131296474;
		public static int fragment_container     = 2131296492;
		public static int frame_addTime          = 2131296494;
		public static int frame_channel          = 2131296495;
		public static int frame_checkVersion     = 2131296496;
		public static int frame_location         = 2131296497;
		public static int frame_logout           = 2131296498;
		public static int frame_mine             = 2131296499;
		public static int frame_recommend        = 2131296500;
		public static int frame_settings         = 2131296501;
		public static int frame_udpPwd           = 2131296502;
		public static int frame_vpn              = 2131296503;
		public static int getChannelBtn          = 2131296505;
		public static int loading_text           = 2131296551;
		public static int navToggleBtn           = 2131296608;
		public static int newPasswordEditText    = 2131296617;
		public static int noDataPanel            = 2131296618;
		public static int okButton               = 2131296629;
		public static int oldPasswordEditText    = 2131296630;
		public static int overdue                = 2131296635;
		public static int payWrap                = 2131296646;
		public static int priceWrap              = 2131296653;
		public static int qrCodeImage            = 2131296656;
		public static int rePasswordEditText     = 2131296659;
		public static int recommend_record_title = 2131296660;
		public static int recommend_title_2      = 2131296661;
		public static int recommend_title_3      = 2131296662;
		public static int recordWrap             = 2131296663;
		public static int rightDrawer            = 2131296668;
		public static int root_layout            = 2131296672;
		public static int ruleWrap               = 2131296677;
		public static int title                  = 2131296777;
		public static int totalHours             = 2131296783;
		public static int totalUser              = 2131296784;
		public static int tvLoginHint            = 2131296794;
		public static int tvLoginTitle           = 2131296795;
		public static int tvRegisterHint         = 2131296796;
		public static int uidText                = 2131296797;
		public static int userName               = 2131296803;

		private id() {  }
	}

	public static final class layout {
		public static int activities_main          = 2131492892;
		public static int dialog_loading           = 2131492909;
		public static int dialog_update_password   = 2131492910;
		public static int fragment_addtime         = 2131492911;
		public static int fragment_channel         = 2131492912;
		public static int fragment_dashboard       = 2131492913;
		public static int fragment_location        = 2131492914;
		public static int fragment_login           = 2131492915;
		public static int fragment_mine            = 2131492916;
		public static int fragment_recommend       = 2131492917;
		public static int fragment_register        = 2131492918;
		public static int fragment_setting         = 2131492919;
		public static int fragment_vpn             = 2131492920;

		private layout() {  }
	}

	public static final class mipmap {
		public static int ic_launcher       = 0x7f0d0000;
		public static int ic_launcher_round = 0x7f0d0001;

		private mipmap() {  }
	}

	public static final class string {
		public static int addTime_cancelBtn               = 0x7f10001b;
		public static int addTime_cancelOrder_loading     = 0x7f10001c;
		public static int addTime_createBtn               = 0x7f10001d;
		public static int addTime_createOrder_Tip1        = 0x7f10001e;
		public static int addTime_createOrder_Tip2        = 0x7f10001f;
		public static int addTime_createOrder_loading     = 0x7f100020;
		public static int addTime_dialog_message          = 0x7f100021;
		public static int addTime_dialog_title            = 0x7f100022;
		public static int addTime_eachDay                 = 0x7f100023;
		public static int addTime_orderStatus_close       = 0x7f100024;
		public static int addTime_orderStatus_success     = 0x7f100025;
		public static int addTime_orderTip                = 0x7f100026;
		public static int addTime_pageInit_loading        = 0x7f100027;
		public static int addTime_title1                  = 0x7f100028;
		public static int addTime_title2                  = 0x7f100029;
		public static int app_name                        = 0x7f10002b;
		public static int channel_Tip                     = 0x7f100037;
		public static int channel_createBtn               = 0x7f100038;
		public static int channel_createOrGet_loading     = 0x7f100039;
		public static int channel_pageInit_loading        = 0x7f10003a;
		public static int channel_title                   = 0x7f10003b;
		public static int common_is_lastest_message       = 0x7f100044;
		public static int common_is_lastest_title         = 0x7f100045;
		public static int copyNoData                      = 0x7f100046;
		public static int copySuccess                     = 0x7f100047;
		public static int dashboard_location              = 0x7f100048;
		public static int dashboard_setting               = 0x7f100049;
		public static int dashboard_vpn                   = 0x7f10004a;
		public static int dialog_cancelBtn                = 0x7f10004f;
		public static int dialog_okBtn                    = 0x7f100050;
		public static int loading                         = 0x7f100065;
		public static int location_auto_name              = 0x7f100066;
		public static int location_auto_title             = 0x7f100067;
		public static int location_pageInit_loading       = 0x7f100068;
		public static int login_btn                       = 0x7f100069;
		public static int login_loading                   = 0x7f10006a;
		public static int login_register                  = 0x7f10006b;
		public static int login_success                   = 0x7f10006c;
		public static int login_tip1                      = 0x7f10006d;
		public static int login_title                     = 0x7f10006e;
		public static int login_userName                  = 0x7f10006f;
		public static int login_userPwd                   = 0x7f100070;
		public static int main_pageInit_loading           = 0x7f100071;
		public static int mine_current                    = 0x7f100086;
		public static int mine_dialog_cancelBtn           = 0x7f100087;
		public static int mine_dialog_message             = 0x7f100088;
		public static int mine_dialog_okBtn               = 0x7f100089;
		public static int mine_dialog_title               = 0x7f10008a;
		public static int mine_noLimit                    = 0x7f10008b;
		public static int mine_noTime                     = 0x7f10008c;
		public static int mine_noUse                      = 0x7f10008d;
		public static int mine_pageInit_loading           = 0x7f10008e;
		public static int mine_title1                     = 0x7f10008f;
		public static int mine_title2                     = 0x7f100090;
		public static int mine_title3                     = 0x7f100091;
		public static int mine_unBind                     = 0x7f100092;
		public static int mine_unBind_loading             = 0x7f100093;
		public static int mine_unBind_success             = 0x7f100094;
		public static int network_dialog_message          = 0x7f1000b9;
		public static int network_dialog_message2         = 0x7f1000ba;
		public static int network_dialog_message3         = 0x7f1000bb;
		public static int network_dialog_okBtn            = 0x7f1000bc;
		public static int network_dialog_title            = 0x7f1000bd;
		public static int okhttp_error1                   = 0x7f1000c0;
		public static int okhttp_error2                   = 0x7f1000c1;
		public static int okhttp_error3                   = 0x7f1000c2;
		public static int recommend_header_hour           = 0x7f1000cb;
		public static int recommend_header_time           = 0x7f1000cc;
		public static int recommend_header_type           = 0x7f1000cd;
		public static int recommend_nodata                = 0x7f1000ce;
		public static int recommend_pageInit_loading      = 0x7f1000cf;
		public static int recommend_record_title          = 0x7f1000d0;
		public static int recommend_title_1               = 0x7f1000d1;
		public static int recommend_title_2               = 0x7f1000d2;
		public static int recommend_title_3               = 0x7f1000d3;
		public static int recommend_unit_1                = 0x7f1000d4;
		public static int recommend_unit_2                = 0x7f1000d5;
		public static int register_btn                    = 0x7f1000d6;
		public static int register_loading                = 0x7f1000d7;
		public static int register_login                  = 0x7f1000d8;
		public static int register_newTip                 = 0x7f1000d9;
		public static int register_rePwd                  = 0x7f1000da;
		public static int register_success                = 0x7f1000db;
		public static int register_tip1                   = 0x7f1000dc;
		public static int register_tip2                   = 0x7f1000dd;
		public static int register_tip3                   = 0x7f1000de;
		public static int register_tip4                   = 0x7f1000df;
		public static int register_title                  = 0x7f1000e0;
		public static int register_uid                    = 0x7f1000e1;
		public static int register_userName               = 0x7f1000e2;
		public static int register_userPwd                = 0x7f1000e3;
		public static int service_channelDesc             = 0x7f1000e6;
		public static int service_channelName             = 0x7f1000e7;
		public static int service_down                    = 0x7f1000e8;
		public static int service_title                   = 0x7f1000e9;
		public static int service_up                      = 0x7f1000ea;
		public static int setting_dialog_message          = 0x7f1000eb;
		public static int setting_dialog_title            = 0x7f1000ec;
		public static int setting_nav1                    = 0x7f1000ed;
		public static int setting_nav2                    = 0x7f1000ee;
		public static int setting_nav3                    = 0x7f1000ef;
		public static int setting_nav4                    = 0x7f1000f0;
		public static int setting_nav5                    = 0x7f1000f1;
		public static int setting_nav6                    = 0x7f1000f2;
		public static int setting_nav7                    = 0x7f1000f3;
		public static int updPwd_cancelBtn                = 0x7f1000f8;
		public static int updPwd_loading                  = 0x7f1000f9;
		public static int updPwd_newPwd                   = 0x7f1000fa;
		public static int updPwd_okBtn                    = 0x7f1000fb;
		public static int updPwd_oldPwd                   = 0x7f1000fc;
		public static int updPwd_rePwd                    = 0x7f1000fd;
		public static int updPwd_success                  = 0x7f1000fe;
		public static int updPwd_tip1                     = 0x7f1000ff;
		public static int updPwd_tip2                     = 0x7f100100;
		public static int updPwd_tip3                     = 0x7f100101;
		public static int updPwd_title                    = 0x7f100102;
		public static int update_begin                    = 0x7f100103;
		public static int update_dialog_title             = 0x7f100104;
		public static int update_dialog_title2            = 0x7f100105;
		public static int update_download_message         = 0x7f100106;
		public static int update_download_title           = 0x7f100107;
		public static int update_error_download           = 0x7f100108;
		public static int update_error_not_found          = 0x7f100109;
		public static int update_permission_install_denied = 0x7f10010a;
		public static int update_permission_install_require = 0x7f10010b;
		public static int update_ready_message            = 0x7f10010c;
		public static int update_ready_title              = 0x7f10010d;
		public static int version_checking                = 0x7f10010e;
		public static int vpn_btnStart                    = 0x7f10010f;
		public static int vpn_btnStarting                 = 0x7f100110;
		public static int vpn_btnStop                     = 0x7f100111;
		public static int vpn_btnStopping                 = 0x7f100112;
		public static int vpn_disabled                    = 0x7f100113;
		public static int vpn_disabling                   = 0x7f100114;
		public static int vpn_enabled                     = 0x7f100115;
		public static int vpn_enabling                    = 0x7f100116;
		public static int vpn_error_setState              = 0x7f100117;
		public static int vpn_error_start                 = 0x7f100118;
		public static int vpn_getChannel_loading          = 0x7f100119;
		public static int vpn_getData                     = 0x7f10011a;
		public static int vpn_hour                        = 0x7f10011b;
		public static int vpn_ip                          = 0x7f10011c;
		public static int vpn_min                         = 0x7f10011d;
		public static int vpn_permission_notification     = 0x7f10011e;
		public static int vpn_permission_vpn              = 0x7f10011f;
		public static int vpn_recive                      = 0x7f100120;
		public static int vpn_sec                         = 0x7f100121;
		public static int vpn_send                        = 0x7f100122;
		public static int vpn_status1                     = 0x7f100123;
		public static int vpn_status2                     = 0x7f100124;
		public static int vpn_status3                     = 0x7f100125;
		public static int vpn_status4                     = 0x7f100126;
		public static int vpn_time                        = 0x7f100127;

		private string() {  }
	}

	public static final class style {
		public static int Theme_QuickLink                   = 2131821013;

		private style() {  }
	}

	public static final class xml {
		public static int backup_rules                 = 0x7f130000;
		public static int data_extraction_rules        = 0x7f130001;
		public static int file_paths                   = 0x7f130002;

		private xml() {  }
	}
	private R() {  }
}
