/*
 * Holds two fixed palettes, LIGHT_THEME and DARK_THEME, each built by passing seven color ints and
 * two five-element arrays to the constructor. The constructor copies those arrays into arrays
 * owned by the instance, so a caller's later edits never reach the theme. Their length comes from
 * OrdinalUtils.copyPrefix(5).length. Both overlay colors are the same constant in every theme.
 */
package app.util;

public final class ColorTheme {
    public static final ColorTheme LIGHT_THEME = new ColorTheme(
            -594202, -776, -1385006, -14019546, -9545369, -726545, -5417392,
            new int[]{-776, -3123, -2364674, -2099743, -136984},
            new int[]{-14017771, -8760832, -14794577, -15445203, -6743269});
    
    public static final ColorTheme DARK_THEME = new ColorTheme(
            -15397356, -14805732, -13425361, -725775, -5004627, -14214363, -4171182,
            new int[]{-14805732, -12965360, -15390139, -15256287, -12641774},
            new int[]{-594457, -798082, -5649418, -6038615, -807004});
    
    /**
     * Sized once per instance, and the constructor copies exactly this many accent entries.
     */
    public final int[] accentColors = new int[OrdinalUtils.copyPrefix(5).length];
    public final int[] neutralColors = new int[OrdinalUtils.copyPrefix(5).length];
    
    public final int surfaceColor;
    public final int textColor;
    public final int borderColor;
    public final int buttonColor;
    public final int hintColor;
    public final int lightOverlay;
    public final int darkOverlay;
    public final int highlightColor;
    public final int shadowColor;
    
    public ColorTheme(int surfaceColor, int textColor, int borderColor, int buttonColor, int hintColor, 
                       int highlightColor, int shadowColor, int[] accentColors, int[] neutralColors) {
        this.surfaceColor = surfaceColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.buttonColor = buttonColor;
        this.hintColor = hintColor;
        // Fixed rather than passed in, so LIGHT_THEME and DARK_THEME share both overlay values.
        this.lightOverlay = -65794;
        this.darkOverlay = -12969933;
        this.highlightColor = highlightColor;
        this.shadowColor = shadowColor;
        // Extra supplied entries are ignored, and an array shorter than this.accentColors makes
        // System.arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(accentColors, 0, this.accentColors, 0, this.accentColors.length);
        System.arraycopy(neutralColors, 0, this.neutralColors, 0, this.neutralColors.length);
    }
}
