/*
 * Loads a users table with the host user, bob and ann once before the tests, then checks digests,
 * password validation, account lookups, unsigned user IDs and the current user and environment as
 * User and JANOS report them.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.system.JANOS;
import com.dallelor.system.User;
import java.security.MessageDigest;
import org.junit.BeforeClass;
import org.junit.Test;

public class UsersTest {

    /**
     * The host's login name, listed in the table so JANOS takes it as the current user.
     */
    static final String ME = System.getProperty("user.name");

    @BeforeClass
    public static void users() throws Exception {
        String md5 = SecurityTest.hex(User.digestMD5(5, "bob", "secret"));
        String sha1 = SecurityTest.hex(User.digestSHA1(5, "bob", "secret"));
        // Fields per line as the assertions read them: name, UID, an admin flag (1 for ME and ann,
        // who count as admins, 0 for bob), permissions, then the two hex digests, left empty for
        // accounts without one.
        Device.write("users", ME + ":9:1:255::\nbob:5:0:3:" + md5 + ":" + sha1 + "\nann:200:1:0::\n");
    }

    @Test
    public void passwordDigestsValidate() throws Exception {
        // Both digests hash the UID, name and password joined by colons, here 5:bob:secret.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest("5:bob:secret".getBytes()), User.digestMD5(5, "bob", "secret"));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("5:bob:secret".getBytes()), User.digestSHA1(5, "bob", "secret"));
        // validate accepts the hex of either digest and returns the UID; a wrong password or an
        // unknown name gives 0.
        assertEquals(5, User.validate("bob", SecurityTest.hex(User.digestMD5(5, "bob", "secret"))));
        assertEquals(5, User.validate("bob", SecurityTest.hex(User.digestSHA1(5, "bob", "secret"))));
        assertEquals(0, User.validate("bob", SecurityTest.hex(User.digestMD5(5, "bob", "guess"))));
        assertEquals(0, User.validate("eve", SecurityTest.hex(User.digestMD5(5, "bob", "secret"))));
    }

    @Test
    public void accounts() {
        assertTrue(User.isUser("bob"));
        assertFalse(User.isUser("eve"));
        assertEquals(3, User.perms("bob"));
        assertEquals(5, User.getUserID("bob"));
        assertEquals(0, User.getUserID("eve"));
        assertEquals("bob", User.getUserName(5));
        assertNull(User.getUserName(77));
    }

    @Test
    public void uidsAbove127AreUnsigned() {
        assertEquals(200, JANOS.getUIDByUserName("ann"));
        // The cast makes 200 the byte -56, so finding ann means the UID is read as unsigned.
        assertEquals("ann", JANOS.getUserNameByUID((byte) 200));
        assertTrue(JANOS.isAdmin((byte) 200));
    }

    @Test
    public void currentUserAndEnvironment() {
        assertEquals(ME, JANOS.getCurrentUserName());
        // 9 is ME's UID in the table.
        assertEquals(9, JANOS.getCurrentUID());
        assertTrue(JANOS.isCurrentUserAdmin());
        assertFalse(JANOS.isAdmin((byte) 5));
        assertEquals("bob", JANOS.getUserNameByUID((byte) 5));
        assertEquals(5, JANOS.getUIDByUserName("bob"));
        assertEquals(System.getenv("PATH"), JANOS.getSystemEnvironment().get("PATH"));
        assertEquals(System.getenv("PATH"), JANOS.getCurrentEnvironment().get("PATH"));
        assertEquals(System.getenv("PATH"), JANOS.getFromCurrentEnvironment("PATH"));
        assertNull(JANOS.getFromCurrentEnvironment("NO_SUCH_VARIABLE_HERE"));
    }
}
