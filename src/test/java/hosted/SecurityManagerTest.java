/*
 * Checks that a bare subclass of SecurityManager, with nothing overridden, refuses both a file
 * read check and an exit check by throwing SecurityException.
 */
package hosted;

import static org.junit.Assert.*;

import org.junit.Test;

public class SecurityManagerTest {

    /**
     * Adds no overrides, so every check runs the inherited behaviour.
     */
    static class Manager extends SecurityManager {
    }

    @Test
    public void everyCheckRefuses() {
        Manager m = new Manager();
        try {
            m.checkRead("registry");
            fail();
        } catch (SecurityException expected) {
        }
        try {
            m.checkExit(0);
            fail();
        } catch (SecurityException expected) {
        }
    }
}
