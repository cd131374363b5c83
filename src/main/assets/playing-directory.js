// Reads the episode list of the page that is playing, for a detail request about it.
function (req, at) {
  var result = window.TogetherWatchCatalogAdapters.readDocument(document, req);
  return result.status === 'ok' && location.href === at ? result : { status: 'unavailable' };
}
