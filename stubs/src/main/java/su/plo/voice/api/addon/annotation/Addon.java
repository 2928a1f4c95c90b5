package su.plo.voice.api.addon.annotation;

import java.lang.annotation.*;

// Stand-in for the voice-chat addon API's Addon.
@Retention(RetentionPolicy.RUNTIME)
public @interface Addon {

    String id();

    String name();

    String version();

    String[] authors();
}
