package app.util;

// KMApplication 的另一名称 (静态接口)
public class AppContext extends KMApplication
{
}
