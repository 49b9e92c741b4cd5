/*
 * Checks the stubbing program end to end. Each test compiles small sources into a scratch folder
 * with input, runs Main in a separate JVM through run, and inspects its exit code, captured output
 * and the class files it wrote. stubbed reads an output class back with Javassist to confirm that
 * every body was reduced to a return. The out and err fields are set by each run call and read by
 * later assertions as failure messages.
 */
package com.github.selvovik.fakebinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.bytecode.Opcode;

import org.junit.Test;

public class MainTest {
    /**
     * Base gives an abstract method and an int-taking constructor; Shape adds a lambda and a
     * generic Comparable, so the compiled input also holds a lambda body method and a bridge
     * compareTo(Object).
     */
    static final String[] SOURCES = {
        "package p; public abstract class Base { public Base(int n) { } public abstract int size(); }",
        "package p; public class Shape extends Base implements Comparable<Shape> { int n; public Shape(int n) {"
                + " super(n); this.n = n; } public int size() { return n * 2; } public void draw() {"
                + " ((Runnable) () -> System.out.println(n)).run(); } public int compareTo(Shape s) { return 0; } }"
    };
    
    String out;
    String err;
    
    /** Compiles the sources into target/<name>/in, a folder outside the test's class path. */
    static String input(String name, String... sources) throws Exception {
        Path src = Files.createDirectories(Paths.get("target", name, "src"));
        List<String> javacArgs = new ArrayList<>(Arrays.asList("-d", "target/" + name + "/in"));
        for (String source : sources) {
            // The lazy regex keeps the first word after "class ", so a public class lands in the
            // file name it needs, for example "Shape.java".
            Path file = src.resolve(source.replaceAll("(?s).*?class (\\w+).*", "$1") + ".java");
            javacArgs.add(Files.write(file, source.getBytes()).toString());
        }
        // The null streams make the compiler use the standard ones; a nonzero result means
        // compilation failed.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javacArgs.toArray(new String[0])));
        return "target/" + name + "/in";
    }
    
    /** Runs the program in a JVM of its own from the project's root; returns its exit code. */
    int run(String... args) throws Exception {
        // The same java binary and class path are reused so the child finds Main and its
        // libraries; the child inherits this working directory, so relative target paths mean the
        // same folder to both.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java")
                .toString(), "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        File stdout = new File("target/stdout.txt");
        File stderr = new File("target/stderr.txt");
        // Each run overwrites the two capture files, so out and err only ever hold the latest run.
        int code = new ProcessBuilder(command).redirectOutput(stdout).redirectError(stderr).start().waitFor();
        out = new String(Files.readAllBytes(stdout.toPath()));
        err = new String(Files.readAllBytes(stderr.toPath()));
        return code;
    }
    
    /** The methods and constructors of an output class, each checked to be left with a lone return. */
    static Set<String> stubbed(String file) throws Exception {
        CtClass stub = new ClassPool().makeClass(Files.newInputStream(Paths.get(file)));
        return Arrays.stream(stub.getDeclaredBehaviors()).map(CtBehavior::getMethodInfo).map(m -> {
            byte[] code = m.getCodeAttribute().getCode();
            // A constructor may keep five bytes of code and any other behaviour exactly one; the
            // method name labels a failure.
            assertEquals(m.getName(), m.isConstructor() ? 5 : 1, code.length);
            assertEquals(Opcode.RETURN, code[code.length - 1] & 0xff);
            return m.getName() + m.getDescriptor();
        }).collect(Collectors.toSet());
    }
    
    @Test
    public void stubsEachClassUnderItsPackage() throws Exception {
        // A leftover file in the output folder must be gone after the run, showing the folder is
        // emptied first.
        Path old = Files.createDirectories(Paths.get("target/stub/out")).resolve("old.class");
        Files.write(old, new byte[1]);
        assertEquals(err, 0, run(input("stub", SOURCES), "target/stub/out"));
        assertFalse(Files.exists(old));
        assertTrue(out, out.contains("src: ./target/stub/in/p/Shape.class" + System.lineSeparator() + "save ok"));
        assertEquals(new HashSet<>(Arrays.asList("<init>(I)V", "size()I")), stubbed("target/stub/out/p/Base.class"));
        // The expected set leaves out the lambda body and the bridge method, so the output must
        // drop them.
        assertEquals(new HashSet<>(Arrays.asList("<init>(I)V", "size()I", "draw()V", "compareTo(Lp/Shape;)I")),
                stubbed("target/stub/out/p/Shape.class"));
        // absolute directories are read, cleaned and written as they are
        Files.write(old, new byte[1]);
        assertEquals(err, 0, run(new File("target/stub/in").getAbsolutePath(), old.getParent().toAbsolutePath().toString()));
        assertFalse(Files.exists(old));
    }
    
    @Test
    public void quietPrintsNothing() throws Exception {
        assertEquals(err, 0, run(input("quiet", SOURCES), "target/quiet/out", "--quiet"));
        assertEquals("", out);
        assertTrue(Files.exists(Paths.get("target/quiet/out/p/Shape.class")));
    }
    
    @Test
    public void wrongArgumentCountPrintsUsage() throws Exception {
        // Both one argument and four arguments are rejected; three are accepted only when the
        // third is --quiet.
        for (String[] args : new String[][] {{"in"}, {"in", "out", "--quiet", "more"}}) {
            assertEquals(1, run(args));
            assertTrue(err, err.startsWith("arguments: <input-directory> <output-directory>"));
        }
    }
    
    @Test
    public void notAClassFileStopsTheRun() throws Exception {
        Path bad = Files.createDirectories(Paths.get("target/bad/in")).resolve("X.class");
        Files.write(bad, "not a class".getBytes());
        // Only a nonzero exit is required, not a particular code or message.
        assertNotEquals(0, run("target/bad/in", "target/bad/out"));
    }
}
