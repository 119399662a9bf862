/*
 * Thrown where a switch over an enum meets a value it has no branch for.
 */
package unnamed;

import kotlin.NoWhenBranchMatchedException;

public final class Errors {

    public static void noWhenBranchMatched() {
        throw new NoWhenBranchMatchedException();
    }
}
