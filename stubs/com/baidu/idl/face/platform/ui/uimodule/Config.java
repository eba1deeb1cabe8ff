package com.baidu.idl.face.platform.ui.uimodule;

/**
 * Stand-in for the Baidu face SDK's key config: the app's keys for the face cloud (placeholders).
 */
public class Config {
    public static String apiKey = "YOUR_FACE_API_KEY";
    public static String secretKey = "YOUR_FACE_SECRET_KEY";
}
