// Stand-in for the UMeng share SDK (a sign-in service, not served by the registry): the platforms the login screens name.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ("com.tencent.mobileqq"), WEIXIN("com.tencent.mm"), SINA("com.sina.weibo");

    private final String appPackage;

    SHARE_MEDIA(String appPackage) {
        this.appPackage = appPackage;
    }

    /** Package of the platform's app that does the sign-in. */
    public String getAppPackage() {
        return appPackage;
    }
}
