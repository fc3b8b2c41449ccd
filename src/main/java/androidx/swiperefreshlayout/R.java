package androidx.swiperefreshlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int swipeRefreshLayoutProgressSpinnerBackgroundColor = 2130904010;

        private attr() {
        }
    }

    public static final class styleable {
        public static int[] SwipeRefreshLayout = new int[]{R.attr.swipeRefreshLayoutProgressSpinnerBackgroundColor};
        public static int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0;

        private styleable() {
        }
    }
}
