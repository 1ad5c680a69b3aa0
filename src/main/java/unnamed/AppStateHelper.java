package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns components on and off: through `pm enable`/`pm disable` in the root shell, or, in Intent
 * Firewall mode, through the package's rule file. Flags: 1 activity, 16 broadcast, 256 service.
 */
public final class AppStateHelper {
    public static final int OPTION_BLOCK = 1;
    static final String IFW_DIR = "/data/system/ifw/";
    private static final int[] FLAGS = {1, 16, 256};
    private static final String[] TAGS = {"activity", "broadcast", "service"};
    private static final Pattern FILTER = Pattern.compile("<component-filter name=\"([^\"/]+)/([^\"]+)\"");

    /**
     * The flags of the package's components in its Intent Firewall rules, by class name; empty
     * outside that mode.
     */
    public static Map<String, Integer> readStates(Context context, String packageName) {
        Map<String, Integer> states = new HashMap<>();
        if (!AppUtils.isIfwMode(context)) {
            return states;
        }
        List<String> lines = AppUtils.readRootCommandOutput("cat " + IFW_DIR + packageName + ".xml");
        if (lines == null) {
            return states;
        }
        int flag = 0;
        for (String line : lines) {
            for (int i = 0; i < TAGS.length; i++) {
                if (line.contains("<" + TAGS[i])) {
                    flag = FLAGS[i];
                }
            }
            Matcher matcher = FILTER.matcher(line);
            if (matcher.find() && matcher.group(1).equals(packageName)) {
                Integer old = states.get(matcher.group(2));
                states.put(matcher.group(2), (old == null ? 0 : old) | flag);
            }
        }
        return states;
    }

    public static boolean isFlagged(String packageName, String className, int flag, Map<String, Integer> states) {
        Integer flags = states.get(className);
        return flags != null && (flags & flag) != 0;
    }

    /**
     * Switches the components at these positions of the adapter: in Intent Firewall mode their
     * rules, otherwise their enabled state. Intent Firewall has no rules for providers (flag 0):
     * they go through pm in either mode.
     */
    public static boolean applyComponentStates(Context context, String packageName, Map<String, Integer> states,
                                               RecyclerAdapter<? extends AppEntry> adapter, int flag, int options, Integer... positions) {
        if (flag != 0 && AppUtils.isIfwMode(context)) {
            for (int position : positions) {
                String className = adapter.getItem(position).className;
                Integer old = states.get(className);
                states.put(className, (old == null ? 0 : old) ^ flag);
            }
            return AppUtils.runRootCommands("mkdir -p " + IFW_DIR, writeRules(packageName, states, options));
        }
        PackageManager pm = context.getPackageManager();
        String[] commands = new String[positions.length];
        for (int i = 0; i < positions.length; i++) {
            AppEntry entry = adapter.getItem(positions[i]);
            commands[i] = (AppUtils.isComponentEnabled(entry, pm) ? "pm disable " : "pm enable ") + packageName + "/" + entry.className;
        }
        return AppUtils.runRootCommands(commands);
    }

    /**
     * Switches the components at these positions as applyComponentStates does, each in its own
     * package with that package's rules: for the lists that span several apps.
     */
    public static boolean applyComponentStatesOfRows(Context context, RecyclerAdapter<? extends AppEntry> adapter,
                                                     int flag, int options, Integer... positions) {
        boolean done = true;
        for (int position : positions) {
            String packageName = adapter.getItem(position).packageName;
            done &= applyComponentStates(context, packageName, readStates(context, packageName), adapter, flag, options, position);
        }
        return done;
    }

    /**
     * The root shell command that writes the package's rule file with these flags.
     */
    static String writeRules(String packageName, Map<String, Integer> states, int options) {
        return "cat > " + IFW_DIR + packageName + ".xml <<'EOF'\n" + rules(packageName, states, options) + "EOF";
    }

    /**
     * The rule file that holds these flags.
     */
    private static String rules(String packageName, Map<String, Integer> states, int options) {
        StringBuilder builder = new StringBuilder("<rules>\n");
        for (int i = 0; i < TAGS.length; i++) {
            StringBuilder filters = new StringBuilder();
            for (Map.Entry<String, Integer> state : states.entrySet()) {
                if ((state.getValue() & FLAGS[i]) != 0) {
                    filters.append("    <component-filter name=\"").append(packageName).append('/').append(state.getKey()).append("\" />\n");
                }
            }
            if (filters.length() > 0) {
                builder.append("  <").append(TAGS[i]).append(" block=\"").append((options & OPTION_BLOCK) != 0)
                        .append("\" log=\"false\">\n")
                        .append(filters).append("  </").append(TAGS[i]).append(">\n");
            }
        }
        return builder.append("</rules>\n").toString();
    }
}
