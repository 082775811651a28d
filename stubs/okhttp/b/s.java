// Stand-in: okio.Timeout under the obfuscated name b/l.java uses; only the type is used.
package b;

public class s {
}
