/*
 * Checks that the storage write permission is granted and, if it is not, asks the user for it.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean ensureStoragePermission(Activity activity) {
        int status = PackageManager.PERMISSION_GRANTED;
        // Stops at the first permission that is not granted, so status ends as granted only when
        // each one is.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != status) {
                status = PackageManager.PERMISSION_DENIED;
                break;
            }
        }
        if(status == PackageManager.PERMISSION_GRANTED){
            return true;
        }else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[0])) {
                Log.i("Rss", "Should show request permission rationale");
            }
            // Returns false while the request is pending; the answer arrives in the activity's
            // onRequestPermissionsResult with request code 123.
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 123);
            return false;
        }
    }
}
