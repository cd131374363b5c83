var video = document.querySelector('video');
if (!video) return { active: false };
var box = video.getBoundingClientRect();
return {
  active: true,
  area: box.width * box.height,
  time: video.currentTime,
  duration: isFinite(video.duration) ? video.duration : 0,
  speed: video.playbackRate,
  playing: !video.paused && !video.ended,
  holding: false,
  ready: video.readyState >= 2,
  blocked: !!video.error,
  seeking: video.seeking
};
