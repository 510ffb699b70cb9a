// Stand-in for the host platform (not the real one): user texts. Gives the text itself, with
// {0}, {1}, ... filled from the arguments.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        String s = text;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                s = s.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return s;
    }
}
