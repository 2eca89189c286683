// Stand-in for com.joanzapata.pdfview.listener.OnPageChangeListener (PDF viewer, not served): told
// which page (1-based) of how many is shown.
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
