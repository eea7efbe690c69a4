/*
 * Browsed page side: lists the page's media elements for the app (HTMLOUT.parserListener with
 * {"url", "items": [...]}) and receives the player state (playerStateChanged).
 */
var pvbb_playerState = null;

function pvbb_absoluteUrl(src) {
    var a = document.createElement('a');
    a.href = src;
    return a.href;
}

function pvbb_mediaItem(el, src) {
    var tag = el.tagName.toLowerCase();
    var item = {
        title: el.getAttribute('title') || document.title || src,
        url: pvbb_absoluteUrl(src),
        type: tag === 'img' ? 'image' : tag,
        description: el.getAttribute('data-description') || ''
    };
    if (el.getAttribute('poster')) {
        item.thumbnail_url = pvbb_absoluteUrl(el.getAttribute('poster'));
    }
    if (el.duration && isFinite(el.duration)) {
        item.duration = String(Math.round(el.duration));
    }
    if (el.getAttribute('type') || el.getAttribute('data-mime-type')) {
        item['data-mime-type'] = el.getAttribute('data-mime-type') || el.getAttribute('type');
    }
    if (el.getAttribute('data-play-now')) {
        item['data-play-now'] = el.getAttribute('data-play-now');
    }
    return item;
}

function pvbb_scanPage() {
    var items = [];
    var seen = {};
    var els = document.querySelectorAll('video, audio, img[data-beam]');
    for (var i = 0; i < els.length; i++) {
        var el = els[i];
        var src = el.currentSrc || el.getAttribute('src');
        if (!src) {
            var source = el.querySelector('source[src]');
            src = source ? source.getAttribute('src') : null;
        }
        if (src && !seen[src]) {
            seen[src] = true;
            items.push(pvbb_mediaItem(el, src));
        }
    }
    HTMLOUT.parserListener(location.href, JSON.stringify({ url: location.href, items: items }));
    return items.length;
}

/* Called by the app with the player state as a JSON string. */
function playerStateChanged(json) {
    try {
        pvbb_playerState = JSON.parse(json);
    } catch (e) {
        pvbb_playerState = null;
        return;
    }
    var ev = document.createEvent('Event');
    ev.initEvent('beamplayerstate', true, true);
    ev.state = pvbb_playerState;
    document.dispatchEvent(ev);
}

/*
 * The app's XMLHttpRequest bridge (HTMLOUT.getXMLHttpRequest ...): the app answers by calling the named
 * function with (state, status, text), state 1 opened, 4 done, -1 failed; callback gets the same.
 */
var pvbb_xhrCount = 0;
function pvbb_request(method, url, data, headers, callback) {
    var xhr = HTMLOUT.getXMLHttpRequest();
    var id = 'pvbb_xhrDone' + (pvbb_xhrCount++);
    window[id] = function (state, status, text) {
        if (state !== 1) {
            delete window[id];
        }
        callback(state, status, text);
    };
    HTMLOUT.setXMLHttpRequestCallback(xhr, id);
    if (!HTMLOUT.XMLHttpRequestOpen(xhr, method, url)) {
        delete window[id];
        return false;
    }
    for (var name in headers || {}) {
        HTMLOUT.setXMLHttpRequestHeader(xhr, name, headers[name]);
    }
    return HTMLOUT.XMLHttpRequestSend(xhr, data || null);
}

pvbb_scanPage();
HTMLOUT.scriptLoaded(pvbb_pageLoadID, 'page_common.js', '');
