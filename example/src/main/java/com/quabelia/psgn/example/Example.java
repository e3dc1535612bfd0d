/*
 * Stand-in for Unity, the plug-in's host: not Unity's code. Under Robolectric it launches the
 * game's activity (with an optional psgn:// link), creates UnityAdapter as Unity does, then makes
 * the calls of a script as Unity's AndroidJavaObject.Call would, printing what each returns.
 */
package com.quabelia.psgn.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.quabelia.psgn.unityadapter.UnityAdapter;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example SCRIPT [LINK]: SCRIPT is a file, or - for standard input. A line is a call, "method arg
 * ...", or "await callback"; blank lines and lines from # on are skipped. An argument is text
 * (in double quotes when it has spaces), a number, true or false, a comma list for String[], a JSON
 * object without spaces for HashMap, or $N for what the N-th call returned.
 */
public class Example {

    /** How long "await" waits for a callback */
    static long AWAIT_SECONDS = 30;
    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final List<Object> returned = new ArrayList<Object>();
    private final PrintStream out;
    private final UnityAdapter adapter;

    public static void main(String[] args) {
        System.setProperty("example.script", args.length > 0 ? args[0] : "-");
        System.setProperty("example.link", args.length > 1 ? args[1] : "");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run that main starts, under Robolectric */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void run() throws Exception {
            String script = System.getProperty("example.script");
            BufferedReader in = new BufferedReader("-".equals(script) ? new InputStreamReader(System.in) : new FileReader(script));
            new Example(System.getProperty("example.link"), System.out).run(in);
        }
    }

    /**
     * Launches the game's activity, with the link as its data when there is one, and creates the
     * plug-in on it.
     */
    public Example(String link, PrintStream out) {
        this.out = out;
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null || link.isEmpty() ? null : Uri.parse(link));
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        adapter = new UnityAdapter("PSGNCallbacks");
    }

    public void run(BufferedReader script) throws Exception {
        for (String line; (line = script.readLine()) != null; ) {
            line = line.replaceAll("#.*", "").trim();
            if (line.startsWith("await ")) {
                await(line.substring(6).trim());
            } else if (!line.isEmpty()) {
                call(line);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits (bounded) until the callback has been sent, idling the main looper meanwhile */
    void await(String callback) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(AWAIT_SECONDS);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String message = UnityPlayer.sent.poll(50, TimeUnit.MILLISECONDS);
            if (message != null && message.startsWith(callback + " ")) {
                return;
            }
        }
        out.println("no " + callback + " within " + AWAIT_SECONDS + " s");
    }

    /** Calls the method of that name and argument count, as Unity does, and prints what it returns */
    void call(String line) throws Exception {
        List<String> words = new ArrayList<String>();
        for (Matcher m = ARGUMENT.matcher(line); m.find(); ) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        String name = words.remove(0);
        Object value = null;
        Exception failure = new NoSuchMethodException(name + " with " + words.size() + " arguments");
        for (Method method : UnityAdapter.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == words.size()) {
                try {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] args = new Object[types.length];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = convert(words.get(i), types[i]);
                    }
                    value = method.invoke(adapter, args);
                    failure = null;
                    break;
                } catch (InvocationTargetException e) {
                    failure = (Exception) e.getCause();
                    break;
                } catch (Exception e) {
                    failure = e;
                }
            }
        }
        returned.add(value);
        out.println("$" + returned.size() + " = " + (failure != null ? failure : value instanceof byte[] ? "byte[" + ((byte[]) value).length + "]" : value));
    }

    private Object convert(String word, Class<?> type) throws Exception {
        if (word.startsWith("$")) {
            return returned.get(Integer.parseInt(word.substring(1)) - 1);
        } else if (type == int.class) {
            return Integer.parseInt(word);
        } else if (type == long.class) {
            return Long.parseLong(word);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(word);
        } else if (type == String[].class) {
            return word.split(",");
        } else if (type == HashMap.class) {
            JSONObject json = new JSONObject(word);
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.get(key));
            }
            return map;
        }
        return word;
    }
}
