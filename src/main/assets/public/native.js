// The Android adapter, injected at document start for the app origin. The page calls
// BriteFenAndroid.postMessage(message); each reply from the app comes back as a
// 'britefen-native' window event whose detail is the reply's object.
(() => {
  const channel = window.BriteFenNative;
  if (!channel) return;
  window.BriteFenAndroid = {
    postMessage: (message) => channel.postMessage(JSON.stringify(message)),
  };
  channel.onmessage = (event) => {
    window.dispatchEvent(new CustomEvent('britefen-native', { detail: JSON.parse(event.data) }));
  };
})();
