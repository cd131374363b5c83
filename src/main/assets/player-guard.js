// Turns what discovery found into the scan's answer: confirming while the page still loads,
// scanning until a video with an https address shows, found (bound when the page itself loaded the
// media for the program), or error with a reason.
window.__twEpisodeMediaGuard = window.__twEpisodeMediaGuard || {
  read: function (program, discover) {
    var found;
    try {
      found = discover();
    } catch (e) {
      return { state: 'error', reason: 'adapter_error' };
    }
    if (found && found.error) return { state: 'error', reason: found.error };
    if (!found) {
      if (document.readyState !== 'complete') return { state: 'confirming' };
      return { state: 'scanning' };
    }
    var bound = !!program && found.loaded;
    return {
      state: 'found',
      url: found.url,
      bound: bound,
      manifest: bound && /\.(m3u8|mpd)(\?|#|$)/i.test(found.url)
    };
  }
};
