/* Stand-in for the B4A runtime's B4AClass: the base of class modules such as cdda. */
package anywheresoftware.b4a;

public interface B4AClass {
    BA getBA();

    abstract class ImplB4AClass implements B4AClass {
        protected BA ba;

        public BA getBA() { return ba; }

        /** The BA of the activity on screen, where the class was created from an activity. */
        public BA getActivityBA() {
            BA activityBA = ba.sharedProcessBA.activityBA == null ? null : ba.sharedProcessBA.activityBA.get();
            return activityBA != null ? activityBA : ba;
        }
    }
}
