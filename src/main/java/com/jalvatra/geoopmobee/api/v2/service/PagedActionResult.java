/*
 * Gathers the page results of one paged run in the order they are added, with the page count fixed
 * at construction, and reports whether every page succeeded.
 */
package com.jalvatra.geoopmobee.api.v2.service;

import java.util.ArrayList;

public class PagedActionResult implements BaseActionResult {

    private final int _pageCount;

    private final ArrayList<ActionPageResult> _pageResults = new ArrayList<>();

    public PagedActionResult(int pageCount) {
        _pageCount = pageCount;
    }

    public void addPageResult(ActionPageResult pageResult) {
        _pageResults.add(pageResult);
    }

    /**
     * Index 0 is the first result added; with no results this throws IndexOutOfBoundsException.
     */
    public ActionPageResult getFirstPageResult() {
        return getPageResult(0);
    }

    public int getPageCount() {
        return _pageCount;
    }

    public ActionPageResult getPageResult(int i) {
        return _pageResults.get(i);
    }

    /**
     * An empty result set counts as all successful.
     */
    public boolean isAllSuccessful() {

        for (ActionPageResult pageResult : _pageResults) {
            if (!(pageResult instanceof ActionPageResultSuccess)) {
                return false;
            }
        }

        return true;
    }
}
