/*
 * Callback base that answers a denial with a settings hint; subclasses supply onResult.
 */
package app.permission;

import app.print.progress.ConfirmDialog;

public abstract class AccountPermissionTip implements PermissionCallback {
	@Override
	public void onDenied() {
		ConfirmDialog.showMessage("要能分享或登录，请在设置-应用-权限管理-e维护-权限中开启存储、位置及手机账号权限");
	}
}
