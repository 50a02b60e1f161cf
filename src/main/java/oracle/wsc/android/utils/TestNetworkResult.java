package oracle.wsc.android.utils;

/**
 * Overall connectivity is true only when UDP or TCP reached a relay and both throughput and video
 * bandwidth are above zero.
 */
public interface TestNetworkResult {
    /**
     * Video bandwidth is the average available send bandwidth divided by 1000, or -1 when no
     * sample was taken; a failed earlier step leaves later values at 0.
     */
    public interface TestNetworkResultDetails {

        /**
         * Gets the result of a UDP connection test.
         *
         * @return true if connection via UDP was successful
         */
        public boolean getUdpConnectivity();

        /**
         * Gets the result of a TCP connection test.
         *
         * @return true if connection via TCP was successful
         */
        public boolean getTcpConnectivity();

        /**
         * Gets the result of the data channel throughput test.
         *
         * @return the value of the data channel throughput test.
         */
        public int getDataThroughput();

        /**
         * Gets the quality of the video channel bandwidth test.
         *
         * @return the value of the video bandwidth test.
         */
        public int getVideoBandwidth();

        /**
         * Sets the result of a UDP connection test
         *
         * @param isConnected true if connection via UDP was successful
         */
        public void setUdpConnectivity(boolean isConnected);

        /**
         * Sets the result of a TCP connection test
         *
         * @param isConnected true if connection via TCP was successful
         */
        public void setTcpConnectivity(boolean isConnected);

        /**
         * Sets the result of the data channel throughput test.
         *
         * @param dataThroughput contains the value of the test
         */
        public void setDataThroughput(int dataThroughput);

        /**
         * Sets the result of the video channel test.
         *
         * @param videoBandwidth contains the value of the test
         */
        public void setVideoBandwidth(int videoBandwidth);
    }

    /**
     * Gets the result of a network connectivity test.
     *
     * @return true if connection is possible otherwise false.
     */
    public boolean getNetworkConnectivity();

    /**
     * Gets the results of a connectivity test in the form of a TestNetworkResultDetails object.
     *
     * @return results object for the connectivity test
     */
    public TestNetworkResultDetails getDetails();

    /**
     * Sets the connectivity result based on the whether or not the test was successful.
     *
     * @param isConnected true if the connectivity test was successful otherwise false.
     */
    public void setNetworkConnectivity(boolean isConnected);
}
