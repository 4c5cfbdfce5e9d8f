package ru.drabera.tv;

/**
 * Resource IDs.
 */
public final class R {

    private R() {
    }

    public static final class drawable {

        public static int banner = 0x7f040001;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class raw {

        public static int globalsign_root_r46 = 0x7f090000;

        private raw() {
        }
    }

    public static final class string {

        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class xml {

        public static int file_paths = 0x7f0d0000;

        public static int network_security_config = 0x7f0d0001;

        private xml() {
        }
    }
}
