package com.fenverix.android.cacheclearer;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int bg=0x7f050000;
        public static final int cache=0x7f050002;
        public static final int border=0x7f050005;
        public static final int free=0x7f050004;
        public static final int stripe1=0x7f050006;
        public static final int stripe2=0x7f050007;
        public static final int text=0x7f050001;
        public static final int used=0x7f050003;
        public static final int widget_border=0x7f05000b;
        public static final int widget_btn_down=0x7f05000d;
        public static final int widget_btn_up=0x7f05000c;
        public static final int widget_free=0x7f050009;
        public static final int widget_text=0x7f05000a;
        public static final int widget_used=0x7f050008;
    }
    public static final class drawable {
        public static final int cache_icon=0x7f020000;
        public static final int free_icon=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int progress=0x7f020003;
        public static final int row_selector=0x7f020004;
        public static final int used_icon=0x7f020005;
        public static final int widget_btn=0x7f020006;
        public static final int widget_btn_down=0x7f020007;
        public static final int widget_btn_up=0x7f020008;
        public static final int widget_icon_clear=0x7f020009;
        public static final int widget_icon_refresh=0x7f02000a;
        public static final int widget_preview=0x7f02000b;
    }
    public static final class id {
        public static final int busy=0x7f080001;
        public static final int cache_size=0x7f08000d;
        public static final int cache_text=0x7f080004;
        public static final int clear=0x7f080008;
        public static final int description=0x7f080006;
        public static final int free_text=0x7f080005;
        public static final int icon=0x7f08000b;
        public static final int id_hold=0x7f080009;
        public static final int list=0x7f080007;
        public static final int memory_usage_bar=0x7f080002;
        public static final int menu_refresh=0x7f080011;
        public static final int menu_settings=0x7f080013;
        public static final int menu_sort=0x7f080012;
        public static final int name=0x7f08000c;
        public static final int small_row_panel=0x7f08000a;
        public static final int total_text=0x7f080000;
        public static final int used_text=0x7f080003;
        public static final int widget_cache_text=0x7f08000e;
        public static final int widget_clear_all=0x7f080010;
        public static final int widget_refresh=0x7f08000f;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int row=0x7f030001;
        public static final int widget_layout=0x7f030002;
    }
    public static final class menu {
        public static final int menu=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class xml {
        public static final int widgetinfo=0x7f040000;
    }
}
