package org.bukkit.event;

import java.lang.annotation.*;

// Stand-in for Paper's EventHandler.
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
}
