package com.zensara.easyread;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    public static final class layout {
        public static final int page_view=0x7f030094;
        public static final int reader_view=0x7f0300b1;
    }
    public static final class id {
        public static final int pageRender=0x7f0b0266;
        public static final int progressBar=0x7f0b0267;
        public static final int scrollview=0x7f0b0265;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200f3;
    }
}
