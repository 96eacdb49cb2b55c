// Stands in for the native document OCR of the engine library (axtdocprocess): the JNI side of
// SmartOCR, as a Robolectric shadow. It reads no text: the Document it returns has no fields, and
// its face image is the portrait zone of an ID-1 card (left part of the card) cut from the input,
// the card being what stands out from the background (ShadowSmartCrop.contentBox).
package stubs.engine;

import com.welnolin.android.axtdocprocess.Document;
import com.welnolin.android.axtdocprocess.SmartOCR;
import com.welnolin.android.etrace.utils.exceptions.NativeException;
import com.welnolin.android.reiki.utils.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SmartOCR.class, isInAndroidSdk = false)
public class ShadowSmartOCR {

    /** The face image only comes from RGBA input, in that format. */
    @Implementation
    protected Document computeOCR(Image image, boolean extractFace) {
        int[] card = ShadowSmartCrop.contentBox(image);
        if (card == null) {
            throw new NativeException("No document in the image");
        }
        Document document = new Document();
        if (extractFace) {
            if (image.getFormat() != Image.ImageFormat.RGBA) {
                throw new NativeException("Face extraction needs an RGBA image, not " + image.getFormat());
            }
            int cardWidth = card[2] - card[0] + 1;
            int cardHeight = card[3] - card[1] + 1;
            int left = card[0] + cardWidth * 5 / 100;
            int top = card[1] + cardHeight * 20 / 100;
            int width = cardWidth * 30 / 100;
            int height = cardHeight * 65 / 100;
            byte[] face = new byte[width * height * 4];
            for (int row = 0; row < height; row++) {
                System.arraycopy(image.getImageData(), ((top + row) * image.getWidth() + left) * 4, face, row * width * 4, width * 4);
            }
            document.setFaceImage(new Image(face, width, height, Image.ImageFormat.RGBA, image.getOrientation()));
        }
        return document;
    }

    /** Nothing to load: the stand-in uses no OCR data. */
    @Implementation
    protected void initialize(String resourceDirectory) {
    }
}
