// Stand-in for the vendor UHF RFID reader SDK (Chainway-style, not served by any registry): the reader behind BaseReader,
// the same simulated reader as a.F().
package com.rscja.team.qcom.deviceapi;

import api.ReaderApi;

public class f_2 {
    public static ReaderApi t() {
        return a.F();
    }
}
