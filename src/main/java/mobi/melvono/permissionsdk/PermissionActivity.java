/*
 * Runs a transparent activity with no animation. The activity performs one permission request and
 * reports the outcome to a single static PermissionsCallback. A static launcher stores the
 * callback, then starts the activity with an operation code and a permission list. onCreate
 * records that callback and dispatches on the code, either to a runtime permission dialog or to a
 * system settings screen, often alongside a guide from GuideLauncher. Results come back through
 * onRequestPermissionsResult or onActivityResult and become PermissionResult arrays: 0 means
 * granted, 1 means denied, and 2 means denied with no rationale left to show. Most paths end in
 * finish(), which releases the callback.
 */
package mobi.melvono.permissionsdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import mobi.melvono.guide.ArrayUtils;
import mobi.melvono.guide.DefaultPermissionChecker;
import mobi.melvono.guide.GuideLauncher;
import mobi.melvono.guide.OverlayChecker;
import mobi.melvono.guide.PermissionChecker;
import mobi.melvono.guide.RequestFactory;
import mobi.melvono.guide.RuntimeRequest;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionActivity extends Activity{

    /**
     * Holds the permissions this instance is handling. It is set before a runtime request or
     * before the app-details settings screen opens, so the matching result handler can re-check
     * them. It stays null on the overlay, write-settings and usage-access paths.
     */
    RuntimeRequest request;
    /**
     * Only one request can be pending at a time: each launcher overwrites this, and finish()
     * clears it while it is still this activity's own, so a report that arrives later is dropped.
     */
    private static PermissionsCallback sCallback;
    /**
     * Snapshot of sCallback taken in onCreate. finish() compares against it to tell whether the
     * static slot still holds this activity's callback.
     */
    private PermissionsCallback ownCallback;
    /**
     * Stores the callback before starting the activity, because onCreate reads it from the static
     * field. No operation extra is set, so handleIntent takes its default branch and asks for the
     * runtime permissions.
     */
    public static void requestPermission(Context context, String[] permissions,PermissionsCallback callback) {
        sCallback = callback;
        Intent intent = new Intent(context,PermissionActivity.class);
        intent.putExtra("input_permissions",permissions);
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this activity. No animation
        // here, together with overridePendingTransition(0, 0) in finish(), keeps the activity from
        // visibly opening and closing.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_NO_ANIMATION );
        Log.i("PermissionActivity", "requestPermission: PermissionActivity");
        context.startActivity(intent);
    }

    /**
     * Re-checks every permission of the current request after the user comes back from the
     * app-details screen, reporting 0 for granted and 1 otherwise. A 2 never appears here because
     * no rationale check is made. Nothing is reported when there is no callback, no request or an
     * empty permission list, and the caller still finishes.
     */
    private void reportPermissions(){
        if (sCallback  == null){ return; }
        if(request==null){return;}

        String[] permissions = request.getPermissions();
        if (ArrayUtils.isEmpty(permissions)) { return; }

        List<PermissionResult> results = new ArrayList<>();
        PermissionChecker checker  = new DefaultPermissionChecker();
        for (String item: permissions){
            boolean isGranted = checker.isGranted(this,item);
            if (isGranted){
                results.add(new PermissionResult(item, 0));
            }else{
                results.add(new PermissionResult(item, 1));
            }
        }
        PermissionResult[] arrayResult = results.toArray(new PermissionResult[0]);
        sCallback.onPermissions(arrayResult);
    }

    /**
     * Operation 1 sends the user to this app's details page in system settings, where the listed
     * permissions can be switched by hand. The outcome is reported on return through request code
     * 512.
     */
    public static void requestPermissionSettings(Context context,String[] permissions,
                                                 PermissionsCallback callback) {
        sCallback = callback;
        Intent intent = new Intent(context,PermissionActivity.class);
        intent.putExtra("input_operation",1);
        intent.putExtra("input_permissions",permissions);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_NO_ANIMATION );
        Log.i("PermissionActivity", "requestPermissionSettings: PermissionActivity");
        context.startActivity(intent);
    }

    /**
     *  根据操作类型分发处理
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            finish();
            return;
        }

        // A missing operation extra reads as 0, which falls to the default runtime-request branch.
        // An empty or absent permission list closes the activity before any branch runs, so no
        // callback is made.
        int operationType = intent.getIntExtra("input_operation",
                0);
        String[] permissions = intent.getStringArrayExtra("input_permissions");
        if(ArrayUtils.isEmpty(permissions)){
            finish();
            return;
        }

        switch (operationType) {
            case 1:
                Log.i("PermissionActivity","....................................................................");
                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                // Created before the settings screen opens so that reportPermissions has the list
                // when result 512 arrives.
                request = RequestFactory.create(permissions);
                startActivityForResult(settingsIntent, 512);
                GuideLauncher.showGuide(getApplicationContext(), GuideLauncher.GuideParams.of(permissions));
                break;
            case 2:
                // Opens the overlay-permission page for this package. If no activity can handle
                // it, this activity closes at once without reporting.
                boolean isSuccess = startActivityForResultSafely(this, new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())),
                        768);
                if(!isSuccess){
                    finish();
                }else{
                    GuideLauncher.showGuide(getApplicationContext(), GuideLauncher.GuideParams.of(
                            new String[] {Manifest.permission.SYSTEM_ALERT_WINDOW}));
                }
                break;
            case 3:
                boolean isOpen = startActivityForResultSafely(this, new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())),
                        1024);
                if (!isOpen) {
                    finish();
                }
                break;
            case 4:
                isOpen = startActivityForResultSafely(this, new Intent(
                        Settings.ACTION_USAGE_ACCESS_SETTINGS),
                        1280);
                if (isOpen) {
                    // The guide's extra option is read as an int under this key, with 0 when it is
                    // absent.
                    int ver = intent.getIntExtra("input_permissions_options_str",0);
                    // 显示引导
                    GuideLauncher.showGuide(getApplicationContext(), GuideLauncher.GuideParams.of(
                            new String[] {Manifest.permission.PACKAGE_USAGE_STATS}, ver ));
                } else {
                    finish();
                }
                break;
            default:
                // The runtime path also needs a callback, since its only output is onPermissions.
                // Without one there is nothing to report, so the activity closes.
                if (!ArrayUtils.isEmpty(permissions) && sCallback != null){
                    requestRuntimePermissions(permissions);
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * RequestFactory builds the request from the input. Only the permissions it returns are sent
     * to the system dialog, under request code 256, which onRequestPermissionsResult matches.
     */
    private void requestRuntimePermissions(String[] permissions){
        request = RequestFactory.create(permissions);
        String[] actualRequest = request.getPermissions();

        if(!ArrayUtils.isEmpty(actualRequest)){
            for (String item: actualRequest){
                Log.i("PermissionActivity","fillShouldShowRequestPermissionRationale............." + item);
            }
            ActivityCompat.requestPermissions(this, actualRequest, 256);
        }
    }

    /**
     * Catches any exception from starting the activity, such as when no activity on the device
     * handles the settings intent, and turns it into false so callers close instead of crashing.
     */
    private boolean startActivityForResultSafely(Activity context, Intent intent, int requestCode) {
        try {
            context.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * On API 21 and later, lets the content draw under the status and navigation bars and makes
     * the status bar transparent. Earlier versions keep the default window.
     */
    private static void setTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 21
            Window window = activity.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Counts usage access as granted only when the app-op mode is MODE_ALLOWED, so MODE_DEFAULT or
     * MODE_IGNORED count as not granted. Below API 21 and on any exception it returns true, which
     * reportUsageStatsPermission then reports as 0.
     */
    private boolean hasUsageStatsPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // 21
            return true;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // 先额外查询一次，结果不使用
            appOpsManager.checkOpNoThrow("android:get_usage_stats", applicationInfo.uid, applicationInfo.packageName);

            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            return (mode == AppOpsManager.MODE_ALLOWED);

        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Sends a one-element array for PACKAGE_USAGE_STATS, with 0 when granted and 1 otherwise.
     */
    private void reportUsageStatsPermission() {
        if (sCallback  == null){ return; }
        PermissionResult result = hasUsageStatsPermission(this.getApplicationContext()) ? new PermissionResult(Manifest.permission.PACKAGE_USAGE_STATS, 0) :
            new PermissionResult(Manifest.permission.PACKAGE_USAGE_STATS, 1);

        PermissionResult[] arrayResult = new PermissionResult[1];
        arrayResult[0] = result;
        sCallback.onPermissions(arrayResult);
    }

    /**
     * Same shape as reportUsageStatsPermission but for SYSTEM_ALERT_WINDOW, using OverlayChecker
     * for the check.
     */
    private void reportOverlayPermission(){
        if (sCallback  == null){ return; }
        PermissionResult result = OverlayChecker.canDrawOverlays(this.getApplicationContext()) ? new PermissionResult(Manifest.permission.SYSTEM_ALERT_WINDOW, 0) :
                new PermissionResult(Manifest.permission.SYSTEM_ALERT_WINDOW, 1);
        PermissionResult[] arrayResult = new PermissionResult[1];
        arrayResult[0] = result;
        sCallback.onPermissions(arrayResult);
    }

    /**
     * Operation 2. The permissions array only has to pass handleIntent's emptiness check, because
     * this branch always asks about SYSTEM_ALERT_WINDOW.
     */
    public static void requestDrawOverlays(Context context,String[] permissions,PermissionsCallback callback) {
        sCallback = callback;
        Intent intent = new Intent(context,PermissionActivity.class);
        intent.putExtra("input_operation",2);
        intent.putExtra("input_permissions",permissions);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_NO_ANIMATION );
        Log.i("PermissionActivity", "requestDrawOverlays: PermissionActivity");
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        Log.i("PermissionActivity", "finish: PermissionActivity");
        // Cleared before closing so a stale callback from this request is never invoked by a later
        // one. A callback that a later request has already set is kept.
        if (sCallback == ownCallback) {
            sCallback = null;
        }
        // Zero transition animations match the NO_ANIMATION launch flag, so the close is as
        // invisible as the open.
        overridePendingTransition(0, 0);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("PermissionActivity","onActivityResult............." + requestCode + " xx " + resultCode + " " + data);

        // For the overlay result, the report is posted 500 ms later on the main looper. The early
        // return keeps the activity open until that runnable reports and finishes. Every other
        // request code reports at once and finishes below.
        if (requestCode == 768) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportOverlayPermission();
                    finish();
                }
            }, 500);
            return;
        } else if (requestCode == 1024){
            Settings.System.canWrite(this);
        } else if (requestCode == 512) {//从设置界面返回后上报一次权限列表
            reportPermissions();
        } else if (requestCode == 1280){
            reportUsageStatsPermission();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PermissionActivity", "onCreate: PermissionActivity");
        setTransparentStatusBar(this);
        // Captured before handleIntent so that even a branch that finishes immediately clears the
        // callback its launcher set.
        ownCallback = sCallback;
        handleIntent(getIntent());
    }

    /**
     * Only logs. The callback is released in finish(), not here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("PermissionActivity", "onDestroy: PermissionActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("PermissionActivity", "onPause: PermissionActivity");
    }

    // 动态权限申请回调
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("PermissionActivity","onRequestPermissionsResult............." + requestCode + " ");
        for (String item: permissions){
            Log.i("PermissionActivity","onRequestPermissionsResult............." + requestCode + " " + item);
        }

        // Each denied entry is split by shouldShowRequestPermissionRationale. For example, CAMERA
        // denied while the system would still show a rationale gives 1, and CAMERA denied with no
        // rationale shown any more gives 2. Request codes other than 256 are not reported but
        // still finish the activity.
        if(requestCode == 256 && sCallback != null){
            PermissionResult[] results = new PermissionResult[permissions.length];
            // grantResults is indexed in step with permissions, so the results keep the system's
            // order.
            for(int i = 0 ;i< permissions.length;++i){
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    results[i] = new PermissionResult(permissions[i],0);
                }else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    // 拒绝但未勾选"不在提示"选项
                    results[i] = new PermissionResult(permissions[i],1);
                } else {
                    // 拒绝并勾选"不在提示"选项
                    results[i] = new PermissionResult(permissions[i],2);
                }
            }
            sCallback.onPermissions(results);
        }

        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("PermissionActivity", "onRestart: PermissionActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("PermissionActivity", "onResume: PermissionActivity");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("PermissionActivity", "onStart: PermissionActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("PermissionActivity", "onStop: PermissionActivity");
    }
}
