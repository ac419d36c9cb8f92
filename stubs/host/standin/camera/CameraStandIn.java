// Stand-in for the phone's camera app (a device): answers the picture request an activity made with
// MediaStore.ACTION_IMAGE_CAPTURE by writing a plain picture to its EXTRA_OUTPUT and returning RESULT_OK.
package standin.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.IOException;

public final class CameraStandIn {
    private CameraStandIn() {
    }

    /** Takes the picture the activity asked for; returns the file written. */
    public static String takePicture(Activity activity) throws IOException {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction()));
        if (request == null) {
            throw new IllegalStateException("no picture was asked for");
        }
        Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream stream = new FileOutputStream(out.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        return out.getPath();
    }
}
