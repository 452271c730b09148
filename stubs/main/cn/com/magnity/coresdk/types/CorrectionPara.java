package cn.com.magnity.coresdk.types;

/**
 * Stand-in for the camera SDK's type of the same name (the SDK is not served): the correction
 * MagDevice applies to the temperatures it measures.
 */
public class CorrectionPara {
    public float fDistance;
    public float fEmissivity = 1f;
    public float fExtrapara2;
}
