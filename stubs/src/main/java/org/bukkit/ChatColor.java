/* Stand-in for the Bukkit API: only the members this plug-in calls. */
package org.bukkit;

public enum ChatColor {
    /**
     * Unlike Bukkit's ChatColor, this stub declares no colour constants.
     */
    ;

    /** Turns altChar followed by a colour or format code into the section sign the client reads. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] c = text.toCharArray();
        for (int i = 0; i + 1 < c.length; i++) {
            if (c[i] == altChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(c[i + 1]) >= 0) {
                c[i] = '\u00A7';
                c[i + 1] = Character.toLowerCase(c[i + 1]);
            }
        }
        return new String(c);
    }
}
