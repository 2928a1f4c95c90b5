package su.plo.voice.api.addon;

import java.lang.annotation.*;

// Stand-in for the voice-chat addon API's InjectPlasmoVoice.
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectPlasmoVoice {
}
