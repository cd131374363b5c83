// "换源": searches the other catalogue sources for a title through the app's queue.
window.TwSourceDiscovery = window.TwSourceDiscovery || {
  sources: ['huarw', 'pkavi', '233dm', 'kanju'],
  search: function (title, except) {
    var queue = window.__twMetadataQueue;
    return Promise.all(this.sources.filter(function (source) { return source !== except; })
      .map(function (source) {
        return queue.request('search', { source: source, q: title }, false).then(function (result) {
          return result && result.status === 'ok' ? result.results || [] : [];
        });
      })).then(function (lists) { return [].concat.apply([], lists); });
  }
};
