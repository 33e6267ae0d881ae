package mobi.melvono.permissionsdk;

/**
 * execute takes the Listener marker type, so any listener kind can be passed in.
 */
public interface PermissionRequest {

    /**
     *   执行申请动作
     * @param listener 特定类型 listener
     */
    boolean execute(Listener listener);
}
