/*
 * Callback base that answers a storage denial with a settings hint.
 */
package app.permission;

import app.print.progress.ConfirmDialog;

public abstract class StoragePermissionTip implements PermissionCallback {
	@Override
	public void onDenied() {
		ConfirmDialog.showMessage("在设置-应用-e维护-权限中开启存储权限，以正常使用保存标签等功能");
	}
}
