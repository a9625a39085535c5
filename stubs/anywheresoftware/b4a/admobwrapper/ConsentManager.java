/* Stand-in for B4A's ad consent manager: the app only constructs it. */
package anywheresoftware.b4a.admobwrapper;

public class ConsentManager {
}
