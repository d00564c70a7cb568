package ValdaTor.FDxSDKPro;

/**
 * The open reader's description, filled by JSGFPLib.GetDeviceInfo from the driver's DeviceInfoParam.
 */
public class SGDeviceInfoParam {
    public int deviceID;
    public byte[] deviceSN;
    public int comPort;
    public int comSpeed;
    public int imageWidth;
    public int imageHeight;
    public int contrast;
    public int brightness;
    public int gain;
    public int imageDPI;
    public int FWVersion;
}
