/*
 * Static factory that wraps a permissions array in a new RuntimeRequest.
 */
package mobi.melvono.guide;

public class RequestFactory {
    public static RuntimeRequest create(String[] permissions) {
        return new RuntimeRequest(permissions);
    }
}
