// Stand-in for com.joanzapata.pdfview.listener.OnLoadCompleteListener (PDF viewer, not served):
// told how many pages the loaded document has.
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
