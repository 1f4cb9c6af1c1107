// Stand-in for NeoForge's marker of code that only one side has.
package net.neoforged.api.distmarker;

public @interface OnlyIn
{
    Dist value();
}
