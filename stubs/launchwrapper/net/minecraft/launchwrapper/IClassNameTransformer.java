/* Stand-in for Mojang's LaunchWrapper class name transformer interface; Mixin looks for it among the transformers. */
package net.minecraft.launchwrapper;

public interface IClassNameTransformer {

    String unmapClassName(String name);
}
