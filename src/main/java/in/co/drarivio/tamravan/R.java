package in.co.drarivio.tamravan;

public final class R {
    private R() {}
    public static final class color {
        public static int wine = 2130771968; private color() {}
    }
    public static final class drawable {
        public static int lotus = 2130837504; private drawable() {}
    }
    public static final class mipmap {
        public static int crest = 2130903040; private mipmap() {}
    }
    public static final class xml {
        public static int extraction = 2130968576; private xml() {}
    }
}
