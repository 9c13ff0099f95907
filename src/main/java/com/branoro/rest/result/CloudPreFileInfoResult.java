package com.branoro.rest.result;

/**
 * What the preview server made of a document: how many pages, and where each page is fetched as
 * a one-page PDF.
 */
public class CloudPreFileInfoResult {

    private int pageCount;
    private PagesEntity pages;

    public int getPageCount() {
        return pageCount;
    }

    public PagesEntity getPages() {
        return pages;
    }

    /**
     * @return the address of a page, with "$page" standing for the page number (from 1)
     */
    public static String getUrl(PagesEntity pages) {
        return pages.url + "&fd=" + pages.fd + "&page=$page";
    }

    /**
     * Where the pages are: the page address (with its query started) and the converted
     * document's name.
     */
    public static class PagesEntity {
        private String url;
        private String fd;
    }
}
