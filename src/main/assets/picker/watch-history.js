// The episodes watched on this device, per source and item, in local storage.
window.TwWatchHistory = window.TwWatchHistory || {
  key: function (source, item) {
    return 'tw_watched:' + source + ':' + item;
  },
  watched: function (source, item) {
    try {
      return JSON.parse(localStorage.getItem(this.key(source, item)) || '[]');
    } catch (e) {
      return [];
    }
  },
  mark: function (source, item, episode) {
    var list = this.watched(source, item).filter(function (id) { return id !== episode; });
    list.push(episode);
    try {
      localStorage.setItem(this.key(source, item), JSON.stringify(list.slice(-500)));
    } catch (e) {}
  }
};
