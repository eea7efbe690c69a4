/*
 * Runs in each finished page. TWONKYAPP.injectExtractor(url) loads the configured extractor
 * script; without one, the page is scanned with pvbb_scanPage when page_common is present.
 */
var TWONKYAPP = window.TWONKYAPP || {
    pageLoadId: 0,
    injectExtractor: function (url) {
        if (!url || url === 'null') {
            if (typeof pvbb_scanPage === 'function') {
                pvbb_scanPage();
            }
            return;
        }
        var script = document.createElement('script');
        script.src = url;
        script.onerror = function () {
            var id = (typeof pvbb_pageLoadID !== 'undefined') ? pvbb_pageLoadID : TWONKYAPP.pageLoadId;
            HTMLOUT.scriptLoadError(id, url);
        };
        (document.head || document.documentElement).appendChild(script);
    }
};
window.TWONKYAPP = TWONKYAPP;
