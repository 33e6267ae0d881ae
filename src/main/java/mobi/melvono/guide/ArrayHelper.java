package mobi.melvono.guide;

public class ArrayHelper {
    /**
     * Calls back once per item, in order; a null array calls nothing.
     */
    public static <T> void forEach(T[] items, ItemCallback<T> callback) {
        if (items == null) {
            return;
        }
        for (T item : items) {
            callback.onItem(item);
        }
    }
}
