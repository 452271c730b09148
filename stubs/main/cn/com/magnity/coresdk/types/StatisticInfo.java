package cn.com.magnity.coresdk.types;

/**
 * Stand-in for the camera SDK's type of the same name (the SDK is not served). Nothing reads the
 * frame statistics, so it holds none.
 */
public class StatisticInfo {
}
