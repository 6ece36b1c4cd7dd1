package stubs.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for Fabric Loader's game class loader: defines the game, Fabric API and the mods itself,
 * from the class path, passing their bytes through Mixin's transformer once Mixin is set up. The
 * JDK, the libraries, Mixin, the loader and its API are left to the parent. It also works as the
 * JVM's system class loader (-Djava.system.class.loader), so that code on the class path, such as
 * the tests, sees the same classes as the game.
 */
public class GameClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.asm.", "org.lwjgl.", "org.slf4j.", "com.google.", "org.jetbrains.", "org.junit.", "org.opentest4j.",
            "org.apiguardian.", "org.apache.maven.", "net.fabricmc.api.", "net.fabricmc.loader.", "stubs.loader."};

    static {
        registerAsParallelCapable();
    }

    public GameClassLoader(ClassLoader parent) {
        super("game", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                if (MixinService.transformer != null) {
                    bytes = MixinService.transformer.transformClassBytes(name, name, bytes);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            return loaded;
        }
    }

    /**
     * The untransformed bytes of a class on the class path, or null for a JDK class or none.
     */
    static byte[] classBytes(String name) {
        String path = name.replace('.', '/') + ".class";
        URL url = GameClassLoader.class.getClassLoader().getResource(path);
        if (url == null || url.getProtocol().equals("jrt")) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
