package androidx.recyclerview.widget;

/** Plays a finished swipe on a row: the list's ItemTouchHelper callback, as a finger would reach it. */
public class Swipe {
    /** Returns false when the row can't be swiped. */
    public static boolean row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                ItemTouchHelper.Callback callback = ((ItemTouchHelper) list.getItemDecorationAt(i)).mCallback;
                if (callback.getMovementFlags(list, holder) == 0) return false;
                callback.onSwiped(holder, ItemTouchHelper.LEFT);
                return true;
            }
        }
        return false;
    }
}
