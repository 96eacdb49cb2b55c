// Runs the two native harness programs, SmartCropTest and SmartOCRTest (main methods
// under src/main), on the stand-in engine: their natives are the Robolectric shadows ShadowSmartCrop
// and ShadowSmartOCR, so they must run inside Robolectric. Named so that surefire's default includes
// leave it out; run one program at a time from the project root (see README, "Harness programs"):
//   mvn -B -q test -Dtest=Harness#smartCrop -Dsurefire.failIfNoSpecifiedTests=false
//   xvfb-run -a -s "-screen 0 1280x1280x24" mvn -B -q test -Dtest=Harness#smartOCR -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import com.welnolin.android.axtdocprocess.tests.SmartOCRTest;
import com.welnolin.android.reiki.tests.SmartCropTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class Harness {

    /** Reads essai.nv21 from the working directory and prints the results. */
    @Test
    public void smartCrop() {
        SmartCropTest.main(new String[0]);
    }

    /**
     * Puts pwetpwet.bmp where the program reads it (/tmp/pwetpwet.bmp), opens its window (needs a
     * display), lets it paint, saves what it shows to target/smartocr-window.png and closes it.
     */
    @Test
    public void smartOCR() throws Exception {
        Files.copy(Paths.get("pwetpwet.bmp"), Paths.get("/tmp/pwetpwet.bmp"), StandardCopyOption.REPLACE_EXISTING);
        // RobolectricTestRunner sets java.awt.headless; the program's JFrame needs the display.
        System.setProperty("java.awt.headless", "false");
        SmartOCRTest.main(new String[0]);
        Frame frame = Frame.getFrames()[0];
        while (!frame.isShowing()) {
            Thread.sleep(100);
        }
        Thread.sleep(2000);
        EventQueue.invokeAndWait(() -> { });
        Rectangle shown = new Rectangle(frame.getLocationOnScreen(), frame.getSize());
        ImageIO.write(new Robot().createScreenCapture(shown), "png", new File("target/smartocr-window.png"));
        frame.dispose();
    }
}
