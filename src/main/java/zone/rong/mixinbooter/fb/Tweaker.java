/*
 * A LaunchWrapper tweaker. Its superclass constructor bootstraps Mixin first. The body then adds
 * the @Break and @Continue injection infos, the @Merged selector and the MixinEdits transformer,
 * all during construction.
 */
package zone.rong.mixinbooter.fb;

import java.lang.reflect.Method;

import net.minecraft.launchwrapper.Launch;

import org.spongepowered.asm.launch.MixinTweaker;
import org.spongepowered.asm.mixin.edit.MixinEdits;
import org.spongepowered.asm.mixin.injection.selectors.TargetSelector;
import org.spongepowered.asm.mixin.injection.selectors.dynamic.DynamicSelectorMerged;
import org.spongepowered.asm.mixin.injection.struct.BreakInjectionInfo;
import org.spongepowered.asm.mixin.injection.struct.ContinueInjectionInfo;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;

/**
 * The tweaker that the host starts through {@code --tweakClass}: bootstraps Mixin, which takes {@code --mixin <config>},
 * and joins the injectors, the {@code @Merged} selector and the mixin edit hooks to it before any config is prepared.
 */
public class Tweaker extends MixinTweaker {

    public Tweaker() throws ReflectiveOperationException {
        // Edits run while Mixin reads a mixin class, so the hooks they call must load without passing through Mixin.
        Launch.classLoader.addTransformerExclusion("zone.rong.mixinbooter.");
        InjectionInfo.register(BreakInjectionInfo.class);
        InjectionInfo.register(ContinueInjectionInfo.class);
        // Only a built-in selector is keyed by its plain id, which "@Merged(...)" needs.
        Method builtIn = TargetSelector.class.getDeclaredMethod("registerBuiltIn", Class.class);
        builtIn.setAccessible(true);
        builtIn.invoke(null, DynamicSelectorMerged.class);
        MixinSquared.install();
        // Registered by class name, so LaunchWrapper creates the transformer itself. From then on
        // every class it loads, mixin classes included, passes through MixinEdits.transform.
        Launch.classLoader.registerTransformer(MixinEdits.class.getName());
    }
}
