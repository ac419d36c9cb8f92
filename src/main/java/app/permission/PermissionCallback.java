/*
 * Receives a permission request's outcome: onResult on success, onDenied after refusal.
 */
package app.permission;

public interface PermissionCallback {

	public void onResult(boolean fromSettings);

	public void onDenied();
}
