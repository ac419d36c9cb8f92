/*
 * Collects string constants whose values repeat their own names exactly, so they can serve as keys
 * for print settings passed between parts of the program; the interface declares no methods.
 */
package com.brabevia.kmlib.kmcommon.helper;

/**
 * 打印参数名称
 */
public interface PrintParamName {
    String PRINT_COPIES="PRINT_COPIES";
    String PRINT_PAGES="PRINT_PAGES";
    String PRINT_DENSITY="PRINT_DENSITY";
    String PRINT_SPEED="PRINT_SPEED";
    String PRINT_QUALITY="PRINT_QUALITY";
    String GAP_TYPE="GAP_TYPE";
    String MOTOR_MODE="MOTOR_MODE";
    String AUTO_POWEROFF="AUTO_POWEROFF";
    String LANGUAGE="LANGUAGE";
    String IMAGE_THRESHOLD="IMAGE_THRESHOLD";
    String PAGE_IDX="PAGE_IDX";
    String BUFFER_INDEX ="BUFFER_INDEX";

    /**
     * Margins come as two key sets for the same sides, one suffixed PX and one suffixed 01MM, so a
     * caller picks the key matching the unit it holds.
     */
    String RIGHT_MARGIN_PX="RIGHT_MARGIN_PX";
    String TOP_MARGIN_PX="TOP_MARGIN_PX";
    String BOTTOM_MARGIN_PX="BOTTOM_MARGIN_PX";
    String RIGHT_MARGIN_01MM="RIGHT_MARGIN_01MM";
    String TOP_MARGIN_01MM="TOP_MARGIN_01MM";
    String BOTTOM_MARGIN_01MM="BOTTOM_MARGIN_01MM";

    String GAP_LENGTH="GAP_LENGTH";
    String PRINT_DIRECTION="PRINT_DIRECTION";

    String CPCLCMDS ="CPCLCMDS";


}
