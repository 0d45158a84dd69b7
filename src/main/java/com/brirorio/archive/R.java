package com.brirorio.archive;

public final class R {

    private R() {
    }

    public static final class color {
        public static int amber_500 = 0x7f05001b;
        public static int black = 0x7f050022;
        public static int coral_500 = 0x7f050040;
        public static int green_500 = 0x7f05006f;
        public static int ink_700 = 0x7f050072;
        public static int ink_800 = 0x7f050073;
        public static int ink_900 = 0x7f050074;
        public static int line_soft = 0x7f050075;
        public static int paper = 0x7f0503b1;
        public static int paper_soft = 0x7f0503b2;
        public static int sky_500 = 0x7f0503c1;
        public static int teal_500 = 0x7f0503c8;
        public static int teal_700 = 0x7f0503c9;
        public static int text_primary = 0x7f0503ca;
        public static int text_secondary = 0x7f0503cb;
        public static int white = 0x7f0503ce;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_badge_amber = 0x7f07007f;
        public static int bg_badge_coral = 0x7f070080;
        public static int bg_badge_teal = 0x7f070081;
        public static int bg_header = 0x7f070082;
        public static int bg_search = 0x7f070083;
        public static int ic_archive_24 = 0x7f0700a6;
        public static int ic_create_24 = 0x7f0700b0;
        public static int ic_extract_24 = 0x7f0700b3;
        public static int ic_file_24 = 0x7f0700b4;
        public static int ic_folder_24 = 0x7f0700b5;
        public static int ic_folder_plus_24 = 0x7f0700b6;
        public static int ic_home_24 = 0x7f0700b7;
        public static int ic_launcher_background = 0x7f0700b9;
        public static int ic_launcher_foreground = 0x7f0700ba;
        public static int ic_lock_24 = 0x7f0700bb;
        public static int ic_more_24 = 0x7f0700bf;
        public static int ic_search_24 = 0x7f0700c5;
        public static int ic_select_24 = 0x7f0700c7;
        public static int ic_test_24 = 0x7f0700c8;
        public static int ic_up_24 = 0x7f0700c9;

        private drawable() {
        }
    }

    public static final class id {
        public static int button_archive_selected = 0x7f08006e;
        public static int button_cancel_selection = 0x7f08006f;
        public static int button_home = 0x7f080070;
        public static int button_new_folder = 0x7f080071;
        public static int button_permission = 0x7f080072;
        public static int button_pick_archive = 0x7f080073;
        public static int button_pick_files = 0x7f080074;
        public static int button_select_mode = 0x7f080075;
        public static int button_sort = 0x7f080076;
        public static int button_up = 0x7f080077;
        public static int check_delete_source = 0x7f080082;
        public static int current_path = 0x7f08009a;
        public static int edit_archive_name = 0x7f0800c1;
        public static int edit_password = 0x7f0800c2;
        public static int edit_split_custom = 0x7f0800c4;
        public static int empty_text = 0x7f0800c8;
        public static int file_list = 0x7f0800d3;
        public static int formats_row = 0x7f0800e1;
        public static int label_split_archive = 0x7f080106;
        public static int privacy_choices_text = 0x7f08018a;
        public static int privacy_text = 0x7f08018b;
        public static int progress_bar = 0x7f08018c;
        public static int progress_overlay = 0x7f08018f;
        public static int progress_text = 0x7f080190;
        public static int recent_list = 0x7f080193;
        public static int search_input = 0x7f0801ae;
        public static int section_encryption = 0x7f0801b3;
        public static int seek_compression = 0x7f0801b4;
        public static int selection_bar = 0x7f0801b7;
        public static int selection_count = 0x7f0801b8;
        public static int spinner_encryption = 0x7f0801cb;
        public static int spinner_format = 0x7f0801cc;
        public static int spinner_split_volume = 0x7f0801cd;
        public static int status_text = 0x7f0801df;
        public static int subtitle_text = 0x7f0801e4;
        public static int text_level = 0x7f080200;
        public static int title_text = 0x7f08020b;
        public static int toolbar = 0x7f08020d;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int dialog_create_archive = 0x7f0b0030;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0006;
        public static int ic_launcher_b = 0x7f0d0007;
        public static int ic_launcher_round = 0x7f0d0008;

        private mipmap() {
        }
    }

