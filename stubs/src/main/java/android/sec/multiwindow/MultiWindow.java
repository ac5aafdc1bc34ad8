/*
 * Stand-in for the vendor multi-window handle, which this host lacks; the parts only name it.
 */
package android.sec.multiwindow;

public class MultiWindow {
}
