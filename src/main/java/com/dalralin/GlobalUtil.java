package com.dalralin;

import java.io.File;

/**
 * Settings that the whole server shares.
 */
public class GlobalUtil {

    /** The configuration folder; it ends with a separator. */
    public static String configDir = "conf" + File.separator;
}
