/*
 * Fetches remote resources with GET requests on one OkHttpClient, held by a lazily created
 * singleton. loadBitmap buffers the whole body in memory and decodes it into a Bitmap.
 * downloadFile streams the body into a file under a given directory and reports percent progress.
 * Both use enqueue, so their callback methods run on an OkHttp background thread, not on the
 * caller's thread.
 */
package app.net.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageLoader {
    private static ImageLoader instance;
    private final OkHttpClient client;

    private ImageLoader() {
        client = new OkHttpClient();
    }

    /**
     * The instance is created on the first call; later calls return the same instance and
     * therefore the same client and connection pool.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    // 异步加载Bitmap
    public void loadBitmap(String url, final BitmapCallback callback) {
        // 创建请求
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();

        // 异步执行
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call activeCall, IOException e) {
                // Connection failures and timeouts reach onError here.
                callback.onError(e);
            }

            @Override
            public void onResponse(Call activeCall, Response response) throws IOException {
                InputStream is = null;
                OutputStream os = null;

                try {
                    is = response.body().byteStream();
                    response.body().contentLength();
                    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                    os = new BufferedOutputStream(ostream, 4096);

                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }

                    // Flushing pushes the buffered tail into ostream; without it, toByteArray
                    // could miss up to 4096 trailing bytes.
                    os.flush();

                    // 将下载的字节转换为Bitmap
                    byte[] bitmapData = ostream.toByteArray();
                    // decodeByteArray returns null for bytes it cannot decode, so onSuccess can
                    // receive a null Bitmap.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);

                    // 回调成功
                    if (callback != null) {
                        callback.onSuccess(bitmap);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                } finally {
                    // A close failure propagates out of onResponse after the callback has already
                    // been notified.
                    if (is != null) is.close();
                    if (os != null) os.close();
                }
            }
        });
    }

    // 下载文件
    public void downloadFile(String url, String dir, String fileName, final DownloadCallback callback) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call activeCall, IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(Call activeCall, Response response) {
                byte[] buf = new byte[2048];
                // The directory chain is created when it is missing.
                File fileDir = new File(dir);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }

                File file = new File(fileDir, fileName);
                InputStream is = null;
                int len;
                FileOutputStream fos = null;

                try {
                    is = response.body().byteStream();
                    // A non-2xx status fails before the file is opened, so any existing file with
                    // that name is left untouched and onError gets a message such as HTTP 404.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the server sends no length, and then no progress is
                    // reported.
                    long total = response.body().contentLength();

                    // Opening the stream truncates any existing file with the same name.
                    fos = new FileOutputStream(file);
                    long sum = 0;

                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // onProgress fires after every chunk when the length is known. For example,
                        // 512 of 2048 bytes gives 25.
                        if (total > 0) {
                            int progress = (int) (sum * 1.0f / total * 100);
                            callback.onProgress(progress);
                        }
                    }

                    fos.flush();
                    // onSuccess runs before the streams are closed in finally.
                    callback.onSuccess(file);

                } catch (Exception e) {
                    // A failure after writing has begun leaves the partial file on disk.
                    callback.onError(e);
                } finally {
                    // Close failures are swallowed so they never replace the outcome already
                    // reported.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    // Bitmap回调接口
    public interface BitmapCallback {
        /**
         * May receive null when the bytes are not a decodable image.
         */
        void onSuccess(Bitmap bitmap);

        void onError(Exception e);
    }

    // 下载回调接口
    public interface DownloadCallback {
        void onSuccess(File file);

        void onError(Exception e);

        /**
         * Receives whole percents, and only when the response declares its length.
         */
        void onProgress(int progress);
    }
}
