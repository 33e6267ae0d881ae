/*
 * Runs one request for a group of permissions of the same type and reports the outcome to a
 * listener whose interface decides the callback shape. execute checks the input, answers at once
 * when the group is already granted or cannot be asked for, and otherwise hands off to
 * PermissionActivity with this object as the callback; the answer comes back through
 * onPermissions. The listener is kept in a field between those two calls, and each delivery helper
 * tests SinglePermissionListener, PermissionBatchListener and PermissionResultListener in that
 * order, so an object implementing several is handled as the first match.
 */
package mobi.melvono.guide;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.melvono.permissionsdk.Listener;
import mobi.melvono.permissionsdk.PermissionActivity;
import mobi.melvono.permissionsdk.PermissionBatchListener;
import mobi.melvono.permissionsdk.PermissionResult;
import mobi.melvono.permissionsdk.PermissionResultListener;
import mobi.melvono.permissionsdk.PermissionsCallback;
import mobi.melvono.permissionsdk.SinglePermissionListener;

public class PermissionRequest implements mobi.melvono.permissionsdk.PermissionRequest, PermissionsCallback {
	private Context context;
	private String[] permissions;
	private Listener callback;

	public PermissionRequest(Context context, String... permissions) {
		this.context = context;
		this.permissions = permissions;
	}

	/**
	 * Passes the results through unchanged, in the order they were reported.
	 */
	private void deliverToResponse(PermissionResultListener response, PermissionResult[] permissionResults) {
		response.onPermissionResults(permissionResults);
	}

	/**
	 * Splits results into three groups. onGranted fires only when every permission is granted;
	 * onDenied and onRationale fire for a non-empty group, in that order. A result matching none of
	 * the three is dropped.
	 */
	private void deliverToGroupResponse(PermissionBatchListener response, PermissionResult[] permissionResults) {
		List<String> allowedList = new ArrayList<>();
		List<String> deniedList = new ArrayList<>();
		List<String> rationaleList = new ArrayList<>();
		for (PermissionResult result : permissionResults) {
			if (result.isGranted()) {
				allowedList.add(result.getPermission());
			} else if (result.isDenied()) {
				deniedList.add(result.getPermission());
			} else if (result.isRationale()) {
				rationaleList.add(result.getPermission());
			}
		}
		// An empty results array also satisfies this check, giving onGranted an empty array.
		if (allowedList.size() == permissionResults.length) {
			response.onGranted(allowedList.toArray(new String[0]));
		}
		if (!deniedList.isEmpty()) {
			response.onDenied(deniedList.toArray(new String[0]));
		}
		if (!rationaleList.isEmpty()) {
			response.onRationale(rationaleList.toArray(new String[0]));
		}
	}

	/**
	 * Reports an already-granted group without asking: per permission for a single listener, one
	 * array for a batch listener, or PermissionResult objects all built with code 0 for a result
	 * listener. Any other listener type throws IllegalArgumentException.
	 */
	private void grantPermissions(Listener response, String[] permissions) {
		if (response instanceof SinglePermissionListener) {
			final SinglePermissionListener permissionsListener = (SinglePermissionListener) response;
			ArrayHelper.forEach(permissions, new ItemCallback<String>() {
				@Override
				public void onItem(String permission) {
					permissionsListener.onGranted(permission);
				}
			});
		} else if (response instanceof PermissionBatchListener) {
			((PermissionBatchListener) response).onGranted(permissions);
		} else if (response instanceof PermissionResultListener) {
			PermissionResultListener resultListener = (PermissionResultListener) response;

			PermissionResult[] permissionResults = new PermissionResult[permissions.length];
			for (int i = 0; i < permissions.length; i++) {
				permissionResults[i] = new PermissionResult(permissions[i], 0);
			}
			resultListener.onPermissionResults(permissionResults);
		} else {
			throw new IllegalArgumentException("PermissionResponse error, unsupport this class");
		}
	}

	/**
	 * Calls one listener method per result, in array order; a result that is neither granted,
	 * denied nor rationale produces no call.
	 */
	private void deliverToListener(final SinglePermissionListener response, PermissionResult[] permissionResults) {
		ArrayHelper.forEach(permissionResults, new ItemCallback<PermissionResult>() {
			@Override
			public void onItem(PermissionResult result) {
				if (result.isGranted()) {
					response.onGranted(result.getPermission());
				} else if (result.isDenied()) {
					response.onDenied(result.getPermission());
				} else if (result.isRationale()) {
					response.onRationale(result.getPermission());
				}
			}
		});
	}

	/**
	 * Mirrors grantPermissions for groups that cannot be requested, but reports every permission
	 * as rationale, and result listeners get objects built with code 2.
	 */
	private void rejectPermissions(Listener response, String[] permissions) {
		if (response instanceof SinglePermissionListener) {
			final SinglePermissionListener permissionsListener = (SinglePermissionListener) response;
			ArrayHelper.forEach(permissions, new ItemCallback<String>() {
				@Override
				public void onItem(String permission) {
					permissionsListener.onRationale(permission);
				}
			});
		} else if (response instanceof PermissionBatchListener) {
			((PermissionBatchListener) response).onRationale(permissions);
		} else if (response instanceof PermissionResultListener) {
			PermissionResultListener resultListener = (PermissionResultListener) response;

			PermissionResult[] permissionResults = new PermissionResult[permissions.length];
			for (int i = 0; i < permissions.length; i++) {
				permissionResults[i] = new PermissionResult(permissions[i], 2);
			}
			resultListener.onPermissionResults(permissionResults);
		} else {
			throw new IllegalArgumentException("PermissionResponse error, unsupport this class");
		}
	}

	@Override
	public boolean execute(Listener callback) {
		// When ArrayUtils.isEmpty reports the array empty, the call fails with
		// NullPointerException rather than returning false.
		if (ArrayUtils.isEmpty(permissions)) {
			throw new NullPointerException("Permission Request must set permission");
		}

		PermissionGroup permissionGroup = PermissionGroups.of(permissions);
		if (!permissionGroup.isSameType()) {
			throw new IllegalArgumentException("Permission Request must set the same type permission.");
		}

		// The callback is stored before either branch so onPermissions, called later through
		// PermissionActivity, can find it.
		this.callback = callback;

		if (permissionGroup.isGranted(context)) {
			//Has already granted.
			if (this.callback != null) {
				grantPermissions(this.callback, permissions);
			}
			// Returns true only on this path; every other outcome, including a launched request,
			// returns false.
			return true;
		} else {
			//not granted.
			if (this.callback != null) {
				// With a null callback nothing is requested at all and false is returned. Special,
				// restricted or unavailable groups are never sent to PermissionActivity; the
				// listener hears rationale at once instead.
				if (permissionGroup.isSpecialPermission()
						|| permissionGroup.isRestricted()
						|| permissionGroup.isUnavailable()) {
					rejectPermissions(this.callback, permissions);
				} else {
					PermissionActivity.requestPermission(context, permissions, this);
				}
			}
		}

		return false;
	}

	@Override
	public void onPermissions(PermissionResult[] permissionResults) {
		// A null callback means the results are dropped silently.
		if (callback == null) {
			return;
		}

		if (callback instanceof SinglePermissionListener) {
			deliverToListener((SinglePermissionListener) callback, permissionResults);
		} else if (callback instanceof PermissionBatchListener) {
			deliverToGroupResponse((PermissionBatchListener) callback, permissionResults);
		} else if (callback instanceof PermissionResultListener) {
			deliverToResponse((PermissionResultListener) callback, permissionResults);
		} else {
			throw new IllegalArgumentException("PermissionResponse error");
		}
	}
}
