/*
 * Connects MainSettingFragment's bound fields to the views of its inflated layout and releases
 * them again. The constructor looks up each view by id in source and writes it into the fragment's
 * field; unbind sets each of those fields to null and drops the fragment reference. The fields
 * written here are exactly the fragment's BindView fields, so adding or renaming a bound field
 * needs a matching line in both methods.
 */
package com.rendalia.screenrecorder.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.widget.PermissionSettingItemView;
import com.rendalia.screenrecorder.widget.VideoSettingItemView;

public class MainSettingFragment_ViewBinding implements Unbinder
{
	/**
	 * Non-null from construction until the first unbind and null afterwards, which is how a second
	 * unbind is detected.
	 */
	private MainSettingFragment target;

	public MainSettingFragment_ViewBinding(MainSettingFragment target, View source) {
		this.target = target;

		// findRequiredView throws when the id is absent from source; the string names the field in
		// that error.
		target.gray_view = Utils.findRequiredView(source, R.id.gray_view, "field 'gray_view'");
		// The AsType variant also casts to the given class, so a layout entry of another type
		// fails here rather than at first use.
		target.permission_sd_card = Utils.findRequiredViewAsType(source, R.id.permission_sd_card, "field 'permission_sd_card'", PermissionSettingItemView.class);
		
		target.permission_float_window = Utils.findRequiredViewAsType(source, R.id.permission_float_window, "field 'permission_float_window'", PermissionSettingItemView.class);
		target.permission_notification = Utils.findRequiredViewAsType(source, R.id.permission_notification, "field 'permission_notification'", PermissionSettingItemView.class);
		target.resolution_item_view = Utils.findRequiredViewAsType(source, R.id.resolution_item_view, "field 'resolution_item_view'", VideoSettingItemView.class);
		target.quality_item_view = Utils.findRequiredViewAsType(source, R.id.quality_item_view, "field 'quality_item_view'", VideoSettingItemView.class);
		target.fps_item_view = Utils.findRequiredViewAsType(source, R.id.fps_item_view, "field 'fps_item_view'", VideoSettingItemView.class);
		target.orientation_item_view = Utils.findRequiredViewAsType(source, R.id.orientation_item_view, "field 'orientation_item_view'", VideoSettingItemView.class);
		target.location_item_view = Utils.findRequiredViewAsType(source, R.id.location_item_view, "field 'location_item_view'", VideoSettingItemView.class);
		target.recording_hide_item_view = Utils.findRequiredViewAsType(source, R.id.recording_hide_item_view, "field 'recording_hide_item_view'", VideoSettingItemView.class);
		target.recording_close_item_view = Utils.findRequiredViewAsType(source, R.id.recording_close_item_view, "field 'recording_close_item_view'", VideoSettingItemView.class);
		target.recording_countdown_item_view = Utils.findRequiredViewAsType(source, R.id.recording_countdown_item_view, "field 'recording_countdown_item_view'", VideoSettingItemView.class);
		target.recording_audio_item_view = Utils.findRequiredViewAsType(source, R.id.recording_audio_item_view, "field 'recording_audio_item_view'", VideoSettingItemView.class);
		target.other_share_item_view = Utils.findRequiredViewAsType(source, R.id.other_share_item_view, "field 'other_share_item_view'", VideoSettingItemView.class);
		target.other_about_item_view = Utils.findRequiredViewAsType(source, R.id.other_about_item_view, "field 'other_about_item_view'", VideoSettingItemView.class);
	}

	@Override
	public void unbind() {
		MainSettingFragment target = this.target;
		// A second unbind throws IllegalStateException instead of doing nothing.
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;


		// Clearing the fields lets the views be collected while the fragment lives on; code that
		// can run later, such as refreshPermissionState's delayed runnable, must then expect null.
		target.gray_view = null;
		target.permission_sd_card = null;
		
		target.permission_float_window = null;
		target.permission_notification = null;
		target.resolution_item_view = null;
		target.quality_item_view = null;
		target.fps_item_view = null;
		target.orientation_item_view = null;
		target.location_item_view = null;
		target.recording_hide_item_view = null;
		target.recording_close_item_view = null;
		target.recording_countdown_item_view = null;
		target.recording_audio_item_view = null;
		target.other_share_item_view = null;
		target.other_about_item_view = null;
	}
}
