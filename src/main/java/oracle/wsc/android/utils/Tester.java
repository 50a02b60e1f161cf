/*
 * Common start method NetworkTester queues; results arrive later through each tester's own
 * observer.
 */
package oracle.wsc.android.utils;

interface Tester {
    void test();
}
