package com.sec.android.app.FileShareServer;

public final class R {
	public static final class style{
	     public static final int CompleateStatusLayout = 2131165193;
	     public static final int HorizontalLayout = 2131165190;
	     public static final int InboundThumbnailDefaultImage = 2131165215;
	     public static final int InboundThumbnailImage = 2131165214;
	     public static final int LargeFont = 2131165201;
	     public static final int Layout0 = 2131165185;
	     public static final int Layout1 = 2131165186;
	     public static final int Layout2 = 2131165187;
	     public static final int Layout3 = 2131165188;
	     public static final int ListItemLayout1 = 2131165195;
	     public static final int ListItemLayout2 = 2131165196;
	     public static final int ListItemLayout3 = 2131165197;
	     public static final int MainLayout = 2131165189;
	     public static final int MediumFont = 2131165202;
	     public static final int NotiSubText1 = 2131165209;
	     public static final int NotiSubText2 = 2131165210;
	     public static final int NotiTitleText = 2131165208;
	     public static final int NotificationLayout1 = 2131165198;	
	     public static final int NotificationLayout2 = 2131165199;	
	     public static final int ReceiveFileList = 2131165213;
	     public static final int ReceivingImage = 2131165218;
	     public static final int SmallFont = 2131165203;
	     public static final int StatusLayout = 2131165192;
	     public static final int SubText1 = 2131165205;
	     public static final int SubText2 = 2131165206;
	     public static final int SubText3 = 2131165207;
	     public static final int SubTitleText = 2131165211;
	     public static final int Text = 2131165200;
	     public static final int Theme_App = 2131165184;
	     public static final int ThumbnailImage = 2131165217;
	     public static final int ThumbnailLayout = 2131165194;
	     public static final int TitleText = 2131165204;
	     public static final int TransferProgressbar = 2131165219;
	     public static final int TransferRateText = 2131165212;
	     public static final int VerticalLayout = 2131165191;
	     public static final int VideoThumbNailPlayImage = 2131165216;	
	}

	public static final class string {
		public static final int inbound_transfer = 2131099648;

		public static final int receiving = 2131099649;

		public static final int start_to_receive_files_from = 2131099650;

		public static final int sender = 2131099651;

		public static final int received_files = 2131099652;

		public static final int tap_to_open = 2131099653;

		public static final int unknown_file = 2131099654;

		public static final int open_file = 2131099655;

		public static final int cancel = 2131099656;

		public static final int files_received = 2131099657;

		public static final int pd_received = 2131099658;

		public static final int pd_cancelled = 2131099659;

		public static final int all_file_transfer_cancelled = 2131099660;

		public static final int receiving_filename = 2131099661;

		public static final int not_enough_memory = 2131099662;

		public static final int from = 2131099663;

		public static final int receiving_cancelled = 2131099664;

		public static final int receiving_from_devicename = 2131099665;

		public static final int pd_failed = 2131099666;

		public static final int receiving_failed = 2131099667;

		public static final int this_file_does_not_exist = 2131099668;

		public static final int total = 2131099669;

		public static final int app_name = 2131099670;

		public static final int saved_folder = 2131099671;
		
	}
	public static final class raw {
		public static final int transferdevice = 2130968576;
		public static final int transferservice = 2130968577;
	}
	
	public static final class layout {
		public static final int inbound_fragment = 2130903040;
		public static final int inbound_item_complete = 2130903041;
		public static final int inbound_item_progress = 2130903042;
		public static final int inbound_layout = 2130903043;
		public static final int inbound_list_item_adaptor = 2130903044;
		public static final int inbound_notification_ongoing = 2130903045;
	}
	
	public static final class id {
		public static final int appIcon = 2131230746;
		public static final int border_imageView = 2131230743;
		public static final int complete_textView = 2131230726;
		public static final int count_textView = 2131230739;
		public static final int description = 2131230747;
		public static final int downloadIcon_imageView = 2131230732;
		public static final int download_progressBar = 2131230737;
		public static final int fileInfo_textView = 2131230745;
		public static final int fileName_textView = 2131230736;
		public static final int file_cnt = 2131230750;
		public static final int inbound_item_complete_layout = 2131230725;
		public static final int inbound_item_progress_layout = 2131230730;
		public static final int inbound_status_layout = 2131230720;
		public static final int item_complete = 2131230722;
		public static final int item_progress = 2131230721;
		public static final int linearLayout1 = 2131230731;
		public static final int linearLayout2 = 2131230733;
		public static final int linearLayout3 = 2131230735;
		public static final int listFragment = 2131230741;
		public static final int progressRate_textView = 2131230740;
		public static final int progress_bar = 2131230749;
		public static final int progress_layout = 2131230738;
		public static final int progress_text = 2131230748;
		public static final int receiveFiles_TextView = 2131230723;
		public static final int receiveFiles_listView = 2131230724;
		public static final int senderName_textView1 = 2131230734;
		public static final int senderName_textView2 = 2131230728;
		public static final int thumbNail_imageView = 2131230742;
		public static final int totalsize_textView = 2131230727;
		public static final int transferInfo_textView = 2131230729;
		public static final int videoThumbnail_imageView = 2131230744;
	}
	
	public static final class drawable {
		public static final int fileshare_doc_thumb = 2130837504;
		public static final int fileshare_etc_thumb = 2130837505;
		public static final int fileshare_failed_thumb = 2130837506;
		public static final int fileshare_image_thumb = 2130837507;
		public static final int fileshare_music_thumb = 2130837508;
		public static final int fileshare_vcalender_thumb = 2130837509;
		public static final int fileshare_vcard_thumb = 2130837510;
		public static final int fileshare_video_playicon = 2130837511;
		public static final int fileshare_video_thumb = 2130837512;
		public static final int header_cancel = 2130837513;
		public static final int header_cancel_disabled = 2130837514;
		public static final int header_cancel_enable = 2130837515;
		public static final int header_wifidirect = 2130837516;
		public static final int ic_wifi_direct_receiving = 2130837517;
		public static final int ic_wifi_direct_telephone = 2130837518;
		public static final int image_border = 2130837519;
		public static final int tw_list_section_divider = 2130837520;
		public static final int wireless = 2130837521;		
	}
	
	public static final class color {
		public static final int imageBorder_backgroundColor = 2131034112;
		public static final int imageBorder_color = 2131034113;
	}
	
	public static final class attr {
	}
}
