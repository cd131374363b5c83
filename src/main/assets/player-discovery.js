(function () {
  var adapters = window.__twPlayerAdapters;
  var found = adapters.find(window);
  if (!found.video) return found.crossOrigin ? { error: 'cross_origin_frame' } : null;
  var url = adapters.source(found.video);
  return url ? { url: url, loaded: found.video.readyState > 0 } : null;
})()
