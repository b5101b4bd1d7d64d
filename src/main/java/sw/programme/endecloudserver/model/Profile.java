/*
 * Holds only a profile's name, the one column getProfileFromMap reads.
 */
package sw.programme.endecloudserver.model;

public class Profile {
    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
