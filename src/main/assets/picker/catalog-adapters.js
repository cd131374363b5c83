// Reads a source's pages: the episode links of a detail page, the detail links of a search page.
window.TogetherWatchCatalogAdapters = window.TogetherWatchCatalogAdapters || (function () {
  // Each gives the episode id that ProgramPolicy.fromPage would take for this item, or null.
  var episodes = {
    huarw: function (url, item) {
      var m = /^https:\/\/huarw\.com\/play\/((\d+)(?:-\d+){1,3})$/.exec(url);
      return m && m[2] === item ? m[1] : null;
    },
    pkavi: function (url, item) {
      var m = /^https:\/\/www\.pkavi\.com\/py\/([1-9]\d*)-([1-9]\d*)-([1-9]\d*)\.html$/.exec(url);
      return m && m[1] === item ? m[2] + '-' + m[3] : null;
    },
    '233dm': function (url, item) {
      var m = /^https:\/\/www\.233dm\.com\/anime\/([a-f0-9]{24})\/play\/([1-9]\d*)\/([1-9]\d*)\.html$/.exec(url);
      return m && m[1] === item ? m[2] + '-' + m[3] : null;
    },
    kanju: function (url, item) {
      var m = /^https:\/\/(?:www\.)?kanju\.ai\/player\/([^?#]+)\?(?:[^#]*&)?episode=([A-Za-z0-9_:-]+)/.exec(url);
      return m && decodeURIComponent(m[1]) === item ? 'ep-' + m[2] : null;
    }
  };
  // Detail pages that CatalogMetadataPolicy takes.
  var details = {
    huarw: /^https:\/\/huarw\.com\/movie\/\d{1,20}$/,
    pkavi: /^https:\/\/www\.pkavi\.com\/mv\/[1-9]\d{0,19}\.html$/,
    '233dm': /^https:\/\/www\.233dm\.com\/anime\/[a-f0-9]{24}\.html$/,
    kanju: /^https:\/\/www\.kanju\.ai\/player\/[A-Za-z0-9_-]+$/
  };
  var text = function (node) {
    return (node ? node.textContent || '' : '').replace(/\s+/g, ' ').trim();
  };
  return {
    expectedPage: function (req, href) {
      return href.split('#')[0] === req.url.split('#')[0];
    },
    readDocument: function (document, req) {
      if (/验证|captcha|verify/i.test(document.title)) return { status: 'verification_required' };
      if (/访问被拒绝|access denied|forbidden/i.test(document.title)) return { status: 'access_blocked' };
      var links = Array.prototype.slice.call(document.querySelectorAll('a[href]'));
      var complete = document.readyState === 'complete';
      if (req.kind === 'detail') {
        var seen = {}, rows = [];
        links.forEach(function (a) {
          var id = episodes[req.source] && episodes[req.source](a.href, req.item);
          if (!id || seen[id]) return;
          seen[id] = true;
          rows.push({ id: id, title: text(a).slice(0, 120) || id });
        });
        return {
          status: rows.length ? 'ok' : complete ? 'no_episodes' : 'unavailable',
          source_id: req.source, item_id: req.item, page_url: req.url,
          title: text(document.querySelector('h1')) || document.title, episodes: rows
        };
      }
      var found = {}, results = [];
      links.forEach(function (a) {
        if (!details[req.source] || !details[req.source].test(a.href) || found[a.href]) return;
        found[a.href] = true;
        var image = a.querySelector('img');
        results.push({
          source_id: req.source, page_url: a.href,
          title: text(a) || (image ? image.alt : '') || a.href,
          poster_url: image ? image.src : null
        });
      });
      return { status: results.length || complete ? 'ok' : 'unavailable', source_id: req.source, results: results };
    }
  };
})();
