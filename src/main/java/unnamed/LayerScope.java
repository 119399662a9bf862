/*
 * The drawing layer that TaskDispatcher's layer branches transform; scales start at 1.
 */
package unnamed;

public final class LayerScope {

    /**
     * The layer branches scale their distances by this object's density.
     */
    public final Metrics metrics;

    public float rotation;

    public float translationX;

    public float translationY;

    /**
     * Scales start at 1 so an untouched layer keeps its size. Rotation and translations start at 0
     * as Java field defaults.
     */
    public float scaleX = 1.0f;

    public float scaleY = 1.0f;

    public LayerScope(Metrics metrics) {
        this.metrics = metrics;
    }

    /**
     * Each setter overwrites its field, so a later branch's value replaces an earlier one rather
     * than adding to it.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setTranslationX(float translationX) {
        this.translationX = translationX;
    }

    public void setTranslationY(float translationY) {
        this.translationY = translationY;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }
}
