package app.core.image;

/**
 * Picks a colour for a key from a fixed palette. The colour is derived from the key's hash, so
 * the same name always gets the same colour.
 */
public class ColorGenerator {
    /**
     * Muted colours behind the white letter of {@link LetterDrawable}.
     */
    public static final ColorGenerator DEFAULT = new ColorGenerator(new int[]{
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4FC3F7, 0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFFB74D,
            0xFFFF8A65, 0xFFA1887F, 0xFF90A4AE});

    /**
     * Material 500 colours, used for the category chips.
     */
    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[]{
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
            0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39,
            0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF607D8B});

    public final int[] colors;

    public ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    /**
     * Same key, same colour; a null key gets the first colour.
     */
    public int getColor(Object key) {
        int hash = key != null ? key.hashCode() : 0;
        return colors[(hash & 0x7FFFFFFF) % colors.length];
    }
}
