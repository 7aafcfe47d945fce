import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

/**
 * Build step: writes the scanner table resource Lexerv11.spec that kiv.parserv11.Lexerv11 reads,
 * from the scanner that JFlex generates from Lexerv11.flex (class Lexerv11Scan, compiled).
 *
 * Usage: java Lexerv11Tables GENERATED_JAVA CLASSES_DIR OUTPUT_SPEC
 *
 * Each rule of Lexerv11.flex has the action "return K;" where K is the case of Lexerv11's action
 * switch that handles the token. JFlex numbers its actions in its own order; the numbers of the
 * generated switch ("case J: { return K; }") are mapped to K here.
 *
 * The stream (zlib, read with DataInput) is, in this order:
 *   ZZ_CMAP: exactly 222 (count, class) char pairs over the 0x110000 code points, no length;
 *   ZZ_ACTION: int length in chars, then (count, action) char pairs over 2942 states;
 *   ZZ_ROWMAP: int length in chars, then (high, low) char pairs, one per state (2942);
 *   ZZ_TRANS: int length in chars, then (count, target + 1) char pairs over 273486 entries;
 *   ZZ_ATTRIBUTE: int length in chars, then (count, attribute) char pairs over 2942 states.
 * Lexerv11 reads arrays of exactly these sizes, so the tables are padded: states past the DFA's
 * are unreachable (no action, attribute 0, row 0) and transitions past JFlex's are "none".
 */
public class Lexerv11Tables {
    static final int CMAP_PAIRS = 222;
    static final int CODEPOINTS = 0x110000;
    static final int STATES = 2942;
    static final int TRANS = 273486;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: Lexerv11Tables GENERATED_JAVA CLASSES_DIR OUTPUT_SPEC");
            System.exit(2);
        }
        String source = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        URLClassLoader loader = new URLClassLoader(new URL[]{Paths.get(args[1]).toUri().toURL()});
        Class<?> scan = Class.forName("Lexerv11Scan", true, loader);

        int[] action = intArray(scan, "ZZ_ACTION");
        int[] rowmap = intArray(scan, "ZZ_ROWMAP");
        int[] trans = intArray(scan, "ZZ_TRANS");
        int[] attribute = intArray(scan, "ZZ_ATTRIBUTE");
        int[] cmap = charMap(scan);
        int[] lexstate = intArray(scan, "ZZ_LEXSTATE");

        // Lexerv11's ZZ_LEXSTATE is {0,0,1,1,2,2,3,3}: YYINITIAL, dl, comment, endstate
        int[] expected = {0, 0, 1, 1, 2, 2, 3, 3};
        if (!java.util.Arrays.equals(lexstate, expected))
            fail("the lexical states must be YYINITIAL, dl, comment, endstate without ^ rules, not "
                 + java.util.Arrays.toString(lexstate));
        if (action.length > STATES) fail("the DFA has " + action.length + " states, Lexerv11 takes at most " + STATES);
        if (trans.length > TRANS) fail("the transition table has " + trans.length + " entries, Lexerv11 takes at most " + TRANS);

        // JFlex's action numbers -> the cases of Lexerv11
        Map<Integer, Integer> cases = new HashMap<>();
        Matcher m = Pattern.compile("case\\s+(\\d+)\\s*:\\s*\\{\\s*return\\s+(\\d+)\\s*;").matcher(source);
        while (m.find()) cases.put(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        int[] mapped = new int[STATES];
        for (int s = 0; s < action.length; s++) {
            if (action[s] == 0) continue;
            Integer k = cases.get(action[s]);
            if (k == null) fail("action " + action[s] + " of the generated scanner is not of the form return K;");
            mapped[s] = k;
        }

        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(args[2])))) {
            writeCMap(out, cmap);
            writeRuns(out, mapped, STATES, 0, 0);
            int[] rows = new int[STATES];
            System.arraycopy(rowmap, 0, rows, 0, rowmap.length);
            out.writeInt(2 * STATES);
            for (int r : rows) { out.writeChar(r >>> 16); out.writeChar(r & 0xFFFF); }
            writeRuns(out, trans, TRANS, -1, 1);
            writeRuns(out, attribute, STATES, 0, 0);
        }
        System.out.println("Lexerv11Tables: " + action.length + " states, " + trans.length + " transitions, "
                           + cases.size() + " actions -> " + args[2]);
    }

    static void fail(String msg) {
        System.err.println("Lexerv11Tables: " + msg);
        System.exit(1);
    }

    static int[] intArray(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (int[]) f.get(null);
    }

    /** The character class of each code point (JFlex 1.8+: zzCMap(int); older: char[] ZZ_CMAP). */
    static int[] charMap(Class<?> c) throws Exception {
        int[] map = new int[CODEPOINTS];
        try {
            Method cm = c.getDeclaredMethod("zzCMap", int.class);
            cm.setAccessible(true);
            for (int i = 0; i < CODEPOINTS; i++) map[i] = (Integer) cm.invoke(null, i);
        } catch (NoSuchMethodException e) {
            Field f = c.getDeclaredField("ZZ_CMAP");
            f.setAccessible(true);
            char[] cm = (char[]) f.get(null);
            for (int i = 0; i < CODEPOINTS; i++) map[i] = i < cm.length ? cm[i] : 0;
        }
        return map;
    }

    /** Exactly CMAP_PAIRS (count, value) pairs: the runs of the map, long runs split as needed. */
    static void writeCMap(DataOutputStream out, int[] map) throws IOException {
        List<int[]> runs = runs(map, map.length);
        while (runs.size() < CMAP_PAIRS) {
            int longest = 0;
            for (int i = 1; i < runs.size(); i++) if (runs.get(i)[0] > runs.get(longest)[0]) longest = i;
            int[] r = runs.get(longest);
            if (r[0] < 2) fail("cannot spread the character map over " + CMAP_PAIRS + " pairs");
            int half = r[0] / 2;
            runs.set(longest, new int[]{r[0] - half, r[1]});
            runs.add(longest + 1, new int[]{half, r[1]});
        }
        if (runs.size() > CMAP_PAIRS)
            fail("the character map has " + runs.size() + " runs, Lexerv11 reads exactly " + CMAP_PAIRS);
        for (int[] r : runs) { out.writeChar(r[0]); out.writeChar(r[1]); }
    }

    /** The array padded with pad to size entries as run-length (count, value + offset) pairs. */
    static void writeRuns(DataOutputStream out, int[] values, int size, int pad, int offset) throws IOException {
        int[] all = new int[size];
        java.util.Arrays.fill(all, pad);
        System.arraycopy(values, 0, all, 0, Math.min(values.length, size));
        List<int[]> runs = runs(all, size);
        out.writeInt(2 * runs.size());
        for (int[] r : runs) { out.writeChar(r[0]); out.writeChar(r[1] + offset); }
    }

    /** Maximal runs of equal values, each at most 0xFFFF long (a char count). */
    static List<int[]> runs(int[] a, int n) {
        List<int[]> runs = new ArrayList<>();
        int i = 0;
        while (i < n) {
            int j = i;
            while (j < n && a[j] == a[i] && j - i < 0xFFFF) j++;
            runs.add(new int[]{j - i, a[i]});
            i = j;
        }
        return runs;
    }
}
