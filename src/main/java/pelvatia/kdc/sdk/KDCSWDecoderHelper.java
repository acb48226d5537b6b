/*
 * Static wrappers that pass screen rotation lookup, a beep, and image-to-view point mapping
 * straight through to SwiftPluginHelper with their arguments unchanged.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.graphics.Point;

import com.honeywell.plugins.SwiftPluginHelper;

public class KDCSWDecoderHelper {

    public static int GetScreenRotation(Context context) {
        return SwiftPluginHelper.getScreenRotation(context);
    }

    public static void Beep(Context context) {
        SwiftPluginHelper.beep(context);
    }

    public static Point ImgCoordToViewCoord(Point imgCoord, int textureView_w, int textureView_h, int image_w, int image_h, int rotation) {
        return SwiftPluginHelper.imgCoordToViewCoord(imgCoord, textureView_w, textureView_h, image_w, image_h, rotation);
    }

    /**
     * Same as the overload above, but it also forwards isMirror.
     */
    public static Point ImgCoordToViewCoord(Point imgCoord, int textureView_w, int textureView_h, int image_w, int image_h, int rotation, boolean isMirror) {
        return SwiftPluginHelper.imgCoordToViewCoord(imgCoord, textureView_w, textureView_h, image_w, image_h, rotation, isMirror);
    }
}
