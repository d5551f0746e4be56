// Replacement for PermissionsDispatcher's permission request (d.a.a_2, the name its callers use):
// the pending request that a rationale or a permission result goes on with.
package d.a;

public interface a_2 {

    /** Asks for the permissions (again). */
    void a();

    /** Gives the request up. */
    void b();

    /** Runs the action that needed the permissions. */
    void c();
}
