// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2 is not served here): answers with the
// permissions' current grant state (ContextCompat.checkSelfPermission); no dialog is shown.
package com.tbruyelle.rxpermissions2;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.content.pm.PackageManager;
import io.reactivex.Observable;

public class RxPermissions {
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** One item: true when every permission is granted. */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(p -> p.granted).toObservable();
    }

    /** One item per permission. */
    public Observable<Permission> requestEach(String... permissions) {
        return Observable.fromArray(permissions).map(name -> new Permission(name, isGranted(name),
                ActivityCompat.shouldShowRequestPermissionRationale(activity, name)));
    }
}
