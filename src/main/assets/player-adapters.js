// The web player's adapters: find a page's <video> (in the page or a same-origin frame) and read
// its media address.
window.__twPlayerAdapters = window.__twPlayerAdapters || {
  // The first <video> and the window that holds it; crossOrigin tells a frame that can't be read.
  find: function (root) {
    var crossOrigin = false;
    var visit = function (win) {
      var video;
      try {
        video = win.document.querySelector('video');
      } catch (e) {
        crossOrigin = true;
        return null;
      }
      if (video) return { video: video, window: win };
      for (var i = 0; i < win.frames.length; i++) {
        var found = visit(win.frames[i]);
        if (found) return found;
      }
      return null;
    };
    var found = visit(root);
    return found || { video: null, window: null, crossOrigin: crossOrigin };
  },
  source: function (video) {
    var url = video.currentSrc || video.src || '';
    if (!url) {
      var source = video.querySelector('source[src]');
      url = source ? source.src : '';
    }
    return /^https:\/\//i.test(url) ? url : '';
  }
};
