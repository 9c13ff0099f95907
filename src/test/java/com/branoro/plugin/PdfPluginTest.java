/*
 * Drives PdfPlugin through a page opened on the signed-in main screen. One showPdf call with two
 * URLs opens a single PdfDisplayActivity that downloads and shows the documents in turn, with the
 * page number and the document count shown. showTxt opens TxtDisplayActivity for one text file. A
 * URL the server does not have ends in a failed answer to the page. After each viewer the test
 * finishes it and waits for the page's screen to be in front again, so each answer it reads
 * belongs to the latest send.
 */
package com.branoro.plugin;

import android.widget.TextView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.PdfDisplayActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.TxtDisplayActivity_;
import com.branoro.common.config.URL;
import com.branoro.connect.R;
import com.joanzapata.pdfview.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * PdfPlugin as a module page calls it: PDFs downloaded and shown one by one, a text file read in
 * the character set its first bytes tell, and the page told when a document cannot be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfPluginTest {

    /**
     * Base URL of the document server on the loopback port; in the query strings below, sys, fd
     * and page decide where the download is stored, as the file checks expect.
     */
    private static final String DOC = "http://127.0.0.1:18080/other/doc/";

    @Test
    public void pdfsAndTextsShownOrTheFailureReported() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        H5Page page = H5Page.open(host, main, "To-do");

        // Two documents in one call, so the viewer should show tv_amount 2 and start with
        // tv_pageno 1.
        page.send("PdfPlugin", "showPdf", "[{\"url\":\"" + DOC + "handbook.pdf?v=1&sys=hr&fd=handbook&page=1&mideaToken=t\"},"
                + "{\"url\":\"" + DOC + "travel.pdf?v=1&sys=hr&fd=travel&page=1&mideaToken=t\"}]");
        final PdfDisplayActivity_ pdf = host.waitForScreen(PdfDisplayActivity_.class, 5000);
        // Waits up to 10 s for both the first document's PDFView and an enabled bt_next before the
        // counters are read and the button is clicked.
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SignedIn.find(pdf.findViewById(R.id.container), PDFView.class) != null
                        && pdf.findViewById(R.id.bt_next).isEnabled();
            }
        }, 10000));
        assertEquals("1", text(pdf, R.id.tv_pageno));
        assertEquals("2", text(pdf, R.id.tv_amount));
        assertNotNull(SignedIn.find(pdf.findViewById(R.id.container), PDFView.class));
        // The stored file is expected at sys/fd/page-pdfview.pdf under URL.PACKAGEPATH: sys=hr,
        // fd=handbook, page=1 gives hr/handbook/1-pdfview.pdf.
        assertTrue(new File(URL.PACKAGEPATH + "/hr/handbook/1-pdfview.pdf").length() > 0);
        // Moves to the second URL; a non-empty hr/travel file and an enabled bt_next again mark
        // the switch as done.
        pdf.findViewById(R.id.bt_next).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(URL.PACKAGEPATH + "/hr/travel/1-pdfview.pdf").length() > 0
                        && pdf.findViewById(R.id.bt_next).isEnabled();
            }
        }, 10000));
        assertEquals("2", text(pdf, R.id.tv_pageno));
        // A click past the last document must bring up the pdf_last_page toast, which is awaited
        // for up to 2 s.
        pdf.findViewById(R.id.bt_next).performClick();
        assertTrue(SignedIn.toast(host, pdf.getString(R.string.pdf_last_page), 2000));
        pdf.finish();
        // The page's own screen must be in front again before the next send, or the send would not
        // reach the page.
        host.waitForScreen(page.screen.getClass(), 2000);

        // a document the server does not have: the viewer closes and the page hears of it
        page.send("PdfPlugin", "showPdf", "[{\"url\":\"" + DOC + "missing.pdf?v=1&sys=hr&fd=missing&page=1&mideaToken=t\"}]");
        // answer() reads the page's reply to the last send; for a missing document it is a failure
        // whose message is the JSON-quoted text.
        H5Page.Answer failed = page.answer();
        assertFalse(String.valueOf(failed), failed.success);
        assertEquals("\"打开失败\"", failed.message);

        // text files: GBK without a mark, UTF-8 with its mark
        page.send("PdfPlugin", "showTxt", "[{\"url\":\"" + DOC + "canteen.txt\",\"title\":\"Canteen\",\"identifier\":\"canteen\"}]");
        final TxtDisplayActivity_ txt = host.waitForScreen(TxtDisplayActivity_.class, 5000);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(txt, R.id.tv).length() > 0;
            }
        }, 10000));
        // canteen.txt carries no byte order mark and must be read as GBK; the expected text is the
        // escaped heading line and then the English line, each ending in a newline.
        assertEquals("\u98df\u5802\u901a\u77e5\nThe canteen opens at 7:00.\n", text(txt, R.id.tv));
        txt.finish();
        host.waitForScreen(page.screen.getClass(), 2000);
        page.send("PdfPlugin", "showTxt", "[{\"url\":\"" + DOC + "rules.txt\",\"title\":\"Rules\",\"identifier\":\"rules\"}]");
        final TxtDisplayActivity_ rules = host.waitForScreen(TxtDisplayActivity_.class, 5000);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // rules.txt starts with a UTF-8 mark; the escaped phrase appearing shows the file
                // was decoded as UTF-8, and the English line is checked after it.
                return text(rules, R.id.tv).contains("\u5b89\u5168\u7b2c\u4e00");
            }
        }, 10000));
        assertTrue(text(rules, R.id.tv).contains("House rules\n"));
        rules.finish();
        host.waitForScreen(page.screen.getClass(), 2000);

        // A missing text file must end the same way as a missing PDF, with the same failure
        // message.
        page.send("PdfPlugin", "showTxt", "[{\"url\":\"" + DOC + "missing.txt\",\"title\":\"-\",\"identifier\":\"missing\"}]");
        H5Page.Answer noText = page.answer();
        assertFalse(String.valueOf(noText), noText.success);
        assertEquals("\"打开失败\"", noText.message);
    }

    /**
     * Reads the current text of the TextView with this id as a String, so it can be compared with
     * equals.
     */
    private static String text(android.app.Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }
}
