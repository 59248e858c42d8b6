/*
 * Holds fixed server data and builds page addresses from a URL template with @ip, @port, @city and
 * @glec placeholders.
 */
package com.melnelio.ipConfig;

class Config {
    private static final String mask = "http://@ip:@port/t/@city/p/@glec.html";
    public static final String[] encodedStrings = new String[]{
            "i1lf1lr1ld1h1lk1lj1lq1ln1lY1ik1r1",
            "n1t1b1a1r1e1l1a1q1e1t1b1e1n1W1h1n1c1a1b1e1iX1j1h1",
            "q1lf1lY1ld1k1lr1lu1lh1lik1g1",
            "j1lq1ln1lY1ld1o1lq1ld1lt1lu1ln1lim1p1",
            "Z1c1d1f1r1a1Z1c1d1j1onc1d1j1m1Z1c1d1g1a1r1Z1c1d1j1noc1j1d1m1a1d1f1oik1r1"};
    static final String defaultServer = "V1k1d1io1V1s1j1q1d1X1c1f1j1a1im1p1";
    static final String[][] encodedPairs = new String[][]{
            {"pqm", "nrsr"},
            {"sn", "spkl"},
            {"tsq", "lmpq"},
            {"so", "nqr"},
            {"st", "rpm"},
    };
    static final String[] defaultPair = new String[]{"ssso", "spkk"};
    /**
     * Each row is a host and a port, both kept as strings.
     */
    static String[][] ip_port_servers_gle_1 = {
            {"api.dispatch.example", "8884"},
    };

    /**
     * Same host-and-port row layout as the list above.
     */
    static String[][] ip_port_servers_gle_0 = {
            {"192.168.213.30", "81"},
            {"192.168.211.30", "81"},
            {"192.168.212.30", "81"},
    };

    static String getAddress(String ip, String port, String city, String GLE)
    {
        String address = mask.replace("@ip", ip).replace("@port", port).replace("@city", city);
        if(GLE.compareTo("0") == 0) {
            address = address.replace("@glec", "c");
        }
        else if(GLE.compareTo("1") == 0)
        {
            address = address.replace("@glec", "glec");
        }
        return address;
    }
}
