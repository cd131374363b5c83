// The picker page's queue of catalogue requests, drained and answered by the app.
window.__twMetadataQueue = window.__twMetadataQueue || (function () {
  var token = 'q-' + Date.now().toString(36) + '-' + Math.random().toString(36).slice(2, 10);
  var queued = [], cancelled = [], pending = {}, next = 0;
  return {
    token: token,
    // Resolves with the app's result; progress (optional) gets partial search results.
    request: function (kind, payload, interactive, progress) {
      var id = 'r' + (++next);
      queued.push({ id: id, kind: kind, payload: payload, interactive: !!interactive });
      return new Promise(function (resolve) {
        pending[id] = { resolve: resolve, progress: progress };
      });
    },
    cancel: function (id) {
      if (!pending[id]) return;
      delete pending[id];
      cancelled.push(id);
    },
    drain: function () {
      return { token: token, requests: queued.splice(0, 2), cancelled: cancelled.splice(0, 16) };
    },
    complete: function (from, id, result) {
      var entry = from === token && pending[id];
      if (!entry) return;
      delete pending[id];
      entry.resolve(result);
    },
    update: function (from, id, result) {
      var entry = from === token && pending[id];
      if (entry && entry.progress) entry.progress(result);
    }
  };
})();
