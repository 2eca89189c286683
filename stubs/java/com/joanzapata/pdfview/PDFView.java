// Stand-in for com.joanzapata.pdfview.PDFView (a PDF renderer, not served): a plain view,
// inflatable from XML, that renders nothing. load() reads the file, counts its pages (the
// "/Type /Page" objects, not "/Type /Pages"), shows "page N of M" and tells the listeners, on the
// main thread.
package com.joanzapata.pdfview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends TextView {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Counts the page objects of a PDF file; throws if the file is not a PDF. */
    static int countPages(File file) throws IOException {
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        if (!content.startsWith("%PDF")) {
            throw new IOException("Not a PDF file: " + file);
        }
        int count = 0;
        Matcher matcher = PAGE.matcher(content);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    public class Configurator {

        private final File file;
        private int defaultPage = 1;
        private boolean showMinimap;
        private boolean enableSwipe = true;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        /** The page shown first, 1-based; kept within the document. */
        public Configurator defaultPage(int page) {
            this.defaultPage = page;
            return this;
        }

        /** Kept; the stand-in draws no minimap. */
        public Configurator showMinimap(boolean showMinimap) {
            this.showMinimap = showMinimap;
            return this;
        }

        /** Kept; the stand-in shows one page text and does not swipe. */
        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChangeListener = listener;
            return this;
        }

        /**
         * Reads the file and counts its pages on the calling thread (throwing an
         * IllegalStateException if it cannot be read or is no PDF), then on the main thread shows
         * "page N of M" and calls onLoad.loadComplete(M) and onPageChange.onPageChanged(N, M).
         */
        public void load() {
            final int pageCount;
            try {
                pageCount = countPages(file);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot load " + file, e);
            }
            final int page = pageCount == 0 ? 0 : Math.max(1, Math.min(defaultPage, pageCount));
            Runnable show = new Runnable() {
                @Override
                public void run() {
                    setText(String.format(Locale.US, "page %d of %d", page, pageCount));
                    if (onLoadCompleteListener != null) {
                        onLoadCompleteListener.loadComplete(pageCount);
                    }
                    if (onPageChangeListener != null) {
                        onPageChangeListener.onPageChanged(page, pageCount);
                    }
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                show.run();
            } else {
                new Handler(Looper.getMainLooper()).post(show);
            }
        }
    }
}
