/*
 * Holds the form values captured when the agreement dialog was built. When the user confirms, it
 * starts a new thread running RegisterSubmitTask with itself and then dismisses the dialog.
 */
package com.brabevia.kmeditor.personal.login;

import android.content.DialogInterface;

class RegisterConfirmListener implements DialogInterface.OnClickListener{
    final RegisterActivity activity;
    final String uLogin;
    final String uPswd;
    final String uName;
    final String uPhone;
    final String email;
    final String birthday;
    final String address;
    final String constellation;

    RegisterConfirmListener(RegisterActivity activity,String uLogin, String uPswd, String uName, String uPhone, String email, String birthday, String address, String constellation){
        this.activity = activity;
        this.uLogin = uLogin;
        this.uPswd = uPswd;
        this.uName = uName;
        this.uPhone = uPhone;
        this.email = email;
        this.birthday = birthday;
        this.address = address;
        this.constellation = constellation;
    }

    public void onClick(DialogInterface dialog, int which) {
        // RegisterActivity.register therefore builds and sends its request from this new thread,
        // not the UI thread.
        new Thread(new RegisterSubmitTask(this)).start();
        dialog.dismiss();

    }
}
