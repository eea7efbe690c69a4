/*
 * Page start-up. The app prepends the globals pvbb_pageLoadID, pvbb_scriptEngineVersion,
 * pvbb_appVersion and pvbb_appUserAgent. Runs in the script engine's page and in the browsed page.
 */
var pvbb_landingPageMetaName = 'beam-landing-page';

function pvbb_log(msg) {
    if (window.HTMLOUT && HTMLOUT.log) {
        HTMLOUT.log('[' + pvbb_pageLoadID + '] ' + msg);
    }
}

function pvbb_landingPageMeta() {
    var metas = document.getElementsByTagName('meta');
    for (var i = 0; i < metas.length; i++) {
        if (metas[i].getAttribute('name') === pvbb_landingPageMetaName) {
            return metas[i];
        }
    }
    return null;
}

/* Tells the app whether this page marks itself as a landing page that is still valid. */
function pvbb_isLandingPageLoaded() {
    var meta = pvbb_landingPageMeta();
    var loaded = meta !== null && meta.getAttribute('content') !== 'invalid';
    HTMLOUT.setLandingPage(loaded ? 'true' : 'false');
    return loaded;
}

function pvbb_setLandingPageMetaTagInvalid() {
    var meta = pvbb_landingPageMeta();
    if (meta !== null) {
        meta.setAttribute('content', 'invalid');
    }
    HTMLOUT.setLandingPage('false');
}
