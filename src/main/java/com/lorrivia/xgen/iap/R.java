package com.lorrivia.xgen.iap;

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static int ic_launcher=2130837504; 
	}
	public static final class id {
		public static int purchase_layout_item_image=2131099650;
		public static int purchase_layout_main_container=2131099648;
		public static int purchase_layout_progress_layout=2131099656;
		public static int purchase_layout_top_container=2131099649;
		public static int purhcase_layout_cancel_button=2131099655;
		public static int purhcase_layout_dislaimer_text_view=2131099654;
		public static int purhcase_layout_iAPButton=2131099652;
		public static int purhcase_layout_item_description=2131099653;
		public static int purhcase_layout_item_title_text_view=2131099651;
		public static int  store_download_selector_cancel_btn=2131099659;
		public static int  store_download_selector_controls_container=2131099658;
		public static int  store_download_selector_ok_btn=2131099660;
		public static int  store_download_selector_scroll_view=2131099657;
		public static int  store_item_button_text_view=2131099663;
		public static int  store_item_image_view=2131099661;
		public static int  store_item_top_text_view=2131099662;
	}
	public static final class layout {
		public static int progress_layout =2130903040;
		public static int purchase_layout =2130903041;
		public static int store_download_selector =2130903042;
		public static int store_item =2130903043;
	}
	public static final class string {
		public static int app_name=2130968576;
		public static int error_general_iap_message=2130968582;
		public static int error_invalid_item_message=2130968581;
		public static int iap_already_entitled_message=2130968590;
		public static int iap_general_error_message=2130968588;
		public static int iap_purchase_success_message=2130968589;
		public static int label_buy=2130968583;
		public static int label_cancel=2130968578;
		public static int label_description=2130968586;
		public static int label_download=2130968579;
		public static int label_item=2130968584;
		public static int label_lorrivia=2130968580;
		public static int label_ok=2130968577;
		public static int label_price=2130968585;
		public static int message_install_app_store=2130968592;
		public static int message_request_progress=2130968591;
		public static int text_disclaimer=2130968587;
	}
	public static final class style {
		public static int AppBaseTheme=2131034112; 
		public static int AppTheme=2131034113; 
	}
}
