/*
 * Downloads a PDF from the URL given in the intent and shows it in a PDFView. onStart sends the
 * request through PortlandBusApplication, copies the response body into a new file in the cache
 * folder, and then loads that file into the view on the main thread. A missing URL, a failed
 * request, or an error while saving or loading is reported to Crashlytics and closes the screen.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.joanzapata.pdfview.PDFView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.utils.Strings;

public class PDFViewerActivity extends BaseActivity {


    private static final String PDF_URL = "PDF_URL";

    /**
     * Returns false, where the other screens here keep BaseActivity's default; this screen has no
     * onEvent handler.
     */
    @Override
    protected boolean isEvented() {
        return false;
    }

    private PDFView pdfView;


    /**
     * Builds the intent that opens this viewer for one PDF URL, which onStart reads back.
     */
    public static Intent intent(Context context, String pdfUrl) {

        Intent intent = new Intent(context, PDFViewerActivity.class);
        intent.putExtra(PDF_URL, pdfUrl);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        pdfView = (PDFView) findViewById(R.id.pdfview);
    }

    @Override
    protected void onStart() {

        super.onStart();

        final String pdfUrl = getIntent().getStringExtra(PDF_URL);
        // The view is logged before the URL is checked, so an empty or missing URL is still
        // logged.
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("PDFView").putContentId(pdfUrl));

        if (Strings.isNullOrEmpty(pdfUrl)) { finish(); return; }

        Request pdfRequest = new Request.Builder().url(pdfUrl).build();

        PortlandBusApplication.addRequest(pdfRequest, new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                Crashlytics.logException(new Exception("Error opening " + pdfUrl, e));
                finish();
            }

            @Override
            public void onResponse(Response response) throws IOException {

                try {

                    // Each response gets a new cache file named by the current time in
                    // milliseconds.
                    final File downloadedFile = new File(PDFViewerActivity.this.getApplicationContext().getCacheDir(), "" + System.currentTimeMillis());
                    BufferedSink sink = Okio.buffer(Okio.sink(downloadedFile));
                    // Copies the whole body into the file. close() flushes the buffer before the
                    // viewer reads the file; the file and the body are closed on an error too.
                    try {
                        sink.writeAll(response.body().source());
                    } finally {
                        sink.close();
                        response.body().close();
                    }

                    // This callback runs on a network thread; the view is set up on the main one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Opens the saved file at page 1, with no minimap, no swiping and
                                // no load or page-change callbacks.
                                pdfView.fromFile(downloadedFile)
                                        .defaultPage(1)
                                        .showMinimap(false)
                                        .enableSwipe(false)
                                        .onLoad(null)
                                        .onPageChange(null)
                                        .load();
                            } catch (Throwable e) {
                                Crashlytics.logException(new Exception("Error opening " + pdfUrl, e));
                                finish();
                            }
                        }
                    });


                } catch (Throwable e) {

                    // Catches any error from creating, writing or closing the file, or from
                    // posting to the UI thread, and closes the screen.
                    Crashlytics.logException(new Exception("Error opening " + pdfUrl, e));
                    finish();
                }
            }

        });
    }

}
