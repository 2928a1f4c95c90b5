package su.plo.voice.api.addon;

// Stand-in for the voice-chat addon API's AddonInitializer.
public interface AddonInitializer {

    void onAddonInitialize();
}
