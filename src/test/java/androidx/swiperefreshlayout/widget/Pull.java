package androidx.swiperefreshlayout.widget;

/** Plays a finished pull on a SwipeRefreshLayout: its listener, as the gesture reaches it. */
public class Pull {
    public static void refresh(SwipeRefreshLayout layout) {
        layout.mListener.onRefresh();
    }
}
