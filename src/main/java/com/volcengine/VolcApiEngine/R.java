package com.volcengine.VolcApiEngine;

public final class R {
    
    private R() {
        // Prevent instantiation
    }
    
    public static final class id {
        private id() {}
        
        public static int surface_view = 2131362635;
        public static int progress_container = 2131362542;
        public static int progress_bar = 2131362540;
        public static int new_window_btn = 2131362499;
        public static int close_btn = 2131361967;
        public static int control_overlay = 2131361992;
        public static int play_btn = 2131362534;
        public static int pause_btn = 2131362530;
    }
    
    public static final class layout {
        private layout() {}
        
        public static int floating_window_layout = 2131558480;
    }
    
    public static final class drawable {
        private drawable() {}
        
        public static int button_close = 2131230953;
        public static int new_window = 2131231331;
        public static int play = 2131231362;
        public static int pause = 2131231359;
    }
}
