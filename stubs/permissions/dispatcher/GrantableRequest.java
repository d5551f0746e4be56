// Replacement for PermissionsDispatcher's GrantableRequest:
// the pending request that a rationale or a permission result goes on with.
package permissions.dispatcher;

public interface GrantableRequest {

    /** Asks for the permissions (again). */
    void proceed();

    /** Gives the request up. */
    void cancel();

    /** Runs the action that needed the permissions. */
    void grant();
}
