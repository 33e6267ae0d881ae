/*
 * Callback that ArrayHelper.forEach calls once per array item, in order.
 */
package mobi.melvono.guide;

public interface ItemCallback<T> {
    void onItem(T item);
}
