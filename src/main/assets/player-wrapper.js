// Runs the sample agent against the window that holds the page's video and applies room commands
// to that video. A new <video> element starts a new session.
window.__twAndroidPage = window.__twAndroidPage || (function () {
  var page = { session: 0, video: null, events: [], appliedCommand: 0, applied: {} };
  // Whether a media event is the echo of a change that apply() made: browsers fire these events
  // after apply() returns, so the first one of its kind that leaves the video as apply() set it
  // is not the viewer's action.
  var echo = function (type, video) {
    var key = type === 'pause' ? 'play' : type, expected = page.applied[key];
    delete page.applied[key];
    if (expected === undefined) return false;
    if (key === 'seek') return Math.abs(video.currentTime - expected) < 1;
    return (key === 'speed' ? video.playbackRate : type === 'play') === expected;
  };
  var target = function () {
    var found = window.__twPlayerAdapters
      ? window.__twPlayerAdapters.find(window)
      : { video: document.querySelector('video'), window: window };
    if (found.video && found.video !== page.video) {
      page.video = found.video;
      page.session++;
      page.events = [];
      page.applied = {};
      ['play', 'pause', 'seeked', 'ratechange'].forEach(function (name) {
        found.video.addEventListener(name, function () {
          var type = name === 'seeked' ? 'seek' : name === 'ratechange' ? 'speed' : name;
          if (echo(type, found.video)) return;
          if (page.events.length >= 16) page.events.shift();
          page.events.push({
            type: type,
            time: found.video.currentTime,
            speed: found.video.playbackRate
          });
        });
      });
    }
    return found;
  };
  page.sample = function (agent) {
    var found = target();
    if (!found.video) return { active: false };
    var raw = agent(found.window) || { active: false };
    raw.session = page.session;
    raw.events = page.events;
    raw.appliedCommand = page.appliedCommand;
    page.events = [];
    return raw;
  };
  page.apply = function (command) {
    var video = target().video;
    if (!video || command.session !== page.session) return false;
    if (command.type === 'volume') {
      video.volume = command.value;
      return true;
    }
    var time = command.time;
    if (command.playing) time += Math.min(15, Math.max(0, (Date.now() - command.issuedAt) / 1000)) * command.speed;
    if (command.seek) {
      video.currentTime = time;
      page.applied.seek = video.currentTime;
    }
    video.playbackRate = command.speed;
    page.applied.speed = video.playbackRate;
    page.applied.play = !!command.playing;
    if (command.playing) video.play();
    else video.pause();
    page.appliedCommand = command.id;
    return true;
  };
  return page;
})();
