package com.dalsaren.photopass;

public final class R {
    private R() {
    }
    
    public static final class drawable {
        private drawable() {
        }
        
        public static int ic_app = 2131165339;
        public static int ic_back = 2131165341;
        public static int ic_brush = 2131165342;
        public static int ic_camera = 2131165349;
        public static int ic_compare = 2131165352;
        public static int ic_delete = 2131165353;
        public static int ic_flip = 2131165354;
        public static int ic_magic = 2131165359;
        public static int ic_next = 2131165364;
        public static int ic_palette = 2131165365;
        public static int ic_photo = 2131165366;
        public static int ic_preview = 2131165367;
        public static int ic_print = 2131165368;
        public static int ic_rotate = 2131165369;
        public static int ic_save = 2131165370;
        public static int ic_share = 2131165372;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int mtrl_slider_widget_height = 2131100399;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PhotoPassBase = 2131690101;
        public static int Theme_PhotoPass = 2131690100;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131820544;
        public static int file_paths = 2131820545;
    }
}
