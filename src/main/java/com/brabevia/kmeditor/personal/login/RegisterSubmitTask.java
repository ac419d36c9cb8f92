/*
 * Runnable that passes the values stored in a RegisterConfirmListener to that listener's
 * activity's register method.
 */
package com.brabevia.kmeditor.personal.login;

class RegisterSubmitTask implements Runnable {
    final  RegisterConfirmListener listener;

    RegisterSubmitTask(RegisterConfirmListener instance) {
        listener = instance;
    }

    @Override
    public void run() {
        listener.activity.register(listener.uLogin,listener . uPswd,listener . uName,listener . uPhone,listener .email,listener .birthday,listener .address,listener .constellation);//此处的run方法也是执行在子线程中
    }
}
