/*
 * Script engine side. Answers pvbb_getPageArgs(url, callId) through HTMLOUT.finishJSSync with the
 * page's arguments, and announces itself as "master.js".
 */
function pvbb_getPageArgs(url, callId) {
    var args = {
        injectScripts: ['page_common.js'],
        primaryPlaybackURL: '',
        touchHandlerFuncName: '',
        decoratorFuncName: '',
        decoratorDelay: 0,
        getMetadataFuncName: '',
        usePageTitleForIntercepts: false,
        webDownloadDisabled: false
    };
    HTMLOUT.finishJSSync(callId, JSON.stringify(args));
}

HTMLOUT.scriptLoaded(pvbb_pageLoadID, 'master.js', '');
