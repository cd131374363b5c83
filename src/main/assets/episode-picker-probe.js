// Called with the program and the origin: how far the picker page has got.
(function (program, origin) {
  if (location.origin !== origin || location.pathname !== '/discover') return 'untrusted';
  if (document.readyState === 'loading') return 'waiting';
  try {
    if (!window.TwEpisodePicker) return 'error-ReferenceError';
    return window.TwEpisodePicker.probe(program);
  } catch (e) {
    return 'error-' + e.name;
  }
})
