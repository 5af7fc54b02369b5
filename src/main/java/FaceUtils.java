/*
 * Helpers for a Cordova plugin: checking and requesting the camera permission, and turning an
 * analyzed frame into an image string. A frame is converted to a rotated, mirrored Bitmap by
 * getPortraitImage, then compressed and Base64 encoded by encodeToBase64.
 */
import android.Manifest;
import android.graphics.Bitmap;
import android.util.Base64;

import com.qualevik.sdk.face.BitmapTools;
import com.qualevik.sdk.face.YUV;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;

public class FaceUtils
{

    /**
     * One list serves both the check and the request, so adding a permission makes
     * hasCameraPermission require it too.
     */
    private static String [] permissions = { Manifest.permission.CAMERA };

    public static boolean hasCameraPermission(CordovaPlugin aPlugin) {

        boolean hasCameraPermission = true;
        // Stops at the first missing permission; with an empty list the result stays true.
        for(String permission : permissions)
        {
            if(!PermissionHelper.hasPermission(aPlugin, permission))
            {
                hasCameraPermission = false;
                break;
            }
        }
        return hasCameraPermission;
    }

    public static void requestPermissions(CordovaPlugin aPlugin, int aRequestCode) {

        PermissionHelper.requestPermissions(aPlugin, aRequestCode, permissions);
    }

    /**
     * Converts, rotates by orientation, then mirrors; returns null for a null image or when any
     * step runs out of memory.
     */
    public static Bitmap getPortraitImage(YUV image, int orientation) {

        Bitmap result = null;
        if (image != null) {
            try {
                result = image.toBitmap();
                result = BitmapTools.rotate(result, orientation);
                result = BitmapTools.mirror(result);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        // Base64.DEFAULT inserts line breaks into long output.
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

}
