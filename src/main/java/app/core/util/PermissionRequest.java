/*
 * Tracks one runtime permission for an activity or fragment through a small state machine.
 * checkPermission acts only while the state is unset. If the permission is already held, it marks
 * it granted without any callback; otherwise it sends a request and moves to Requested. The two
 * result handlers are fed by the host's permission and activity results. They set Granted or
 * Denied and call the matching callback.
 */
package app.core.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.core.PermissionRequestKind;

public class PermissionRequest {
    public final Activity activity;
    public final Fragment fragment;
    public final String permission;
    public final int grantRequestCode;
    public final int requestCode;
    public final int requestId;
    public PermissionRequest.PermissionState state = null;

    public PermissionRequest(String permission, PermissionRequestKind callback, int requestId, Activity activity, Fragment fragment) {
        this.permission = permission;
        // Both request codes come from the callback kind's ordinal plus the kind's base, so
        // ordinal 2 with a base of 100 would give 102.
        this.grantRequestCode = callback.ordinal() + PermissionRequestKind.requestCodeBase;
        this.requestId = requestId;
        this.requestCode = callback.ordinal() + PermissionRequestKind.requestCodeBase;
        this.activity = activity;
        this.fragment = fragment;
    }

    public boolean isGranted() {
        // Below API 23 permissions are granted at install.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this.activity, this.permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void request() {
        // When a fragment is given, it sends the request itself, so the result is delivered to the
        // fragment and not to the activity.
        if(fragment != null) {
            fragment.requestPermissions(new String[]{this.permission}, requestCode);
        } else {
            ActivityCompat.requestPermissions(this.activity, new String[]{this.permission}, requestCode);
        }

        this.state = PermissionRequest.PermissionState.Requested;
        onRequested();
    }

    public void checkPermission() {
        // Once any state is set, later calls do nothing, so checkPermission sends at most one
        // request.
        if(this.state == null) {
            if(this.isGranted()) {
                this.state = PermissionRequest.PermissionState.Granted;
            } else {
                this.request();
            }
        }

    }

    public void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {
        // Only single-permission results with this code count.
        if(requestCode == this.requestCode && grantResults.length == 1) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.state = PermissionRequest.PermissionState.Granted;
                onGranted();
            } else {
                this.state = PermissionRequest.PermissionState.Denied;
                onDenied();
            }
        }

    }

    public void onActivityResult(int requestCode) {
        // Unlike the permission result, this path checks the actual grant status again and does
        // not read a result array.
        if(requestCode == this.grantRequestCode) {
            if(this.isGranted()) {
                this.state = PermissionRequest.PermissionState.Granted;
                onGranted();
            } else {
                this.state = PermissionRequest.PermissionState.Denied;
                onDenied();
            }
        }

    }

    public void onRequested() {
        throw null;
    }

    public void onGranted() {
        throw null;
    }

    public void onDenied() {
        throw null;
    }

    public enum PermissionState {
        Requested,
        Denied,
        Granted;

        private PermissionState() {
        }
    }
}
