// Stand-in for NeoForge's marker of a class whose static listeners the loader registers on a bus.
package net.neoforged.fml.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventBusSubscriber
{
    Dist[] value();

    Bus bus();

    enum Bus
    {
        GAME
    }
}
