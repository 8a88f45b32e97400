/* Stand-in for Mojang's LaunchWrapper class transformer interface. */
package net.minecraft.launchwrapper;

public interface IClassTransformer {

    byte[] transform(String name, String transformedName, byte[] basicClass);
}
