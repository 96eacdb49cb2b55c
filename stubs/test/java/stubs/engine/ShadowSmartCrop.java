// Stands in for the native smart crop of the engine library (reiki): the JNI side of SmartCrop's
// edge detection and image check, as a Robolectric shadow. No trained detector: the document is
// what stands out from the frame's background (taken from the four corners), and its edges are
// the box around it.
package stubs.engine;

import com.welnolin.android.etrace.utils.exceptions.NativeException;
import com.welnolin.android.reiki.SmartCrop;
import com.welnolin.android.reiki.utils.EdgeResult;
import com.welnolin.android.reiki.utils.Image;
import com.welnolin.android.reiki.utils.Point;
import com.welnolin.android.reiki.utils.RatioSetEnum;
import com.welnolin.android.reiki.utils.ResultEdgeEnum;
import com.welnolin.android.reiki.utils.VerifyImageResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SmartCrop.class, isInAndroidSdk = false)
public class ShadowSmartCrop {

    /** verifyImage statuses: the images match, the current one has no sharp edge, they differ. */
    static final int MATCH = 0, BLURRED = 1, DIFFERENT = 2;
    /** Luminance step that counts as an edge or as a change. */
    private static final int STEP = 32;

    /** The box around the frame's content; NO_EDGES on a plain frame. The ratio is not checked. */
    @Implementation
    protected EdgeResult computeEdges(Image image, RatioSetEnum ratio) {
        int[] box = contentBox(image);
        if (box == null) {
            return new EdgeResult(ResultEdgeEnum.NO_EDGES, "Nothing stands out from the background");
        }
        return new EdgeResult(ResultEdgeEnum.EDGES_FOUND, "Content box " + box[0] + "," + box[1] + " - " + box[2] + "," + box[3],
                new Point(box[0], box[1]), new Point(box[2], box[1]), new Point(box[0], box[3]), new Point(box[2], box[3]));
    }

    /** BLURRED when the current image has no sharp step, else MATCH or DIFFERENT by their mean difference. */
    @Implementation
    protected VerifyImageResult verifyImage(Image frontImage, Image currentImage) {
        int[] front = luma(frontImage);
        int[] current = luma(currentImage);
        int width = currentImage.getWidth();
        int sharpest = 0;
        for (int i = 1; i < current.length; i++) {
            if (i % width != 0) {
                sharpest = Math.max(sharpest, Math.abs(current[i] - current[i - 1]));
            }
        }
        if (sharpest < STEP) {
            return new VerifyImageResult(BLURRED);
        }
        if (front.length != current.length) {
            return new VerifyImageResult(DIFFERENT);
        }
        long difference = 0;
        for (int i = 0; i < current.length; i++) {
            difference += Math.abs(current[i] - front[i]);
        }
        return new VerifyImageResult(difference / current.length < STEP / 2 ? MATCH : DIFFERENT);
    }

    /** {left, top, right, bottom} (inclusive) of the pixels far from the corners' mean, or null. */
    static int[] contentBox(Image image) {
        int[] y = luma(image);
        int w = image.getWidth();
        int h = image.getHeight();
        int background = (y[0] + y[w - 1] + y[(h - 1) * w] + y[h * w - 1]) / 4;
        int left = w, top = h, right = -1, bottom = -1;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                if (Math.abs(y[row * w + col] - background) > STEP) {
                    left = Math.min(left, col);
                    right = Math.max(right, col);
                    top = Math.min(top, row);
                    bottom = Math.max(bottom, row);
                }
            }
        }
        return right < 0 ? null : new int[] {left, top, right, bottom};
    }

    /** One luminance (0-255) a pixel, from NV21/YCrBr (the Y plane) or RGBA pixels. */
    static int[] luma(Image image) {
        byte[] data = image.getImageData();
        int pixels = image.getWidth() * image.getHeight();
        boolean rgba = image.getFormat() == Image.ImageFormat.RGBA;
        if (!rgba && image.getFormat() != Image.ImageFormat.NV21 && image.getFormat() != Image.ImageFormat.YCrBr) {
            throw new NativeException("Unsupported image format " + image.getFormat());
        }
        if (pixels <= 0 || data == null || data.length < (rgba ? pixels * 4L : pixels * 3L / 2)) {
            throw new NativeException("Image data shorter than " + image.getWidth() + "x" + image.getHeight() + " " + image.getFormat());
        }
        int[] y = new int[pixels];
        for (int i = 0; i < pixels; i++) {
            y[i] = rgba ? ((data[i * 4] & 0xFF) * 299 + (data[i * 4 + 1] & 0xFF) * 587 + (data[i * 4 + 2] & 0xFF) * 114) / 1000
                    : data[i] & 0xFF;
        }
        return y;
    }
}
