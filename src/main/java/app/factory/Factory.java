/*
 * Creates an interface implementation from a class name stored in kmconfig.ini under the
 * interface's simple name, using its no-argument constructor. Any failure is logged and returns
 * null, including a missing entry, an unknown class, an inaccessible constructor or a wrong type.
 */
package app.factory;

import com.brabevia.kmlib.kmprintsdk.utils.AssetsReader;

import app.util.KMApplication;
import app.util.Logger;

/**
 * 按配置创建接口的实现：assets/kmconfig.ini 中以接口简名为键，值为实现类的类名
 */
public class Factory {
    public static <T> T create(Class<T> type) {
        String name = AssetsReader.getConfig(KMApplication.getApplication(), "kmconfig.ini", type.getSimpleName(), "");
        try {
            return type.cast(Class.forName(name).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            Logger.logPlain("无法创建" + type.getSimpleName() + ":" + e.getMessage());
            return null;
        }
    }
}
