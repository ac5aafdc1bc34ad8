package com.sec.android.app.FileShareClient;

public final class R {
    public static final class layout {
        public static final int ongoing_sending=0x7f030000;
        public static final int outbound_filelist_dialog=0x7f030001;
        public static final int outbound_filelist_item=0x7f030002;
        public static final int outbound_fragment=0x7f030003;
        public static final int outbound_item_complete=0x7f030004;
        public static final int outbound_item_progress=0x7f030005;
        public static final int outbound_layout=0x7f030006;
        public static final int outbound_list_item_adapter=0x7f030007;
    }
    public static final class id {
        public static final int cancel_layout=0x7f060021;
        public static final int complete_item_left_layout=0x7f060012;
        public static final int complete_item_middle_layout=0x7f060014;
        public static final int connecting_progress=0x7f060016;
        public static final int count_textView=0x7f06001e;
        public static final int device_type_imageView=0x7f060013;
        public static final int dialogLinearLayout1=0x7f060007;
        public static final int dialogLinearLayout2=0x7f060009;
        public static final int dialogScrollView1=0x7f060006;
        public static final int dialogScrollView2=0x7f060008;
        public static final int dialog_item_textView=0x7f06000a;
        public static final int fileName_textview=0x7f06000e;
        public static final int imageView1=0x7f060001;
        public static final int item_complete=0x7f060023;
        public static final int item_progress=0x7f060011;
        public static final int linearLayout1=0x7f060000;
        public static final int linearLayout2=0x7f060002;
        public static final int more_textView=0x7f06000f;
        public static final int ongoing_filename_textview=0x7f060003;
        public static final int ongoing_status_textview=0x7f060005;
        public static final int outbound_fragment=0x7f060022;
        public static final int progressBar1=0x7f060004;
        public static final int progressRate_textView=0x7f06001f;
        public static final int progress_item_left_layout=0x7f060018;
        public static final int progress_item_middle_layout=0x7f06001a;
        public static final int progress_item_right_layout=0x7f060020;
        public static final int receiverName_textView1=0x7f06001b;
        public static final int receiverName_textView2=0x7f060015;
        public static final int receiver_layout=0x7f06001d;
        public static final int sendingFiles_TextView=0x7f060010;
        public static final int totalsize_textView=0x7f06000d;
        public static final int totalstatus_layout=0x7f06000b;
        public static final int totalstatus_textview=0x7f06000c;
        public static final int transferInfo_textView=0x7f060017;
        public static final int upload_progressBar=0x7f06001c;
        public static final int uploadicon_imageView=0x7f060019;
    }
    public static final class drawable {
        public static final int header_cancel=0x7f020000;
        public static final int header_cancel_disabled=0x7f020001;
        public static final int header_cancel_enable=0x7f020002;
        public static final int header_wifidirect=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int ic_wifi_direct_audio=0x7f020005;
        public static final int ic_wifi_direct_camera=0x7f020006;
        public static final int ic_wifi_direct_computer=0x7f020007;
        public static final int ic_wifi_direct_displays=0x7f020008;
        public static final int ic_wifi_direct_game_deivces=0x7f020009;
        public static final int ic_wifi_direct_input_device=0x7f02000a;
        public static final int ic_wifi_direct_multimedia=0x7f02000b;
        public static final int ic_wifi_direct_network_infra=0x7f02000c;
        public static final int ic_wifi_direct_printer=0x7f02000d;
        public static final int ic_wifi_direct_sending=0x7f02000e;
        public static final int ic_wifi_direct_storage=0x7f02000f;
        public static final int ic_wifi_direct_telephone=0x7f020010;
        public static final int list_cancel_button=0x7f020011;
        public static final int list_cancel_button_bg=0x7f020012;
        public static final int list_item_bg=0x7f020013;
        public static final int tw_btn_normal=0x7f020014;
        public static final int tw_btn_pressed=0x7f020015;
        public static final int tw_list_button_delete=0x7f020016;
        public static final int tw_list_focused=0x7f020017;
        public static final int tw_list_pressed=0x7f020018;
        public static final int tw_list_section_divider=0x7f020019;
        public static final int wireless=0x7f02001a;
    }
    public static final class attr {
    }
    public static final class style {
        public static final int CancelButtonLayout=0x7f05000c;
        public static final int CancelImage=0x7f050020;
        public static final int DeviceList=0x7f05001e;
        public static final int DialogLayout=0x7f05000d;
        public static final int FileListLayout1=0x7f05000e;
        public static final int FileListLayout2=0x7f05000f;
        public static final int FilelistItemText=0x7f05001d;
        public static final int HorizontalLayout=0x7f050006;
        public static final int LargeFont=0x7f050014;
        public static final int Layout0=0x7f050001;
        public static final int Layout1=0x7f050002;
        public static final int Layout2=0x7f050003;
        public static final int Layout3=0x7f050004;
        public static final int ListItemLayout1=0x7f050009;
        public static final int ListItemLayout2=0x7f05000a;
        public static final int ListItemLayout3=0x7f05000b;
        public static final int MainLayout=0x7f050005;
        public static final int MediumFont=0x7f050015;
        public static final int NotiSubText1=0x7f05001b;
        public static final int NotiTitleText=0x7f05001a;
        public static final int NotificationLayout1=0x7f050010;
        public static final int NotificationLayout2=0x7f050011;
        public static final int NotificationLayout3=0x7f050012;
        public static final int OngoingProgressbar=0x7f050023;
        public static final int SendingImage=0x7f050021;
        public static final int SmallFont=0x7f050016;
        public static final int StatusLayout=0x7f050008;
        public static final int SubText1=0x7f050018;
        public static final int SubText2=0x7f050019;
        public static final int SubTitleText=0x7f05001c;
        public static final int Text=0x7f050013;
        public static final int Theme_App=0x7f050000;
        public static final int ThumbnailImage=0x7f05001f;
        public static final int TitleText=0x7f050017;
        public static final int TransferProgressbar=0x7f050022;
        public static final int VerticalLayout=0x7f050007;
    }
    public static final class string {
        public static final int all_file_transfers_will_be_canceled=0x7f04000f;
        public static final int cancel=0x7f04000b;
        public static final int cancel_all=0x7f040005;
        public static final int checking_files_to_send_ing=0x7f040017;
        public static final int connected=0x7f040003;
        public static final int connecting=0x7f040004;
        public static final int connection_failed=0x7f040008;
        public static final int failed_to_send_any_files=0x7f04001c;
        public static final int failed_to_send_some_files=0x7f04001b;
        public static final int file_sending_completed=0x7f040019;
        public static final int file_share_service_not_available=0x7f040007;
        public static final int files_sent=0x7f04000c;
        public static final int loading=0x7f040012;
        public static final int ok=0x7f04000a;
        public static final int outbound_transfer=0x7f040000;
        public static final int pd_cancelled=0x7f04000e;
        public static final int pd_failed=0x7f040014;
        public static final int pd_file_sent=0x7f040016;
        public static final int pd_more=0x7f040006;
        public static final int pd_sent=0x7f04000d;
        public static final int ps_and_pd_1_more_file=0x7f04001e;
        public static final int ps_and_pd_more_files=0x7f04001d;
        public static final int saved_file_name=0x7f040020;
        public static final int sending=0x7f040015;
        public static final int sending_cancelled=0x7f040013;
        public static final int sending_files=0x7f040001;
        public static final int sending_files_to=0x7f040002;
        public static final int sending_ps_ing=0x7f040010;
        public static final int total=0x7f04001a;
        public static final int transfer_will_be_cancelled=0x7f040009;
        public static final int unable_to_send=0x7f040018;
        public static final int waiting_to_send_files_ing=0x7f040011;
        public static final int wifi_direct=0x7f04001f;
    }
}
