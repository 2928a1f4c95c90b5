/*
 * Registers a PlasmoVoice addon whose initializer does nothing, so the voice server is injected
 * into a field that this code does not read.
 */
package org.dralalix.plasmoVoiceMessagesPaper;

import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.server.PlasmoVoiceServer;

@Addon(id = "pv_addon_messages", name = "PlasmoVoice Messages", version = "1.1", authors = "AddonDev")
public class VoiceMessagesServerAddon implements AddonInitializer {

    @InjectPlasmoVoice
    private PlasmoVoiceServer voiceServer;

    @Override
    public void onAddonInitialize() {
    }
}
