package ValdaTor.FDxSDKPro;

import ValdaTor.Driver.DeviceInfoParam;

/**
 * The open reader's description, filled by JSGFPLib.GetDeviceInfo: the driver's DeviceInfoParam.
 */
public class SGDeviceInfoParam extends DeviceInfoParam {
}
