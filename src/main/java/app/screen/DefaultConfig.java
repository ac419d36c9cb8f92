/*
 * Holds public, reassignable static defaults for a limit and a name.
 */
package app.screen;

/**
 * 默认配置集合
 */
public class DefaultConfig
{
    public static int defaultLimit = 100;
    public static String defaultName = "";
}
