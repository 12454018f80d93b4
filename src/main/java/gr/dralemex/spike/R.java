package gr.dralemex.spike;

public final class R {
    private R() {}

    public static final class xml {
        public static int log_paths = 0x7f0b0000;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;

        private string() {}
    }
}
