// The picker page: asks the app for the program's episode list and tells the probe how far it got.
window.TwEpisodePicker = window.TwEpisodePicker || (function () {
  var detailPages = {
    huarw: function (item) { return 'https://huarw.com/movie/' + item; },
    pkavi: function (item) { return 'https://www.pkavi.com/mv/' + item + '.html'; },
    '233dm': function (item) { return 'https://www.233dm.com/anime/' + item + '.html'; },
    kanju: function (item) { return 'https://www.kanju.ai/player/' + item; }
  };
  var picker = { state: 'waiting', program: null };
  var status = function (text) { document.getElementById('status').textContent = text; };
  var show = function (detail) {
    if (!detail || detail.status !== 'ok' || !detail.episodes || !detail.episodes.length) {
      picker.state = 'notice';
      status(detail && detail.status === 'verification_required'
        ? '原站需要验证，请稍后重试。' : '没有读到集数，可以换源或稍后重试。');
      return;
    }
    document.getElementById('title').textContent = detail.title || '选集';
    status('');
    window.TwCatalogBrowser.episodes(document.getElementById('episodes'), detail, picker.program,
      location.origin);
    picker.title = detail.title;
    picker.state = 'ready';
  };
  var load = function (source, url) {
    picker.state = 'loading';
    status('正在读取集数…');
    window.__twMetadataQueue.request('detail', { source: source, page_url: url }, false).then(show);
  };
  document.getElementById('switchSource').onclick = function () {
    var program = picker.program;
    status('正在其他来源搜索…');
    window.TwSourceDiscovery.search(picker.title || program.item, program.source).then(function (rows) {
      status(rows.length ? '' : '其他来源没有找到这部影片。');
      window.TwCatalogBrowser.results(document.getElementById('sources'), rows, function (row) {
        load(row.source_id, row.page_url);
      });
    });
  };
  picker.probe = function (program) {
    if (picker.program) return picker.state;
    if (!/^(cupfox|yhdmoe|huarw|kanju|pkavi|233dm)$/.test(program.source)) return 'unsupported';
    picker.program = program;
    window.TwWatchHistory.mark(program.source, program.item, program.episode);
    if (!detailPages[program.source]) {
      picker.state = 'notice';
      status('此来源暂无目录，可在原网页选集。');
      return picker.state;
    }
    document.getElementById('switchSource').hidden = false;
    load(program.source, detailPages[program.source](program.item));
    return picker.state;
  };
  return picker;
})();
