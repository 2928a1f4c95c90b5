package su.plo.voice.api.server;

import java.util.logging.Logger;

import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.annotation.Addon;

// Stand-in for the voice-chat server as its addons see it; it is its own addon loader.
public class PlasmoVoiceServer {

    private static final PlasmoVoiceServer SERVER = new PlasmoVoiceServer();

    public static PlasmoVoiceServer getAddonsLoader() {
        return SERVER;
    }

    public void load(Object addon) {
        ((AddonInitializer) addon).onAddonInitialize();
        Addon description = addon.getClass().getAnnotation(Addon.class);
        Logger.getLogger("PlasmoVoice").info("Addon " + description.id() + " v" + description.version() + " loaded");
    }
}
