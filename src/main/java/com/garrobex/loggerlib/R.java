package com.garrobex.loggerlib;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f0800af;
    }

    public static final class layout {
        private layout() {}
        public static int main = 0x7f0c0051;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f12003a;
        public static int hello = 0x7f12007f;
    }
}
