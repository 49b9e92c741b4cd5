/*
 * Copies every .class file under an input directory into an output directory, with each method and
 * constructor body replaced by an empty return and with synthetic methods, constructors and fields
 * removed. main first deletes the regular files already in the output tree and registers the input
 * directory with a Javassist class pool. It then walks the input tree and rewrites each class file
 * in turn. Checked exceptions from file and bytecode calls go through ignoreExceptions, which
 * rethrows them unchecked so they can be raised inside lambdas.
 */
package com.github.selvovik.fakebinding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMember;
import javassist.bytecode.AccessFlag;

public final class Main {
    /**
     * Set once from the arguments before any class is processed, then read inside the per-file
     * lambda.
     */
    public static boolean QUIET = false;
    
    interface ThrowableConsumer<T, X extends Throwable> {
        void accept(T t) throws X;
    }
    
    interface ThrowableCapture<X extends Throwable> {
        void apply() throws X;
    }
    
    public static void main(String[] args) throws IOException {
        // Two or three arguments are accepted; the --quiet flag is matched anywhere in the list,
        // not only in third place.
        if (args.length < 2 || args.length > 3) {
            System.err.println("arguments: <input-directory> <output-directory>");
            exit(1);
        }
        
        Path origin = Paths.get(".").resolve(args[0]);
        Path destination = Paths.get(".").resolve(args[1]);
        
        QUIET = Arrays.asList(args).contains("--quiet");
        
        // clear previously generated files
        destination.toFile().mkdirs();
        // Only regular files are deleted and the directory tree stays; a failed deletion
        // propagates and stops main.
        Files.walk(destination).filter(x -> x.toFile().isFile())
                       .forEach(x -> ignoreExceptions(x, Files::deleteIfExists));
        
        ClassPool cp = ClassPool.getDefault();
        // the input directory is the root of the classes' packages: super classes are found there
        ignoreExceptions(origin.toString(), cp::appendClassPath);
        
        // replace every method and constructor body with an empty one and drop synthetic members
        Files.walk(origin).filter(x -> x.toFile().isFile())
                .filter(x -> x.toFile().getName().endsWith(".class"))
                .forEach(file -> ignoreExceptions(file, path -> {
            if (!QUIET) {
                System.out.println("src: " + path);
            }
    
            CtClass original = cp.makeClass(new ByteArrayInputStream(Files.readAllBytes(path)));
    
            Arrays.stream(original.getDeclaredMethods())
                    .filter(Main::isSynthetic)
                    .forEach(m -> ignoreExceptions(m, original::removeMethod));
    
            // Methods are listed again after the removals, so only the remaining ones get the
            // empty body.
            Arrays.stream(original.getDeclaredMethods())
                    .forEach(m -> ignoreExceptions(m, () -> m.setBody("{ return; }")));
    
            Arrays.stream(original.getDeclaredConstructors())
                    .filter(Main::isSynthetic)
                    .forEach(c -> ignoreExceptions(c, original::removeConstructor));
    
            Arrays.stream(original.getDeclaredConstructors())
                    .forEach(c -> ignoreExceptions(c, () -> c.setBody("{ return; }")));
    
            Arrays.stream(original.getDeclaredFields())
                    .filter(Main::isSynthetic)
                    .forEach(field -> ignoreExceptions(field, original::removeField));
    
            // The output path is the raw second argument, with the class's package path added
            // beneath it.
            original.writeFile(args[1]);
            if (!QUIET) {
                System.out.println("save ok");
            }
         }));
    }
    
    /**
     * Nothing is swallowed: any exception from the action is passed to rethrow, so the first
     * failure ends the surrounding stream and main.
     */
    public static <T> void ignoreExceptions(T t, ThrowableConsumer<? super T, ?> tr) {
        try {
            tr.accept(t);
        } catch (Throwable e) {
            rethrow(e);
        }
    }
    
    /**
     * The same as the overload above, for actions that take no argument; t is never passed to the
     * action.
     */
    public static <T> void ignoreExceptions(T t, ThrowableCapture<?> tc) {
        try {
            tc.apply();
        } catch (Throwable e) {
            rethrow(e);
        }
    }
    
    /**
     * For example, an IOException becomes a RuntimeException with it as the cause, while Errors
     * and unchecked exceptions pass through unchanged.
     */
    public static void rethrow(Throwable e) {
        if (e instanceof Error) { // if error, throw
            throw (Error) e;
        } else if (e instanceof RuntimeException) { // if unchecked, throw
            throw (RuntimeException) e;
        } else {
            // when not Error and Unchecked, it is Checked Exception
            throw new RuntimeException(e);
        }
    }
    
    /**
     * A member is synthetic when it has the Synthetic attribute or the ACC_SYNTHETIC flag, which javac sets.
     */
    public static boolean isSynthetic(CtMember member) {
        return member.getAttribute("Synthetic") != null || (member.getModifiers() & AccessFlag.SYNTHETIC) != 0;
    }
    
    public static void exit(int code) {
        System.exit(code);
        // System.exit does not return, so this line runs only if it somehow does, and the method
        // still ends abruptly.
        throw new AssertionError("never reachable");
    }
}
