/*
 * Stand-in for android-pdfview (com.joanzapata.pdfview), which is not served on Maven Central.
 * Told when a document has been opened, with its number of pages.
 */
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
