// Renders a detail's episodes as catalogue links (current and watched ones marked) and search
// results that open their own episode list.
window.TwCatalogBrowser = window.TwCatalogBrowser || {
  episodes: function (list, detail, program, origin) {
    var watched = window.TwWatchHistory.watched(detail.source_id, detail.item_id);
    list.textContent = '';
    detail.episodes.forEach(function (row) {
      var a = document.createElement('a');
      a.href = origin + '/discover/play/' + encodeURIComponent(detail.source_id) + '/'
        + encodeURIComponent(detail.item_id) + '/' + encodeURIComponent(row.id);
      a.textContent = row.title;
      a.setAttribute('data-episode', row.id);
      var current = program && program.source === detail.source_id && program.item === detail.item_id
        && program.episode === row.id;
      if (current) a.className = 'current';
      else if (watched.indexOf(row.id) >= 0) a.className = 'watched';
      list.appendChild(a);
    });
    list.setAttribute('data-state', 'ready');
  },
  results: function (list, results, open) {
    list.textContent = '';
    results.forEach(function (row) {
      var button = document.createElement('button');
      button.textContent = row.title + ' · ' + row.source_id;
      button.onclick = function () { open(row); };
      list.appendChild(button);
    });
  }
};
