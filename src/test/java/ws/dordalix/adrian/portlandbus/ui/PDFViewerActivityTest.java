/*
 * Checks that the PDF viewer closes itself when it has nothing to show: at once for a null URL,
 * and after the server answers with something that is not a PDF.
 */
package ws.dordalix.adrian.portlandbus.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerActivityTest {

  @Test public void viewerClosesWithoutAMapToShow() {
    PDFViewerActivity noUrl = Robolectric.buildActivity(PDFViewerActivity.class,
        PDFViewerActivity.intent(RuntimeEnvironment.getApplication(), null)).setup().get();
    // With no URL the viewer already finishes during setup, so no waiting is needed.
    assertTrue(noUrl.isFinishing());

    // The server answers 404 with a body that is no PDF.
    final PDFViewerActivity noPdf = Robolectric.buildActivity(PDFViewerActivity.class, PDFViewerActivity.intent(
        RuntimeEnvironment.getApplication(), PortlandBusApplication.setting(R.string.server_api_base) + "/no-map.pdf"))
        .setup().get();
    // The download finishes some time after setup, so this case is polled rather than asserted.
    TestSupport.waitFor("the viewer to close", noPdf::isFinishing);
  }
}
