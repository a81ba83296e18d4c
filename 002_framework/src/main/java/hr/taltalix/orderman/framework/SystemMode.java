/*
 * Plain mutable holder of eight boolean switches, all false on a new instance. Each has a getter
 * and setter, with no checks and no link between them. BaseStationTest expects setting keystroke
 * packing, fullscreen and special keycodes interpretation to produce the value 0x85 after the
 * fixed values 27 and 0x97.
 */
package hr.taltalix.orderman.framework;

/**
 * The flags that OrdermanDevice.setSystemMode sends to a handheld.
 */
public class SystemMode {

    /**
     * In that test, 0x85 is binary 10000101, so bits 0, 2 and 7 are set. These are also the
     * positions of the three chosen fields when counted from zero in declaration order here.
     */
    private boolean keystrokePacking;
    private boolean extendedKeystrokeFormat;
    private boolean fullscreen;
    private boolean upTo255MacrosExtension;
    private boolean menuCardVisualResponse;
    private boolean menuCardDragSupport;
    private boolean transponderVibrationFeedback;
    private boolean specialKeycodesInterpretation;

    public boolean isKeystrokePacking() {
        return keystrokePacking;
    }

    public void setKeystrokePacking(boolean keystrokePacking) {
        this.keystrokePacking = keystrokePacking;
    }

    public boolean isExtendedKeystrokeFormat() {
        return extendedKeystrokeFormat;
    }

    public void setExtendedKeystrokeFormat(boolean extendedKeystrokeFormat) {
        this.extendedKeystrokeFormat = extendedKeystrokeFormat;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean isUpTo255MacrosExtension() {
        return upTo255MacrosExtension;
    }

    public void setUpTo255MacrosExtension(boolean upTo255MacrosExtension) {
        this.upTo255MacrosExtension = upTo255MacrosExtension;
    }

    public boolean isMenuCardVisualResponse() {
        return menuCardVisualResponse;
    }

    public void setMenuCardVisualResponse(boolean menuCardVisualResponse) {
        this.menuCardVisualResponse = menuCardVisualResponse;
    }

    public boolean isMenuCardDragSupport() {
        return menuCardDragSupport;
    }

    public void setMenuCardDragSupport(boolean menuCardDragSupport) {
        this.menuCardDragSupport = menuCardDragSupport;
    }

    public boolean isTransponderVibrationFeedback() {
        return transponderVibrationFeedback;
    }

    public void setTransponderVibrationFeedback(boolean transponderVibrationFeedback) {
        this.transponderVibrationFeedback = transponderVibrationFeedback;
    }

    public boolean isSpecialKeycodesInterpretation() {
        return specialKeycodesInterpretation;
    }

    public void setSpecialKeycodesInterpretation(boolean specialKeycodesInterpretation) {
        this.specialKeycodesInterpretation = specialKeycodesInterpretation;
    }
}
