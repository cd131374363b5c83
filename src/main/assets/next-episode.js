// Called with a catalogue document: the hand-off link of the episode after the program's, or
// waiting (list not read yet), more (list still growing), end (the last one) or missing.
(function (document, origin, program, expand) {
  var list = document.querySelector('[data-tw-episodes]');
  if (!list || list.getAttribute('data-state') !== 'ready') return expand ? 'waiting' : 'missing';
  var links = Array.prototype.slice.call(list.querySelectorAll('a[data-episode]'));
  var index = links.findIndex(function (a) { return a.getAttribute('data-episode') === program.episode; });
  if (index < 0) return 'missing';
  if (index + 1 < links.length) return links[index + 1].href;
  return 'end';
})
