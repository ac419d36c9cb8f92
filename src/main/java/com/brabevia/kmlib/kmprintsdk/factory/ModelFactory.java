/*
 * Creates a data model by reading kmconfig.ini from the app assets, looking up the class name
 * stored under the requested class's simple name, and instantiating that class through its
 * no-argument constructor. Any failure, including a missing key, is logged and yields null, so
 * callers must check the result.
 */
package com.brabevia.kmlib.kmprintsdk.factory;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.view.KMContext;
import com.brabevia.kmlib.kmprintsdk.model.dataModel.BaseDataModel;

import java.io.InputStream;
import java.util.Properties;

public class ModelFactory {
    public static BaseDataModel getModel(Class<? extends BaseDataModel> cls) {
        BaseDataModel model = null;
        InputStream inputStream = null;
        try {
            inputStream = KMContext.getApplicationContext().getAssets().open("kmconfig.ini");
            Properties properties = new Properties();
            properties.load(inputStream);
            String str = properties.getProperty(cls.getSimpleName());
            Class<?> clsobj = Class.forName(str);
            model = (BaseDataModel) clsobj.newInstance();
        } catch (Exception e) {
            Clog.e(e.getMessage());
        } finally {
            // The stream is closed whenever it was opened, even after a failure, and an error
            // while closing is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return model;
    }
}
