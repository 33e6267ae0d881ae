package mobi.melvono.permissionsdk;

/**
 * Has no methods; it exists only to group the listener kinds under one type.
 */
public abstract interface Listener {
    // interface for marker
}
