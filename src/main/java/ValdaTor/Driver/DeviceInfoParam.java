package ValdaTor.Driver;

/**
 * What getDeviceInfo reports about an opened reader. deviceSN is allocated here, because the
 * sensors fill it with the serial number (15 bytes and a terminating 0) straight away.
 */
public class DeviceInfoParam {
    public int comPort;
    public int comSpeed;
    public int imageWidth;
    public int imageHeight;
    public int contrast;
    public int brightness;
    public int gain;
    public int imageDPI;
    public int FWVersion;
    /**
     * vxdReadSerialNum writes index 15, so a shorter array would throw.
     */
    public byte[] deviceSN = new byte[16];
    public int deviceID;
}
