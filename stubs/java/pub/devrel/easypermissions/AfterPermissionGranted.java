package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stands in for AfterPermissionGranted of pub.devrel:easypermissions: marks a no-argument method
 * that EasyPermissions.onRequestPermissionsResult runs again once all permissions of the request
 * code were granted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
