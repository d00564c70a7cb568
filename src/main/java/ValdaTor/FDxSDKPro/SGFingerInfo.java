package ValdaTor.FDxSDKPro;

/**
 * Describes the finger of a capture for JSGFPLib.CreateTemplate, which writes it into the finger view
 * of the template: the finger position code, the image quality (0..100) and the impression type.
 */
public class SGFingerInfo {
    /**
     * Each field is written as a single byte into the template's finger view.
     */
    public int FingerNumber;
    public int ImageQuality;
    public int ImpressionType;
}
