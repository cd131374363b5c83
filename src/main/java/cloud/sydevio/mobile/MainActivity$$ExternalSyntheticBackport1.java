/*
 * Declares an empty public final class with no members.
 */
package cloud.sydevio.mobile;

public final class MainActivity$$ExternalSyntheticBackport1 {
}
