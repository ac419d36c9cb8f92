/*
 * Callback base that answers a Bluetooth denial with a settings hint.
 */
package app.permission;

import app.print.progress.ConfirmDialog;

public abstract class BluetoothPermissionTip implements PermissionCallback {
	@Override
	public void onDenied() {
		ConfirmDialog.showMessage("在设置-应用-e维护-权限中开启蓝牙定位权限，以正常使用打印功能");
	}
}