    public static final class string {
        public static int admob_interstitial_id = 0x7f0f001b;
        public static int apk_install = 0x7f0f001d;
        public static int app_name = 0x7f0f001e;
        public static int appearance = 0x7f0f0124;
        public static int archive_name = 0x7f0f0020;
        public static int archive_properties = 0x7f0f0021;
        public static int archive_selected = 0x7f0f0022;
        public static int archive_type = 0x7f0f0023;
        public static int ask_password = 0x7f0f0024;
        public static int brand_site_url = 0x7f0f002a;
        public static int browse_files = 0x7f0f002b;
        public static int bytes_count = 0x7f0f002c;
        public static int cancel = 0x7f0f0034;
        public static int choose_archive = 0x7f0f0038;
        public static int choose_files = 0x7f0f0039;
        public static int clear_selection = 0x7f0f003a;
        public static int compression_level = 0x7f0f004e;
        public static int confirm_delete = 0x7f0f004f;
        public static int create_archive = 0x7f0f0051;
        public static int created_in = 0x7f0f0052;
        public static int dashboard_subtitle = 0x7f0f0053;
        public static int dashboard_title = 0x7f0f0054;
        public static int delete = 0x7f0f0055;
        public static int delete_after_compression = 0x7f0f0056;
        public static int deleted = 0x7f0f0057;
        public static int empty_folder = 0x7f0f0058;
        public static int encryption = 0x7f0f0059;
        public static int enter_password = 0x7f0f005a;
        public static int extract_archive = 0x7f0f005e;
        public static int extract_here = 0x7f0f005f;
        public static int extract_to_named_folder = 0x7f0f0060;
        public static int extracted_in = 0x7f0f0061;
        public static int favorites = 0x7f0f0067;
        public static int folder_created = 0x7f0f0068;
        public static int folder_name = 0x7f0f0069;
        public static int invalid_name = 0x7f0f006c;
        public static int invalid_split_size = 0x7f0f006d;
        public static int items_count = 0x7f0f006f;
        public static int multi_select = 0x7f0f00d9;
        public static int name_already_exists = 0x7f0f00da;
        public static int new_folder = 0x7f0f00e0;
        public static int new_name = 0x7f0f00e1;
        public static int no_internet_note = 0x7f0f00e2;
        public static int ok = 0x7f0f00ee;
        public static int open_as_archive = 0x7f0f00ef;
        public static int open_file = 0x7f0f00f0;
        public static int operation_completed = 0x7f0f00f1;
        public static int operation_failed = 0x7f0f00f2;
        public static int password_invalid = 0x7f0f00f3;
        public static int privacy_choices = 0x7f0f00f9;
        public static int processing = 0x7f0f00fa;
        public static int recent_results = 0x7f0f00fb;
        public static int rename = 0x7f0f00fc;
        public static int renamed = 0x7f0f00fd;
        public static int search_hint = 0x7f0f0105;
        public static int select_all = 0x7f0f010a;
        public static int select_files_first = 0x7f0f010b;
        public static int select_for_archive = 0x7f0f010c;
        public static int selected_count = 0x7f0f010d;
        public static int selected_count_initial = 0x7f0f010e;
        public static int selection_mode = 0x7f0f010f;
        public static int share = 0x7f0f0110;
        public static int sort_date = 0x7f0f0113;
        public static int sort_name = 0x7f0f0114;
        public static int sort_size = 0x7f0f0115;
        public static int split_archive = 0x7f0f0116;
        public static int split_custom = 0x7f0f0117;
        public static int split_custom_hint = 0x7f0f0118;
        public static int split_none = 0x7f0f0119;
        public static int split_volume = 0x7f0f011a;
        public static int start = 0x7f0f011b;
        public static int storage_permission = 0x7f0f011d;
        public static int supported_formats = 0x7f0f011e;
        public static int test_archive = 0x7f0f011f;
        public static int theme_dark = 0x7f0f0123;
        public static int theme_light = 0x7f0f0122;
        public static int theme_system = 0x7f0f0121;
        public static int view_contents = 0x7f0f0120;

        private string() {
        }
    }

    public static final class style {
        public static int Shape_Ultra_Medium = 0x7f10015e;
        public static int Shape_Ultra_Small = 0x7f10015f;
        public static int Theme_UltraArchive = 0x7f1002bb;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;

        private xml() {
        }
    }
}
